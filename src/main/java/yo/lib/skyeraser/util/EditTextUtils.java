/*
 * Focuses an EditText and puts the cursor after its last character; the second variant also asks
 * the input method to show the keyboard.
 */
package yo.lib.skyeraser.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextUtils {

	public static void focusAndMoveCursorToEnd(EditText editText) {
		Editable text = editText.getText();
		boolean noText = text == null || TextUtils.isEmpty(text.toString());

		editText.requestFocus();
		// The selection is set only when there is text; for "abc" the cursor goes to index 3.
		if (!noText) {
			editText.setSelection(text.toString().length());
		}
	}

	public static void focusAndShowKeyboard(EditText editText) {
		Editable text = editText.getText();
		boolean noText = text == null || TextUtils.isEmpty(text.toString());

		editText.requestFocus();
		if (!noText) {
			editText.setSelection(text.toString().length());
		}
		InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput switches the keyboard's visibility rather than only showing it.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}
}

/*
 * Text view that turns one substring of its text into a clickable span. A tap on the span goes to
 * the listener attached to that link through setListenerForText if there is one, and otherwise to
 * the view-wide listener. setLinkedText keeps only the link it just created in hyperlinks, so
 * later listener lookups see only that link.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LinkableTextView extends AppCompatTextView {

	private final Context context;
	private OnLinkClickListener linkClickListener = null;
	private List<Hyperlink> hyperlinks = new ArrayList<Hyperlink>();

	public LinkableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		final MovementMethod m = getMovementMethod();
		// ClickableSpan taps only reach onClick under a LinkMovementMethod; it is installed when
		// links are clickable and no such method is set already.
		if ((m == null || !(m instanceof LinkMovementMethod))
				&& getLinksClickable())
		{
			setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	public LinkableTextView(final Context context) {
		this(context, null, 0);
	}

	public LinkableTextView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public void setOnLinkClickListener(final OnLinkClickListener listener) {
		linkClickListener = listener;
	}

	public List<Hyperlink> getHyperlinks() {
		return hyperlinks;
	}

	public interface OnLinkClickListener {
		void onLinkClick(View view, String url);
	}

	/**
	 * Records one link: its matched text, its span and its character range in the shown text.
	 */
	class Hyperlink {

		CharSequence text;
		LinkSpan span;

		int start;
		int end;

		public void setClickListener(OnLinkClickListener onLinkClickListener) {
			span.setListener(onLinkClickListener);
		}
	}

	public class LinkSpan extends ClickableSpan {

		private String url;
		private OnLinkClickListener clickListener = null;

		public LinkSpan(String url) {
			this.url = url;
		}

		private void setListener(OnLinkClickListener listener) {
			clickListener = listener;
		}

		@Override
		public void onClick(View widget) {
			// A per-link listener takes precedence; the view-wide one is read at click time, so
			// replacing it later still affects existing spans.
			if (clickListener != null) {
				clickListener.onLinkClick(LinkableTextView.this, url);
			} else {
				final OnLinkClickListener listener = linkClickListener;
				if (listener != null) {
					listener.onLinkClick(LinkableTextView.this, url);
				}
			}
		}

	}

	/**
	 * Matches link text case-insensitively and returns this so calls can be chained.
	 */
	public LinkableTextView setListenerForText(CharSequence text, OnLinkClickListener listener) {
		for (Hyperlink hyperlink : hyperlinks) {
			if (hyperlink.text.toString().equalsIgnoreCase(text.toString())) {
				hyperlink.setClickListener(listener);
			}
		}
		return this;
	}
	public void setLinkedText(CharSequence mainText, CharSequence clickableText) {
		// Empty clickable text shows plain text and leaves hyperlinks as they were.
		if (TextUtils.isEmpty(clickableText)) {
			setText(mainText);
		} else {
			SpannableString span = new SpannableString(mainText);
			final Hyperlink linkSpec = new Hyperlink();
			linkSpec.text = clickableText;
			linkSpec.span = new LinkSpan(linkSpec.text.toString());
			// mainText must be a String and contain clickableText; only the first occurrence is
			// linked, e.g. "Read terms here" with "terms" gives start 5, end 10.
			linkSpec.start = ((String) mainText).indexOf(linkSpec.text.toString());
			linkSpec.end = linkSpec.start + linkSpec.text.length();

			span.setSpan(linkSpec.span, linkSpec.start, linkSpec.end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Any earlier link record is dropped, so only this link can be found by
			// setListenerForText.
			hyperlinks.clear();
			hyperlinks.add(linkSpec);
			setText(span);
		}
	}
}

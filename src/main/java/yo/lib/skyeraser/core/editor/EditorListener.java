package yo.lib.skyeraser.core.editor;

import android.graphics.Matrix;

/**
 * Offered each move of the image: returns the matrix to apply, or null to reject the move.
 */
public interface EditorListener {
    Matrix applyMatrix(Matrix matrix);
}

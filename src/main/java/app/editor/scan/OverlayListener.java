/*
 * When the doodle editor is ready, puts the activity's source bitmap on it as a signature item.
 * The item is placed at the crop rectangle's left-top corner, sized by the crop width and turned
 * by the crop angle, then selected and kept as the activity's signature state.
 */
package app.editor.scan;

import canvas.edit.view.EditView;
import cn.hzw.doodle.IDoodleListener;
import cn.hzw.doodle.core.IDoodle;

import com.pelmezo.pdfscanner.activity.editor.SignEditorActivity;

import app.doodle.ImageDoodle;

public class OverlayListener implements IDoodleListener {

    public final SignEditorActivity activity;

    public OverlayListener(SignEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReady(IDoodle doodle) {
        // Place the signature where the page keeps it
        ImageDoodle signature = new ImageDoodle(activity, doodle, activity.sourceBitmap,
                activity.cropRight - activity.cropLeft, activity.cropLeft, activity.cropTop);
        // Example: cropLeft 100 and cropRight 400 give a signature 300 wide placed at x 100.
        signature.angle = activity.cropDegrees;
        ((EditView) doodle).addItem(signature);
        // Selecting it right away lets the user move or turn it without tapping it first.
        activity.editorController.setSelectedItem(signature);
        activity.signatureState = signature;
    }
}

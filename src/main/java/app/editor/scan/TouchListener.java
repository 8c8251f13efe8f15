/*
 * Marks the signature editor as edited whenever an item becomes selected. A deselection leaves the
 * flag as it is, so this listener never sets it back to false.
 */
package app.editor.scan;

import canvas.edit.view.ImageEditor;
import cn.hzw.doodle.DoodleRotatableItemBase;
import cn.hzw.doodle.core.IDoodle;

import com.pelmezo.pdfscanner.activity.editor.SignEditorActivity;

public class TouchListener implements ImageEditor.ISelectionListener {

    public final SignEditorActivity activity;

    public TouchListener(SignEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelectedItem(IDoodle doodle, DoodleRotatableItemBase item, boolean selected) {
        // Taking the signature to move or turn it edits the page
        if (selected) activity.isEdited = true;
    }
}

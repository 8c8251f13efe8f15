/*
 * Flags the markup screen as having unsaved changes after each stroke the paint view reports,
 * whatever the stroke count.
 */
package app.editor.scan;

import com.lht.paintview.PaintView;
import com.pelmezo.pdfscanner.activity.editor.MarkupActivity;

public class MarkupDrawListener implements PaintView.OnDrawListener {

    public final MarkupActivity activity;

    public MarkupDrawListener(MarkupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterEachPaint(int strokeCount) {
        activity.hasUnsavedChanges = true;
    }
}

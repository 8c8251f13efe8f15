/*
 * One-shot layout listener for the adjustments screen's operations list. On its first call it only
 * unregisters itself from the list's view tree observer.
 */
package app.editor.scan;

import android.view.ViewTreeObserver;

import com.pelmezo.pdfscanner.activity.editor.AdjustmentsActivity;

import app.editor.scan.adapter.AdjustmentAdapter;

public class OpsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final AdjustmentsActivity activity;
    public final AdjustmentAdapter adapter;

    public OpsLayoutListener(AdjustmentsActivity activity, AdjustmentAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onGlobalLayout() {
        // Removing itself on the first pass means this runs once, however often the list is laid
        // out later.
        activity.opsList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}

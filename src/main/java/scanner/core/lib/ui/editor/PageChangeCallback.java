package scanner.core.lib.ui.editor;

import androidx.viewpager2.widget.ViewPager2;

import com.pelmezo.pdfscanner.activity.editor.ScanEditorActivity;

/**
 * Keeps the page editor's thumbnail strip and page label on the page the pager shows.
 */
public class PageChangeCallback extends ViewPager2.OnPageChangeCallback {
    public final ScanEditorActivity activity;

    public PageChangeCallback(ScanEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.currentPosition = position;
        int previous = activity.thumbAdapter.selectedPosition;
        // a dragged page is already selected where it went: rebinding it would end the drag
        if (previous != position) {
            activity.thumbAdapter.selectedPosition = position;
            activity.thumbAdapter.notifyItemChanged(previous);
            activity.thumbAdapter.notifyItemChanged(position);
            activity.thumbnailList.scrollToPosition(position);
        }
        activity.refreshPageLabel(position);
    }
}

/*
 * Shows each page of a scan at full size. Each bound cell waits for its ImageView to be laid out,
 * then scales the page bitmap to fit that view while keeping the bitmap's aspect ratio. It also
 * records the bitmap's own size in the editor activity's pageSizes list at the page's index. pages
 * is the scan's own list rather than a copy. The listener must be the ScanEditorActivity for sizes
 * to be recorded.
 */
package app.editor.scan.adapter;

import android.graphics.Bitmap;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.activity.editor.ScanEditorActivity;

import app.folder.Scan;
import app.folder.ScanPage;

import java.util.ArrayList;

public class ScanPreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ScanPreviewListener listener;
    public ArrayList<ScanPage> pages;

    public ScanPreviewAdapter(Scan doc, ScanPreviewListener listener) {
        this.pages = doc.pages;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new PreviewViewHolder(inflater.inflate(R.layout.cell_scan_photo_full_size, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final PreviewViewHolder vh = (PreviewViewHolder) holder;
        // The view's size is zero until layout, so the work runs in a layout listener; it removes
        // itself after running or when pages is null, but stays attached while position is out of
        // range and retries on later layouts.
        vh.preview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (pages == null) {
                    vh.preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else if (position >= 0 && pages.size() != 0 && pages.size() > position) {
                    vh.preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Bitmap bmp = pages.get(position).getBitmap(false);
                    float widthActual = bmp.getWidth();
                    float heightActual = bmp.getHeight();
                    float widthCard = vh.preview.getWidth();
                    float heightCard = vh.preview.getHeight();
                    float aspectPortrait = widthCard / heightCard;
                    float aspectActual = widthActual / heightActual;
                    // The card shrinks along one side to match the bitmap's shape: for a 1000x2000
                    // card and a 2000x2000 bitmap, widthRatio 0.5 is below heightRatio 1.0, so
                    // height becomes 2000 - (4000 - 2000) * 0.5 = 1000, giving 1000x1000.
                    if (aspectPortrait != aspectActual) {
                        float widthRatio = widthCard / widthActual;
                        float heightRatio = heightCard / heightActual;
                        if (heightRatio > widthRatio)
                            heightCard -= (heightCard / widthRatio - heightActual) * widthRatio;
                        else
                            widthCard -= (widthCard / heightRatio - widthActual) * heightRatio;
                    }
                    Size size = new Size((int) widthCard, (int) heightCard);
                    if (listener != null) {
                        ScanEditorActivity editor = (ScanEditorActivity) listener;
                        // Missing slots up to this index are filled with this page's size; lower
                        // pages overwrite their own slot through set when they bind.
                        if (position >= editor.pageSizes.size()) {
                            while (position >= editor.pageSizes.size()) editor.pageSizes.add(new Size(bmp.getWidth(), bmp.getHeight()));
                        } else {
                            editor.pageSizes.set(position, new Size(bmp.getWidth(), bmp.getHeight()));
                        }
                    }
                    // Filtering is off, so scaling uses nearest-neighbour sampling.
                    Bitmap scaled = Bitmap.createScaledBitmap(bmp, size.getWidth(), size.getHeight(), false);
                    vh.preview.setImageBitmap(scaled);
                }
            }
        });
    }

    public class PreviewViewHolder extends RecyclerView.ViewHolder {

        public ImageView preview;

        public PreviewViewHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.imageView_preview);
        }
    }

    public interface ScanPreviewListener {
    }
}

/*
 * Lists the scan adjustments as tappable cells, each showing one label and icon from two parallel
 * arrays. A tap blinks the cell and picks the action by the cell's position, not by its view type.
 * The crop, contrast and brightness positions open their editor activity with the scan image
 * passed as an extra. Rotate starts an image load task in place, and the menu position opens the
 * activity's context menu. The listener doubles as the host activity, so it must be an
 * AdjustmentsActivity.
 */
package app.editor.scan.adapter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.activity.editor.AdjustmentsActivity;
import com.pelmezo.pdfscanner.activity.editor.BrightnessActivity;
import com.pelmezo.pdfscanner.activity.editor.ContrastActivity;
import com.pelmezo.pdfscanner.activity.editor.CropActivity;

import app.editor.scan.ImageLoadTask;

public class AdjustmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are list positions, not view types, so labels must follow this order for each tap to
     * trigger the right action.
     */
    private static final int TYPE_CROP = 0;
    private static final int TYPE_ROTATE = 1;
    private static final int TYPE_CONTRAST = 2;
    private static final int TYPE_BRIGHTNESS = 3;
    private static final int TYPE_MENU = 4;

    public String[] labels;
    public Drawable[] icons;
    /**
     * When null, taps do nothing, not even the blink.
     */
    public AdjustmentListener listener;

    public AdjustmentAdapter(String[] labels, Drawable[] icons, AdjustmentListener listener) {
        this.labels = labels;
        this.icons = icons;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The count follows labels, so icons needs at least as many entries or binding throws.
        return labels.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Every position uses the same cell layout.
        return new AdjustmentViewHolder(inflater.inflate(R.layout.cell_adjustment_op, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AdjustmentViewHolder vh = (AdjustmentViewHolder) holder;
        vh.title.setText(labels[position]);
        vh.icon.setImageDrawable(icons[position]);
    }

    public class AdjustmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;
        public ImageView icon;

        public AdjustmentViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.textView_adjustment_op);
            icon = itemView.findViewById(R.id.imageView_adjustment_op);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // NO_POSITION (-1) matches no case, so only the blink runs.
                int pos = getAdapterPosition();
                AdjustmentsActivity adjusts = (AdjustmentsActivity) listener;
                view.startAnimation(adjusts.blinkAnimation);
                Intent intent;
                switch (pos) {
                    case TYPE_MENU:
                        adjusts.opsList.showContextMenu();
                        break;
                    case TYPE_BRIGHTNESS:
                        intent = new Intent(adjusts, BrightnessActivity.class);
                        intent.putExtra("scan_img_for_edit", adjusts.scanImage);
                        adjusts.startActivityForResult(intent, 192);
                        break;
                    case TYPE_ROTATE:
                        // The pending flag is set before the task starts, so further taps are
                        // ignored until the flag is cleared.
                        if (!adjusts.hasPendingStart) {
                            adjusts.hasChanges = true;
                            adjusts.hasPendingStart = true;
                            new ImageLoadTask(adjusts).execute(adjusts.scanImage.file);
                        }
                        break;
                    case TYPE_CONTRAST:
                        intent = new Intent(adjusts, ContrastActivity.class);
                        intent.putExtra("scan_img_for_edit", adjusts.scanImage);
                        adjusts.startActivityForResult(intent, 176);
                        break;
                    case TYPE_CROP:
                        intent = new Intent(adjusts, CropActivity.class);
                        intent.putExtra("scan_img_for_edit", adjusts.scanImage);
                        adjusts.startActivityForResult(intent, 160);
                        break;
                }
            }
        }
    }

    /**
     * An empty marker type; click handling casts the listener to AdjustmentsActivity.
     */
    public interface AdjustmentListener {

    }
}

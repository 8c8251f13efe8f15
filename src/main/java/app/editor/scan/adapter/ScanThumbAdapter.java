/*
 * Shows the scan's pages as thumbnails followed by one add cell and keeps track of which page is
 * selected. The selected thumbnail gets the highlight background and a visible delete button. A
 * thumbnail tap moves the selection, redraws both cells and reports it. As the ItemCallback behind
 * drag reordering, it moves the page within the shared pages list, renumbers every page's
 * orderNum, keeps selectedPosition on the same page and reports the move. Taps on the add cell and
 * the delete buttons go straight to the ScanThumbListener.
 */
package app.editor.scan.adapter;

import app.util.AppUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.pelmezo.pdfscanner.R;

import app.folder.ScanPage;

import java.util.ArrayList;

public class ScanThumbAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemCallback {

    private static final int TYPE_THUMBNAIL = 1;
    private static final int TYPE_ADD_PHOTO = 2;

    public LayoutInflater inflater;
    public ArrayList<ScanPage> pages;
    public Drawable selectedBackground;
    public ScanThumbListener listener;
    /**
     * When true, binding shows each thumbnail's position label.
     */
    public boolean deleteVisible = false;
    /**
     * The index of the highlighted page; it starts at 0.
     */
    public Integer selectedPosition;
    public Animation blinkAnimation;

    /**
     * onItemClick comes from the add cell, onItemSelected from a thumbnail tap, onDeleteClick from
     * a delete button and onItemMoved after a drag reorder.
     */
    public interface ScanThumbListener {

        void onItemClick(View v, int pos);

        void onItemSelected(View v, int pos);

        void onDeleteClick(View v, int pos);
      void onItemMoved(int fromPosition, int toPosition);
    }

    public ScanThumbAdapter(Context ctx, ArrayList<ScanPage> pageDataList) {
        inflater = LayoutInflater.from(ctx);
        selectedBackground = ContextCompat.getDrawable(ctx, R.drawable.ui_scan_thumb_selected);
        pages = pageDataList;
        selectedPosition = 0;
        blinkAnimation = AnimationUtils.loadAnimation(ctx, R.anim.alpha_blink);
    }

    @Override
    public int getItemViewType(int position) {
        // The add cell sits at index pages.size(), after the last page.
        if (position == pages.size()) return TYPE_ADD_PHOTO;
        else return TYPE_THUMBNAIL;
    }

    @Override
    public int getItemCount() {
        // An empty pages list still shows the add cell.
        return pages.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_THUMBNAIL) {
            return new ThumbViewHolder(inflater.inflate(R.layout.cell_scan_photo_thumb, parent, false));
        } else {
            return new AddPhotoViewHolder(inflater.inflate(R.layout.cell_scan_add_photo, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if ((holder.getItemViewType()) == TYPE_THUMBNAIL) {
            ThumbViewHolder vh = (ThumbViewHolder) holder;
            Bitmap bmp = BitmapFactory.decodeFile(pages.get(position).getThumbnailFile().getAbsolutePath());
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(Resources.getSystem(), bmp);
            drawable.setAntiAlias(true);
            float radius = AppUtils.dpToPx(8);
            // apply the corner radius
            drawable.setCornerRadius(radius);
            vh.thumbnail.setImageDrawable(drawable);
            vh.positionLabel.setVisibility(deleteVisible ? View.VISIBLE : View.INVISIBLE);
            // Only the selected thumbnail shows its delete button; the others hide it but keep its
            // space.
            boolean isSelected = (selectedPosition == position);
            if (isSelected) {
                vh.thumbnail.setBackground(selectedBackground);
                vh.deleteButton.setVisibility(View.VISIBLE);
            } else {
                vh.thumbnail.setBackground(null);
                vh.deleteButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Targets at the add cell are refused so that it stays last.
        if (toPosition >= pages.size()) {
            return false;
        }
        // the page moves to its new place and the pages are numbered in their new order
        pages.add(toPosition, pages.remove(fromPosition));
        for (int i = 0; i < pages.size(); i++) {
            // orderNum is rewritten for every page so that it matches list order, starting at 0.
            pages.get(i).orderNum = i;
        }
        // The selection follows its page, and pages between the two positions shift by one: moving
        // 1 to 3 with page 2 selected leaves it selected at 1, and moving 3 to 1 with page 2
        // selected moves it to 3.
        if (selectedPosition == fromPosition) {
            selectedPosition = toPosition;
        } else if (fromPosition < selectedPosition && selectedPosition <= toPosition) {
            selectedPosition--;
        } else if (toPosition <= selectedPosition && selectedPosition < fromPosition) {
            selectedPosition++;
        }
        // Notified after the list changes so that the RecyclerView animates the new order.
        notifyItemMoved(fromPosition, toPosition);
        if (listener != null) listener.onItemMoved(fromPosition, toPosition);
        return true;
    }

    public class ThumbViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView thumbnail;
        public TextView positionLabel;
        public ImageButton deleteButton;

        public ThumbViewHolder(View itemView) {
            super(itemView);
            positionLabel = itemView.findViewById(R.id.textView_itemPosition);
            positionLabel.setVisibility(View.INVISIBLE);
            thumbnail = itemView.findViewById(R.id.imageView_scan_thumb);
            thumbnail.setClipToOutline(true);
            deleteButton = itemView.findViewById(R.id.btn_delete_scan);
            deleteButton.setOnClickListener((v) -> {
                v.startAnimation(blinkAnimation);
                // Reports the cell's current adapter position, which can differ from its bind-time
                // position after moves.
                listener.onDeleteClick(itemView, getAdapterPosition());
            });
            thumbnail.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                int prev = selectedPosition;
                selectedPosition = getAdapterPosition();
                // Both the old and the new cell are redrawn so that only one keeps the highlight.
                ScanThumbAdapter.this.notifyItemChanged(prev);
                ScanThumbAdapter.this.notifyItemChanged(selectedPosition);
                listener.onItemSelected(view, selectedPosition);
            }
        }
    }

    public class AddPhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public AddPhotoViewHolder(View itemView) {
          super(itemView);
                ImageView addScan = itemView.findViewById(R.id.imageView_add_scan);
                addScan.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position passed equals pages.size().
            if (listener != null) listener.onItemClick(view, getAdapterPosition());
        }
    }
}

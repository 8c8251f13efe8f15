/*
 * Shows the markup editor's colour swatches followed by one clear cell. A swatch tap records its
 * position as the adapter's selectedIndex and asks the activity's paletteAdapter to redraw the
 * previous and the new swatch. It then stores the new index in the activity and sets the paint
 * colour. Binding gives only the swatch at selectedIndex the selected background. The clear cell
 * opens a confirm dialog whose delete button calls the activity's onClearConfirmed. Both click
 * paths need the listener to be the MarkupActivity itself.
 */
package app.editor.scan.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.activity.editor.MarkupActivity;

public class PaletteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are view types only; the values just need to differ.
     */
    private static final int TYPE_CUSTOM_COLOR = 10;
    private static final int TYPE_REMOVE_COLOR = 11;

    public int[] colors;
    public Drawable selectedDrawable, unselectedDrawable;
    public PaletteListener listener;

    /**
     * Starts at 0, so the first swatch is drawn selected before any tap.
     */
    public int selectedIndex = 0;

    public PaletteAdapter(Context ctx, int[] colors, PaletteListener listener) {
        unselectedDrawable = ContextCompat.getDrawable(ctx, R.drawable.ui_palette_color_not_selected_shape);
        selectedDrawable = ctx.getDrawable(R.drawable.ui_palette_color_selected_shape);
        this.colors = colors;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The one position past the colours is the clear cell, so with 6 colours positions 0 to 5
        // are swatches and 6 clears.
        if (position == colors.length) {
            return TYPE_REMOVE_COLOR;
        } else {
            return TYPE_CUSTOM_COLOR;
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the clear cell.
        return colors.length + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        if (viewType == TYPE_CUSTOM_COLOR) {
            return new ColorViewHolder(inflater.inflate(R.layout.cell_palette_color, viewGroup, false));
        } else {
            return new RemoveColorViewHolder(inflater.inflate(R.layout.cell_palette_remove, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The clear cell has nothing to bind.
        if ((holder.getItemViewType()) == TYPE_CUSTOM_COLOR) {
            ColorViewHolder colorVH = (ColorViewHolder) holder;
            colorVH.swatch.setImageTintList(ColorStateList.valueOf(colors[position]));
            // apply background according to selection.
            if (position == selectedIndex)
                colorVH.swatch.setBackground(selectedDrawable);
            else
                colorVH.swatch.setBackground(unselectedDrawable);
        }
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView swatch;

        public ColorViewHolder(View itemView) {
            super(itemView);
            swatch = itemView.findViewById(R.id.imageView_palette_color);
            swatch.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // Set before the redraws run, so the old swatch rebinds as unselected.
                selectedIndex = getAdapterPosition();
                int index = selectedIndex;
                int color = colors[index];
                MarkupActivity markup = (MarkupActivity) listener;
                // The activity's selectedColorIndex still names the old swatch here, so that
                // swatch is redrawn before the index is updated.
                markup.paletteAdapter.notifyItemChanged(markup.selectedColorIndex);
                // refresh the newly selected swatch
                markup.paletteAdapter.notifyItemChanged(index);
                markup.selectedColorIndex = index;
                // drawing colour is the palette colour with its alpha byte lowered by 0x7F
                markup.paintView.setColor(markup.paletteColors[index] - 2130706432);
            }
        }
    }

    public class RemoveColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public RemoveColorViewHolder(View itemView) {
            super(itemView);
            ImageView eraseButton = itemView.findViewById(R.id.imageView_delete);
            eraseButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                MarkupActivity markup = (MarkupActivity) listener;
                AlertDialog.Builder builder = new AlertDialog.Builder(markup);
                builder.setTitle(markup.getString(R.string.adjust_clear_dialog_title));
                // A null listener lets Cancel just close the dialog.
                builder.setNegativeButton(R.string.general_cancel, null);
                builder.setPositiveButton(R.string.general_delete, (dialog, which) -> markup.onClearConfirmed(dialog, which));
                builder.create().show();
            }
        }
    }

    public interface PaletteListener {

    }
}

/*
 * Lets the user drag page thumbnails sideways to reorder them and hands each move to the thumbnail
 * adapter through ItemCallback; swiping is off.
 */
package app.editor.scan.adapter;

import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragViewHolder extends ItemTouchHelper.Callback {
  public final ScanThumbAdapter adapter;
    public final ItemCallback callback;

    public TextView label;
    public int fromPos;
    public int toPos;

    public DragViewHolder(ScanThumbAdapter adapter) {
      this.adapter = adapter;
      // The same adapter, seen through its move interface.
      this.callback = adapter;
  }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // pages move along the strip; the "add" cell stays last
        if (viewHolder.getAdapterPosition() >= adapter.pages.size()) {
            // Zero movement flags mean ItemTouchHelper never starts a drag for this cell.
            return 0;
        }
        return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        fromPos = viewHolder.getAdapterPosition();
        toPos = target.getAdapterPosition();
        // fromPos and toPos keep the latest move; returning false tells ItemTouchHelper that the
        // move was refused.
        return callback.onItemMove(fromPos, toPos);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}

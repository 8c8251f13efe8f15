/*
 * Moves an item between two positions and returns whether the move happened.
 */
package app.editor.scan.adapter;

public interface ItemCallback {
    boolean onItemMove(int fromPosition, int toPosition);
}

// Stands for the gesture listener of the Doodle library (DoodleOnTouchGestureListener), renamed
// canvas.edit.view.ImageEditor in the code; the library is served by no registry. A touch on an item
// selects it; dragging moves it, or turns it when the touch began on its turning handle.
package canvas.edit.view;

import java.util.List;

import cn.hzw.doodle.DoodleRotatableItemBase;
import cn.hzw.doodle.core.IDoodle;

/**
 * onDown maps the touch to picture coordinates and takes the selected item's turning handle if it
 * is hit; otherwise it takes the last listed item containing the point and reports selection
 * changes. onMove turns that item by the angle swept about its pivot, or drags it. onUp applies a
 * final move and ends both modes.
 */
public class ImageEditor {

    /** Told at each touch that takes an item (selected) or leaves the selected one (not selected). */
    public interface ISelectionListener {
        void onSelectedItem(IDoodle doodle, DoodleRotatableItemBase item, boolean selected);
    }

    private final EditView view;
    private final ISelectionListener selectionListener;
    private DoodleRotatableItemBase selectedItem;
    private boolean moving;
    private float lastX, lastY;

    public ImageEditor(EditView view, ISelectionListener selectionListener) {
        this.view = view;
        this.selectionListener = selectionListener;
    }

    public DoodleRotatableItemBase getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(DoodleRotatableItemBase item) {
        if (selectedItem != null) selectedItem.setSelected(false);
        selectedItem = item;
        if (item != null) item.setSelected(true);
        view.invalidate();
    }

    void onDown(float touchX, float touchY) {
        float x = view.toX(touchX), y = view.toY(touchY);
        lastX = x;
        lastY = y;
        if (selectedItem != null && selectedItem.canRotate(x, y)) {
            selectedItem.setIsRotating(true);
            notifySelection(selectedItem, true);
            return;
        }
        DoodleRotatableItemBase touched = null;
        List<DoodleRotatableItemBase> items = view.getAllItem();
        for (int i = items.size() - 1; i >= 0 && touched == null; i--)
            if (items.get(i).contains(x, y)) touched = items.get(i);
        moving = touched != null;
        if (touched != null) {
            setSelectedItem(touched);
            notifySelection(touched, true);
        } else if (selectedItem != null) {
            DoodleRotatableItemBase left = selectedItem;
            setSelectedItem(null);
            notifySelection(left, false);
        }
    }

    void onMove(float touchX, float touchY) {
        float x = view.toX(touchX), y = view.toY(touchY);
        DoodleRotatableItemBase item = selectedItem;
        if (item != null && item.isRotating()) {
            double from = Math.atan2(lastY - item.getPivotY(), lastX - item.getPivotX());
            double to = Math.atan2(y - item.getPivotY(), x - item.getPivotX());
            item.angle += (float) Math.toDegrees(to - from);
        } else if (item != null && moving) {
            item.setLocation(item.position.x + x - lastX, item.position.y + y - lastY);
        }
        lastX = x;
        lastY = y;
        view.invalidate();
    }

    void onUp(float touchX, float touchY) {
        onMove(touchX, touchY);
        if (selectedItem != null) selectedItem.setIsRotating(false);
        moving = false;
    }

    private void notifySelection(DoodleRotatableItemBase item, boolean selected) {
        if (selectionListener != null) selectionListener.onSelectedItem(view, item, selected);
    }
}

// Stands for the editing view of the Doodle library (DoodleView), renamed canvas.edit.view.EditView
// in the code; the library is served by no registry. It shows a picture fitted into the view with
// the items placed on it, and hands touches to its touch detector while in edit mode.
package canvas.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.hzw.doodle.DoodleRotatableItemBase;
import cn.hzw.doodle.IDoodleListener;
import cn.hzw.doodle.core.IDoodle;

public class EditView extends View implements IDoodle {

    private final Bitmap bitmap;
    private final IDoodleListener listener;
    private final List<DoodleRotatableItemBase> items = new ArrayList<>();
    private TouchDetector touchDetector;
    private boolean editMode, ready;
    private float scale = 1f, transX, transY;

    /**
     * This stub ignores the optimizeDrawing argument, while the Doodle library's view uses it to
     * choose how items are drawn.
     */
    public EditView(Context context, Bitmap bitmap, boolean optimizeDrawing, IDoodleListener listener,
                    TouchDetector touchDetector) {
        super(context);
        this.bitmap = bitmap;
        this.listener = listener;
        this.touchDetector = touchDetector;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setDefaultTouchDetector(TouchDetector touchDetector) {
        this.touchDetector = touchDetector;
    }

    public void addItem(DoodleRotatableItemBase item) {
        items.add(item);
        invalidate();
    }

    public List<DoodleRotatableItemBase> getAllItem() {
        return items;
    }

    /** Picture x of the view x. */
    public float toX(float touchX) {
        return (touchX - transX) / scale;
    }

    /** Picture y of the view y. */
    public float toY(float touchY) {
        return (touchY - transY) / scale;
    }

    @Override
    public float getDoodleScale() {
        return scale;
    }

    @Override
    public float getUnitSize() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Always 0 here, and the scale is only the fit-to-view value set in onSizeChanged. The Doodle
     * library's view lets both change, with setDoodleRotation and setDoodleScale.
     */
    @Override
    public float getDoodleRotation() {
        return 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == 0 || h == 0 || bitmap == null) return;
        scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        transX = (w - bitmap.getWidth() * scale) / 2;
        transY = (h - bitmap.getHeight() * scale) / 2;
        if (!ready) {
            ready = true;
            if (listener != null) listener.onReady(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        int count = canvas.save();
        canvas.translate(transX, transY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, null);
        for (DoodleRotatableItemBase item : items) item.draw(canvas);
        for (DoodleRotatableItemBase item : items) item.drawAtTheTop(canvas);
        canvas.restoreToCount(count);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (editMode && touchDetector != null) return touchDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}

// Stands for cn.hzw.doodle.DoodleRotatableItemBase of the Doodle editing library (obfuscated c.b.a.p
// in the code), which no registry serves: an item placed on the picture that can be moved and turned.
package cn.hzw.doodle;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;

import app.common.AppUtils;
import cn.hzw.doodle.core.IDoodle;

public abstract class DoodleRotatableItemBase {

    /** Degrees the item is turned clockwise about its pivot. */
    public float angle;
    /** Picture coordinates of the item's origin. */
    public PointF position;
    /** The item's rectangle, relative to its position. */
    public Rect bounds = new Rect();

    private final IDoodle doodle;
    private DoodlePen pen;
    private float size;
    private float pivotX, pivotY;
    private boolean selected, rotating;
    private final PointF local = new PointF();

    public DoodleRotatableItemBase(IDoodle doodle, int rotate, float x, float y) {
        this.doodle = doodle;
        this.angle = rotate;
        this.position = new PointF(x, y);
        this.pivotX = x;
        this.pivotY = y;
    }

    public IDoodle getDoodle() {
        return doodle;
    }

    public void setPen(DoodlePen pen) {
        this.pen = pen;
    }

    public float getSize() {
        return size;
    }

    /** Sets the size and turns the item about its centre from then on. */
    public void setSize(float size) {
        this.size = size;
        refresh();
        pivotX = position.x + bounds.exactCenterX();
        pivotY = position.y + bounds.exactCenterY();
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    /** Moves the item, its pivot with it. */
    public void setLocation(float x, float y) {
        pivotX += x - position.x;
        pivotY += y - position.y;
        position.set(x, y);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isRotating() {
        return rotating;
    }

    public void setIsRotating(boolean rotating) {
        this.rotating = rotating;
    }

    /** Recomputes the bounds. */
    public void refresh() {
        resetBounds(bounds);
    }

    /** Whether the picture point (x, y) falls on the item. */
    public boolean contains(float x, float y) {
        AppUtils.rotatePoint(local, (int) -angle, x - position.x, y - position.y,
                pivotX - position.x, pivotY - position.y);
        return bounds.contains((int) local.x, (int) local.y);
    }

    /** Whether the picture point (x, y) grabs the item's turning handle. */
    public boolean canRotate(float x, float y) {
        return false;
    }

    public abstract void resetBounds(Rect rect);

    public abstract void doDraw(Canvas canvas);

    public void doDrawAtTheTop(Canvas canvas) {
    }

    public void draw(Canvas canvas) {
        int count = transform(canvas);
        doDraw(canvas);
        canvas.restoreToCount(count);
    }

    public void drawAtTheTop(Canvas canvas) {
        int count = transform(canvas);
        doDrawAtTheTop(canvas);
        canvas.restoreToCount(count);
    }

    private int transform(Canvas canvas) {
        int count = canvas.save();
        canvas.translate(position.x, position.y);
        canvas.rotate(angle, pivotX - position.x, pivotY - position.y);
        return count;
    }
}

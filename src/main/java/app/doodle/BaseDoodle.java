/*
 * Base for doodle items that, while selected, draw a dashed frame with a rotation handle to its
 * right, and that report whether a touch lands on that handle. Drawing and hit testing both use
 * screen-sized units: doDrawAtTheTop undoes the doodle scale on the canvas, while canRotate
 * divides its distances by that scale. touchPoint, boundsRect and paint are scratch objects reused
 * by both methods, so their contents only mean something during one call.
 */
package app.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import androidx.core.content.ContextCompat;

import app.common.AppUtils;

import cn.hzw.doodle.DoodleRotatableItemBase;
import cn.hzw.doodle.core.IDoodle;

import com.pelmezo.pdfscanner.R;

public abstract class BaseDoodle
        extends DoodleRotatableItemBase {

    public PointF touchPoint = new PointF();
    public Rect boundsRect = new Rect();

    public boolean rotating = false;

    /**
     * Frame and handle colour, read from the theme's primary colour.
     */
    public int accentColor;
    public Paint paint = new Paint();


    public BaseDoodle(
            Context context ,
            IDoodle doodle ,
            int rotationAngle ,
            float startX ,
            float startY
    ) {
        super( doodle , rotationAngle , startX , startY );

        accentColor = ContextCompat.getColor(
                context ,
                R.color.colorPrimary
        );
    }

    @Override
    public void doDrawAtTheTop(Canvas canvas) {
        if( isSelected() ) {
            int saveCount = canvas.save();

            // Scaling by 1/scale around the pivot offset keeps the frame and handle a constant
            // screen size at any zoom; the bounds are scaled up by the same factor below so they
            // still line up with the item.
            canvas.scale(
                    1.0f / getDoodle().getDoodleScale() ,
                    1.0f / getDoodle().getDoodleScale(),
                    getPivotX() - this.position.x, getPivotY() - this.position.y
            );

            boundsRect.set( bounds );
            AppUtils.scaleRect(
                    boundsRect,
                    getDoodle().getDoodleScale(),
                    getPivotX() - this.position.x, getPivotY() - this.position.y
            );

            float scaleUnit = getDoodle().getUnitSize();

            // Pads the frame 3 units on every side; with a unit size of 2, bounds 0..100 become
            // -6..106.
            boundsRect.left = (int) ( boundsRect.left - scaleUnit * 3f );
            boundsRect.top = (int) ( boundsRect.top - scaleUnit * 3f );
            boundsRect.right = (int) ( boundsRect.right + scaleUnit * 3f );
            boundsRect.bottom = (int) ( boundsRect.bottom + scaleUnit * 3f );

            paint.setShader(null);
            paint.setColor( 0x888888 );
            paint.setStyle( Paint.Style.FILL);
            paint.setStrokeWidth( 1f );

            canvas.drawRect(boundsRect , paint );

            paint.setColor( accentColor );
            paint.setStyle( Paint.Style.STROKE );
            // The dashed border is 3 units thick, 60 on and 60 off.
            paint.setStrokeWidth( scaleUnit * 3f );
            paint.setPathEffect( new DashPathEffect( new float[]{60, 60} , 0 ) );

            canvas.drawRect( boundsRect , paint );

            paint.setPathEffect( null );
            canvas.drawLine(
                    boundsRect.right,
                    boundsRect.top + boundsRect.height() / 2,
                    boundsRect.right + scaleUnit * 19f,
                    boundsRect.top + boundsRect.height() / 2,
                    paint
            );

            canvas.drawCircle(
                    boundsRect.right + scaleUnit * 27f,
                    boundsRect.top + boundsRect.height() / 2,
                    scaleUnit * 8,
                    paint
            );

            canvas.restoreToCount( saveCount );
        }
    }

    @Override
    public boolean canRotate(float x, float y) {
        PointF center = position;
        float positionX = center.x;
        float positionY = center.y;

        // AppUtils.rotatePoint gets the touch relative to position, the negated angle and the
        // pivot, bringing it into the item's unrotated frame so it can be tested against bounds.
        PointF virtualPoint = AppUtils.rotatePoint(
                    touchPoint ,
                    (int) -angle ,
                    x - positionX ,
                    y - positionY ,
                    getPivotX() - positionX ,
                    getPivotY() - positionY
            );

        boundsRect.set( bounds );

        // With a unit size of 2 and a doodle scale of 2 this is 13, and the zone below is 35 wide:
        // the same screen distances as the drawn handle, in item coordinates.
        float detectDistance = 13 * getDoodle().getUnitSize() / getDoodle().getDoodleScale();

        // The left edge is not widened because the zone only lies to the right of the bounds.
        boundsRect.top = (int) ( boundsRect.top - detectDistance );
        boundsRect.right = (int) ( boundsRect.right + detectDistance);
        boundsRect.bottom = (int) ( boundsRect.bottom + detectDistance );

        // A hit lies past the widened right edge, within 35 scaled units of it, and between the
        // widened top and bottom.
        if( virtualPoint.x >= boundsRect.right &&
                virtualPoint.x <= boundsRect.right + 35 * getDoodle().getUnitSize() / getDoodle().getDoodleScale() &&
                virtualPoint.y >= boundsRect.top &&
                virtualPoint.y <= boundsRect.bottom ) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isRotating() {
        return rotating;
    }

    @Override
    public void setIsRotating(boolean rotating) {
        this.rotating = rotating;
    }
}

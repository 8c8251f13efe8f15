package app.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import app.common.AppUtils;

import c.b.a.b0.a_2;
import c.b.a.p;

import com.pelmezo.pdfscanner.R;

public abstract class BaseDoodle
        extends p {

    public PointF touchPoint = new PointF();
    public Rect boundsRect = new Rect();

    public boolean selected = false;

    public int accentColor;
    public Paint paint = new Paint();


    public BaseDoodle(
            Context context ,
            a_2 settings ,
            int rotationAngle ,
            float startX ,
            float startY
    ) {
        super( settings , rotationAngle , startX , startY );

        accentColor = b.k.e.a_2.c(
                context ,
                R.color.colorPrimary
        );
    }

    @Override
    public void i(Canvas canvas) {
        if( s) {
            int saveCount = canvas.save();

            canvas.scale(
                    1.0f / b_4.getDoodleScale() ,
                    1.0f / b_4.getDoodleScale(),
                    this.i - this.c_4.x, j_2 - this.c_4.y
            );

            boundsRect.set( p );
            AppUtils.scaleRect(
                    boundsRect,
                    b_4.getDoodleScale(),
                    this.i - this.c_4.x, j_2 - this.c_4.y
            );

            float scaleUnit = b_4.getUnitSize();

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
    public boolean l(float x, float y) {
        PointF center = c_4;
        float positionX = center.x;
        float positionY = center.y;

        PointF virtualPoint = AppUtils.rotatePoint(
                    touchPoint ,
                    (int) -a_5 ,
                    x - positionX ,
                    y - positionY ,
                    this.i - positionX ,
                    this.j_2 - positionY
            );

        boundsRect.set( p );

        float detectDistance = 13 * b_4.getUnitSize() / b_4.getDoodleScale();

        boundsRect.top = (int) ( boundsRect.top - detectDistance );
        boundsRect.right = (int) ( boundsRect.right + detectDistance);
        boundsRect.bottom = (int) ( boundsRect.bottom + detectDistance );

        if( virtualPoint.x >= boundsRect.right &&
                virtualPoint.x <= boundsRect.right + 35 * b_4.getUnitSize() / b_4.getDoodleScale() &&
                virtualPoint.y >= boundsRect.top &&
                virtualPoint.y <= boundsRect.bottom ) {
            return true;
        }

        return false;
    }

    @Override
    public boolean m() {
        return selected;
    }

    @Override
    public void n(boolean selected) {
        this.selected = selected;
    }
}

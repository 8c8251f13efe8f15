/*
 * Doodle item that draws a bitmap at a width equal to its size, keeping the bitmap's aspect ratio,
 * inside BaseDoodle's selectable, rotatable frame.
 */
package app.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import cn.hzw.doodle.DoodlePen;
import cn.hzw.doodle.core.IDoodle;

public class ImageDoodle
        extends BaseDoodle {

    public Bitmap bitmap;

    public Rect srcRect = new Rect(), dstRect = new Rect();


    public ImageDoodle(
            Context context ,
            IDoodle doodle ,
            Bitmap bitmap ,
            float size ,
            float startX ,
            float startY
    ) {
        // The starting angle is the negated, truncated doodle rotation, and the pivot is the start
        // point.
        super( context , doodle , -( (int) doodle.getDoodleRotation() ) , startX , startY );

        setPen( DoodlePen.BITMAP );
        // bitmap is still null here, so if refresh() reaches resetBounds it returns early; setSize
        // runs last, after the bitmap is set.
        refresh();

        setPivotX( startX );
        setPivotY( startY );

        this.bitmap = bitmap;


        setSize( size );
    }

    @Override
    public void resetBounds(Rect r) {
        if( bitmap == null ) {
            return;
        }
        else {
            // A 400×200 bitmap with size 300 gives bounds and destination of 300×150; the source
            // rectangle is the whole bitmap.
            r.set(0, 0, (int) getSize(), (int) (getSize() * bitmap.getHeight() / bitmap.getWidth()));
        }

        srcRect.set( 0 , 0, bitmap.getWidth(), bitmap.getHeight() );

        int dstWidth = (int) getSize();
        int dstHeight = (int) (getSize() * bitmap.getHeight()) / bitmap.getWidth();

        dstRect.set( 0, 0, dstWidth , dstHeight );
    }

    @Override
    public void doDraw(Canvas c) {
        c.drawBitmap( bitmap , srcRect , dstRect , null );
    }
}

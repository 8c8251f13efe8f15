package app.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import c.b.a.b0.a_2;
import c.b.a.o;

public class ImageDoodle
        extends BaseDoodle {

    public Bitmap bitmap;

    public Rect srcRect = new Rect(), dstRect = new Rect();


    public ImageDoodle(
            Context context ,
            a_2 key ,
            Bitmap bitmap ,
            float toucheX ,
            float startX ,
            float startY
    ) {
        super( context , key , -( (int) key.getDoodleRotation() ) , startX , startY );

        d = o.BITMAP;
        e();

        this.i = startX;
        c(3);
        this.j_2 = startY;
        c(4);

        this.bitmap = bitmap;


        setSize( toucheX );
    }

    @Override
    public void j(Rect r) {
        if( bitmap == null ) {
            return;
        }
        else {
            r.set(0, 0, (int) f, (int) (f * bitmap.getHeight() / bitmap.getWidth()));
        }

        srcRect.set( 0 , 0, bitmap.getWidth(), bitmap.getHeight() );

        int dstWidth = (int) f;
        int dstHeight = (int) (f * bitmap.getHeight()) / bitmap.getWidth();

        dstRect.set( 0, 0, dstWidth , dstHeight );
    }

    @Override
    public void d(Canvas c) {
        c.drawBitmap( bitmap , srcRect , dstRect , null );
    }
}

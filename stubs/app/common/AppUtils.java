// Stands for the two drawing helpers of the Doodle editing library (DrawUtil.scaleRect and
// rotatePoint), which the code calls under this name; the library is served by no registry.
package app.common;

import android.graphics.PointF;
import android.graphics.Rect;

public class AppUtils {

    /** Scales the rectangle by scale about the point (px, py). */
    public static void scaleRect(Rect rect, float scale, float px, float py) {
        rect.set((int) (px + (rect.left - px) * scale), (int) (py + (rect.top - py) * scale),
                (int) (px + (rect.right - px) * scale), (int) (py + (rect.bottom - py) * scale));
    }

    /** Turns (x, y) clockwise by degrees about (px, py); the result goes into out, which is returned. */
    public static PointF rotatePoint(PointF out, int degrees, float x, float y, float px, float py) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians), sin = Math.sin(radians);
        out.set((float) (px + (x - px) * cos - (y - py) * sin), (float) (py + (x - px) * sin + (y - py) * cos));
        return out;
    }
}

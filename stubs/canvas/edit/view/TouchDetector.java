// Stands for the touch detector of the Doodle library (DoodleTouchDetector), renamed
// canvas.edit.view.TouchDetector in the code; the library is served by no registry. It hands the
// touches of a gesture to its gesture listener.
package canvas.edit.view;

import android.content.Context;
import android.view.MotionEvent;

public class TouchDetector {

    private final ImageEditor gestureListener;

    public TouchDetector(Context context, ImageEditor gestureListener) {
        this.gestureListener = gestureListener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gestureListener.onDown(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                gestureListener.onMove(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                gestureListener.onUp(event.getX(), event.getY());
                return true;
            default:
                return false;
        }
    }
}

// Stand-in for CameraX, which needs a camera device the host lacks; written from the app's callers
// (ScannerActivity, ScannerActivityFileCallback): only the members they call.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The bound back camera. It "sees" one picture, set by a test or the start example with
 * setSeenPictureForTest; without one it sees a plain grey 640x480 frame.
 */
public final class Camera {
    private static volatile Bitmap seenPicture;

    private final CameraControl cameraControl = new CameraControl();

    /** Made by ProcessCameraProvider.bindToLifecycle. */
    public Camera() {
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }

    /** Test-only: the picture the stand-in camera sees from now on; null = a plain grey frame. */
    public static void setSeenPictureForTest(Bitmap picture) {
        seenPicture = picture;
    }

    static Bitmap seenPicture() {
        Bitmap picture = seenPicture;
        if (picture != null) {
            return picture;
        }
        Bitmap grey = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        return grey;
    }
}

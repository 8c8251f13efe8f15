// Stand-in for CameraX, which needs a camera device the host lacks; written from the app's callers
// (ScannerActivity, ScannerActivityFileCallback): only the members they call.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    private static final long serialVersionUID = 1L;

    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for CameraX, which needs a camera device the host lacks; written from the app's callers
// (ScannerActivity, ScannerActivityFileCallback): only the members they call.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    int getWidth();

    int getHeight();

    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}

// Stand-in for CameraX, which needs a camera device the host lacks; written from the app's callers
// (ScannerActivity, ScannerActivityFileCallback): only the members they call.
package androidx.camera.core;

/** A point in normalized surface coordinates (0..1) with a size, made by a MeteringPointFactory. */
public final class MeteringPoint {
    private final float x;
    private final float y;
    private final float size;

    MeteringPoint(float x, float y, float size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getSize() {
        return size;
    }
}

// Stand-in for CameraX, which needs a camera device the host lacks; written from the app's callers
// (ScannerActivity, ScannerActivityFileCallback): only the members they call.
package androidx.camera.core;

import android.graphics.PointF;

public abstract class MeteringPointFactory {
    MeteringPointFactory() {
    }

    public final MeteringPoint createPoint(float x, float y, float size) {
        PointF normalized = convertPoint(x, y);
        return new MeteringPoint(normalized.x, normalized.y, size);
    }

    /** Maps a point on the surface to normalized coordinates (0..1). */
    protected abstract PointF convertPoint(float x, float y);
}

// Stand-in for CameraX, which needs a camera device the host lacks; written from the app's callers
// (ScannerActivity, ScannerActivityFileCallback): only the members they call.
package androidx.camera.core;

import androidx.camera.core.impl.utils.futures.ImmediateFuture;

import com.google.common.util.concurrent.ListenableFuture;

/** Records the torch state and the last focus/metering action, for a test to read. */
public final class CameraControl {
    private volatile boolean torchEnabled;
    private volatile FocusMeteringAction lastFocusAction;

    CameraControl() {
    }

    public ListenableFuture<Void> enableTorch(boolean torch) {
        torchEnabled = torch;
        return new ImmediateFuture<>(null);
    }

    public ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action) {
        lastFocusAction = action;
        return new ImmediateFuture<>(null);
    }

    /** Test-only: the last value given to enableTorch (false at first). */
    public boolean isTorchEnabled() {
        return torchEnabled;
    }

    /** Test-only: the last action given to startFocusAndMetering, or null. */
    public FocusMeteringAction getLastFocusAction() {
        return lastFocusAction;
    }
}

// Stand-in for CameraX, which needs a camera device the host lacks; written from the app's callers
// (ScannerActivity, ScannerActivityFileCallback): only the members they call.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * The analysis use case. The stand-in camera delivers no frames by itself: a test pushes one
 * frame of the seen picture (see Camera.setSeenPictureForTest) with pushFrameForTest().
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private volatile Executor executor;
    private volatile Analyzer analyzer;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        this.analyzer = null;
        this.executor = null;
    }

    /**
     * Test-only: builds one frame of the seen picture (YUV_420_888, rotation 0) on the calling
     * thread and hands it to the analyzer on its executor. The returned latch counts down when
     * analyze() has returned or thrown.
     *
     * @throws IllegalStateException if no analyzer is set
     */
    public CountDownLatch pushFrameForTest() {
        Executor currentExecutor = executor;
        Analyzer currentAnalyzer = analyzer;
        if (currentExecutor == null || currentAnalyzer == null) {
            throw new IllegalStateException("no analyzer set");
        }
        ImageProxy frame = new StandInFrame(Camera.seenPicture());
        CountDownLatch done = new CountDownLatch(1);
        currentExecutor.execute(() -> {
            try {
                currentAnalyzer.analyze(frame);
            } finally {
                done.countDown();
            }
        });
        return done;
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    /** Settings are accepted and ignored: frames have the seen picture's size. */
    public static final class Builder {
        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}

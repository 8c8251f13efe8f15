// Stand-in for CameraX, which needs a camera device the host lacks; written from the app's callers
// (ScannerActivity, ScannerActivityFileCallback): only the members they call.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * One analysis frame of a picture (cropped to even width and height), as YUV_420_888 with planar
 * Y, U, V planes (pixel stride 1; row strides w, w/2, w/2), full-range BT.601, rotation 0.
 */
final class StandInFrame implements ImageProxy {
    private final int width;
    private final int height;
    private final Image image;

    StandInFrame(Bitmap picture) {
        width = picture.getWidth() & ~1;
        height = picture.getHeight() & ~1;
        if (width == 0 || height == 0) {
            throw new IllegalArgumentException("the seen picture is smaller than 2x2");
        }
        int[] argb = new int[width * height];
        picture.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] y = new byte[width * height];
        byte[] u = new byte[width * height / 4];
        byte[] v = new byte[width * height / 4];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            y[i] = clamp(0.299f * red(c) + 0.587f * green(c) + 0.114f * blue(c));
        }
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int i = 2 * row * width + 2 * col;
                int[] block = {argb[i], argb[i + 1], argb[i + width], argb[i + width + 1]};
                float r = 0;
                float g = 0;
                float b = 0;
                for (int c : block) {
                    r += red(c) / 4f;
                    g += green(c) / 4f;
                    b += blue(c) / 4f;
                }
                u[row * width / 2 + col] = clamp(128 - 0.168736f * r - 0.331264f * g + 0.5f * b);
                v[row * width / 2 + col] = clamp(128 + 0.5f * r - 0.418688f * g - 0.081312f * b);
            }
        }
        image = new PlanarImage(width, height,
                new PlanarPlane(y, width), new PlanarPlane(u, width / 2), new PlanarPlane(v, width / 2));
    }

    private static int red(int c) {
        return (c >> 16) & 0xff;
    }

    private static int green(int c) {
        return (c >> 8) & 0xff;
    }

    private static int blue(int c) {
        return c & 0xff;
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public Image getImage() {
        return image;
    }

    @Override
    public ImageInfo getImageInfo() {
        // Rotation is always 0 in this stub, while CameraX reports each frame's rotation from the
        // sensor and the target rotation.
        return () -> 0;
    }

    @Override
    public void close() {
        image.close();
    }

    private static final class PlanarPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        PlanarPlane(byte[] bytes, int rowStride) {
            this.buffer = ByteBuffer.wrap(bytes);
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }

    private static final class PlanarImage extends Image {
        private final int width;
        private final int height;
        /**
         * Taken from the clock when the frame is built, while a camera Image carries the sensor's
         * capture time.
         */
        private final long timestamp = System.nanoTime();
        private final Plane[] planes;

        PlanarImage(int width, int height, Plane... planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        // Abstract in the framework but hidden from the public SDK: no @Override.
        public int getTransform() {
            return 0;
        }

        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Does nothing here, so the planes stay readable after close, while a closed framework
         * Image throws IllegalStateException when used.
         */
        @Override
        public void close() {
        }
    }
}

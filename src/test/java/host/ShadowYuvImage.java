package host;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stands in for the host's JPEG encoder behind YuvImage.compressToJpeg, which writes nothing under
 * Robolectric. It converts the NV21 bytes of the rectangle to ARGB pixels (full-range BT.601, as a
 * JPEG's YCbCr) and writes them to the stream with Bitmap.compress at the given quality.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] data = image.getYuvData();
        int[] strides = image.getStrides();
        // NV21 stores the Y plane first, height rows of strides[0] bytes each, then the
        // interleaved VU plane. A 640x480 frame with stride 640 has its chroma at 307200.
        int chroma = image.getHeight() * strides[0];
        int width = rectangle.width();
        int height = rectangle.height();
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int x = rectangle.left + col;
                int y = rectangle.top + row;
                // One VU pair covers a 2x2 block of pixels, two bytes per pair: pixel (5, 3) reads
                // the pair at chroma + strides[1] + 4.
                int c = chroma + y / 2 * strides[1] + x / 2 * 2;
                float luma = data[y * strides[0] + x] & 0xff;
                // NV21 puts V before U in each pair, and both are centred on 128.
                float v = (data[c] & 0xff) - 128;
                float u = (data[c + 1] & 0xff) - 128;
                // Uses full-range BT.601 as JPEG does, with each channel clamped: Y 128 with U and
                // V at 128 gives grey 0xff808080.
                argb[row * width + col] = 0xff000000 | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344136f * u - 0.714136f * v) << 8 | clamp(luma + 1.772f * u);
            }
        }
        // The JPEG holds only the rectangle, at its own size. The rectangle must lie inside the
        // image, or the reads fall outside the data.
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        // Rounds first, then holds the value to 0..255, so an out-of-range channel cannot spill
        // into its neighbours' bits.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}

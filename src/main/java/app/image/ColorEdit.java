/*
 * Stores a one-byte color filter index, and maps an index to an Android ColorMatrix. The matrix is
 * 4x5 in row-major order: each row gives the R, G, B and A multipliers plus an offset for one
 * output channel.
 */
package app.image;

import android.graphics.ColorMatrix;
import android.util.Log;

import java.nio.ByteBuffer;

public class ColorEdit extends Edit {

    public static final EditType FILTER_TYPE = EditType.color;

    public byte value;

    /**
     * The int is cut to a byte, so indexes above 127 wrap around.
     */
    public ColorEdit(int value) {
        super(FILTER_TYPE, new byte[]{(byte) value});
        this.value = (byte) value;
    }

    public static ColorEdit read(ByteBuffer data) {
        if (data.limit() == 0) {
            return null;
        }

        // A buffer holding only one byte gives filter 0, the identity.
        if (data.limit() == 1) {
            return new ColorEdit(0);
        }

        byte magic = data.get();
        if (magic != FILTER_TYPE.getCode()) {
            Log.e(ColorEdit.class.getName(),
                    "Incorrect magic: was " + magic + ", expected " + FILTER_TYPE);
            return null;
        }

        return new ColorEdit(data.get());
    }

    public static ColorMatrix filterMatrix(int filter) {
        // 0: none
        final float M[] = {
                1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f};

        // 1: grayscale (channel average)
        final float M1[] = {
                0.33f, 0.33f, 0.33f, 0f, 0f,
                0.33f, 0.33f, 0.33f, 0f, 0f,
                0.33f, 0.33f, 0.33f, 0f, 0f,
                0f,    0f,    0f,    1f, 0f};

        // 2: grayscale (ITU-R BT.709)
        final float M2[] = {
                0.213f, 0.715f, 0.072f, 0f, 0f,
                0.213f, 0.715f, 0.072f, 0f, 0f,
                0.213f, 0.715f, 0.072f, 0f, 0f,
                0f,     0f,     0f,     1f, 0f};

        switch (filter) {
            case 1:
                return new ColorMatrix(M1);
            case 2:
                return new ColorMatrix(M2);
            // The offset -0xff*0.15 = -38.25 darkens each channel. For example, a gray of 100
            // becomes 61.75.
            case 3:
                // darkened grayscale
                return new ColorMatrix(new float[]{
                            0.213f, 0.715f, 0.072f, 0f, -0xff * 0.15f,
                            0.213f, 0.715f, 0.072f, 0f, -0xff * 0.15f,
                            0.213f, 0.715f, 0.072f, 0f, -0xff * 0.15f,
                            0f,     0f,     0f,     1f, 0f});
            case 4:
                // color with raised contrast
                return new ColorMatrix(new float[] {
                        1.3f, 0f, 0f, 0f, -0xff * 0.15f,
                        0f, 1.3f, 0f, 0f, -0xff * 0.15f,
                        0f, 0f, 1.3f, 0f, -0xff * 0.15f,
                        0f,     0f,     0f,     1f, 0f});
            case 5:
                // black and white threshold
                ColorMatrix cm2 = new ColorMatrix();
                cm2.setSaturation(0.0f);
                cm2.postConcat(
                        new ColorMatrix(new float[] {
                                255, 0,   0,   1, -128*255,
                                0,   255, 0,   1, -128*255,
                                0,   0,   255, 1, -128*255,
                                0,   0,   0,   1f, 0f}));
                return cm2;
            case 0:
            // Index 0 and any unknown index give the identity matrix M.
            default:
                break;
        }

        return new ColorMatrix(M);
    }

    @Override
    public byte[] serialize() {
        data = new byte[] {value};
        return super.serialize();
    }
}

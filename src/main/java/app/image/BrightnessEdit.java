/*
 * Stores a one-byte brightness setting as a record of two bytes: the brightness type code followed
 * by the value.
 */
package app.image;

import android.util.Log;

import java.nio.ByteBuffer;

public class BrightnessEdit extends Edit {

    public static final EditType FILTER_TYPE = EditType.brightness;

    public Byte value;

    public BrightnessEdit( Byte value) {
        super(FILTER_TYPE, new byte[]{value});
        this.value = value;
    }


    /**
     * A buffer holding only one byte gives brightness 0. The checks use the whole buffer's limit,
     * not the bytes left to read.
     */
    public static BrightnessEdit read(ByteBuffer data) {
        if (data.limit() == 0) {
            return null;
        }

        if (data.limit() == 1) {
            return new BrightnessEdit((byte)0);
        }

        byte magic = data.get();
        if (magic != FILTER_TYPE.getCode()) {
            Log.e(BrightnessEdit.class.getName(),
                    "Incorrect magic: was " + magic + ", expected " + FILTER_TYPE);
            return null;
        }

        return new BrightnessEdit(data.get());
    }

    @Override
    public byte[] serialize() {
        // Rebuilds the payload from value so later changes to it are saved.
        data = new byte[] {value};
        return super.serialize();
    }
}

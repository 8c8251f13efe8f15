/*
 * Stores a one-byte orientation as a record of two bytes: the rotate type code followed by the
 * value.
 */
package app.image;

import android.util.Log;

import java.nio.ByteBuffer;

public class RotateEdit extends Edit {

    public static final EditType FILTER_TYPE = EditType.rotate;

    public byte orientation;

    /**
     * The int is cut to a byte.
     */
    public RotateEdit( int orientation) {
        super(FILTER_TYPE, new byte[]{(byte)orientation});
        this.orientation = (byte)orientation;
    }

    public static RotateEdit read(ByteBuffer data) {
        if (data.limit() == 0) {
            return null;
        }

        // A buffer holding only one byte gives orientation 0; the checks use the buffer's limit.
        if (data.limit() == 1) {
            return new RotateEdit(0);
        }

        byte magic = data.get();
        if (magic != FILTER_TYPE.getCode()) {
            Log.e(RotateEdit.class.getName(),
                    "Incorrect magic: was " + magic + ", expected " + FILTER_TYPE);
            return null;
        }

        return new RotateEdit(data.get());
    }

    @Override
    public byte[] serialize() {
        // Refreshes the payload from orientation before the base class adds the type byte.
        data = new byte[] {orientation};
        return super.serialize();
    }

}

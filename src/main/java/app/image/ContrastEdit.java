/*
 * Stores a one-byte contrast setting as a record of two bytes: the contrast type code followed by
 * the value.
 */
package app.image;

import android.util.Log;

import java.nio.ByteBuffer;

public class ContrastEdit extends Edit {

    public static final EditType FILTER_TYPE = EditType.contrast;

    public byte value;

    public ContrastEdit( byte value) {
        super(FILTER_TYPE, new byte[]{value});
        this.value = value;
    }

    public static ContrastEdit read(ByteBuffer data) {
        if (data.limit() == 0) {
            return null;
        }

        // A buffer holding only one byte gives contrast 0; the checks use the buffer's limit.
        if (data.limit() == 1) {
            return new ContrastEdit((byte)0);
        }

        byte magic = data.get();
        if (magic != FILTER_TYPE.getCode()) {
            Log.e(ContrastEdit.class.getName(),
                    "Incorrect magic: was " + magic + ", expected " + FILTER_TYPE);
            return null;
        }

        return new ContrastEdit(data.get());
    }

    @Override
    public byte[] serialize() {
        // Refreshes the payload from value so changes made after construction are saved.
        data = new byte[] {value};
        return super.serialize();
    }
}

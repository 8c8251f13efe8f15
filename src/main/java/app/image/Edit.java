/*
 * Base edit record: its serialized form is the type code byte followed by the payload, data.length
 * + 1 bytes in total.
 */
package app.image;

import java.nio.ByteBuffer;

public class Edit {

    public EditType type;

    public byte[] data;

    public Edit(EditType type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public byte[] serialize() {
        return ByteBuffer
                .allocate(data.length + 1)
                .put(type.getCode())
                .put(data)
                .array();
    }
}

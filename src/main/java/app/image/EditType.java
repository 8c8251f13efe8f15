/*
 * The codes 0 to 6 are the leading byte of each serialized edit. fromCode searches them linearly
 * and returns null for an unknown byte.
 */
package app.image;

public enum EditType {
    brightness(0),
    color(1),
    contrast(2),
    crop(3),
    rotate(4),
    markup(5),
    sign(6);

    EditType(int code) {
        this.code = (byte) code;
    }

    public static EditType fromCode(byte code) {
        for (EditType v : values()) {
            if (code == v.getCode()) { return v; }
        }
        return null;
    }

    public byte code;
    public Byte getCode() {
        return code;
    }
}

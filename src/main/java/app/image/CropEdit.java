/*
 * Stores four corner points of a crop as eight ints, giving a 32-byte big-endian payload after the
 * type byte, and gives the corners in another order for each EXIF orientation.
 */
package app.image;

import android.graphics.Point;
import android.media.ExifInterface;

import java.nio.ByteBuffer;

public class CropEdit extends Edit {

    public static final EditType FILTER_TYPE = EditType.crop;

    /**
     * Corners in constructor order: (x1,y1), (x2,y2), (x3,y3), (x4,y4).
     */
    public int x1, y1, x2, y2, x3, y3, x4, y4;

    public CropEdit(int x1, int y1, int x2, int y2, int xi, int yi, int xx, int yy) {
        super(FILTER_TYPE, new byte[]{});
        ByteBuffer buffer = ByteBuffer.allocate(4 * 8);
        buffer.putInt(x1);
        buffer.putInt(y1);
        buffer.putInt(x2);
        buffer.putInt(y2);
        buffer.putInt(xi);
        buffer.putInt(yi);
        buffer.putInt(xx);
        buffer.putInt(yy);
        data = buffer.array();

        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x3 = xi;
        this.y3 = yi;
        this.x4 = xx;
        this.y4 = yy;
    }

    public CropEdit(Point p1, Point p2, Point p3, Point p4) {
        super(FILTER_TYPE, new byte[]{});
        ByteBuffer buffer = ByteBuffer.allocate(4 * 8);
        buffer.putInt(p1.x);
        buffer.putInt(p1.y);
        buffer.putInt(p2.x);
        buffer.putInt(p2.y);
        buffer.putInt(p3.x);
        buffer.putInt(p3.y);
        buffer.putInt(p4.x);
        buffer.putInt(p4.y);
        data = buffer.array();

        this.x1 = p1.x;
        this.y1 = p1.y;
        this.x2 = p2.x;
        this.y2 = p2.y;
        this.x3 = p3.x;
        this.y3 = p3.y;
        this.x4 = p4.x;
        this.y4 = p4.y;
    }

    public static CropEdit read(ByteBuffer data) {
        if (data.limit() == 0) return null;
        // Needs 33 bytes of limit: 1 type byte plus 8 ints of 4 bytes each.
        if (data.limit() < 33) return null;

        byte magic = data.get();
        if (magic != FILTER_TYPE.getCode()) {
            return null;
        }

        return new CropEdit(
                data.getInt(),
                data.getInt(),
                data.getInt(),
                data.getInt(),
                data.getInt(),
                data.getInt(),
                data.getInt(),
                data.getInt());
    }

    @Override
    public byte[] serialize() {
        ByteBuffer buffer = ByteBuffer.allocate(4 * 8);
        buffer.putInt(x1);
        buffer.putInt(y1);
        buffer.putInt(x2);
        buffer.putInt(y2);
        buffer.putInt(x3);
        buffer.putInt(y3);
        buffer.putInt(x4);
        buffer.putInt(y4);
        data = buffer.array();
        return super.serialize();
    }

    public int[] toIntArray() {
        return new int[] {x1, y1, x2, y2, x3, y3, x4, y4};
    }

    /**
     * Reorders the corners for an EXIF rotation. For example, ROTATE_90 gives corner 3, 1, 4, 2.
     * Any other orientation gives the stored order.
     */
    public int[] toIntArrayForOrientation(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return toIntArray();
            case ExifInterface.ORIENTATION_ROTATE_90:
                return new int[]{x3, y3, x1, y1, x4, y4, x2, y2};
            case ExifInterface.ORIENTATION_ROTATE_180:
                return new int[]{x4, y4, x3, y3, x2, y2, x1, y1};
            case ExifInterface.ORIENTATION_ROTATE_270:
                return new int[]{x2, y2, x4, y4, x1, y1, x3, y3};
        }
        return toIntArray();
    }
}

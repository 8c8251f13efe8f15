/*
 * Holds a stamp image stored as a file on disk, along with the rectangle it is placed in and its
 * rotation, and converts it to and from bytes. serialize fills data with a length-prefixed path,
 * the four bounds edges and the rotation, but only when the file decodes as a bitmap. fromBuffer
 * reads that layout back after a leading byte, which must equal TYPE's code. loadBitmap and
 * getBitmap decode the file on every call. save and clear change the file and the fields but leave
 * data as it was until serialize runs again.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * User's sign view info
 */
public class PageImage extends Edit {

    public static final EditType TYPE = EditType.sign;

    /**
     * An empty path means there is no image, and serialize then produces an empty data array.
     */
    public String path;
    public Rect bounds;
    public short rotation;

    public PageImage() {
        super(TYPE, new byte[0]);
        this.path = "";
        this.bounds = new Rect();
        this.rotation = 0;
    }

    public PageImage(String path, Rect bounds, short rotation) {
        super(TYPE, new byte[0]);
        this.path = path;
        this.bounds = bounds;
        this.rotation = rotation;
        this.data = serialize();
    }

    /**
     * Returns null for an empty buffer or a wrong leading byte. A buffer of two bytes or fewer, or
     * a path naming no existing file, yields an empty PageImage instead.
     */
    public static PageImage fromBuffer(ByteBuffer buffer) {
        if (buffer.limit() == 0) {
            return null;
        }

        byte magic = buffer.get();
        if (magic != TYPE.getCode()) {
            Log.e(PageImage.class.getName(), "Incorrect magic: was " + magic + ", expected " + TYPE);
            return null;
        }

        String path;
        Rect bounds = new Rect();
        short rotation = 0;

        if (buffer.limit() > 2) {
            int pathLen = buffer.getShort();
            // If the stated length runs past the end, the path stays empty, but bounds and
            // rotation are still read from the current position.
            if (buffer.position() + pathLen <= buffer.limit()) {
                byte[] pathBytes = new byte[pathLen];
                buffer.get(pathBytes);
                path = new String(pathBytes);

                if (!new File(path).exists()) {
                    return new PageImage();
                }
            } else {
                path = "";
            }

            // Each missing trailing field keeps its default, which is an empty Rect or rotation 0.
            if (buffer.position() + 16 <= buffer.limit()) {
                int left = buffer.getInt();
                int top = buffer.getInt();
                int right = buffer.getInt();
                int bottom = buffer.getInt();

                bounds = new Rect(left, top, right, bottom);
            }

            if (buffer.position() + 2 <= buffer.limit()) {
                rotation = buffer.getShort();
            }

            return new PageImage(path, bounds, rotation);
        } else {
            return new PageImage();
        }
    }

    public Bitmap loadBitmap() {
        File file = new File(this.path);

        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(this.path);

            if (bitmap != null && bitmap.getByteCount() > 0) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                Matrix matrix = new Matrix();
                // Each axis is scaled separately to fill bounds, so a 200x100 file with 100x100
                // bounds gets factors 0.5 and 1. The image is then rotated by rotation degrees,
                // and createBitmap sizes the result to fit the transformed image.
                matrix.postScale((float) this.bounds.width() / (float) width, (float) this.bounds.height() / (float) height);
                matrix.postRotate(this.rotation);

                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }
        }

        return null;
    }

    /**
     * @return the stamp image as stored, neither scaled to its bounds nor rotated; null if unreadable.
     */
    public Bitmap getBitmap() {
        return BitmapFactory.decodeFile(this.path);
    }

    public Rect getBounds() {
        return this.bounds;
    }

    public short getRotation() {
        return this.rotation;
    }

    @Override
    public byte[] serialize() {
        if (this.path.isEmpty()) {
            this.data = new byte[]{};
        } else {
            File file = new File(this.path);

            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                if (bitmap == null || bitmap.getByteCount() <= 0) {
                    this.data = new byte[]{};
                } else {
                    byte[] pathBytes = this.path.getBytes();
                    // The size is 2 for the length, the path bytes, 16 for four ints and 2 for
                    // rotation, so a 10-byte path gives 30 bytes.
                    ByteBuffer buffer = ByteBuffer.allocate(2 + pathBytes.length + 4 * 4 + 2);
                    buffer.putShort((short) pathBytes.length);
                    buffer.put(pathBytes);

                    buffer.putInt(this.bounds.left);
                    buffer.putInt(this.bounds.top);
                    buffer.putInt(this.bounds.right);
                    buffer.putInt(this.bounds.bottom);

                    buffer.putShort(this.rotation);
                    buffer.position(0);

                    this.data = buffer.array();
                }
            } else {
                this.data = new byte[]{};
            }
        }

        // Returns whatever Edit's serialize produces once data has been refreshed here.
        return super.serialize();
    }

    public void clear() {
        File file = new File(this.path);

        // Bounds and rotation are reset only when the file existed and was deleted, and path is
        // kept either way.
        if (file.exists() && file.delete()) {
            this.rotation = 0;
            this.bounds = new Rect();
        }
    }

    public void save(Bitmap bitmap, Rect bounds, short rotation) {
        if (this.path.isEmpty()) {
            return;
        }

        File file = new File(this.path);

        if (!file.exists()) {
            return;
        }

        // Overwrites only an existing file at path, as PNG. Bounds and rotation change only if
        // writing raised no exception, and any failure is dropped silently.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            this.bounds = bounds;
            this.rotation = rotation;
        } catch (Exception ignore) {}
    }
}

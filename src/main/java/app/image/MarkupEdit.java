/*
 * Points to a markup image file by path. Its payload is a 2-byte length followed by the path bytes
 * in the default charset, and the bitmap file can be loaded or overwritten.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class MarkupEdit extends Edit {

    public static final EditType FILTER_TYPE = EditType.markup;

    public String path;

    public MarkupEdit() {
        super(FILTER_TYPE, new byte[]{});
        this.path = "";
    }

    public MarkupEdit(String path) {
        super(FILTER_TYPE, new byte[]{});
        this.path = path;
        this.data = serialize();
    }

    public static MarkupEdit read(ByteBuffer data) {
        if (data.limit() == 0) return null;

        byte magic = data.get();

        if (magic == FILTER_TYPE.getCode()) {
            // The length short is read only when the buffer is longer than two bytes, and the path
            // is used only if it fits and the file exists. Otherwise an empty MarkupEdit is
            // returned.
            if (data.limit() > 2) {
                short nameLen = data.getShort();
                if (data.position() + nameLen <= data.limit()) {
                    byte nameBytes[] = new byte[nameLen];
                    data.get(nameBytes);
                    String path = new String(nameBytes);
                    if ((new File(path)).exists()) {
                        return new MarkupEdit(path);
                    }
                }
            }
            return new MarkupEdit();
        }

        Log.e(MarkupEdit.class.getName(),
                "Incorrect magic: was " + magic + ", expected " + FILTER_TYPE);

        return null;
    }

    @Override
    public byte[] serialize() {
        // An empty path, a missing file, or a file that does not decode as a bitmap all give an
        // empty payload, so only the type byte is written.
        if (this.path.isEmpty()) {
            this.data = new byte[]{};
        } else {
            File file = new File(path);
            if (!file.exists()) {
                this.data = new byte[]{};
            } else {
                // The whole bitmap is decoded only to check that the file is readable.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap == null || bitmap.getByteCount() <= 0) {
                    this.data = new byte[]{};
                    return super.serialize();
                }
                final byte[] pathBytes = this.path.getBytes();
                // For example, a 10-byte path gives a 12-byte payload and 13 serialized bytes.
                final ByteBuffer buffer = ByteBuffer.allocate(2 + pathBytes.length);
                buffer.putShort((short)pathBytes.length);
                buffer.put(pathBytes);
                buffer.position(0);
                this.data = buffer.array();
            }
        }
        return super.serialize();
    }

    public Bitmap loadBitmap() {
        File file = new File(path);
        if (!file.exists()) return null;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null || bitmap.getByteCount() <= 0) return null;
        return bitmap;
    }

    /**
     * Writes the bitmap as PNG only over a file that already exists. Write errors are not passed
     * to the caller.
     */
    public void saveBitmap(Bitmap bitmap) {
        if (path.isEmpty()) return;
        File file = new File(path);
        if (!file.exists()) return;
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

        } catch (Exception e) {
        }
    }
}

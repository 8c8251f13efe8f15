package app.folder;

import app.util.AppUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelmezo.pdfscanner.ScanApp;

import app.image.BrightnessEdit;
import app.image.ColorEdit;
import app.image.ContrastEdit;
import app.image.CropEdit;
import app.image.EditType;
import app.image.MarkupEdit;
import app.image.PageImage;
import app.image.RotateEdit;
import app.database.DatabaseSchema;
import app.database.ScanDatabaseHelper;

import org.opencv.utils.Converters;

import org.opencv.core.CvType;
import org.opencv.core.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ScanPage implements Parcelable {
    // region Creator

    public static final Parcelable.Creator<ScanPage> CREATOR = new Parcelable.Creator() {
        /**
         * @param in parcel to read the page from.
         * @return scan page restored from the parcel.
         */
        @Override
        public Object createFromParcel(Parcel in) {
            return new ScanPage(in);
        }

        /**
         * @param size length of the array.
         * @return new empty array of scan pages.
         */
        @Override
        public Object[] newArray(int size) {
            return new ScanPage[size];
        }
    };

    // endregion Creator

    // region Variables

    public Integer id;
    public String fileName;
    public File file;
    public Integer scanId, orderNum;
    public BrightnessEdit brightness;
    public ColorEdit colorFilter;
    public ContrastEdit contrast;
    public RotateEdit exif;
    public CropEdit corners;
    public MarkupEdit watermark;
    public PageImage stamp;

    // endregion Variables

    // region Constructor

    /**
     * @param in is parcel instance, input data
     */
    public ScanPage(Parcel in) {
        // Fields are read in the order writeToParcel writes them: id, absolute file path, scanId,
        // orderNum, then the length-prefixed blob from encodeCorrections.
        this.id = in.readInt();
        String fn = in.readString();
        file = new File(fn);
        fileName = file.getName();
        scanId = in.readInt();
        orderNum = in.readInt();
        int len = in.readInt();
        byte[] data = new byte[len];
        in.readByteArray(data);
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // An empty blob means the page has no edits, so every edit field stays null.
        if (buffer.limit() == 0) return;
        // The first byte is the number of records. It is read as a signed byte, so at most 127
        // records are expected.
        int count = buffer.get();
        // Stops after count records or when the buffer runs out, whichever comes first. A short
        // blob keeps the edits already read.
        for (int i = 0; i < count && buffer.limit() != buffer.position(); i++) {
            byte code = buffer.get();
            // Step back so the edit reads its own type byte
            buffer.position(buffer.position() - 1);

            EditType type = EditType.fromCode(code);
            if (type == null) continue;

            if (buffer.limit() < buffer.position()) return;

            // Dispatches on the enum ordinal, so the case numbers follow the declaration order of
            // EditType. Reordering its constants changes which reader handles which record.
            switch (type.ordinal()) {
                case 0:
                    brightness = BrightnessEdit.read(buffer);
                    break;
                case 1:
                    colorFilter = ColorEdit.read(buffer);
                    break;
                case 2:
                    contrast = ContrastEdit.read(buffer);
                    break;
                case 3:
                    // A crop record needs 33 bytes counting its type byte. A shorter remainder
                    // ends decoding and leaves the later edits null.
                    if (buffer.position() + 33 > buffer.limit()) return;
                    corners = CropEdit.read(buffer);
                    break;
                case 4:
                    exif = RotateEdit.read(buffer);
                    break;
                case 5:
                    // Same guard for a markup record, which needs at least 2 bytes.
                    if (buffer.position() + 2 > buffer.limit()) return;
                    watermark = MarkupEdit.read(buffer);
                    break;
                case 6:
                    // Same guard for a stamp record, which needs at least 20 bytes.
                    if (buffer.position() + 20 > buffer.limit()) return;
                    stamp = PageImage.fromBuffer(buffer);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @param context application context instance.
     * @param fileName name of the file
     */
    public ScanPage(Context context, String fileName) {
        // An id of -1 marks a page not yet stored. save() then leaves out Z_PK and reads the
        // assigned key back.
        this.id = this.scanId = -1;
        this.file = new File(context.getFilesDir(), "/scans/" + fileName);
        this.fileName = fileName;
        this.brightness = null;
        this.colorFilter = null;
        this.contrast = null;
        this.exif = null;
        this.corners = null;
        this.watermark = null;
        this.stamp = null;
        this.orderNum = 0;
    }

    /**
     * @param context application context instance
     * @param id database row id of the page
     * @param fileName name of file
     * @param scanId scan id
     * @param orderNum order number
     * @param contrast contrast
     * @param colorFilter color filter
     * @param brightness brightness
     * @param exif exif
     * @param corners corners list
     * @param watermark watermark image
     * @param stamp stamp image
     */
    public ScanPage(Context context, int id, String fileName, int scanId, int orderNum, ContrastEdit contrast,
                    ColorEdit colorFilter, BrightnessEdit brightness, RotateEdit exif, CropEdit corners,
                    MarkupEdit watermark, PageImage stamp) {
        this.id = id;
        this.fileName = fileName;
        this.file = new File(context.getFilesDir(), "/scans/" + fileName);
        this.scanId = scanId;
        this.orderNum = orderNum;
        this.brightness = brightness;
        this.colorFilter = colorFilter;
        this.contrast = contrast;
        this.exif = exif;
        this.corners = corners;
        this.watermark = watermark;
        this.stamp = stamp;
    }

    // endregion Constructor

    // region Parcelable & Accessors

    /**
     * @return 0, the parcel holds no special contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @param outParcel parcel the page is written to
     * @param flags flags for writing
     */
    @Override
    public void writeToParcel(Parcel outParcel, int flags) {
        // The order must match the Parcel constructor. id, scanId and orderNum are unboxed here,
        // so none of them may be null.
        outParcel.writeInt(this.id);
        outParcel.writeString(file.getAbsolutePath());
        outParcel.writeInt(this.scanId);
        outParcel.writeInt(this.orderNum);

        // Written even when empty, because the reader needs the length before the array.
        byte[] data = encodeCorrections();
        outParcel.writeInt(data.length);
        outParcel.writeByteArray(data);
    }

    public PageImage getStamp() {
        return stamp;
    }

    @Override
    public boolean equals(Object other) {
        // Pages are equal by database id alone, so two unsaved pages (both -1) are equal. A
        // non-ScanPage argument or a null id ends in the catch and gives false.
        if (other == null) return false;
        try {
            ScanPage page = (ScanPage) other;
            if (id.equals(page.id)) return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    // endregion Parcelable & Accessors

    // region Render Logic

    /**
     * @param saveThumbnail to get thumbnail file saved.
     * @return bitmap image built from file of current scan page.
     */
    public Bitmap getBitmap(boolean saveThumbnail) {
        return renderBitmap(true, true, true, true, saveThumbnail);
    }

    /**
     * @param width to which image should be scaled.
     * @param height to which image should be scaled.
     * @param saveThumbnail to get thumbnail file saved.
     * @return bitmap image built from file of current scan page.
     */
    public Bitmap getScaledBitmap(boolean withWatermark, boolean withStamp, boolean withCorners,
                                  boolean withExif, int width, int height, boolean saveThumbnail) {
        Bitmap bitmap = renderBitmap(withWatermark, withStamp, withCorners, withExif, saveThumbnail);
        if (bitmap == null) return null;
        float baseWidth = (float) bitmap.getWidth();
        float baseHeight = (float) bitmap.getHeight();
        float targetWidth = (float) width;
        float targetHeight = (float) height;
        float ratio = 1.0f;
        // The ratio stays 1 when either target size is not positive.
        if (height > 0 && width > 0) {
            ratio = ((float) width) / ((float) height);
        }
        // Shrinks one target side so the bitmap keeps its aspect and fits inside width x height. A
        // 1000x2000 bitmap into 500x500 gives heightScale 0.25 and widthScale 0.5, so width
        // becomes 500 - (2000 - 1000) * 0.25 = 250 and the result is 250x500. When the ratios
        // match exactly, the bitmap is scaled straight to the target.
        if (ratio != baseWidth / baseHeight) {
            float heightScale = targetHeight / baseHeight;
            float widthScale = targetWidth / baseWidth;
            if (heightScale > widthScale) {
                targetHeight -= (targetHeight / widthScale - baseHeight) * widthScale;
            } else {
                targetWidth -= (targetWidth / heightScale - baseWidth) * heightScale;
            }
        }
        return Bitmap.createScaledBitmap(bitmap, (int) targetWidth, (int) targetHeight, false);
    }

    /**
     * @param withWatermark to decide if image should have watermarks, false = without watermarks.
     * @param withStamp to decide if image should have stamp, false = without stamp.
     * @param withCorners to decide if image should be cropped to its corners, false = uncropped.
     * @param withExif to decide if image should be rotated by its exif orientation, false = unrotated.
     * @param saveThumbnail to get thumbnail file saved.
     * @return bitmap image built from file of current scan page.
     */
    public Bitmap renderBitmap(
            boolean withWatermark,
            boolean withStamp,
            boolean withCorners,
            boolean withExif,
            boolean saveThumbnail
    ) {

        // Set basic bitmap
        Bitmap bitmap = loadBitmap();
        // Null when the file is missing or cannot be decoded. Nothing else is rendered then.
        if (bitmap == null || bitmap.getByteCount() == 0)
            return null;

        // Start filter
        ColorMatrix filter = ColorEdit.filterMatrix(0);

        // Add color filter
        if (colorFilter != null) {
            filter = ColorEdit.filterMatrix(colorFilter.value);
        }

        if (contrast != null) {
            float[] mat = filter.getArray();
            // A contrast of 50 is neutral, with contrast1 1, amount 0 and intercept 0. At 100,
            // contrast1 is 2, amount is 1 and intercept is (-1 + 0.5) * 255 = -127.5, which pushes
            // values away from mid-grey.
            float contrast1 = ((float) contrast.value) / 50.0f;
            float amount = contrast1 - 1.0f;
            float intercept = (((-0.5f) * contrast1) + 0.5f) * 255.0f;
            // The 4x5 matrix is row-major. Indices 0, 6 and 12 are the red, green and blue gains,
            // and 4, 9 and 14 are the offsets. Gains always get the amount, while the other
            // coefficients get it only when already positive, so zero terms of the colour filter
            // stay zero. No coefficient goes below 0.
            if (mat[0] + amount < 0) {
                mat[0] = 0;
            } else mat[0] += amount;
            if (mat[1] > 0) {
                if (mat[1] + amount < 0) {
                    mat[1] = 0;
                } else
                    mat[1] += amount;
            }
            if (mat[2] > 0) {
                if (mat[2] + amount < 0) {
                    mat[2] = 0;
                } else
                    mat[2] += amount;
            }
            if (mat[6] + amount < 0) {
                mat[6] = 0;
            } else
                mat[6] += amount;
            if (mat[5] > 0) {
                if (mat[5] + amount < 0) {
                    mat[5] = 0;
                } else
                    mat[5] += amount;
            }
            if (mat[7] > 0) {
                if (mat[7] + amount < 0) {
                    mat[7] = 0;
                } else
                    mat[7] += amount;
            }
            if (mat[12] + amount < 0) {
                mat[12] = 0;
            } else
                mat[12] += amount;
            if (mat[10] > 0) {
                if (mat[10] + amount < 0) {
                    mat[10] = 0;
                } else
                    mat[10] += amount;
            }
            if (mat[11] > 0) {
                if (mat[11] + amount < 0) {
                    mat[11] = 0;
                } else
                    mat[11] += amount;
            }
            mat[4] += intercept;
            mat[9] += intercept;
            mat[14] += intercept;

            filter.set(mat);
        }

        if (brightness != null) {
            float[] mat = filter.getArray();
            // Maps brightness to an offset of (v / 50 - 1) * 255: 50 adds nothing, 100 adds 255
            // and 0 subtracts 255. byteValue keeps only the low 8 bits, so values above 127 wrap
            // negative.
            float intercept = (brightness.value.byteValue() / 50.0f * 0.5f - 0.5f) * 2.0f * 255.0f;
            mat[4] += intercept;
            mat[9] += intercept;
            mat[14] += intercept;
            filter.set(mat);
        }

        // Apply filter
        Bitmap bmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas c = new Canvas(bmp);
        Paint p = new Paint();

        p.setColorFilter(new ColorMatrixColorFilter(filter));
        c.drawBitmap(bitmap, 0, 0, p);

        // Crop corners
        if (corners != null && withCorners) {
            // toIntArray gives TL, TR, BL, BR as x,y pairs. The list below is built clockwise as
            // TL, TR, BR, BL to match the destination quad.
            int[] pts = corners.toIntArray();
            int tlX = pts[0];
            int tlY = pts[1];
            int trX = pts[2];
            int trY = pts[3];
            int blX = pts[4];
            int blY = pts[5];
            int brX = pts[6];
            int brY = pts[7];
            ArrayList<Point> arrayList = new ArrayList<>();
            arrayList.add(new Point(tlX, tlY));
            arrayList.add(new Point(trX, trY));
            arrayList.add(new Point(brX, brY));
            arrayList.add(new Point(blX, blY));
            if (arrayList.size() == 4) {
                Mat mat = new Mat(bmp.getWidth(), bmp.getHeight(), CvType.CV_8UC4);
                Utils.bitmapToMat(bmp.copy(Bitmap.Config.ARGB_8888, true), mat);

                Mat srcMat = Converters.vector_Point2f_to_Mat(arrayList);

                // Bounding box of the source quad
                double maxY = arrayList.get(0).y;
                double minY = arrayList.get(0).y;
                double maxX = arrayList.get(0).x;
                double minX = arrayList.get(0).x;
                for (Point point : arrayList) {
                    if (maxY < point.y) maxY = point.y;
                    if (minY > point.y) minY = point.y;
                    if (maxX < point.x) maxX = point.x;
                    if (minX > point.x) minX = point.x;
                }
                // The output takes the size of the quad's bounding box. Corners spanning x
                // 100..900 and y 200..1400 give an 800x1200 page.
                double dx = maxX - minX;
                double dy = maxY - minY;
                Mat dstMat = new Mat((int) dy, (int) dx, mat.type());

                // Destination quad points
                Mat dstPtsMat = Converters.vector_Point2f_to_Mat(Arrays.asList(new Point[]{new Point(0.0d, 0.0d),
                        new Point(dx - 1.0d, 0.0d), new Point(dx - 1.0d, dy - 1.0d), new Point(0.0d, dy - 1.0d)
                }));

                // Get perspective
                Mat perspectiveMat = Imgproc.getPerspectiveTransform(srcMat, dstPtsMat);

                // Warp canvas
                Imgproc.warpPerspective(mat, dstMat, perspectiveMat, dstMat.size());

                // Back to bitmap
                Bitmap returnBitmap = Bitmap.createBitmap(dstMat.cols(), dstMat.rows(),
                        Bitmap.Config.ARGB_8888);

                        Utils.matToBitmap(dstMat, returnBitmap);
                        bmp = returnBitmap;
            }
        }

        // Add watermark if enabled
        if (withWatermark && watermark != null) {
            Bitmap wmBitmap = watermark.loadBitmap();
            if (wmBitmap != null) {
                Canvas wmCanvas = new Canvas(bmp);
                Paint wmPaint = new Paint();

                // The watermark is stretched over the whole page after cropping.
                wmCanvas.drawBitmap(Bitmap.createScaledBitmap(wmBitmap, bmp.getWidth(), bmp.getHeight(), false),
                        0, 0, wmPaint);
            }
        }

        // Add stamp if enabled
        if (withStamp && stamp != null) {
            Bitmap bmpStamp = stamp.loadBitmap();
            if (bmpStamp != null) {
                // The stamp bitmap is centred on bounds. A 120 px wide bitmap with 100 px wide
                // bounds at left 50 gives padX 10 and is drawn at x 40.
                int padX = (bmpStamp.getWidth() - stamp.bounds.width()) / 2;
                int padY = (bmpStamp.getHeight() - stamp.bounds.height()) / 2;
                Canvas stampCanvas = new Canvas(bmp);
                Paint stampPaint = new Paint();

                stampCanvas.drawBitmap(bmpStamp, stamp.bounds.left - padX, stamp.bounds.top - padY,
                        stampPaint);
            }
        }

        // Rotate EXIF if enabled
        if (exif != null && withExif) {
            int angle = 0;
            // Flip and transpose orientations fall through to angle 0, and the page is still
            // copied. A 90 or 270 turn swaps width and height.
            switch (exif.orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }
            Matrix exifMatrix = new Matrix();
            exifMatrix.postRotate(angle);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), exifMatrix, true);
        }

        // Save thumbnail
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bmp, 128, 196);
        if (saveThumbnail && bmp.getByteCount() > 0) {
            try (FileOutputStream fs = new FileOutputStream(getThumbnailFile())) {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fs);
            } catch (Exception ignored) {
            }
        }

        return bmp;
    }

    /**
     * @return decoded page image, or null if its file does not exist.
     */
    public Bitmap loadBitmap() {
        if (!file.exists()) return null;
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * @return thumbnail file, placed next to the page file with a "_thumb" suffix.
     */
    public File getThumbnailFile() {
        // Sits in the same directory as the page, with "_thumb" appended and no extension.
        // delete() relies on the same name.
        return new File(file.getParentFile(), fileName + "_thumb");
    }

    // endregion Render Logic

    // region Database Logic

    /**
     * @param app is variable of class Scan Application to use database manipulation functions.
     */
    public void delete(ScanApp app) {

        // Remove thumbnail and picture
        File tmpThumb = getThumbnailFile();
        // Files go first, then the database row keyed by Z_PK. The stamp's image file is not
        // removed here.
        if (tmpThumb.exists()) tmpThumb.delete();
        if (file.exists()) file.delete();

        // Remove watermark file
        if (watermark != null) {
            File efile = new File(watermark.path);
            if (efile.exists()) efile.delete();
        }

        // Remove from database
        app.databaseHelper
                .deleteImagesBy("Z_PK", id);
    }

    public void clearStamp(PageImage stamp) {
        this.stamp = null;
    }

    /**
     * @param app is instance of scan application to get database accessed.
     * @return always true.
     */
    public boolean save(ScanApp app) {
        ContentValues cv = new ContentValues();
        if (id != -1) cv.put("Z_PK", id);
        cv.put("filename", fileName);
        cv.put("scan_id", scanId);
        cv.put("order_num", orderNum);
        cv.put("correction_data", encodeCorrections());
        // Insert or replace
        ScanDatabaseHelper helper = app.databaseHelper;
        if (cv.size() == 4
                ? cv.containsKey("filename") && cv.containsKey("correction_data")
                && cv.containsKey("scan_id") && cv.containsKey("order_num")
                : cv.size() == 5 && cv.containsKey("Z_PK") && cv.containsKey("filename")
                && cv.containsKey("correction_data") && cv.containsKey("scan_id")
                && cv.containsKey("order_num")) {
            // Tries a plain insert. If it returns -1, the row is replaced instead, which updates
            // an existing page with the same key.
            if ((helper.database = helper.getWritableDatabase()).insertWithOnConflict(DatabaseSchema.imagesTable, null, cv,
                    SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
                helper.database.replace(DatabaseSchema.imagesTable, null, cv);
            }
            helper.database.close();
        }
        // Read back the id of a newly stored page
        if (id == -1) {
            // The new key is looked up by file name, so names must be unique in the table. The
            // first matching row wins.
            ScanDatabaseHelper readHelper = app.databaseHelper;
            String name = fileName;
            SQLiteDatabase database = readHelper.database = readHelper.getReadableDatabase();
            String[] columns = {"Z_PK", "filename", "correction_data", "scan_id", "order_num"};
            Cursor cursor = database.query(DatabaseSchema.imagesTable, columns, "filename=?", new String[]{name},
                    null, null, null);
            // A fresh cursor sits before the first row, so it is moved onto it before reading.
            if (cursor.getPosition() < 0) cursor.moveToNext();
            if (cursor.getCount() > 0) {
                id = cursor.getInt(0);
            }
            cursor.close();
            app.databaseHelper
                    .closeDatabase();
        }
        return true;
    }

    /**
     * @return byte array, built array field out of rotate edit, contrast edit, color edit,
     * brightness edit, crop edit, stamp edit and watermark edit.
     */
    public final byte[] encodeCorrections() {
        // The count byte must equal the number of records appended below, under the same
        // conditions, since the reader trusts it. A stamp or watermark with an empty path is left
        // out of both.
        byte count = 0;
        if (exif != null) count++;
        if (contrast != null) count++;
        if (colorFilter != null) count++;
        if (brightness != null) count++;
        if (corners != null) count++;
        if (stamp != null && !stamp.path.isEmpty()) count++;
        if (watermark != null && !watermark.path.isEmpty()) count++;

        // No edits encode to an empty array, which the Parcel constructor reads as having no
        // edits.
        if (count == 0) return new byte[0];

        // Records follow the count in this order, each starting with its own type byte. The reader
        // accepts any order because it dispatches on that byte.
        byte[] array = new byte[] {count};
        if (exif != null) array = AppUtils.concat(array, exif.serialize());
        if (contrast != null) array = AppUtils.concat(array, contrast.serialize());
        if (colorFilter != null) array = AppUtils.concat(array, colorFilter.serialize());
        if (brightness != null) array = AppUtils.concat(array, brightness.serialize());
        if (corners != null) array = AppUtils.concat(array, corners.serialize());
        if (stamp != null && !stamp.path.isEmpty()) array = AppUtils.concat(array, stamp.serialize());
        if (watermark != null && !watermark.path.isEmpty())
            array = AppUtils.concat(array, watermark.serialize());

        return array;
    }

    // endregion Database Logic

}

/*
 * Represents a stored scan document and its ordered pages, and passes it between Android
 * components as a Parcelable. fromCursor builds each Scan from a scans row, queries that scan's
 * rows in the images table, and decodes each page's correction blob into the edit objects from
 * app.image. save writes the scan row first, reads back a newly assigned key by create_timestamp,
 * and then optionally saves each page, so pages carry the right scan_id. Page order lives in each
 * page's orderNum, which addPage and removePage keep in step with the list in memory only.
 */
package app.folder;

import app.util.AppUtils;
import app.database.DatabaseSchema;
import app.database.ScanDatabaseHelper;
import app.image.BrightnessEdit;
import app.image.ColorEdit;
import app.image.ContrastEdit;
import app.image.CropEdit;
import app.image.EditType;
import app.image.MarkupEdit;
import app.image.PageImage;
import app.image.RotateEdit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelmezo.pdfscanner.ScanApp;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Scan implements Parcelable {
    /**
     * Database key. -1 marks a scan that has not been stored yet; save then leaves out Z_PK and
     * looks the key up afterwards.
     */
    public Integer id;
    public String name;
    public Integer folderId;
    /**
     * Creation time. save uses it to find the row of a newly inserted scan, so it should differ
     * between scans.
     */
    public Long createTimestamp;
    public ArrayList<ScanPage> pages;

    /**
     * Turns the rows of a scans cursor into Scans with their pages loaded. The columns must be
     * Z_PK, name, folder_id and create_timestamp, in that order. When there are rows, the cursor
     * must already be on its first row, because the do-while reads before it moves. The cursor is
     * closed on every path.
     */
    public static ArrayList<Scan> fromCursor(final ScanApp app, final Cursor cursor) {

        ArrayList<Scan> scans = new ArrayList<>();

        if (cursor.getCount() == 0) {
            cursor.close();
        } else {
            do {
                Integer id = cursor.getInt(0);
                String name = cursor.getString(1);
                Integer folderId = cursor.getInt(2);
                Long createTimestamp = cursor.getLong(3);

                // Each scan opens a readable handle for its own page query, and that handle is
                // closed once the scan's pages are read.
                SQLiteDatabase database = app.databaseHelper.database = app.databaseHelper.getReadableDatabase();
                Cursor pagesCursor = database.query(DatabaseSchema.imagesTable, new String[]
                        {"Z_PK", "filename", "correction_data", "scan_id", "order_num"},
                        "scan_id=?", new String[]{id.toString()}, null, null, "order_num");

                // A fresh query cursor sits before its first row, so it is moved onto row 0 before
                // the do-while reads from it.
                if (pagesCursor.getPosition() < 0) {
                    pagesCursor.moveToNext();
                }

                ArrayList<ScanPage> pages = new ArrayList<>();
                if (pagesCursor.getCount() == 0) {
                    pagesCursor.close();
                    app.databaseHelper.closeDatabase();
                } else {
                    do {
                        ScanPage scanPage = null;
                        if (pagesCursor.getCount() != 0) {
                            Integer pageId = pagesCursor.getInt(0);
                            String filename = pagesCursor.getString(1);
                            byte[] correctionData = pagesCursor.getBlob(2);
                            Integer scanId = pagesCursor.getInt(3);
                            Integer orderNum = pagesCursor.getInt(4);
                            ColorEdit colorEdit = null;
                            ContrastEdit contrastEdit = null;
                            BrightnessEdit brightnessEdit = null;
                            RotateEdit rotateEdit = null;
                            CropEdit cropEdit = null;
                            MarkupEdit markupEdit = null;
                            PageImage pageImage = null;
                            // Blob layout is one count byte followed by that many records, each
                            // starting with its EditType code. For example, [2, 0, 5, 4, 1] holds
                            // brightness 5 and then rotate with orientation 1.
                            if (correctionData.length != 0) {
                                ByteBuffer wrapped = ByteBuffer.wrap(correctionData);
                                byte numEdits = wrapped.get();
                                for (int i = 0; i < numEdits; i++) {
                                    if (wrapped.position() == wrapped.limit()) {break;}

                                    // The type byte is only peeked: stepping back one leaves it in
                                    // place, because each read method consumes it and checks it as
                                    // its magic.
                                    byte byteCode = wrapped.get();
                                    wrapped.position(wrapped.position() - 1);
                                    EditType editType = EditType.fromCode(byteCode);
                                    // A code with no EditType gives null, and that record is not
                                    // decoded in this iteration.
                                    if (editType == null) {
                                        if (wrapped.position() == wrapped.limit()) {break;}
                                        continue;
                                    }
                                    // When a type appears more than once in the blob, its last
                                    // record wins.
                                    switch (editType) {
                                        case brightness:
                                            brightnessEdit = BrightnessEdit.read(wrapped);
                                            break;
                                        case color:
                                            colorEdit = ColorEdit.read(wrapped);
                                            break;
                                        case crop:
                                            cropEdit = CropEdit.read(wrapped);
                                            break;
                                        case contrast:
                                            contrastEdit = ContrastEdit.read(wrapped);
                                            break;
                                        case markup:
                                            markupEdit = MarkupEdit.read(wrapped);
                                            break;
                                        case rotate:
                                            rotateEdit = RotateEdit.read(wrapped);
                                            break;
                                        case sign:
                                            pageImage = PageImage.fromBuffer(wrapped);
                                            break;
                                    }
                                }
                                scanPage = new ScanPage(
                                        app, pageId, filename, scanId, orderNum,
                                        contrastEdit, colorEdit, brightnessEdit, rotateEdit, cropEdit, markupEdit, pageImage);
                            } else {
                                // An empty blob means the page has no edits.
                                scanPage = new ScanPage(
                                        app, pageId, filename, scanId, orderNum,
                                        null, null, null, null, null, null, null);
                            }
                        }
                        if (scanPage != null) {
                            pages.add(scanPage);
                        }
                    } while (pagesCursor.moveToNext());

                    pagesCursor.close();

                    app.databaseHelper.closeDatabase();

                }
                // The pages list is stored as built and may be empty.
                scans.add(new Scan(id, name, folderId, createTimestamp, pages));
            } while (cursor.moveToNext());
            cursor.close();

        }

        app.databaseHelper.closeDatabase();

        return scans;
    }

    /**
     * Appends a page at the end. The page takes this scan's id and an orderNum equal to the
     * current page count, so with three pages it gets 3. Nothing is written to the database here.
     */
    public void addPage(ScanPage page) {
        page.scanId = this.id;
        page.orderNum = (this.pages == null) ? 0 : this.pages.size();
        this.pages.add(page);
    }

    /**
     * Linear search by page id. It compares with equals, so boxed ids match by value. Returns null
     * when no page matches.
     */
    public ScanPage findPageById(Integer id) {
        if (pages.size() == 0) {
            return null;
        }
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).id.equals(id)) {
                return pages.get(i);
            }
        }
        return null;
    }

    /**
     * Removes the page at a list position, deletes it through ScanPage.delete, and then closes the
     * gap in orderNum. An index at or past the end is ignored.
     */
    public void removePage(ScanApp app, Integer pageIndex) {
        if (pages.size() <= pageIndex) {return;}
        // The (int) cast selects remove by index; passing the Integer would call remove(Object)
        // and search for an equal element instead.
        ScanPage page = pages.remove((int) pageIndex);
        page.delete(app);
        Integer orderNum = page.orderNum;
        if (pages.size() == 0) {return;}
        // Pages after the removed one shift down by one. For example, orders 0,1,2,3 with 1
        // removed become 0,1,2. Only the in-memory values change here.
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).orderNum > orderNum) {
                pages.get(i).orderNum -= 1;
            }
        }
    }

    /**
     * Stores the scan row, learns its key if the row is new, and then saves the pages when
     * saveChildren is true. The scan row must come first because pages take this.id as their
     * scan_id. Returns true on every path.
     */
    public boolean save(ScanApp app, Boolean saveChildren) {
        ContentValues scanData = new ContentValues();
        // An unsaved scan leaves out Z_PK so the database assigns one.
        if (this.id != -1) {
            scanData.put("Z_PK", this.id);
        }
        scanData.put("name", this.name);
        scanData.put("folder_id", this.folderId);
        scanData.put("create_timestamp", this.createTimestamp);
        ScanDatabaseHelper helper = app.databaseHelper;
        // Only a row with exactly the expected columns is written; an ignored insert falls back to replace
        if (scanData.size() == 3
                ? scanData.containsKey("name") && scanData.containsKey("folder_id")
                && scanData.containsKey("create_timestamp")
                : scanData.size() == 4 && scanData.containsKey("Z_PK") && scanData.containsKey("name")
                && scanData.containsKey("folder_id") && scanData.containsKey("create_timestamp")) {
            helper.database = helper.getWritableDatabase();
            if (helper.database.insertWithOnConflict(DatabaseSchema.scansTable, null, scanData,
                    SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
                helper.database.replace(DatabaseSchema.scansTable, null, scanData);
            }
            helper.database.close();
        }
        // For a new row, the assigned key is read back by matching create_timestamp. If several
        // scans share that timestamp, the first row returned is taken.
        if (id == -1) {
            Long createTs = this.createTimestamp;

            SQLiteDatabase database = app.databaseHelper.database = app.databaseHelper.getReadableDatabase();

            Cursor cursor = database.query(DatabaseSchema.scansTable,
                    new String[]{"Z_PK", "name", "folder_id", "create_timestamp"},
                    "create_timestamp=?",
                    new String[]{createTs.toString()},
                    null, null, null);

            if (cursor.getPosition() < 0) {
                cursor.moveToNext();
            }

            // The found key is copied to every page so the page saves below reference this scan.
            if (cursor.getCount() > 0) {
                this.id = cursor.getInt(0);
                for (int i = 0; i < pages.size(); i++) {
                    pages.get(i).scanId = this.id;
                }
            }

            cursor.close();

            app.databaseHelper.closeDatabase();

        }
        if (saveChildren && pages.size() > 0) {
            for (int i = 0; i < pages.size(); i++) {
                pages.get(i).save(app);
            }
        }
        return true;
    }

    /**
     * A new unsaved scan: id -1, empty name, in the root folder, stamped with the current time.
     */
    public Scan() {
        this.id = -1;
        this.name = "";
        this.folderId = DatabaseSchema.rootFolderId;
        this.createTimestamp = AppUtils.currentTimestamp();
        this.pages = new ArrayList<>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two must change
     * together.
     */
    public Scan(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.folderId = in.readInt();
        this.createTimestamp = in.readLong();
        this.pages = in.createTypedArrayList(ScanPage.CREATOR);
    }

    /**
     * Keeps the given pages list itself rather than a copy.
     */
    public Scan(Integer id, String name, Integer folderId, Long createTimestamp,
                ArrayList<ScanPage> pages) {
        this.id = id;
        this.name = name;
        this.folderId = folderId;
        this.createTimestamp = createTimestamp;
        this.pages = pages;
    }

    /**
     * Removes the scan's row by key and deletes each page. pages is left null, so on a deleted
     * scan getPageCount is the only page method that still works.
     */
    public void delete(final ScanApp app) {
        app.databaseHelper.deleteScansBy("Z_PK", this.id);
        if (pages != null && pages.size() > 0) {
            for (int i = 0; i < pages.size(); i++) {
                pages.get(i).delete(app);
            }
            pages.clear();
        }
        pages = null;
    }

    /**
     * Returns the page at a list position, or null for an index at or past the end.
     */
    public ScanPage getPage(Integer index) {
        if (pages.size() <= index) {
            return null;
        }
        return pages.get(index);
    }

    public static final Creator<Scan> CREATOR = new Creator<Scan>() {
        @Override
        public Scan createFromParcel(Parcel in) {
            return new Scan(in);
        }

        @Override
        public Scan[] newArray(int size) {
            return new Scan[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written into the parcel.
        return 0;
    }

    public Integer getPageCount() {
        // A null page list, as left by delete, counts as zero pages.
        return this.pages != null ? this.pages.size() : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unboxes id and folderId, so both must be non-null.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.folderId);
        dest.writeLong(this.createTimestamp);
        dest.writeTypedList(this.pages);
    }
}

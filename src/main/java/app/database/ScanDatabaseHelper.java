/*
 * Manages the SQLite file holding folders, scans and images, and performs the cascading deletes
 * between them. Folders nest through parent_folder_id, scans point to a folder through folder_id,
 * and images point to a scan through scan_id, so deleting a folder walks that chain downward and
 * removes child rows before their parent. Write methods open and close their own connection, while
 * the query methods leave a connection in the shared database field open for the returned cursor,
 * to be closed later with closeDatabase.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelmezo.pdfscanner.R;

import java.util.ArrayList;

/**
 * Interface class to SQLite database instance
 */
public class ScanDatabaseHelper extends SQLiteOpenHelper {

    public String rootFolderName;
    public SQLiteDatabase database;

    public ScanDatabaseHelper(Context context) {

        // Schema version 1 is passed here; raising it makes the helper run onUpgrade.
        super(context, DatabaseSchema.databaseName, null, 1);

        rootFolderName = context.getString(R.string.root_folder_name);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        // Create folders table
        database.execSQL(DatabaseSchema.createFoldersTable);

        // Create images table
        database.execSQL(DatabaseSchema.createImagesTable);

        // Create scans table
        database.execSQL(DatabaseSchema.createScansTable);
    }

    /**
     * Upgrades drop all three tables and recreate them empty, so every stored folder, scan and
     * image row is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int older, int newer) {

        // Drop folders table
        database.execSQL(DatabaseSchema.dropFoldersTable);

        // Drop images table
        database.execSQL(DatabaseSchema.dropImagesTable);

        // Drop scans table
        database.execSQL(DatabaseSchema.dropScansTable);

        onCreate(database);
    }

    public void closeDatabase() {
        if (this.database != null) this.database.close();
    }

    /**
     * Inserts folder in database
     *
     * @param contentValues - the values
     */
    public void insertFolder(ContentValues contentValues) {
        // Accepts exactly the three columns name, create_timestamp and parent_folder_id, which
        // lets Z_PK autoincrement, or those three plus Z_PK for a fixed key; any other set of
        // values returns without writing.
        if (contentValues.size() == 3) {
            if (!contentValues.containsKey("name")
                    || !contentValues.containsKey("create_timestamp")
                    || !contentValues.containsKey("parent_folder_id")) {
                return;
            }
        } else if (contentValues.size() != 4
                || !contentValues.containsKey("Z_PK")
                || !contentValues.containsKey("name")
                || !contentValues.containsKey("create_timestamp")
                || !contentValues.containsKey("parent_folder_id")) return;

        // Open database
        database = this.getWritableDatabase();

        // With CONFLICT_IGNORE the insert returns -1 when the row clashes, for example on an
        // existing Z_PK of 4, and replace then overwrites that row with the new values.
        if (database.insertWithOnConflict(
                DatabaseSchema.foldersTable,
                null,
                contentValues,
                SQLiteDatabase.CONFLICT_IGNORE) == -1) {

            // If conflict: try replace
            database.replace(DatabaseSchema.foldersTable, null, contentValues);
        }

        // Close database
        database.close();
    }

    /**
     * Deletes images in database
     *
     * @param key - column name
     * @param value - column value
     */
    public void deleteImagesBy(String key, Integer value) {
        // Open database
        SQLiteDatabase writableDb = this.getWritableDatabase();

        // The key is used as a column name in the WHERE clause and the value is passed as a bound
        // argument, so deleteImagesBy("scan_id", 3) removes all images of scan 3.
        writableDb.delete(
                DatabaseSchema.imagesTable,
                key + "=?",
                new String[]{value.toString()});

        // Close database
        writableDb.close();
    }

    /**
     * read subfolders in database
     *
     * @return cursor
     */
    public Cursor getSubfolders(Integer identifier) {

        // Open database
        database = this.getReadableDatabase();

        // Get cursor
        Cursor folderCursor = database.query(
                DatabaseSchema.foldersTable,
                new String[]{
                        "Z_PK",
                        "name",
                        "parent_folder_id",
                        "create_timestamp"},
                "parent_folder_id=?",
                new String[]{identifier.toString()},
                null,
                null,
                null);

        // Prepare cursor
        if (folderCursor.getPosition() < 0) {
            // A fresh cursor sits at -1, so this moves it onto the first row and callers read the
            // current row directly; an empty result leaves it past the end. The caller closes the
            // cursor and then calls closeDatabase.
            folderCursor.moveToNext();
        }

        return folderCursor;
    }

    /**
     * deletes folder in database
     */
    public void deleteFolder(Integer identifier) {

        // Open database
        database = this.getReadableDatabase();

        // Get cursor
        Cursor subfolderCursor = database.query(
                DatabaseSchema.foldersTable,
                new String[]{"Z_PK"},
                "parent_folder_id=?",
                new String[]{identifier.toString()},
                null,
                null,
                null);

        // Read subfolder ids from cursor
        ArrayList<Integer> subfolderIdList = new ArrayList<>();
        // All child IDs are read and the cursor is closed before recursing, since each recursive
        // call reopens and closes the shared connection.
        while (subfolderCursor.moveToNext()) {
            subfolderIdList.add(subfolderCursor.getInt(0));
        }

        // Close database
        closeDatabase();

        // Close cursor
        subfolderCursor.close();

        // Delete subfolders
        if (subfolderIdList.size() > 0) {
            // Recursion is depth first: for folder 5 with child 7, folder 7's subtree, scans and
            // row go first, then the scans and row of folder 5.
            for (int i = 0; i < subfolderIdList.size(); i++) {
                deleteFolder(subfolderIdList.get(i));
            }
        }

        // Removes this folder's scans together with their images before the folder row itself.
        deleteScansBy("folder_id", identifier);

        // Open database
        SQLiteDatabase writableDb = this.getWritableDatabase();

        // Delete folder by id
        writableDb.delete(
                DatabaseSchema.foldersTable,
                "Z_PK=?",
                new String[]{identifier.toString()});

        // Close database
        writableDb.close();
    }

    /**
     * read scans in database
     *
     * @return cursor
     */
    public Cursor getScansInFolder(Integer identifier) {

        // Open database
        database = this.getReadableDatabase();

        // Get cursor
        Cursor scanCursor = database.query(
                DatabaseSchema.scansTable,
                new String[]{
                        "Z_PK",
                        "name",
                        "folder_id",
                        "create_timestamp"},
                "folder_id=?",
                new String[]{identifier.toString()},
                null,
                null,
                null);

        // Prepare cursor
        if (scanCursor.getPosition() < 0) {
            // Same positioning as getSubfolders: the cursor is moved onto the first row, or left
            // past the end when no scans match.
            scanCursor.moveToNext();
        }

        return scanCursor;
    }

    /**
     * Deletes scan in database
     *
     * @param columnName - column name
     */
    public void deleteScansBy(String columnName, Integer columnValue) {

        if (columnName.equals("Z_PK")) { //删除所有属于该扫描对象的图像
            deleteImagesBy("scan_id", columnValue);
        }

        if (columnName.equals("folder_id")) { //删除所有属于该文件夹的扫描对象和图像
            database = this.getReadableDatabase();
            String[] columns = new String[]{"Z_PK"};
            // Images are removed for every scan in the folder before those scans are deleted
            // below; any other column name deletes scan rows only and leaves their images.
            Cursor scanCursor = database.query(DatabaseSchema.scansTable, columns, "folder_id=?", new String[]{columnValue.toString()}, null, null, null);

            while (scanCursor.moveToNext()) {
                deleteImagesBy("scan_id", scanCursor.getInt(0));
            }
            scanCursor.close();
            closeDatabase();
        }
        // Open database
        SQLiteDatabase writableDb = this.getWritableDatabase();

        // Delete scan by id
        writableDb.delete(
                DatabaseSchema.scansTable,
                columnName + "=?",
                new String[]{columnValue.toString()});

        // Close database
        writableDb.close();
    }
}

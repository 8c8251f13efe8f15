/*
 * Models a folder tree stored in SQLite that can be passed between Android components as a
 * Parcelable. loadRoot returns the root cached on the app's rootNode if there is one. Otherwise it
 * reads the folder whose parent is noFolderId, inserting that root row first if it is missing, and
 * then builds the whole tree depth-first through loadSubFolders and Scan.fromCursor. save writes
 * the folder row, recovers the key of a new row by its timestamp, and can cascade to pages and
 * subfolders. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them.
 */
package app.folder;

import app.util.AppUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelmezo.pdfscanner.ScanApp;

import app.database.DatabaseSchema;
import app.database.ScanDatabaseHelper;

import java.util.ArrayList;

public class Folder implements Parcelable {

    /**
     * Marks a folder with no database row yet; save compares against it with equals because
     * primaryKey is a boxed Integer.
     */
    public static final Integer NO_ID = -1;

    public Integer primaryKey;
    public String name;
    public Integer parentFolderId;
    public Long createTimestamp;
    public ArrayList<Folder> subFolders;
    public ArrayList<Scan> pages;

    public static Folder loadRoot(final ScanApp appContext){
        // Check if root node is already loaded
        if (appContext.rootNode != null){
            // A cached root returns at once without touching the database, so later changes to the
            // rows are not seen here.
            return appContext.rootNode.folder;
        }
        Folder returnFolder;

        // Check if rootFolder exists
        Cursor
                query = appContext.databaseHelper.getSubfolders(DatabaseSchema.noFolderId);

        // Rootfolder is saved if it does not exist
        if (query.getCount() <= 0){

            ScanDatabaseHelper helper = appContext.databaseHelper;
            ContentValues rootValues = new ContentValues(4);
            // The root gets the fixed key rootFolderId and parent noFolderId, so the recursive
            // call below finds it through getSubfolders(noFolderId) and takes the loading branch.
            rootValues.put("Z_PK", DatabaseSchema.rootFolderId);
            rootValues.put("name", helper.rootFolderName);
            rootValues.put("create_timestamp", AppUtils.currentTimestamp());
            rootValues.put("parent_folder_id", DatabaseSchema.noFolderId);
            query.close();
            helper.insertFolder(rootValues);
            return loadRoot(appContext);

        } else {
            // Actually load root folder if it exists
            int primaryKey = query.getInt(0);
            // Columns are read by index: 0 key, 1 name, 2 parent id, 3 timestamp.
            String name = query.getString(1);
            int parentFolderId = query.getInt(2);
            long createTimestamp = query.getLong(3);
            query.close();
            // The database is closed before pages and subfolders are loaded, since each of those
            // calls runs its own query.
            appContext.databaseHelper.closeDatabase();

            ArrayList<Scan>
                    pages = Scan.fromCursor(appContext,
                    appContext.databaseHelper.getScansInFolder(primaryKey));

            ArrayList<Folder> subFolders = loadSubFolders(appContext, primaryKey);

            returnFolder =
                    new Folder(primaryKey, name, parentFolderId, createTimestamp, subFolders, pages);

        }
        return returnFolder;
    }

    public boolean save(ScanApp appContext, Boolean includePages, Boolean includeSubfolders){

        ContentValues
                folderValues = new ContentValues();
        // Only a stored folder sends Z_PK; a new folder leaves the key for the database to assign.
        if (!primaryKey.equals(NO_ID)){
            folderValues.put("Z_PK", primaryKey);
        }
        folderValues.put("name", name);
        folderValues.put("parent_folder_id", parentFolderId);
        folderValues.put("create_timestamp", createTimestamp);
        appContext.databaseHelper.insertFolder(folderValues);

        // Check if fresh save
        // update primaryKey - read from database by its timestamp
        if (primaryKey.equals(NO_ID)){
            // The new key is found by matching create_timestamp; if several rows share the
            // timestamp the first one returned wins, and if none match primaryKey stays NO_ID.
            ScanDatabaseHelper helper = appContext.databaseHelper;
            SQLiteDatabase database = helper.database = helper.getReadableDatabase();
            String[] columns = {"Z_PK", "name", "parent_folder_id", "create_timestamp"};
            Cursor cursor = database.query(DatabaseSchema.foldersTable, columns, "create_timestamp=?",
                    new String[]{createTimestamp.toString()}, null, null, null);
            if (cursor.moveToNext()){
                primaryKey = cursor.getInt(0);
            }
            cursor.close();
            appContext.databaseHelper.closeDatabase();
        }

        if (pages.size() > 0 && includePages){
            for(int i = 0; i < pages.size(); i ++){
                pages.get(i).save(appContext, includePages);
            }
        }

        if (includeSubfolders && subFolders.size() > 0){
            for (int i = 0; i < subFolders.size(); i ++){
                // Subfolders always get includeSubfolders TRUE, so one top-level request saves the
                // whole subtree, passing includePages down unchanged.
                subFolders.get(i).save(appContext, includePages, Boolean.TRUE);
            }
        }

        // Returns true on every path here.
        return true;
    }

    public Folder(Integer primaryKey, String name, Integer parentFolderId, Long createTimestamp,
                  ArrayList<Folder> subFolders, ArrayList<Scan> pages) {
        this.primaryKey = primaryKey;
        this.name = name;
        this.parentFolderId = parentFolderId;
        this.createTimestamp = createTimestamp;
        this.subFolders = subFolders;
        // A null subfolder list becomes an empty one, while pages is kept exactly as passed.
        if (this.subFolders == null)
            this.subFolders = new ArrayList<Folder>();
        this.pages = pages;

    }

    public Folder(String name, Folder parentFolder){

        // Creates an unsaved child folder; its parent id is the parent's current key, which is
        // NO_ID if the parent has not been saved yet.
        this.primaryKey = Folder.NO_ID;
        this.name = name;
        this.parentFolderId = parentFolder.primaryKey;
        this.createTimestamp = AppUtils.currentTimestamp();
        this.pages = new ArrayList<Scan>();
        this.subFolders = new ArrayList<Folder>();

    }

    /* LOADING METHODS */

    public static ArrayList<Folder> loadSubFolders(final ScanApp appContext, int primaryKey){

        ArrayList<Folder>
                subfolders = new ArrayList<Folder>();

        Cursor
                query = appContext.databaseHelper.getSubfolders(primaryKey);

        // With no child rows the cursor and the database are both closed and an empty list is
        // returned.
        if (query.getCount() == 0){
            query.close();
            appContext.databaseHelper.closeDatabase();
            return subfolders;
        } else {
            // do-while handles the current row before advancing; for three child rows it builds
            // three folders, each fully loaded recursively before the next row is read.
            do {
                int primaryKey2 = query.getInt(0);
                String name2 = query.getString(1);
                int parentFolderId2 = query.getInt(2);
                long createTimestamp2 = query.getLong(3);

                ArrayList<Scan>
                        pages = Scan.fromCursor(appContext,
                        appContext.databaseHelper.getScansInFolder(primaryKey2));

                ArrayList<Folder>
                        subFolders = loadSubFolders(appContext, primaryKey2);

                Folder
                        subfolder =
                        new Folder(primaryKey2, name2, parentFolderId2, createTimestamp2,
                                subFolders,
                                pages);
                // Add folder to subfolder list
                subfolders.add(subfolder);

            } while (query.moveToNext());
            query.close();
        }

        return subfolders;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Boxed fields are unboxed as they are written; name, then parent id, timestamp, pages and
        // subfolders must follow in this order to match the Parcel constructor.
        parcel.writeInt(primaryKey);
        parcel.writeString(name);
        parcel.writeInt(parentFolderId);
        parcel.writeLong(createTimestamp);
        parcel.writeTypedList(pages);
        parcel.writeTypedList(subFolders);

    }

    public Folder(Parcel parcel){
        primaryKey = parcel.readInt();
        name = parcel.readString();
        parentFolderId = parcel.readInt();
        createTimestamp = parcel.readLong();
        pages = parcel.createTypedArrayList(Scan.CREATOR);
        // Folder.CREATOR rebuilds nested subfolders recursively, mirroring writeTypedList above.
        subFolders = parcel.createTypedArrayList(Folder.CREATOR);
    }

    public static final Parcelable.Creator<Folder> CREATOR =
            new Parcelable.Creator<Folder>(){

                @Override
                public Folder createFromParcel(Parcel parcel) {
                    return new Folder(parcel);
                }

                @Override
                public Folder[] newArray(int i) {
                    // Returns an array of i null slots for the framework to fill.
                    return new Folder[i];
                }
            };
}

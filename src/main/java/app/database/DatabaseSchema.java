package app.database;

/**
 * Database schema
 */
public final class DatabaseSchema {

    /**
     * Database name
     */
    public static String databaseName = "data";

    /**
     * Folders table
     */
    public static String foldersTable = "folders"; // name of folders table
    /**
     * Folder ids come from AUTOINCREMENT, so SQLite starts them at 1 and never reuses the id of a
     * deleted row. parent_folder_id may be null.
     */
    public static String createFoldersTable = new StringBuilder().append("CREATE TABLE ")
            .append(foldersTable)
            .append(" (`Z_PK` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, ") // Z_PK: Primary key
            .append("`name` TEXT NOT NULL, ") // name: Name of folder
            .append("`parent_folder_id` INTEGER, ") // parent_folder_id: ID of parent folder
            .append("`create_timestamp` INTEGER NOT NULL)") // create_timestamp: Create timestamp
            .toString();
    public static String dropFoldersTable = new StringBuilder().append("DROP TABLE IF EXISTS ")
            .append(foldersTable)
            .toString();

    /**
     * Marker ids stored in the parent_folder_id and folder_id columns. Real ids start at 1, so 0
     * and -1 never match an existing row.
     */
    public static Integer rootFolderId = 0;
    public static Integer noFolderId = -1;
    /**
     * Images table
     */
    public static String imagesTable = "images"; // name of images table
    /**
     * Images belong to a scan through scan_id. order_num is 0 when an insert leaves it out.
     */
    public static String createImagesTable = new StringBuilder().append("CREATE TABLE ")
            .append(imagesTable)
            .append(" (`Z_PK` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, ") // Z_PK: Primary key
            .append("`filename` TEXT NOT NULL, ") // filename: image filename
            .append("`correction_data` BLOB, ") // correction_data: correction data as a blob
            .append("`scan_id` INTEGER NOT NULL, ") // scan_id: ID of scan
            .append("`order_num` INTEGER NOT NULL DEFAULT 0)") // order_num: Order number
            .toString();
    /**
     * IF EXISTS lets the upgrade drop run even when a table is missing.
     */
    public static String dropImagesTable = new StringBuilder().append("DROP TABLE IF EXISTS ")
            .append(imagesTable)
            .toString();

    /**
     * Scans table
     */
    public static String scansTable = "scans"; // name of scans table
    /**
     * Every scan must name a folder_id, possibly one of the marker ids above.
     */
    public static String createScansTable = new StringBuilder().append("CREATE TABLE ")
            .append(scansTable)
            .append(" (`Z_PK` INTEGER NOT NULL DEFAULT 0 PRIMARY KEY AUTOINCREMENT UNIQUE, ") // Z_PK: Primary key
            .append("`name` TEXT NOT NULL, ") // name: name of the scan
            .append("`folder_id` INTEGER NOT NULL, ") // folder_id: ID of parent folder
            .append("`create_timestamp` INTEGER NOT NULL)") // create_timestamp: Create timestamp
            .toString();
    public static String dropScansTable = new StringBuilder().append("DROP TABLE IF EXISTS ")
            .append(scansTable)
            .toString();
}

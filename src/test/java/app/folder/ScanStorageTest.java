/*
 * Checks that folders, documents, page edits, renames and deletes are stored and read back, and
 * that page rendering applies crop, rotation and stamps. Each test builds its state through the
 * app object, and most then call reload() so the assertions read what came back from storage
 * rather than the objects still held in memory. newPage and png write real image files under the
 * app's scans folder, so a page's file and its overlays exist on disk. count queries the database
 * directly, which lets a delete be checked row by row.
 */
package app.folder;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.pelmezo.pdfscanner.ScanApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.image.BrightnessEdit;
import app.image.ColorEdit;
import app.image.ContrastEdit;
import app.image.CropEdit;
import app.image.MarkupEdit;
import app.image.PageImage;
import app.image.RotateEdit;

@RunWith(RobolectricTestRunner.class)
public class ScanStorageTest {
    private ScanApp app;

    @Before
    public void setUp() {
        // Robolectric supplies the application per test, so each test starts from a fresh root
        // node and settings.
        app = (ScanApp) RuntimeEnvironment.getApplication();
    }

    /** Writes a JPEG page image of the given size under files/scans and returns its page. */
    public static ScanPage newPage(ScanApp app, String name, int width, int height) throws Exception {
        // The bitmap is left blank because only its size matters to the tests that use it.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ScanPage page = new ScanPage(app, name);
        // The ScanPage constructor decides where page.file points, and the JPEG is written at
        // quality 90 to that exact path.
        try (FileOutputStream out = new FileOutputStream(page.file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return page;
    }

    /** Writes a PNG of the given size and colour under files/scans. */
    private File png(String name, int width, int height, int color) throws Exception {
        File file = new File(app.getFilesDir(), "scans/" + name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filling the whole image with one colour lets the stamp test check single pixels for that
        // colour.
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Clearing rootNode before loadRootNode makes the tree come from a fresh load, so later reads
     * see only what was saved.
     */
    private void reload() {
        app.rootNode = null;
        app.loadRootNode();
    }

    /**
     * Builds "column=?" from the column name and passes the argument as a string, so
     * count("scans", "Z_PK", 5) counts the rows whose Z_PK is 5. The cursor is closed by the try
     * block.
     */
    private int count(String table, String where, Object arg) {
        try (Cursor c = app.databaseHelper.getReadableDatabase().query(table, null, where + "=?",
                new String[]{String.valueOf(arg)}, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Pages are added in argument order, which is the order the document test checks after
     * reloading. The scan is also put into the root folder's pages by hand so the in-memory tree
     * knows about it without a reload.
     */
    private Scan saveDocument(String name, ScanPage... pages) {
        Scan scan = new Scan();
        scan.name = name;
        for (ScanPage page : pages) scan.addPage(page);
        scan.save(app, true);
        app.rootNode.folder.pages.add(scan);
        return scan;
    }

    @Test
    public void foldersSurviveReload() {
        FileTreeNode root = app.rootNode;
        root.addFolder(app, new Folder("Invoices", root.folder));
        // The new folder is looked up by the key it received when it was added, so the nested
        // folder is created under the stored row.
        FileTreeNode invoices = root.findNode(app, root.folder.subFolders.get(0).primaryKey, false, true, false);
        invoices.addFolder(app, new Folder("2026", invoices.folder));

        reload();

        Folder loaded = app.rootNode.folder.subFolders.get(0);
        assertEquals("Invoices", loaded.name);
        assertEquals("2026", loaded.subFolders.get(0).name);
        // The nested folder's parent id must equal the outer folder's key, which shows the link
        // survived the reload.
        assertEquals(loaded.primaryKey, loaded.subFolders.get(0).parentFolderId);
        // Only "Invoices" sits directly under the root, so the root has one child even though two
        // folders exist.
        assertEquals(1, app.rootNode.getChildren(app).size());
    }

    @Test
    public void documentKeepsPagesInOrderWithTheirEdits() throws Exception {
        ScanPage first = newPage(app, "a.jpg", 40, 60);
        ScanPage second = newPage(app, "b.jpg", 40, 60);
        // file names beyond ASCII take more bytes than letters
        File markup = png("a-markup-Entwurf-ü.png", 40, 60, Color.TRANSPARENT);
        File signature = png("b-Unterschrift-ß.png", 20, 10, Color.BLUE);
        first.colorFilter = new ColorEdit(2);
        first.brightness = new BrightnessEdit((byte) 70);
        first.contrast = new ContrastEdit((byte) 30);
        first.exif = new RotateEdit(6);
        first.corners = new CropEdit(1, 2, 30, 3, 4, 50, 35, 55);
        first.watermark = new MarkupEdit(markup.getAbsolutePath());
        // The second page gets only a rotation and a stamp, so its crop corners must come back
        // null rather than as a default.
        second.exif = new RotateEdit(3);
        second.stamp = new PageImage(signature.getAbsolutePath(), new Rect(1, 2, 21, 12), (short) 90);
        saveDocument("Contract", first, second);

        reload();

        Scan scan = app.rootNode.documents.get(0);
        assertEquals("Contract", scan.name);
        assertEquals("a.jpg", scan.getPage(0).fileName);
        assertEquals("b.jpg", scan.getPage(1).fileName);
        ScanPage page = scan.getPage(0);
        assertEquals(2, page.colorFilter.value);
        // The value is cast to byte so it is compared as the signed byte it was stored as.
        assertEquals(70, (byte) page.brightness.value);
        assertEquals(30, page.contrast.value);
        assertEquals(6, page.exif.orientation);
        // toIntArray returns the eight values in the same order the constructor took them.
        assertArrayEquals(new int[]{1, 2, 30, 3, 4, 50, 35, 55}, page.corners.toIntArray());
        assertEquals(markup.getAbsolutePath(), page.watermark.path);
        assertEquals(3, scan.getPage(1).exif.orientation);
        assertNull(scan.getPage(1).corners);
        PageImage stamp = scan.getPage(1).stamp;
        assertEquals(signature.getAbsolutePath(), stamp.path);
        assertEquals(new Rect(1, 2, 21, 12), stamp.bounds);
        assertEquals(90, stamp.rotation);
    }

    @Test
    public void renameAndDeleteRemoveRowsAndFiles() throws Exception {
        ScanPage page = newPage(app, "c.jpg", 20, 20);
        // The test later expects the thumbnail file to exist before the delete, so that the delete
        // can be shown to remove it.
        page.getBitmap(true);
        Scan scan = saveDocument("Old", page);
        FileTreeNode root = app.rootNode;
        // The children are cleared and rebuilt so that child 0 is the document just saved.
        root.children.clear();
        root.getChildren(app);

        root.rename(app, "New", 0, (byte) 1);
        reload();
        assertEquals("New", app.rootNode.documents.get(0).name);

        assertTrue(page.getThumbnailFile().exists());
        // Removing child 0 must drop the scan row, its image rows, the page file and the thumbnail
        // together.
        app.rootNode.removeChild(app, 0);
        assertEquals(0, count("scans", "Z_PK", scan.id));
        assertEquals(0, count("images", "scan_id", scan.id));
        assertFalse(page.file.exists());
        assertFalse(page.getThumbnailFile().exists());

        app.rootNode.addFolder(app, new Folder("Trash", app.rootNode.folder));
        Folder folder = app.rootNode.folder.subFolders.get(0);
        FileTreeNode node = app.rootNode.findNode(app, folder.primaryKey, false, true, false);
        node.addFolder(app, new Folder("Inner", folder));
        // Deleting the outer folder must also remove the row whose parent_folder_id points at it.
        app.rootNode.removeChild(app, 0);
        assertEquals(0, count("folders", "Z_PK", folder.primaryKey));
        assertEquals(0, count("folders", "parent_folder_id", folder.primaryKey));
    }

    @Test
    public void cropCornersGiveTheCroppedSize() throws Exception {
        ScanPage page = newPage(app, "d.jpg", 200, 300);
        // top-left, top-right, bottom-left, bottom-right
        page.corners = new CropEdit(10, 20, 110, 20, 10, 170, 110, 170);
        // The corners span 110 - 10 = 100 across and 170 - 20 = 150 down, which gives the 100 by
        // 150 result.
        Bitmap cropped = page.renderBitmap(false, false, true, false, false);
        assertEquals(100, cropped.getWidth());
        assertEquals(150, cropped.getHeight());
        page.exif = new RotateEdit(6);
        // With the rotation set and the fourth flag on, the width comes out as the cropped height,
        // 150.
        assertEquals(150, page.renderBitmap(false, false, true, true, false).getWidth());
    }

    @Test
    public void aStampWiderThanHighIsDrawnOnItsBounds() throws Exception {
        ScanPage page = newPage(app, "e.jpg", 200, 300);
        // The bounds are 40 by 20, the same size as the PNG, so the stamp is drawn unscaled at
        // (50, 60).
        page.stamp = new PageImage(png("e-sign.png", 40, 20, Color.RED).getAbsolutePath(), new Rect(50, 60, 90, 80), (short) 0);
        Bitmap shown = page.renderBitmap(false, true, false, false, false);
        assertEquals(Color.RED, shown.getPixel(50, 60));
        // Rect's right and bottom edges are exclusive, so (89, 79) is the last pixel inside the 90
        // by 80 edge.
        assertEquals(Color.RED, shown.getPixel(89, 79));
        // (70, 59) is one row above the stamp's top edge, so it must keep the page colour.
        assertNotEquals(Color.RED, shown.getPixel(70, 59));
    }
}

/*
 * Robolectric tests that walk through the file manager as a user would. Each test stores folders
 * and documents directly through the model, starts SplashActivity and then the MainActivity it
 * launches, and drives lists, menus and dialogs by the text they show. Results are checked three
 * ways: the texts in the shown cells, rows in the app's database tables, and scan files under the
 * files dir. Every helper flushes the main looper for 100 ms after acting, so posted and briefly
 * delayed work has run before the next step.
 */
package app.folder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmezo.pdfscanner.AppHost;
import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.PremiumPromoActivity;
import com.pelmezo.pdfscanner.activity.SplashActivity;
import com.pelmezo.pdfscanner.activity.editor.ScanEditorActivity;
import com.pelmezo.pdfscanner.activity.fm.MainActivity;
import com.pelmezo.pdfscanner.activity.fm.MoveItemsActivity;
import com.pelmezo.pdfscanner.activity.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import app.export.ExportDialog;
import app.ui.dialog.RateAppDialogFragment;

/** The file manager jobs, from MainActivity as SplashActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private ScanApp app;
    private ActivityController<MainActivity> controller;
    /** the screen the file manager started at launch, if any */
    private Intent launched;

    @Before
    public void setUp() {
        app = (ScanApp) RuntimeEnvironment.getApplication();
        // The file manager screens run with both storage permissions already granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void browseListsFoldersAndDocumentsAndOpensThem() throws Exception {
        Folder invoices = folder("Invoices", app.rootNode.folder);
        Scan january = document("January", invoices, 1);
        document("February", invoices, 1);
        document("Contract", app.rootNode.folder, 3);
        MainActivity main = start();

        // A document cell shows its name and page count, and a folder cell shows its name and item
        // count; Invoices holds its two documents.
        assertEquals(Arrays.asList("Contract", "3 pages", "Invoices", "2 files"), AppHost.visibleTexts(main.recyclerView));
        assertNotNull(((ImageView) cell(main.recyclerView, "Contract").findViewById(R.id.imageView_scan_thumb)).getDrawable());

        // Opening a folder starts a new MainActivity for it, titled with the folder's name and
        // showing an up button.
        cell(main.recyclerView, "Invoices").performClick();
        MainActivity folder = open(MainActivity.class, next(main));
        assertEquals("Invoices", folder.getSupportActionBar().getTitle());
        assertTrue((folder.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(Arrays.asList("February", "1 pages", "January", "1 pages"), AppHost.visibleTexts(folder.recyclerView));

        cell(folder.recyclerView, "January").performClick();
        Intent edit = next(folder);
        // The editor gets the document's id through the node_for_edit extra; -1 here would mean
        // the extra is missing.
        assertEquals(january.id.intValue(), edit.getIntExtra("node_for_edit", -1));
        ScanEditorActivity editor = open(ScanEditorActivity.class, edit);
        assertEquals("January", editor.scanNode.name);
    }

    @Test
    public void newFolderFromTheMenuButNotWithAnEmptyName() {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.menuItem_newFolder);
        answer("Receipts");
        assertEquals(Arrays.asList("Receipts"), AppHost.visibleTexts(main.recyclerView));
        assertFalse(main.emptyHintText.isShown());
        assertEquals(1, count("folders", "name=?", "Receipts"));

        shadowOf(main).clickMenuItem(R.id.menuItem_newFolder);
        // A name of blanks is refused, so the root (parent id 0) still holds one folder.
        answer("  ");
        assertEquals(1, main.currentNode.getChildCount().intValue());
        assertEquals(1, count("folders", "parent_folder_id=?", 0));
    }

    @Test
    public void renameAFolderAndADocumentFromTheItemMenu() throws Exception {
        Folder folder = folder("Old folder", app.rootNode.folder);
        Scan scan = document("Old document", app.rootNode.folder, 1);
        MainActivity main = start();

        itemMenu(main, "Old folder", R.string.general_rename);
        answer("Bills");
        itemMenu(main, "Old document", R.string.general_rename);
        answer("Agreement");

        assertEquals(Arrays.asList("Agreement", "1 pages", "Bills"), AppHost.visibleTexts(main.recyclerView));
        // Renames are checked in the database by primary key, not only on screen.
        assertEquals(1, count("folders", "Z_PK=? AND name=?", folder.primaryKey, "Bills"));
        assertEquals(1, count("scans", "Z_PK=? AND name=?", scan.id, "Agreement"));
    }

    @Test
    public void deleteFromTheItemMenuAndSeveralInEditMode() throws Exception {
        Scan first = document("First", app.rootNode.folder, 1);
        Scan second = document("Second", app.rootNode.folder, 2);
        document("Third", app.rootNode.folder, 1);
        Folder old = folder("Old", app.rootNode.folder);
        MainActivity main = start();

        itemMenu(main, "First", R.string.general_delete);
        // The delete dialog has nothing to type in, so it is only confirmed.
        answer(null);
        assertFalse(AppHost.visibleTexts(main.recyclerView).contains("First"));

        // In edit mode a cell tap selects rather than opens, so one delete removes a document and
        // a folder together.
        shadowOf(main).clickMenuItem(R.id.menuItem_edit);
        cell(main.recyclerView, "Second").performClick();
        cell(main.recyclerView, "Old").performClick();
        main.deleteButton.performClick();
        answer(null);

        assertEquals(Arrays.asList("Third", "1 pages"), AppHost.visibleTexts(main.recyclerView));
        assertEquals(0, count("scans", "Z_PK IN (?,?)", first.id, second.id));
        assertEquals(0, count("images", "scan_id IN (?,?)", first.id, second.id));
        assertEquals(0, count("folders", "Z_PK=?", old.primaryKey));
        // Deleted pages lose both their image file and their _thumb file, while the surviving
        // document keeps its file.
        for (String file : new String[]{"First0.jpg", "First0.jpg_thumb", "Second0.jpg", "Second1.jpg"}) {
            assertFalse(file, new File(app.getFilesDir(), "scans/" + file).exists());
        }
        assertTrue(new File(app.getFilesDir(), "scans/Third0.jpg").exists());
    }

    @Test
    public void moveADocumentAndAFolderIntoAnotherFolder() throws Exception {
        Folder archive = folder("Archive", app.rootNode.folder);
        Folder target = folder("Target", app.rootNode.folder);
        Scan scan = document("Contract", app.rootNode.folder, 1);
        MainActivity main = start();

        shadowOf(main).clickMenuItem(R.id.menuItem_edit);
        cell(main.recyclerView, "Contract").performClick();
        cell(main.recyclerView, "Archive").performClick();
        main.moveButton.performClick();
        MoveItemsActivity move = open(MoveItemsActivity.class, next(main));

        // a folder cannot be moved into itself: its cell does nothing
        cell(move.recyclerView, "Archive").performClick();
        assertNull(shadowOf(move).getNextStartedActivity());

        cell(move.recyclerView, "Target").performClick();
        Intent into = next(move);
        // Tapping a folder in the move screen opens another move screen one level down. There a
        // new folder is made as a child of Target.
        MoveItemsActivity inTarget = open(MoveItemsActivity.class, into);
        assertEquals("Target", inTarget.getSupportActionBar().getTitle());
        cell(inTarget.recyclerView, main.getString(R.string.fm_new_folder_title)).performClick();
        answer("Letters");
        // Confirming in the inner screen finishes it, and handing its OK result back to the outer
        // screen finishes that one too.
        shadowOf(inTarget).clickMenuItem(R.id.menuItem);
        assertTrue(inTarget.isFinishing());
        shadowOf(move).receiveResult(into, MoveItemsActivity.RESULT_OK, null);
        assertTrue(move.isFinishing());

        // The main screen is paused and resumed, as when returning from the move screens, before
        // its list is checked.
        controller.pause().resume();
        idle();
        // Target now holds three items: Archive, Contract and Letters.
        assertEquals(Arrays.asList("Target", "3 files"), AppHost.visibleTexts(main.recyclerView));
        cell(main.recyclerView, "Target").performClick();
        MainActivity folder = open(MainActivity.class, next(main));
        assertEquals(Arrays.asList("Archive", "Contract", "1 pages", "Letters"), AppHost.visibleTexts(folder.recyclerView));
        assertEquals(1, count("scans", "Z_PK=? AND folder_id=?", scan.id, target.primaryKey));
        assertEquals(1, count("folders", "Z_PK=? AND parent_folder_id=?", archive.primaryKey, target.primaryKey));
        assertEquals(1, count("folders", "name=? AND parent_folder_id=?", "Letters", target.primaryKey));
    }

    @Test
    public void exportTheSelectedDocumentsFromEditMode() throws Exception {
        document("Alpha", app.rootNode.folder, 1);
        document("Beta", app.rootNode.folder, 1);
        folder("Gamma", app.rootNode.folder);
        MainActivity main = start();

        shadowOf(main).clickMenuItem(R.id.menuItem_edit);
        cell(main.recyclerView, "Alpha").performClick();
        cell(main.recyclerView, "Gamma").performClick();
        assertFalse(main.exportButton.isEnabled()); // folders are not exported
        cell(main.recyclerView, "Gamma").performClick();
        cell(main.recyclerView, "Beta").performClick();
        main.exportButton.performClick();
        idle();

        ExportDialog export = (ExportDialog) main.getSupportFragmentManager().findFragmentByTag(ExportDialog.class.getName());
        assertEquals(2, export.documents.size());
        assertEquals("Alpha", export.documents.get(0).getName());
        assertEquals("Beta", export.documents.get(1).getName());
    }

    @Test
    public void settingsFromTheRootMenuAndOncePromoThenOnceRateDialog() {
        MainActivity first = start();
        // Across the three starts, the first launches the premium promo, the second shows the
        // rating dialog instead, and the third shows neither.
        assertEquals(PremiumPromoActivity.class.getName(), launched.getComponent().getClassName());
        assertNull(first.getSupportFragmentManager().findFragmentByTag(RateAppDialogFragment.class.getName()));

        MainActivity second = start();
        assertNull(launched);
        assertNotNull(second.getSupportFragmentManager().findFragmentByTag(RateAppDialogFragment.class.getName()));

        MainActivity third = start();
        assertNull(launched);
        assertNull(third.getSupportFragmentManager().findFragmentByTag(RateAppDialogFragment.class.getName()));

        shadowOf(third).clickMenuItem(R.id.menuItem_settings);
        assertEquals(SettingsActivity.class.getName(), next(third).getComponent().getClassName());
    }

    /** Starts the app as its host does; the tree is read again, with what the test stored. */
    private MainActivity start() {
        app.rootNode = null;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // MainActivity is built from the intent the splash screen started, as on a real launch.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        idle();
        // Keeps whatever screen the main screen started on its own for the launch checks, or null
        // when it started none.
        launched = next(controller.get());
        return controller.get();
    }

    private Folder folder(String name, Folder parent) {
        Folder folder = new Folder(name, parent);
        folder.save(app, false, false);
        return folder;
    }

    private Scan document(String name, Folder folder, int pages) throws Exception {
        Scan scan = new Scan();
        scan.name = name;
        scan.folderId = folder.primaryKey;
        for (int i = 0; i < pages; i++) {
            // Each page is a 40 x 60 image whose file is named from the document name and page
            // index, such as January0.jpg.
            ScanPage page = ScanStorageTest.newPage(app, name + i + ".jpg", 40, 60);
            page.getBitmap(true);
            scan.addPage(page);
        }
        scan.save(app, true);
        return scan;
    }

    private int count(String table, String where, Object... values) {
        String[] args = new String[values.length];
        // SQLite selection args are strings, so ids and other values are turned into text.
        for (int i = 0; i < values.length; i++) args[i] = String.valueOf(values[i]);
        try (Cursor c = app.databaseHelper.getReadableDatabase().query(table, null, where, args, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Checks that the intent targets the expected screen before building that screen from it.
     */
    private static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private static Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void idle() {
        // idleFor runs everything due within the next 100 ms of simulated time, which a plain idle
        // would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The shown cell of the list that holds the given text. */
    private static View cell(RecyclerView list, String text) {
        idle();
        // Only cells laid out on screen are searched; a missing text fails with the texts the list
        // does show.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.visibleTexts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no cell " + text + " in " + AppHost.visibleTexts(list));
    }

    /** Opens the item menu of the named cell and picks the item. */
    private static void itemMenu(MainActivity main, String name, int item) {
        cell(main.recyclerView, name).findViewById(R.id.btn_fm_node_actions).performClick();
        idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The item is chosen by the position of its label in the menu's list.
        shadowOf(menu).clickOnItem(AppHost.visibleTexts(menu.getListView()).indexOf(main.getString(item)));
        idle();
    }

    /** Enters the text (if any) in the shown dialog and confirms it. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first EditText in the view tree, or null when there is
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}

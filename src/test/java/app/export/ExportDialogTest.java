/*
 * Robolectric tests of the export dialog. Each test saves three documents in the root folder and
 * shows the dialog over a bare host activity for the first one to three of them. It then picks a
 * format and an export option, waits for the export thread, and checks the started chooser or
 * print screen and the files shared from the cache dir. Helpers drive the UI and flush the main
 * looper after each step, so posted work has run before anything is checked.
 */
package app.export;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.print.PrintAttributes;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.fm.PrintActivity;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import app.folder.Scan;
import app.folder.ScanStorageTest;
import app.settings.PaperSetting;
import host.ShadowPrintManager;

@RunWith(RobolectricTestRunner.class)
public class ExportDialogTest {
    private ScanApp app;
    private FragmentActivity activity;
    private ExportDialog dialog;

    @Before
    public void setUp() throws Exception {
        app = (ScanApp) RuntimeEnvironment.getApplication();
        // the file provider keeps its paths in a static cache, while each test has its own data dir
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        saveDocument("Contract", 2);
        saveDocument("Invoice", 2);
        saveDocument("Receipt", 1);
        // Dropping the tree and reloading it makes the root folder list the three documents just
        // saved.
        app.rootNode = null;
        app.loadRootNode();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Saves a document whose page i is a (60 + i) x 80 JPEG. */
    private void saveDocument(String name, int pages) throws Exception {
        Scan scan = new Scan();
        scan.name = name;
        for (int i = 0; i < pages; i++) {
            scan.addPage(ScanStorageTest.newPage(app, name + i, 60 + i, 80));
        }
        scan.save(app, true);
    }

    /** Shows the export dialog for the first documents of the root folder, as the file manager does. */
    private void open(int documents) {
        // The tests take the root listing to be Contract, Invoice, Receipt, which the page counts
        // 2, 2, 1 checked below rely on.
        dialog = new ExportDialog(new ArrayList<>(app.rootNode.getChildren(app).subList(0, documents)));
        dialog.show(activity.getSupportFragmentManager(), ExportDialog.class.getName());
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        dialog.getView().findViewById(id).performClick();
        idle();
    }

    /** Taps an export option, waits for the export and returns the activity started. */
    private Intent choose(ExportOption option) throws InterruptedException {
        RecyclerView options = dialog.getView().findViewById(R.id.recyclerView_options);
        options.findViewHolderForAdapterPosition(option.ordinal()).itemView.performClick();
        // Joining the export thread, when one was started, means its result has been posted before
        // the looper is flushed.
        if (dialog.exportThread != null) {
            dialog.exportThread.join();
        }
        idle();
        // getNextStartedActivity removes the intent it returns, so a later call sees only newer
        // starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static ArrayList<Uri> shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, and that intent carries the shared uris.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /** The cache file a FileProvider uri names. */
    private File file(Uri uri) {
        assertEquals("com.pelmezo.pdfscanner.fileprovider", uri.getAuthority());
        // Only the last path segment is used, so the provider is taken to serve files from the
        // root of the cache dir.
        return new File(app.getCacheDir(), uri.getLastPathSegment());
    }

    @Test
    public void jpgOpenAsSharesEveryPage() throws Exception {
        open(2);
        click(R.id.layout_jpg_type);
        Intent chooser = choose(ExportOption.open_as);

        assertEquals("image/jpeg", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        ArrayList<Uri> uris = shared(chooser);
        // Two documents of two pages each give four pages, with one shared uri and one .jpg cache
        // file per page.
        assertEquals(4, uris.size());
        assertEquals(4, app.getCacheDir().list((dir, name) -> name.endsWith(".jpg")).length);
        for (Uri uri : uris) {
            // Every page was saved 80 px high, and the export keeps that height.
            assertEquals(80, BitmapFactory.decodeFile(file(uri).getPath()).getHeight());
        }
    }

    @Test
    public void pdfOpenAsGivesOnePdfPerDocument() throws Exception {
        open(3);
        Intent chooser = choose(ExportOption.open_as);

        assertEquals("application/pdf", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        ArrayList<Uri> uris = shared(chooser);
        int[] pages = {2, 2, 1};
        assertEquals(3, uris.size());
        for (int i = 0; i < 3; i++) {
            try (PDDocument pdf = PDDocument.load(file(uris.get(i)))) {
                assertFalse(pdf.isEncrypted());
                assertEquals(pages[i], pdf.getNumberOfPages());
                // Page 0 of every document is 60 px wide (60 + 0), and its PDF page's media box is
                // 60 units wide.
                assertEquals(60, pdf.getPage(0).getMediaBox().getWidth(), 0);
            }
        }
        // After the export the dialog is no longer added to the activity.
        assertFalse(dialog.isAdded());
    }

    /** Taps the lock icon and saves the given password in the dialog it opens. */
    private void enterPassword(String password) {
        click(R.id.imageView_set_scan_lock);
        AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) ((LinearLayout) shadowOf(lock).getView()).getChildAt(0);
        assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod); // typed dots, not the password
        input.setText(password);
        lock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void lockIconSetsThePdfPassword() throws Exception {
        open(1);
        // An empty password is stored as given; the second call replaces it.
        enterPassword("");
        assertEquals("", dialog.password);
        enterPassword("s3cret");
        File pdfFile = file(shared(choose(ExportOption.open_as)).get(0));

        // Opening without the password fails. With the password, the document denies both printing
        // and content extraction.
        assertThrows(InvalidPasswordException.class, () -> PDDocument.load(pdfFile));
        try (PDDocument pdf = PDDocument.load(pdfFile, "s3cret")) {
            AccessPermission permission = new AccessPermission(pdf.getEncryption().getPermissions());
            assertFalse(permission.canPrint());
            assertFalse(permission.canExtractContent());
        }
    }

    @Test
    public void emailSendsTheFilesWithTheSubject() throws Exception {
        open(2);
        Intent chooser = choose(ExportOption.email);

        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        // The subject is the root folder's name, the folder the exported documents sit in.
        assertEquals(app.getString(R.string.root_folder_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(2, shared(chooser).size());
    }

    @Test
    public void theDialogComesBackWithItsDocumentsWhenItsScreenIsRecreated() throws Exception {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = host.get();
        open(2);

        // Recreating the host rebuilds the dialog from saved state. It is looked up again by the
        // tag open used, and it still exports both documents.
        host.recreate();
        activity = host.get();
        dialog = (ExportDialog) activity.getSupportFragmentManager().findFragmentByTag(ExportDialog.class.getName());
        idle();
        assertEquals(2, shared(choose(ExportOption.email)).size());
    }

    @Test
    public void printShowsEveryPageAndPrintsAtThePaperSize() throws Exception {
        // The paper is set before opening, so the print screen starts on Letter.
        app.settings.paperSetting = new PaperSetting(PaperSetting.PaperSize.letter);
        open(2);
        PrintActivity print = Robolectric.buildActivity(PrintActivity.class, choose(ExportOption.print)).setup().get();

        ViewPager2 pager = print.findViewById(R.id.viewPager_scan_full_size);
        // Four pages in the pager: two documents of two pages each.
        assertEquals(4, pager.getAdapter().getItemCount());
        View preview = ((RecyclerView) pager.getChildAt(0)).getChildAt(0);
        assertNotNull(((ImageView) preview.findViewById(R.id.imageView_preview)).getDrawable());
        Button paper = print.findViewById(R.id.btn_paper_type);
        assertEquals("Letter 816px x 1056px", paper.getText().toString());
        paper.performClick();
        idle();
        // Item 1 of the paper list is A4, which the button label then shows.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        idle();
        assertEquals("A4 793px x 1122px", paper.getText().toString());

        shadowOf(print).clickMenuItem(R.id.menuItem);
        idle();
        ShadowPrintManager spooler = Shadow.extract(print.getSystemService(Context.PRINT_SERVICE));
        // The print shadow records the job's attributes and output. A4 paper and four PDF pages
        // show that the paper change reached the printed job.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, spooler.attributes.getMediaSize());
        try (PDDocument pdf = PDDocument.load(spooler.output)) {
            assertEquals(4, pdf.getNumberOfPages());
        }
    }
}

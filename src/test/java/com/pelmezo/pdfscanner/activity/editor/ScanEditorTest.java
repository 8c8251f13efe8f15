/*
 * Tests the page editor end to end under Robolectric on a saved three-page document opened by its
 * id. setUp writes pages a (200x300), b (300x200) and c (200x200), saves them and reloads the
 * tree. open launches the editor; the pager, the thumbnail strip and the position label are then
 * checked after swipes, taps, drags, renames and deletions. Child screens (scanner, mini editor,
 * adjustments, markup, sign editor) are started from the intents the editor records, and their
 * results are handed back with receiveResult. reloaded re-reads storage so each test also checks
 * what was saved, and ownNothing clears the test subscription after every test.
 */
package com.pelmezo.pdfscanner.activity.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.scanner.ScanMiniEditorActivity;
import com.pelmezo.pdfscanner.activity.scanner.ScannerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.stream.Collectors;

import app.folder.Scan;
import app.folder.ScanPage;
import app.image.BrightnessEdit;
import app.image.ColorEdit;
import app.image.ContrastEdit;
import app.image.MarkupEdit;
import app.image.RotateEdit;

/** The page editor's jobs, on a saved document of three pages opened as the file manager opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScanEditorTest {
    private ScanApp app;
    private Scan scan;

    /** Pages a (200x300), b (300x200) and c (200x200) with the edits and thumbnails the scanner gives them. */
    @Before
    public void setUp() throws Exception {
        app = (ScanApp) RuntimeEnvironment.getApplication();
        // AsyncTask work runs inline on the calling thread, so loads and saves the editor starts
        // have finished by the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        scan = new Scan();
        scan.name = "Doc";
        int[][] sizes = {{200, 300}, {300, 200}, {200, 200}};
        for (int i = 0; i < 3; i++) {
            // ('a' + i) cast to char gives the file names a.jpg, b.jpg and c.jpg that names()
            // later reports in page order.
            ScanPage page = new ScanPage(app, (char) ('a' + i) + ".jpg");
            write(Bitmap.createBitmap(sizes[i][0], sizes[i][1], Bitmap.Config.ARGB_8888), page.file);
            page.colorFilter = new ColorEdit(1);
            page.brightness = new BrightnessEdit((byte) 50);
            page.contrast = new ContrastEdit((byte) 50);
            page.exif = new RotateEdit(1);
            // Each page also gets an empty MarkupEdit alongside the other default edits.
            page.watermark = new MarkupEdit();
            page.getBitmap(true);
            scan.addPage(page);
        }
        scan.save(app, true);
        // Reloading makes the editor start from the stored tree rather than from the Scan objects
        // built here.
        app.rootNode = null;
        app.loadRootNode();
    }

    @After
    public void ownNothing() {
        // The owned subscription is a static test setting on BillingProcessor. Clearing it after
        // each test keeps a premium state set by the OCR test from leaking into later tests.
        BillingProcessor.setOwnedSubscriptionForTest(null);
    }

    private static void write(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the document as the file manager does (FmNodeAdapter: extra node_for_edit). */
    private ScanEditorActivity open() {
        // Only the document id is passed, under node_for_edit.
        Intent intent = new Intent(app, ScanEditorActivity.class).putExtra("node_for_edit", scan.id);
        ScanEditorActivity editor = Robolectric.buildActivity(ScanEditorActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private Scan reloaded() {
        app.rootNode = null;
        app.loadRootNode();
        return app.rootNode.documents.get(0);
    }

    private static String names(Scan scan) {
        // Joins the page file names with commas in page order, for example "b.jpg,c.jpg,a.jpg"
        // after a drag.
        return scan.pages.stream().map(page -> page.fileName).collect(Collectors.joining(","));
    }

    private static String label(ScanEditorActivity editor) {
        return editor.positionText.getText().toString();
    }

    private static View thumb(RecyclerView strip, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers scroll the strip first for later positions.
        return strip.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The image of the page the pager shows. */
    private static ImageView shown(ScanEditorActivity editor) {
        // The pager's child 0 is its inner RecyclerView; the holder at the current item gives the
        // preview image that is on screen.
        return thumb((RecyclerView) editor.viewPager.getChildAt(0), editor.viewPager.getCurrentItem()).findViewById(R.id.imageView_preview);
    }

    private static ImageView thumbImage(ScanEditorActivity editor) {
        return thumb(editor.thumbnailList, editor.currentPosition).findViewById(R.id.imageView_scan_thumb);
    }

    private static boolean wide(Drawable image) {
        // Wider than tall: this tells the 300x200 page, or a quarter-turned portrait page, from a
        // portrait one.
        return image.getIntrinsicWidth() > image.getIntrinsicHeight();
    }

    /**
     * Presses the positive button of the most recent dialog, which must be an androidx
     * AlertDialog, then drains the looper.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Long-presses the page at the position, drags it right over the given number of cells and lets go. */
    private static void drag(RecyclerView strip, int position, int cells) {
        View cell = thumb(strip, position);
        // The touch starts at the centre of the cell, in the strip's coordinates.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a second of looper time lets the long press fire before any move is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i <= cells; i++) { // the first move only makes the strip take the drag
            // After the 1 px nudge, each move adds 1.1 cell widths. With cells 2 the finger ends
            // 2.2 widths plus 1 px right of the start, past both neighbours.
            x += i == 0 ? 1 : cell.getWidth() * 1.1f;
            strip.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            idle();
        }
        strip.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // A second of looper time after release lets the delayed work that follows the drop run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void viewShowsThreePagesAndSwipeOrTapMovesStripPagerAndLabel() {
        ScanEditorActivity editor = open();
        assertEquals("Doc", editor.toolbar.getTitle());
        assertEquals(4, editor.thumbnailList.getChildCount()); // the pages and the "add" cell
        assertNotNull(thumbImage(editor).getDrawable());
        assertEquals(3, editor.viewPager.getAdapter().getItemCount());
        assertEquals("Page 1 of 3", label(editor));
        // Page a is 200x300, so the first preview is not wide.
        assertFalse(wide(shown(editor).getDrawable()));

        editor.viewPager.beginFakeDrag(); // a swipe to the left
        // A drag of 60% of the pager width to the left ends on the second page.
        editor.viewPager.fakeDragBy(-editor.viewPager.getWidth() * 0.6f);
        editor.viewPager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, (int) editor.thumbAdapter.selectedPosition);
        assertEquals("Page 2 of 3", label(editor));
        // Page b is 300x200, so its preview is wide.
        assertTrue(wide(shown(editor).getDrawable()));

        // Tapping a thumbnail moves the pager, the strip selection and the label together.
        thumb(editor.thumbnailList, 2).findViewById(R.id.imageView_scan_thumb).performClick();
        idle();
        assertEquals(2, editor.viewPager.getCurrentItem());
        assertEquals(2, (int) editor.thumbAdapter.selectedPosition);
        assertEquals("Page 3 of 3", label(editor));
    }

    private static void rename(ScanEditorActivity editor, String name) {
        // Tapping the toolbar opens a dialog whose custom view holds the name field as its first
        // child.
        editor.toolbar.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void renameShowsAndSavesTheNameAndAnEmptyNameChangesNothing() {
        ScanEditorActivity editor = open();
        rename(editor, "Invoice");
        assertEquals("Invoice", editor.toolbar.getTitle());
        // A name of only a space is ignored: both the title and the stored name stay "Invoice".
        rename(editor, " ");
        assertEquals("Invoice", editor.toolbar.getTitle());
        assertEquals("Invoice", reloaded().name);
    }

    @Test
    public void dragMovesThePageAndTheOrderIsSaved() {
        ScanEditorActivity editor = open();
        // Page a is taken from position 0 over two cells to the end.
        drag(editor.thumbnailList, 0, 2);
        assertEquals("b.jpg,c.jpg,a.jpg", names(editor.scanNode));
        assertEquals(2, (int) editor.thumbAdapter.selectedPosition); // the dragged page stays selected
        assertEquals(2, editor.viewPager.getCurrentItem());
        assertEquals("Page 3 of 3", label(editor));
        // The new order is stored, not only shown.
        assertEquals("b.jpg,c.jpg,a.jpg", names(reloaded()));
    }

    @Test
    public void deletedPagesLeaveStripDatabaseAndDiskAndTheLastOneRemovesTheDocument() throws Exception {
        ScanEditorActivity editor = open();
        ScanPage first = editor.scanNode.getPage(0);
        // Each delete asks for confirmation first; confirm presses the positive button.
        thumb(editor.thumbnailList, 0).findViewById(R.id.btn_delete_scan).performClick();
        confirm();
        // Two pages are left, plus the add cell.
        assertEquals(3, editor.thumbnailList.getChildCount());
        assertEquals("Page 1 of 2", label(editor));
        // The deleted page's image and its thumbnail are both gone from disk.
        assertFalse(first.file.exists());
        assertFalse(first.getThumbnailFile().exists());
        assertEquals("b.jpg,c.jpg", names(editor.scanNode));

        for (int i = 0; i < 2; i++) {
            thumb(editor.thumbnailList, 0).findViewById(R.id.btn_delete_scan).performClick();
            confirm();
        }
        // Deleting the last page may finish the editor only after a delay, so the test polls up to
        // 100 times at 20 ms, draining the looper each time.
        for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        app.rootNode = null;
        app.loadRootNode();
        assertEquals(0, app.rootNode.documents.size());
        // The images table is queried directly to show that no page rows are left.
        assertEquals(0, app.databaseHelper.getReadableDatabase().query("images", null, null, null, null, null, null).getCount());
    }

    @Test
    public void leavingWhileTheLastPageIsDeletedStillClosesTheEditor() throws Exception {
        Intent intent = new Intent(app, ScanEditorActivity.class).putExtra("node_for_edit", scan.id);
        ActivityController<ScanEditorActivity> controller = Robolectric.buildActivity(ScanEditorActivity.class, intent).setup();
        ScanEditorActivity editor = controller.get();
        idle();
        for (int i = 0; i < 2; i++) {
            thumb(editor.thumbnailList, 0).findViewById(R.id.btn_delete_scan).performClick();
            confirm();
        }
        // The third delete is confirmed by hand. Looper tasks then run one at a time only until
        // deleteProgressDialog is set, so the pause and stop below land while deletion is still
        // under way.
        thumb(editor.thumbnailList, 0).findViewById(R.id.btn_delete_scan).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (editor.deleteProgressDialog == null) shadowOf(Looper.getMainLooper()).runOneTask();
        controller.pause().stop(); // the user leaves before the deletion is done
        // Even after being stopped, the editor must still finish once the deletion completes.
        for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(editor.isFinishing());
    }

    /** Picks a picture of the given size in the scanner, as from the gallery. */
    private static void pick(ScannerActivity scanner, int width, int height) throws Exception {
        // The width is part of the file name, so two picks of different sizes do not overwrite
        // each other.
        File picture = new File(scanner.getCacheDir(), "picked" + width + ".jpg");
        write(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), picture);
        scanner.pickPhotoButton.performClick();
        // The gallery button starts an activity; that started intent is answered with RESULT_OK
        // and the picture's file Uri as data.
        shadowOf(scanner).receiveResult(shadowOf(scanner).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
    }

    @Test
    public void addCellOpensTheScannerAndItsPagesJoinTheStrip() throws Exception {
        // Camera and storage permissions are granted so the scanner can take the picks without
        // asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScanEditorActivity editor = open();
        // Adapter position 3, after the three pages, is the add cell.
        thumb(editor.thumbnailList, 3).findViewById(R.id.imageView_add_scan).performClick();
        ShadowActivity.IntentForResult add = shadowOf(editor).getNextStartedActivityForResult();
        // The editor starts the scanner for a result with request code 208 and passes the document
        // id under node_for_add.
        assertEquals(208, add.requestCode);
        assertEquals((int) scan.id, add.intent.getIntExtra("node_for_add", -1));

        ScannerActivity scanner = start(ScannerActivity.class, add.intent);
        pick(scanner, 60, 80);
        pick(scanner, 80, 60);
        // The page count card opens the mini editor with the picked pages.
        scanner.pagesCountCard.performClick();
        Intent toMini = shadowOf(scanner).getNextStartedActivity();
        ScanMiniEditorActivity mini = start(ScanMiniEditorActivity.class, toMini);
        drag(mini.findViewById(R.id.recyclerView_photos), 0, 1); // the mini editor's strip reorders too
        mini.findViewById(R.id.textView_save).performClick();
        // The mini editor's result goes to the scanner, which then finishes; the scanner's own
        // result is passed on to the page editor.
        shadowOf(scanner).receiveResult(toMini, shadowOf(mini).getResultCode(), shadowOf(mini).getResultIntent());
        assertTrue(scanner.isFinishing());
        shadowOf(editor).receiveResult(add.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();

        // Five pages plus the add cell.
        assertEquals(6, editor.thumbAdapter.getItemCount());
        // The label stays on the first page after pages are added.
        assertEquals("Page 1 of 5", label(editor));
        // Position 4 is scrolled into view so that its holder exists for thumb().
        editor.thumbnailList.scrollToPosition(4);
        idle();
        assertNotNull(((ImageView) thumb(editor.thumbnailList, 4).findViewById(R.id.imageView_scan_thumb)).getDrawable());
        Scan stored = reloaded();
        assertEquals(5, (int) stored.getPageCount());
        assertEquals(80, BitmapFactory.decodeFile(stored.getPage(3).file.getPath()).getWidth()); // dragged first in the mini editor
        assertEquals(60, BitmapFactory.decodeFile(stored.getPage(4).file.getPath()).getWidth());
    }

    @Test
    public void adjustmentsMarkupAndSignStartWithThePageAndTheirResultsUpdateIt() throws Exception {
        ScanEditorActivity editor = open();
        ScanPage page = editor.scanNode.getPage(0);
        // Kept so the test can check by identity that the thumbnail drawable is replaced after the
        // edit.
        Drawable thumbBefore = thumbImage(editor).getDrawable();

        // Adjustments: a quarter turn, Done; the editor saves the page with its edits and a new thumbnail
        editor.findViewById(R.id.layout_adjustments).performClick();
        ShadowActivity.IntentForResult adjust = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(160, adjust.requestCode);
        AdjustmentsActivity adjustments = start(AdjustmentsActivity.class, adjust.intent);
        // The adjustments screen receives the page shown first, matched by id.
        assertEquals((Object) page.id, adjustments.scanImage.id);
        // Child 1 of the ops list rotates, taking orientation 1 to 6.
        adjustments.opsList.getChildAt(1).performClick();
        idle();
        // Deleting the thumbnail first makes the exists check after the result prove it was
        // written again.
        assertTrue(page.getThumbnailFile().delete());
        shadowOf(adjustments).clickMenuItem(R.id.menuItem_done);
        // The adjustments result, which carries the edited page, is handed to the editor; it then
        // shows page a, 200x300 quarter-turned, as wide.
        shadowOf(editor).receiveResult(adjust.intent, shadowOf(adjustments).getResultCode(), shadowOf(adjustments).getResultIntent());
        idle();
        assertTrue(wide(shown(editor).getDrawable()));
        assertTrue(page.getThumbnailFile().exists());
        assertNotSame(thumbBefore, thumbImage(editor).getDrawable());
        assertEquals(6, editor.scanNode.getPage(0).exif.orientation);

        // Markup: a stroke, Save
        Drawable before = shown(editor).getDrawable();
        editor.findViewById(R.id.layout_markup).performClick();
        ShadowActivity.IntentForResult mark = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(176, mark.requestCode);
        MarkupActivity markup = start(MarkupActivity.class, mark.intent);
        View canvas = markup.findViewById(R.id.imageView_canvas);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 30, 40, 0));
        shadowOf(markup).clickMenuItem(R.id.menuItem);
        assertEquals(Activity.RESULT_OK, shadowOf(markup).getResultCode());
        // The markup result carries no data, yet the shown drawable changes, so the editor
        // refreshes the preview on RESULT_OK alone.
        shadowOf(editor).receiveResult(mark.intent, Activity.RESULT_OK, null);
        idle();
        assertNotSame(before, shown(editor).getDrawable());

        // Sign: the page has none, so the new signature dialog shows; accept, then Save in the sign editor
        before = shown(editor).getDrawable();
        editor.findViewById(R.id.layout_sign).performClick();
        idle();
        // signDialog is the new-signature dialog that the sign button opened, because the page has
        // no stamp yet.
        View pad = editor.signDialog.getDialog().findViewById(R.id.imageView_sign_area);
        t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 70, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 120, 90, 0));
        editor.signDialog.getDialog().findViewById(R.id.btn_accept_signature).performClick();
        idle();
        // Accepting the signature makes the editor start the sign editor for a result, with is_new
        // set to true.
        ShadowActivity.IntentForResult sign = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(192, sign.requestCode);
        assertTrue(sign.intent.getBooleanExtra("is_new", false));
        SignEditorActivity signEditor = start(SignEditorActivity.class, sign.intent);
        shadowOf(signEditor).clickMenuItem(R.id.menuItem);
        assertEquals(Activity.RESULT_OK, shadowOf(signEditor).getResultCode());
        shadowOf(editor).receiveResult(sign.intent, Activity.RESULT_OK, null);
        idle();
        assertNotSame(before, shown(editor).getDrawable());

        // After all three edits, the stored page keeps the quarter turn, has a stamp and points at
        // an existing markup file.
        ScanPage stored = reloaded().getPage(0);
        assertEquals(6, stored.exif.orientation);
        assertNotNull(stored.stamp);
        assertTrue(new File(stored.watermark.path).exists());
    }

    /** Lets the promo's billing connection or restore finish. */
    private static void settle(ScanEditorActivity editor) throws InterruptedException {
        idle();
        // The promo dialog's workerThread, when set, is joined so its billing work has ended. The
        // looper is drained before and after to run what that work posts.
        if (editor.ocrDialog.workerThread != null) editor.ocrDialog.workerThread.join();
        idle();
    }

    @Test
    public void ocrNeedsPremiumAndExportOpensTheDialogForThisDocument() throws Exception {
        ScanEditorActivity editor = open();
        View ocr = editor.findViewById(R.id.layout_ocr);
        // Without premium, OCR starts no activity and shows the promo dialog instead.
        ocr.performClick();
        idle();
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertTrue(editor.ocrDialog.isAdded());

        // restore an owned subscription through the promo's link, as a user would
        settle(editor);
        // The test subscription is set before the restore link is used, and ownNothing clears it
        // afterwards.
        BillingProcessor.setOwnedSubscriptionForTest("com.adstocash.scanner.year");
        TextView info = editor.ocrDialog.getView().findViewById(R.id.textView_additional_info);
        // The restore link is the first URLSpan in the info text; onRestoreLinkClicked gets its
        // URL as a tap would.
        URLSpan link = ((Spanned) info.getText()).getSpans(0, info.length(), URLSpan.class)[0];
        assertTrue(editor.ocrDialog.onRestoreLinkClicked(info, link.getURL()));
        settle(editor);
        // Once the restore has marked the settings premium, the same OCR button starts the
        // recognizer with the page currently shown.
        assertTrue(app.settings.isPremium());
        ocr.performClick();
        Intent recognize = shadowOf(editor).getNextStartedActivity();
        assertEquals(OCRRecognizerActivity.class.getName(), recognize.getComponent().getClassName());
        assertEquals(editor.scanNode.getPage(0).id, ((ScanPage) recognize.getParcelableExtra("scan_img_for_edit")).id);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The menu item opens the export dialog; its first entry wraps this very Scan object,
        // checked by identity.
        shadowOf(editor).clickMenuItem(R.id.menuItem);
        idle();
        assertTrue(editor.exportDialog.isAdded());
        assertSame(editor.scanNode, editor.exportDialog.documents.get(0).documents.get(0));
    }
}

/*
 * Exercises the markup, signature and OCR screens under Robolectric on pages saved through ScanApp
 * and then reloaded, so each check reads what went to storage. Markup and the sign editor get the
 * page as a page id and a document id (editIntent), while OCR gets the page object itself.
 * reloadedPage rebuilds the root tree after a screen saves so the test sees the stored edits.
 * Gestures are raw down, move and up events followed by draining the main looper. The OCR test
 * draws real text with AWT and polls until recognition fills the text field.
 */
package com.pelmezo.pdfscanner.activity.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import app.dialog.SignatureCreatorFragment;
import app.folder.Scan;
import app.folder.ScanPage;
import app.image.PageImage;
import app.image.RotateEdit;
import app.util.Callback;
import canvas.edit.view.EditView;

@RunWith(RobolectricTestRunner.class)
public class MarkupSignOcrTest {
    private ScanApp app;

    @Before
    public void setUp() {
        app = (ScanApp) RuntimeEnvironment.getApplication();
    }

    /** Saves a one-page document through ScanApp and returns its page as the reloaded tree holds it. */
    private ScanPage savePage(ScanPage page) {
        Scan scan = new Scan();
        scan.name = "Doc";
        scan.addPage(page);
        scan.save(app, true);
        // Nulling rootNode before loadRootNode forces a fresh read, so the page returned is the
        // stored one rather than the object passed in.
        app.rootNode = null;
        app.loadRootNode();
        return app.rootNode.documents.get(0).getPage(0);
    }

    private ScanPage savePage(int width, int height) throws Exception {
        ScanPage page = new ScanPage(app, "page.jpg");
        // An empty ARGB bitmap of the requested size is written to the page's file before saving,
        // so the page has an image of known dimensions.
        write(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), page.file);
        return savePage(page);
    }

    private static void write(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The format follows the file name: a name ending in .png is written as PNG, anything
            // else as JPEG at quality 100.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stroke from (x0, y0) to (x1, y1) in the view's coordinates. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // The midpoint move, 20 ms after the down, gives the view an intermediate point, so the
        // stroke has a path and not only its two ends.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    private Intent editIntent(Class<?> screen, ScanPage page) {
        // The screens look the page up by these ids; aMissingPageClosesMarkupAndSignEditor relies
        // on this by passing an id that no stored page has.
        return new Intent(app, screen).putExtra("scan_img_for_edit", page.id).putExtra("node_for_edit", page.scanId);
    }

    private ScanPage reloadedPage(ScanPage page) {
        app.rootNode = null;
        app.loadRootNode();
        // The page is found by id rather than by position in the freshly loaded document.
        return app.rootNode.documents.get(0).findPageById(page.id);
    }

    @Test
    public void markupStrokeIsSavedAndRemoveClearsIt() throws Exception {
        ScanPage page = savePage(40, 60);
        page.exif = new RotateEdit(6); // turned: the markup keeps the size of the page as stored
        MarkupActivity markup = Robolectric.buildActivity(MarkupActivity.class, editIntent(MarkupActivity.class, page)).setup().get();
        idle();
        drag(markup.findViewById(R.id.imageView_canvas), 5, 5, 30, 40);
        assertTrue(markup.hasUnsavedChanges);
        shadowOf(markup).clickMenuItem(R.id.menuItem);

        assertTrue(markup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(markup).getResultCode());
        // The markup lives in its own image file, whose path is read from the reloaded page's
        // watermark, that is, from what the save stored.
        File markupFile = new File(reloadedPage(page).watermark.path);
        Bitmap png = BitmapFactory.decodeFile(markupFile.getAbsolutePath());
        assertEquals(40, png.getWidth());
        assertEquals(60, png.getHeight());

        // The host records strokes without painting them: paint the saved markup, then remove it
        png = png.copy(Bitmap.Config.ARGB_8888, true);
        // A red fill gives every pixel a non-zero value, so reading 0 at (20, 30) later can only
        // come from the removal.
        png.eraseColor(Color.RED);
        write(png, markupFile);
        markup = Robolectric.buildActivity(MarkupActivity.class, editIntent(MarkupActivity.class, page)).setup().get();
        idle();
        RecyclerView palette = markup.findViewById(R.id.recyclerView_palette);
        // Position 6 is scrolled into view first because findViewHolderForAdapterPosition returns
        // null for a position that is not laid out.
        palette.scrollToPosition(6);
        idle();
        // Tapping palette entry 6 opens a confirmation dialog, and its positive button carries out
        // the removal.
        palette.findViewHolderForAdapterPosition(6).itemView.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A pixel value of 0 is fully transparent, so the file now holds a cleared image instead
        // of the red one.
        assertEquals(0, BitmapFactory.decodeFile(markupFile.getAbsolutePath()).getPixel(20, 30));
    }

    @Test
    public void signatureIsAcceptedPlacedAndDeleted() throws Exception {
        ScanPage page = savePage(400, 600);
        // What the page editor does before it shows the signature dialog
        File signFile = new File(app.getFilesDir(), "scans/1-sign.png");
        write(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), signFile);
        // The stamp starts as a 200x200 square at the page's top left, with rotation 0, pointing
        // at the signature file.
        page.stamp = new PageImage(signFile.getAbsolutePath(), new Rect(0, 0, 200, 200), (short) 0);

        Intent[] next = new Intent[1];
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Callback editor = data -> { // ScanEditorActivity.onResult with (byte) 2
            // data[1] is the drawn signature bitmap. It is saved to the stamp with the stamp's own
            // bounds and rotation, and the page is saved, before the sign editor intent is built.
            page.stamp.save((Bitmap) data[1], page.stamp.bounds, page.stamp.rotation);
            page.save(app);
            // next is a one-element array so the lambda can hand the intent out; is_new marks a
            // freshly drawn signature.
            next[0] = editIntent(SignEditorActivity.class, page).putExtra("is_new", true);
        };
        // The dialog calls the callback when the signature is accepted; next[0] is only set after
        // that.
        SignatureCreatorFragment dialog = new SignatureCreatorFragment(200, editor);
        dialog.show(host.getSupportFragmentManager(), "sign");
        idle();
        View accept = dialog.getDialog().findViewById(R.id.btn_accept_signature);
        // Accept stays hidden until something has been drawn on the pad.
        assertEquals(View.GONE, accept.getVisibility());
        drag(dialog.getDialog().findViewById(R.id.imageView_sign_area), 20, 20, 120, 90);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        View pad = dialog.getDialog().findViewById(R.id.imageView_sign_area);
        Bitmap png = BitmapFactory.decodeFile(signFile.getAbsolutePath());
        // The saved PNG is as wide as the pad view, and its (0, 0) pixel, away from the stroke, is
        // transparent.
        assertEquals(pad.getWidth(), png.getWidth());
        assertEquals(0, Color.alpha(png.getPixel(0, 0)));

        SignEditorActivity signEditor = Robolectric.buildActivity(SignEditorActivity.class, next[0]).setup().get();
        idle();
        // The delete button is hidden for a new signature; it becomes usable later, when the
        // editor is opened without is_new.
        assertEquals(View.GONE, signEditor.findViewById(R.id.btn_delete).getVisibility());
        EditView view = (EditView) ((ViewGroup) signEditor.findViewById(R.id.layout_image_preview)).getChildAt(0);
        // The 400x600 page is drawn at getDoodleScale and centred, so page point (px, py) lies at
        // (left + px * scale, top + py * scale). For example, with scale 0.5 in a 300-wide view,
        // left = (300 - 200) / 2 = 50.
        float scale = view.getDoodleScale(), left = (view.getWidth() - 400 * scale) / 2, top = (view.getHeight() - 600 * scale) / 2;
        // Drag the middle of the signature 50 right and 30 down, then turn it by its handle a quarter clockwise
        drag(view, left + 100 * scale, top + 100 * scale, left + 150 * scale, top + 130 * scale);
        // handle is the x of the turn handle: the signature's right edge after the move (200 + 50
        // = 250 page units) plus 30 unit sizes. The second drag goes from there, level with the
        // centre (150, 130), to a point the same distance below the centre, which is a quarter
        // turn clockwise.
        float handle = 250 * scale + 30 * view.getUnitSize();
        drag(view, left + handle, top + 130 * scale, left + 150 * scale, top + 130 * scale + handle - 150 * scale);
        assertTrue(signEditor.isEdited);
        shadowOf(signEditor).clickMenuItem(R.id.menuItem);

        assertEquals(Activity.RESULT_OK, shadowOf(signEditor).getResultCode());
        PageImage stamp = reloadedPage(page).stamp;
        // Bounds come back in page pixels: the square has moved 50 right and 30 down from (0, 0)
        // and is still 200 wide. Left, top and angle are checked within one unit.
        assertEquals(50, stamp.bounds.left, 1);
        assertEquals(30, stamp.bounds.top, 1);
        assertEquals(200, stamp.bounds.width());
        assertEquals(90, stamp.rotation, 1);

        // Turned, the signature taken to the far corner of the page shown stays within the page as stored
        reloadedPage(page).exif = new RotateEdit(6);
        signEditor = Robolectric.buildActivity(SignEditorActivity.class, editIntent(SignEditorActivity.class, page)).setup().get();
        idle();
        view = (EditView) ((ViewGroup) signEditor.findViewById(R.id.layout_image_preview)).getChildAt(0);
        // The start converts page point (150, 130), the signature's centre after the first edit,
        // to view coordinates using the page coordinates of the view's origin. The end lies near
        // the bottom right corner of the view.
        float x0 = view.toX(0), y0 = view.toY(0);
        scale = view.getDoodleScale();
        drag(view, (150 - x0) * scale, (130 - y0) * scale, view.getWidth() + (x0 - 120) * scale, view.getHeight() + (y0 - 120) * scale);
        shadowOf(signEditor).clickMenuItem(R.id.menuItem);
        // Whatever the drag reached, the stored bounds must fit within the 400x600 page as stored.
        assertTrue(new Rect(0, 0, 400, 600).contains(reloadedPage(page).stamp.bounds));

        signEditor = Robolectric.buildActivity(SignEditorActivity.class, editIntent(SignEditorActivity.class, page)).setup().get();
        // Reopened without is_new, the editor offers delete. Confirming it finishes the screen,
        // removes the signature file and clears the stored stamp.
        signEditor.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(signEditor.isFinishing());
        assertFalse(signFile.exists());
        assertNull(reloadedPage(page).stamp);
    }

    @Test
    public void ocrShowsThePrintedTextAndCopiesIt() throws Exception {
        // Headless mode lets AWT create and draw on the BufferedImage without a display.
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(1000, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 1000, 300);
        g.setColor(java.awt.Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
        // Large bold black text on white is what the recognizer is expected to return exactly.
        g.drawString("INVOICE 2026", 50, 180);
        g.dispose();
        ScanPage page = new ScanPage(app, "text.png");
        ImageIO.write(image, "png", page.file);
        page = savePage(page);

        Intent intent = new Intent(app, OCRRecognizerActivity.class).putExtra("scan_img_for_edit", page);
        OCRRecognizerActivity ocr = Robolectric.buildActivity(OCRRecognizerActivity.class, intent).setup().get();
        EditText text = ocr.findViewById(R.id.editText_ocr);
        // Polls up to 600 times at 100 ms, about a minute, draining the main looper each round,
        // until the field receives text.
        for (int i = 0; i < 600 && text.length() == 0; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("INVOICE 2026", text.getText().toString());
        assertEquals(View.GONE, ocr.findViewById(R.id.progressBar_ocr).getVisibility());

        // The menu item copies the field's text to the clipboard and shows the ocr_copied toast.
        shadowOf(ocr).clickMenuItem(R.id.menuItem);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("INVOICE 2026", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.ocr_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ocrOfAPageWhoseImageIsGoneStopsAndSaysSo() throws Exception {
        ScanPage page = savePage(40, 60);
        // With the image file deleted, the screen hides its progress bar and shows the error toast
        // during setup, without any wait.
        assertTrue(page.file.delete());
        Intent intent = new Intent(app, OCRRecognizerActivity.class).putExtra("scan_img_for_edit", page);
        OCRRecognizerActivity ocr = Robolectric.buildActivity(OCRRecognizerActivity.class, intent).setup().get();
        assertEquals(View.GONE, ocr.findViewById(R.id.progressBar_ocr).getVisibility());
        assertEquals(app.getString(R.string.ocr_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aMissingPageClosesMarkupAndSignEditor() throws Exception {
        ScanPage page = savePage(40, 60);
        for (Class<?> screen : new Class<?>[]{MarkupActivity.class, SignEditorActivity.class}) {
            // The document holds one page, so page.id + 1 names no stored page and both screens
            // finish during setup.
            Intent intent = editIntent(screen, page).putExtra("scan_img_for_edit", page.id + 1);
            assertTrue(Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get().isFinishing());
        }
    }
}

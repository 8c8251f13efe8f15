/*
 * Drives the crop, adjustments, brightness and contrast screens under Robolectric against one
 * saved 200x300 page. The page goes in the "scan_img_for_edit" extra, and the edited page comes
 * back in the result intent under the same key. setUp stores the page in a saved document and adds
 * that document to the app's root folder. start launches a screen and drains the main looper so
 * posted work has run before any assertion. Tests change the shared page field between launches,
 * so each start sees the edits set just before it.
 */
package com.pelmezo.pdfscanner.activity.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.util.cropper.CropOverlayView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import app.folder.Scan;
import app.folder.ScanPage;
import app.folder.ScanStorageTest;
import app.image.BrightnessEdit;
import app.image.ColorEdit;
import app.image.ContrastEdit;
import app.image.CropEdit;
import app.image.PageImage;
import app.image.RotateEdit;

@RunWith(RobolectricTestRunner.class)
public class AdjustScreensTest {
    private ScanApp app;
    private ScanPage page;

    /** A 200x300 page saved in a document, with the edits the scanner gives a new page. */
    @Before
    public void setUp() throws Exception {
        app = (ScanApp) RuntimeEnvironment.getApplication();
        // AsyncTask work runs inline on the calling thread, so background loads finish during
        // setup and idle and no test has to poll for them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        page = ScanStorageTest.newPage(app, "page.jpg", 200, 300);
        page.colorFilter = new ColorEdit(1);
        page.brightness = new BrightnessEdit((byte) 50);
        page.contrast = new ContrastEdit((byte) 50);
        page.exif = new RotateEdit(1);
        page.getBitmap(true);
        Scan scan = new Scan();
        scan.name = "Doc";
        scan.addPage(page);
        scan.save(app, true);
        // Besides being saved, the document is put into the in-memory root folder the app holds.
        app.rootNode.folder.pages.add(scan);
    }

    /** Starts a screen as its caller does, with the page in "scan_img_for_edit". */
    private <T extends Activity> T start(Class<T> screen) {
        Intent intent = new Intent(app, screen).putExtra("scan_img_for_edit", page);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when this returns.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the page the screen put back. The assertions fail the test if the screen stays open
     * or sets any other result code, so call this only where the edit is expected to be accepted.
     */
    private static ScanPage done(Activity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra("scan_img_for_edit");
    }

    /**
     * Sends one down, one move and one up with the same timestamp, so the overlay sees a single
     * step from the point at from to (x, y) in view coordinates.
     */
    private static void drag(CropOverlayView view, Point from, int x, int y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void cropReturnsTheMovedCornersInBitmapCoordinates() {
        CropActivity crop = start(CropActivity.class);
        // Advances the main looper a full second so delayed posts of the crop screen have run
        // before the back press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With no corner moved, back closes the screen at once; the second run below shows that
        // back asks first once corners have moved.
        crop.onBackPressed();
        assertTrue(crop.isFinishing());

        crop = start(CropActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CropOverlayView overlay = crop.findViewById(R.id.view_crop_overlay);
        // Crop points run top left, top right, bottom left, bottom right. Index 3 is read before
        // the first drag can change the list.
        Point bottomRight = overlay.getCropPoints().get(3);
        drag(overlay, overlay.getCropPoints().get(0), 20, 30);
        drag(overlay, bottomRight, bottomRight.x - 10, bottomRight.y - 10);
        crop.onBackPressed();
        assertFalse(crop.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // corners holds x,y pairs in the same corner order, in bitmap pixels. View coordinates are
        // divided by scaleX and scaleY and truncated, so with a scale of 0.5 a drag to x 20
        // becomes 40. Untouched corners stay on the 200x300 edges within one pixel.
        int[] corners = done(crop, R.id.menuItem).corners.toIntArray();
        assertEquals((int) (20 / crop.scaleX), corners[0]);
        assertEquals((int) (30 / crop.scaleY), corners[1]);
        assertEquals(200, corners[2], 1);
        assertEquals(0, corners[4]);
        assertEquals(300, corners[5], 1);
        assertEquals((int) (bottomRight.x / crop.scaleX), corners[6]);
        assertEquals((int) (bottomRight.y / crop.scaleY), corners[7]);
        assertTrue(corners[6] < 200 && corners[7] < 300);

        // A turned page cropped to its lower half: left as it is, then its top left corner moved; the stamp within it stays put
        page.exif = new RotateEdit(6);
        // The corners stay in the stored page's own coordinates, rows 150 to 300 of the 200x300
        // image, even though the page is now shown turned.
        page.corners = new CropEdit(0, 150, 200, 150, 0, 300, 200, 300);
        // The 30x30 stamp at (160, 10) fits inside the 200x150 crop, so accepting without a move
        // must leave both corners and stamp as they were.
        page.stamp = new PageImage("", new Rect(160, 10, 190, 40), (short) 0);
        crop = start(CropActivity.class);
        ScanPage stored = done(crop, R.id.menuItem);
        assertArrayEquals(new int[]{0, 150, 200, 150, 0, 300, 200, 300}, stored.corners.toIntArray());
        assertEquals(new Rect(160, 10, 190, 40), stored.stamp.bounds);
        crop = start(CropActivity.class);
        // The stored top left corner (0, 150) is shown at y = 150 * scaleY, so the drag grabs it
        // there and moves it to (20, 30).
        drag(crop.findViewById(R.id.view_crop_overlay), new Point(0, (int) (150 * crop.scaleY)), 20, 30);
        corners = done(crop, R.id.menuItem).corners.toIntArray();
        // Only the first pair changes; the other three corners keep their stored values.
        assertArrayEquals(new int[]{(int) (20 / crop.scaleX), (int) (30 / crop.scaleY), 200, 150, 0, 300, 200, 300}, corners);

        // A stamp taller than the cropped page takes its height and keeps its middle
        page.corners = new CropEdit(0, 150, 200, 150, 0, 300, 200, 300);
        page.stamp = new PageImage("", new Rect(20, 10, 120, 210), (short) 0);
        // Traced through the expected box: the 100x200 stamp becomes 150 tall with top 0, fills
        // the crop's height, keeps its horizontal middle at 70 (20..120 becomes 45..95) and ends
        // up 50 wide.
        assertEquals(new Rect(45, 0, 95, 150), done(start(CropActivity.class), R.id.menuItem).stamp.bounds);
    }

    @Test
    public void rotateTurnsThePageAQuarterEachTap() {
        AdjustmentsActivity adjust = start(AdjustmentsActivity.class);
        // Each tap on cell 1 steps the orientation 1 to 6 to 3 to 8 and back to 1. In the EXIF
        // scheme 6 and 8 are the quarter turns, so the 200x300 page previews wider than tall only
        // for those two codes.
        int[] codes = {6, 3, 8, 1};
        for (int code : codes) {
            adjust.opsList.getChildAt(1).performClick();
            idle();
            assertEquals(code, adjust.scanImage.exif.orientation);
            Bitmap preview = ((BitmapDrawable) adjust.previewImage.getDrawable()).getBitmap();
            assertEquals(code == 6 || code == 8, preview.getWidth() > preview.getHeight());
        }
        assertEquals(1, done(adjust, R.id.menuItem_done).exif.orientation);
    }

    @Test
    public void slidersSetTheValueAndBackRestoresIt() {
        BrightnessActivity brightness = start(BrightnessActivity.class);
        assertNotNull(brightness.previewImage.getDrawable());
        ((SeekBar) brightness.findViewById(R.id.seekBar_value)).setProgress(70);
        // The label shows the progress value followed by " %". The value read back is cast to byte
        // because brightness is stored as a byte.
        assertEquals("70 %", brightness.valueText.getText().toString());
        assertEquals(70, (byte) done(brightness, R.id.menuItem).brightness.value);

        ContrastActivity contrast = start(ContrastActivity.class);
        assertNotNull(contrast.previewImage.getDrawable());
        ((SeekBar) contrast.findViewById(R.id.seekBar_value)).setProgress(20);
        assertEquals("20 %", ((TextView) contrast.findViewById(R.id.textView_value)).getText().toString());
        // Back cancels: the result code is RESULT_CANCELED, and the page object the test holds
        // still reads the 50 from setUp.
        contrast.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(contrast).getResultCode());
        assertEquals(50, page.contrast.value);
    }

    /** Taps the colour cell and picks the filter at the given row of its menu. */
    private static void chooseFilter(AdjustmentsActivity adjust, int row) {
        // Cell 4 of the ops list opens the colour menu. The row index picked in the dialog's list
        // is the filter value the tests then expect.
        adjust.opsList.getChildAt(4).performClick();
        idle();
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(list).performItemClick(row);
        idle();
    }

    @Test
    public void colourMenuSetsTheFilter() {
        AdjustmentsActivity adjust = start(AdjustmentsActivity.class);
        chooseFilter(adjust, 2);
        assertEquals(2, adjust.scanImage.colorFilter.value);
        assertTrue(adjust.hasChanges);
    }

    @Test
    public void doneGivesThePageToSaveWithItsEditsAndANewThumbnail() {
        AdjustmentsActivity adjust = start(AdjustmentsActivity.class);
        chooseFilter(adjust, 5);
        adjust.opsList.getChildAt(1).performClick();
        idle();
        // The thumbnail is deleted first, so the exists check after Done proves the screen wrote a
        // new one.
        assertTrue(page.getThumbnailFile().delete());

        ScanPage edited = done(adjust, R.id.menuItem_done);
        assertTrue(edited.getThumbnailFile().exists());
        edited.save(app);
        // Clearing rootNode and loading again reads the document back from storage, so the
        // assertions see what save wrote.
        app.rootNode = null;
        app.loadRootNode();
        ScanPage stored = app.rootNode.documents.get(0).getPage(0);
        assertEquals(edited.id, stored.id);
        assertEquals(5, stored.colorFilter.value);
        // Filter 5 comes from row 5 of the colour menu, and orientation 6 from the one rotate tap.
        assertEquals(6, stored.exif.orientation);
    }

    @Test
    public void adjustmentsWithoutAPageJustClose() {
        // Built without an intent, so there is no page extra and the screen finishes during setup.
        AdjustmentsActivity adjust = Robolectric.buildActivity(AdjustmentsActivity.class).setup().get();
        assertTrue(adjust.isFinishing());
    }
}

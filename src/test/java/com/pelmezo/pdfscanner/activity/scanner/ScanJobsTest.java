/*
 * Drives the scanner screen end to end under Robolectric, from the camera and gallery through the
 * mini editor and the page editor to the database. Each test opens MainActivity, grants camera and
 * storage, clicks new scan and builds ScannerActivity from the intent MainActivity started. Camera
 * frames come from a bitmap of a light quadrilateral on a dark background drawn with OpenCV. see
 * pushes one frame through the analyzer, and shoot presses the shutter and polls until isSaving
 * clears. The main looper is idled by hand after each step, because posted work runs only when the
 * looper is idled.
 */
package com.pelmezo.pdfscanner.activity.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.Camera;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.editor.ScanEditorActivity;
import com.pelmezo.pdfscanner.activity.fm.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.dialog.PremiumPromoFragment;
import app.folder.ScanPage;

/** The scan jobs, from ScannerActivity as MainActivity starts it (camera and storage granted). */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    /**
     * The seen picture is set through a static call, so it is cleared after every test and the
     * next test starts without one.
     */
    @After
    public void seeNothing() {
        Camera.setSeenPictureForTest(null);
    }

    @Test
    public void framesOfASheetCropTheAutoAndManualShotsAndAnEmptyTableOrTheGridClearsTheCrop() throws Exception {
        int[] sheet = {250, 150, 700, 172, 238, 580, 688, 598}; // TL, TR, BL, BR in picture pixels
        Camera.setSeenPictureForTest(sheetOnATable(sheet));
        ScannerActivity scanner = openScanner(open(MainActivity.class, new Intent()));

        // auto: the analyzer finds the sheet, asks to hold still and shoots by itself
        see(scanner);
        assertEquals(scanner.getString(R.string.camera_hold_still), scanner.scanHintText.getText().toString());
        assertEquals(1, scanner.overlayView.graphics.size()); // the sheet's outline
        // Advancing the main looper's clock by 2000 ms runs the work posted with a delay up to
        // then, which includes the automatic shot; awaitSaved then waits for its save to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        awaitSaved(scanner);
        assertEquals("1", scanner.pagesCountText.getText().toString());
        ScanPage first = scanner.scanDocument.getPage(0);
        // Saved pages live directly under filesDir/scans, next to their thumbnails.
        assertEquals(new File(scanner.getFilesDir(), "scans"), first.file.getParentFile());
        assertTrue(first.file.exists() && first.getThumbnailFile().exists());
        // assertCrop allows 4 pixels of error per coordinate, because the corners are detected
        // from the drawn picture rather than copied from the array.
        assertCrop(sheet, first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500)); // the hint shows again

        // manual, the empty table: no document, and the shutter's page is not cropped
        scanner.findViewById(R.id.layout_manual_mode).performClick();
        // Eight zeros put all four corners at (0,0), so fillPoly paints almost nothing and the
        // frame is a bare table.
        Camera.setSeenPictureForTest(sheetOnATable(new int[8]));
        see(scanner);
        assertEquals(scanner.getString(R.string.camera_awaiting_document), scanner.scanHintText.getText().toString());
        assertTrue(scanner.overlayView.graphics.isEmpty());
        shoot(scanner);
        // Page 0 is the automatic shot, so the manual shutter's page is at index 1.
        assertNull(scanner.scanDocument.getPage(1).corners);

        // the sheet again: the shutter crops to it; with the grid on, detection stops
        Camera.setSeenPictureForTest(sheetOnATable(sheet));
        see(scanner);
        shoot(scanner);
        assertCrop(sheet, scanner.scanDocument.getPage(2));
        scanner.changeMethodButton.performClick();
        see(scanner);
        shoot(scanner);
        // The sheet is still in view here, so a null corners value shows that the grid mode
        // skipped detection.
        assertNull(scanner.scanDocument.getPage(3).corners);

        // the scans folder cannot be written: the error toast, and the shutter works again
        File scans = new File(scanner.getFilesDir(), "scans");
        // File.delete fails on a directory that still has entries, so the pages are removed first.
        for (File file : scans.listFiles()) file.delete();
        // A plain file now takes the directory's name, so writing a page under scans fails.
        assertTrue(scans.delete() && scans.createNewFile());
        shoot(scanner);
        assertEquals(scanner.getString(R.string.camera_save_img_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, scanner.savingProgress.getVisibility());
        // The count stays at 4 because the failed shot adds no page.
        assertEquals("4", scanner.pagesCountText.getText().toString());
    }

    @Test
    public void aSheetFillingMostOfTheFrameIsHeldStillNotMovedAway() throws Exception {
        // the preview (320x470) is scaled from the frame (960x720) unevenly; the sheet fills 0.8 x 0.75 of both
        Camera.setSeenPictureForTest(sheetOnATable(new int[]{96, 90, 864, 90, 96, 630, 864, 630}));
        ScannerActivity scanner = openScanner(open(MainActivity.class, new Intent()));
        see(scanner);
        // The sheet spans 768 of 960 pixels across and 540 of 720 pixels down, and the hint must
        // still ask to hold still.
        assertEquals(scanner.getString(R.string.camera_hold_still), scanner.scanHintText.getText().toString());
    }

    @Test
    public void theScannerStopsFollowingTheTurnsOfTheDeviceWhenItCloses() {
        MainActivity main = open(MainActivity.class, new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        main.newScanButton.performClick();
        // Only create runs here, so the accelerometer can be added to the shadow SensorManager
        // before start and resume look for it.
        ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class, next(main)).create();
        SensorManager sensors = (SensorManager) scanner.get().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        scanner.start().resume().visible();
        idle();
        // Exactly one listener is registered once the screen is resumed and visible.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        scanner.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void pickingAnImageAddsAPageAndAFailedPickLeavesTheScreenUsable() throws Exception {
        ScannerActivity scanner = openScanner(open(MainActivity.class, new Intent()));

        scanner.pickPhotoButton.performClick();
        // A result whose Intent carries no data is a failed pick, and the screen must leave its
        // saving state.
        shadowOf(scanner).receiveResult(shadowOf(scanner).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertFalse(scanner.isSaving);
        assertEquals(View.INVISIBLE, scanner.savingProgress.getVisibility());

        // The picture is a small white JPEG in the cache dir, which is outside the scans folder.
        File picked = picture(scanner, "picked.jpg");
        pick(scanner, picked);
        assertEquals("1", scanner.pagesCountText.getText().toString());
        ScanPage page = scanner.scanDocument.getPage(0);
        assertEquals(new File(scanner.getFilesDir(), "scans"), page.file.getParentFile());
        assertTrue(page.file.exists() && page.getThumbnailFile().exists());
        // The page count card appears once the first page exists.
        assertEquals(View.VISIBLE, scanner.pagesCountCard.getVisibility());
    }

    @Test
    public void modesSwitchTheirLabelsAndFramesAndTheTorchNeedsAFlash() {
        MainActivity main = open(MainActivity.class, new Intent());
        ScannerActivity scanner = openScanner(main);
        // Tab labels switch between white for the chosen mode and this inactive color.
        int inactive = scanner.getColor(R.color.color_toolbar_tab_inactive);

        scanner.findViewById(R.id.layout_manual_mode).performClick();
        assertEquals(Color.WHITE, scanner.manualModeText.getCurrentTextColor());
        assertEquals(inactive, scanner.autoModeText.getCurrentTextColor());
        assertEquals(View.VISIBLE, scanner.manualModeSelector.getVisibility());
        assertEquals(View.INVISIBLE, scanner.autoModeSelector.getVisibility());
        assertEquals(View.INVISIBLE, scanner.scanHintCard.getVisibility());
        scanner.findViewById(R.id.layout_auto_mode).performClick();
        assertEquals(Color.WHITE, scanner.autoModeText.getCurrentTextColor());
        assertEquals(View.VISIBLE, scanner.autoModeSelector.getVisibility());
        assertEquals(View.VISIBLE, scanner.scanHintCard.getVisibility());

        // detection on: no frames; the grid toggle shows them and stops detection
        assertEquals(View.INVISIBLE, scanner.cameraFrame1.getVisibility());
        scanner.changeMethodButton.performClick();
        for (View frame : new View[]{scanner.cameraFrame1, scanner.cameraFrame2, scanner.cameraFrame3, scanner.cameraFrame4}) {
            assertEquals(View.VISIBLE, frame.getVisibility());
        }
        // After the toggle, the button shows the grid icon.
        assertEquals(R.drawable.ic_camera_grid, shadowOf(scanner.changeMethodButton.getDrawable()).getCreatedFromResId());

        assertFalse(scanner.torchButton.isClickable()); // the host's camera has no flash
        // The flash feature is declared and then a second scanner is opened from the same
        // MainActivity; the first scanner is not checked again.
        shadowOf(scanner.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ScannerActivity withFlash = openScanner(main);
        assertTrue(withFlash.torchButton.isClickable());
        withFlash.torchButton.performClick();
        // The torch state is read back from the bound camera's control, not from the button.
        assertTrue(withFlash.camera.getCameraControl().isTorchEnabled());
    }

    @Test
    public void closingWithPagesAsksAndDeleteRemovesThePageFiles() throws Exception {
        ScannerActivity scanner = openScanner(open(MainActivity.class, new Intent()));
        pick(scanner, picture(scanner, "picked.jpg"));
        ScanPage page = scanner.scanDocument.getPage(0);

        scanner.closeButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the dialog is showing, the screen stays open.
        assertFalse(scanner.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the posted deletion and the finish call.
        idle();
        assertFalse(page.file.exists() || page.getThumbnailFile().exists());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void miniEditorCropsDeletesSavesInTheCurrentFolderAndAppendsToADocument() throws Exception {
        ScanApp app = (ScanApp) RuntimeEnvironment.getApplication();
        MainActivity root = open(MainActivity.class, new Intent());
        // The answer makes the new folder the root's first row, which the next click opens.
        root.onResult(new Object[]{(byte) 0, "Receipts"}); // the new-folder dialog's answer
        idle();
        root.recyclerView.getChildAt(0).performClick();
        // The folder opens as its own MainActivity, so the scanner's pages belong to that folder.
        MainActivity folder = open(MainActivity.class, next(root));
        ScannerActivity scanner = openScanner(folder);
        File picked = picture(scanner, "picked.jpg");
        pick(scanner, picked);
        // Picking the same file twice gives two separate pages.
        pick(scanner, picked);
        scanner.pagesCountCard.performClick();
        ScanMiniEditorActivity editor = open(ScanMiniEditorActivity.class, next(scanner));

        assertEquals(3, editor.photoAdapter.getItemCount()); // two thumbnails and the "add" cell
        // The strip's first thumbnail view belongs to page 0, and its bitmap must be loaded.
        ImageView thumb = editor.findViewById(R.id.recyclerView_photos).findViewById(R.id.imageView_scan_thumb);
        assertNotNull(thumb.getDrawable());

        // crop: drag the top-left corner in; the page keeps the corners in picture pixels
        editor.findViewById(R.id.layout_crop_tab).performClick();
        // The drag starts on the top-left handle at (0,0) in overlay coordinates and ends at
        // (30,40).
        drag(editor.cropOverlay, 0, 0, 30, 40);
        int[] crop = editor.document.getPage(0).corners.toIntArray();
        // View coordinates divided by the editor's scale give picture pixels, truncated by the int
        // cast. For example, a scaleX of 2.0 would turn 30 into 15.
        assertEquals((int) (30 / editor.scaleX), crop[0]);
        assertEquals((int) (40 / editor.scaleY), crop[1]);
        // Indexes 6 and 7 are the bottom-right x and y; the picture is 60x80, so they stay within
        // 1 of (60,80).
        assertEquals(60, crop[6], 1); // bottom-right stays at the picture's corner
        assertEquals(80, crop[7], 1);
        editor.findViewById(R.id.layout_scans_tab).performClick();

        // delete the second page
        ScanPage second = editor.document.getPage(1);
        RecyclerView strip = editor.findViewById(R.id.recyclerView_photos);
        // Adapter position 1 is the second page's cell.
        strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_delete_scan).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(second.file.exists());
        // getPageCount returns an Integer, so intValue avoids an ambiguous assertEquals overload.
        assertEquals(1, editor.document.getPageCount().intValue());

        // save: the document goes into the folder and opens in the page editor through MainActivity
        editor.findViewById(R.id.textView_save).performClick();
        // Saving starts MainActivity with the new document's Z_PK in node_for_edit.
        Intent list = next(editor);
        int id = list.getIntExtra("node_for_edit", -1);
        // One scans row with that key must sit in the folder opened above.
        assertEquals(1, rows(app, "scans", "Z_PK=" + id + " AND folder_id=" + folder.currentNode.getItemId()));
        assertEquals(1, rows(app, "images", "scan_id=" + id));
        // MainActivity, given node_for_edit, goes on to start the page editor.
        ScanEditorActivity pageEditor = open(ScanEditorActivity.class, next(open(MainActivity.class, list)));

        // add a page to it: the editor's "add" cell, the scanner, the mini editor's Save
        pageEditor.thumbnailList.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView_add_scan).performClick();
        Intent add = next(pageEditor);
        ScannerActivity adding = open(ScannerActivity.class, add);
        pick(adding, picked);
        adding.pagesCountCard.performClick();
        Intent toAddEditor = next(adding);
        ScanMiniEditorActivity addEditor = open(ScanMiniEditorActivity.class, toAddEditor);
        addEditor.findViewById(R.id.textView_save).performClick();
        // Robolectric does not pass a finished activity's result back by itself, so the mini
        // editor's result is handed to the scanner here.
        shadowOf(adding).receiveResult(toAddEditor, shadowOf(addEditor).getResultCode(),
                shadowOf(addEditor).getResultIntent());
        assertTrue(adding.isFinishing());
        // The scanner passes back the same document id it was started for.
        assertEquals(id, shadowOf(adding).getResultIntent().getIntExtra("node_for_edit", -1));
        assertEquals(2, rows(app, "images", "scan_id=" + id));
        // There is still one scans row, so the page was added to the existing document and no new
        // one was created.
        assertEquals(1, rows(app, "scans", null));
    }

    @Test
    public void unpaidMoreThanTenPagesShowsThePremiumPromoInsteadOfSaving() throws Exception {
        ScanApp app = (ScanApp) RuntimeEnvironment.getApplication();
        ScannerActivity scanner = openScanner(open(MainActivity.class, new Intent()));
        File picked = picture(scanner, "picked.jpg");
        // Eleven picks give eleven pages, one more than the free limit this test names.
        for (int i = 0; i < 11; i++) pick(scanner, picked);
        scanner.pagesCountCard.performClick();
        ScanMiniEditorActivity editor = open(ScanMiniEditorActivity.class, next(scanner));
        assertEquals(View.VISIBLE, editor.freeModeLock.getVisibility());

        editor.findViewById(R.id.textView_save).performClick();
        idle();
        assertTrue(editor.getSupportFragmentManager().findFragmentByTag(PremiumPromoFragment.class.getName()) != null);
        assertFalse(editor.isFinishing());
        // No scans row is written while the promo is shown.
        assertEquals(0, rows(app, "scans", null));
    }

    /**
     * Permissions are granted before the click, and the scanner built from MainActivity's started
     * intent must have a bound camera.
     */
    private static ScannerActivity openScanner(MainActivity main) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        main.newScanButton.performClick();
        ScannerActivity scanner = open(ScannerActivity.class, next(main));
        assertNotNull(scanner.camera);
        return scanner;
    }

    /** The shutter; waits for the capture thread and the posted result. */
    private static void shoot(ScannerActivity scanner) throws InterruptedException {
        scanner.makePhotoButton.performClick();
        awaitSaved(scanner);
    }

    /**
     * This loop sleeps 10 ms and idles the main looper on each round until isSaving clears, so
     * results posted from the capture thread get to run. A deadline of 10000 ms of SystemClock
     * uptime bounds the wait, and the final assert fails if saving never ended.
     */
    private static void awaitSaved(ScannerActivity scanner) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + 10000;
        do {
            Thread.sleep(10);
            idle();
        } while (scanner.isSaving && SystemClock.uptimeMillis() < end);
        idle();
        assertFalse(scanner.isSaving);
    }

    /** One camera frame through the analyzer, then its posted hints. */
    private static void see(ScannerActivity scanner) throws InterruptedException {
        // The returned latch must count down within 10 seconds; the idle then runs the hint and
        // overlay updates that the analyzer posted.
        assertTrue(scanner.imageAnalysis.pushFrameForTest().await(10, TimeUnit.SECONDS));
        idle();
    }

    /**
     * The corners compare as x,y pairs in the order TL, TR, BL, BR, with each of the eight values
     * allowed to be off by up to 4.
     */
    private static void assertCrop(int[] expected, ScanPage page) {
        int[] corners = page.corners.toIntArray();
        for (int i = 0; i < 8; i++) {
            assertEquals("corner value " + i, expected[i], corners[i], 4);
        }
    }

    /** A light sheet with the given corners (TL, TR, BL, BR) on a dark table, 960x720. */
    private static Bitmap sheetOnATable(int[] c) {
        // The Mat has 720 rows and 960 columns, which makes the picture 960 wide and 720 high,
        // with four 8-bit channels.
        Mat table = new Mat(720, 960, CvType.CV_8UC4, new Scalar(50, 45, 40, 255));
        // The input order is TL, TR, BL, BR, but the polygon is built as TL, TR, BR, BL, so its
        // outline runs round the sheet without crossing itself.
        MatOfPoint sheet = new MatOfPoint(new org.opencv.core.Point(c[0], c[1]), new org.opencv.core.Point(c[2], c[3]),
                new org.opencv.core.Point(c[6], c[7]), new org.opencv.core.Point(c[4], c[5]));
        Imgproc.fillPoly(table, Collections.singletonList(sheet), new Scalar(235, 235, 230, 255));
        // matToBitmap needs a bitmap of the Mat's size, and ARGB_8888 matches the four-channel
        // Mat.
        Bitmap picture = Bitmap.createBitmap(960, 720, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(table, picture);
        return picture;
    }

    /**
     * The gallery request must be an ACTION_PICK, and its answer carries the file's Uri as data.
     */
    private static void pick(ScannerActivity scanner, File picture) {
        scanner.pickPhotoButton.performClick();
        Intent gallery = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(scanner).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    private static File picture(Activity activity, String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        // The 60x80 size sets the expected bottom-right corner in the crop test.
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * One gesture is sent as down, move and up, 10 ms apart, with the move and the up both at the
     * target point.
     */
    private static void drag(View view, int fromX, int fromY, int toX, int toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static long rows(ScanApp app, String table, String where) {
        // A null where counts every row in the table.
        return DatabaseUtils.queryNumEntries(app.databaseHelper.getReadableDatabase(), table, where);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start, resume and visible, and idling then
        // runs whatever it posted.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * This skips started intents that name no component, such as choosers, and returns the first
     * explicit one, or null once the queue is empty.
     */
    private static Intent next(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }
}

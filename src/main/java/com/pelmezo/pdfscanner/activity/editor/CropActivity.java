/*
 * Lets the user move four corner points over a page preview and stores them on the ScanPage as a
 * CropEdit, returning the page under the "scan_img_for_edit" extra with RESULT_OK on Done. Once
 * the preview has a size, layoutOverlay works out scaleX and scaleY between bitmap pixels and view
 * pixels, shrinks the overlay to the area the fitted image covers, and maps any saved corners into
 * view space. Done divides the overlay points by the same scales to get bitmap coordinates, so
 * layoutOverlay must have run first. After the new corners are stored, a stamp lying past the page
 * edges is moved back inside. Overlay change reports set cropEdited, which makes back ask for
 * confirmation.
 */
package com.pelmezo.pdfscanner.activity.editor;

import app.util.AppUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.settings.AppLockActivity;
import com.pelmezo.pdfscanner.util.cropper.CropOverlayView;

import app.editor.scan.CropLayoutRetry;
import app.folder.ScanPage;
import app.image.CropEdit;

/*
 * Allows the cropping a scanned image
 */
public class CropActivity extends AppCompatActivity
    implements CropOverlayView.OnCropChangeListener {
    /** Image to crop */
    public ScanPage scanImage;
    /** Preview image view */
    public ImageView previewImage;
    /** Crop overlay for preview */
    public CropOverlayView cropOverlay;
    /** Preview view aspect ratio */
    public float viewRatio;
    /** Bitmap aspect ratio */
    public float bitmapRatio;
    /**
     * Scale between bitmap points and preview points on the x axis
     */
    public float scaleX;
    /**
     * Scale between bitmap points and preview points on the y axis
     */
    public float scaleY;

    /** Crop points changed by the user */
    public boolean cropEdited = false;

    /** Skip the app lock check on the next start */
    public boolean skipNextStart = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        // Get scan image being edited
        Intent startIntent = getIntent();
        scanImage = startIntent.getParcelableExtra("scan_img_for_edit");
        if (scanImage == null) {
            finish();
            return;
        }

        previewImage = findViewById(R.id.imageView_preview);
        cropOverlay = findViewById(R.id.view_crop_overlay);
        // The activity receives each corner change through onCropChanged.
        cropOverlay.setCropListener(this);

        // Set the Toolbar
        Bitmap bitmap = scanImage.renderBitmap(false, false, false, false, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.scan_editor_crop);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }

        // The lambda keeps the bitmap rendered above, so each layout pass reuses it for the ratio
        // and scale sums. The listener is not removed, so layoutOverlay also runs on later global
        // layouts.
        ViewTreeObserver.OnGlobalLayoutListener overlayListener = () -> layoutOverlay(bitmap);
        previewImage.getViewTreeObserver().addOnGlobalLayoutListener(overlayListener);
        // Also posts a CropLayoutRetry, given this activity and the same listener, to run on the
        // UI thread one second later.
        previewImage.postDelayed(new CropLayoutRetry(this, overlayListener), 1000);
    }
    /**
     * Layout the overlay and preview for first draw of UI
     * @param b Page bitmap to crop
     */
    public void layoutOverlay(Bitmap b) {
        // aspect ratio between the overlay and image
        float vh = previewImage.getHeight();
        float vw = previewImage.getWidth();
        float bw = b.getWidth();
        float bh = b.getHeight();
        // Both ratios are width over height, one for the view and one for the bitmap.
        viewRatio = vw / vh;
        bitmapRatio =  bw / bh;
        // Equal ratios mean the image fills the view exactly, so each axis gets its own scale and
        // the overlay keeps the view size.
        if (viewRatio == bitmapRatio) {
            scaleX = (float) vw / bw;
            scaleY = (float) vh / bh;
        } else {
            // Otherwise the tighter of the two fits is used for both axes, keeping the aspect
            // ratio.
            scaleY = (float) vh / bh;
            // Fitting by height would overflow the width, so fit by width and trim the overlay
            // height. Example: view 1000 by 2000 and bitmap 2000 by 3000 give scaleY 0.667 while
            // the width allows only 0.5, so both scales become 0.5 and the height is 2000 - (4000
            // - 3000) * 0.5 = 1500, the scaled bitmap height.
            if (scaleY > ((float) vw / bw)) {
                scaleY = scaleX = (float) vw / bw;
                ViewGroup.LayoutParams params = cropOverlay.getLayoutParams();
                params.width = (int) vw;
                params.height = (int) vh - (int) ((vh / scaleX - bh) * scaleX);
                cropOverlay.setLayoutParams(params);
            } else {
                // Fitting by height fits, so the overlay width is trimmed instead. Example: view
                // 2000 by 1000 and bitmap 1000 by 1000 give scale 1 and width 2000 - (2000 - 1000)
                // * 1 = 1000.
                scaleX = scaleY;
                ViewGroup.LayoutParams params = cropOverlay.getLayoutParams();
                params.width = (int) vw - (int) ((vw / scaleY - bw) * scaleY);
                params.height = (int) vh;
                cropOverlay.setLayoutParams(params);
            }
        }
        // Saved corners are in bitmap pixels; even entries are x and odd entries are y, so each
        // gets the matching scale. The compound assignment truncates back to int, so 601 * 0.5
        // gives 300.
        if (scanImage.corners != null) {
            int[] coordinates = scanImage.corners.toIntArray();
            for (int x = 0; x < coordinates.length; x++) {
                if ((x % 2) == 0) {
                    coordinates[x] *= scaleX;
                } else {
                    coordinates[x] *= scaleY;
                }
            }
            // The eight values become points 0 to 3, in the same order that Done reads back as
            // top-left, top-right, bottom-left, bottom-right.
            cropOverlay.setCropPoints(
                    new Point(coordinates[0], coordinates[1]),
                    new Point(coordinates[2], coordinates[3]),
                    new Point(coordinates[4], coordinates[5]),
                    new Point(coordinates[6], coordinates[7])
            );
        } else {
            // Without saved corners, the overlay falls back to its own default points.
            cropOverlay.resetCropPoints();
        }
        // Renders the preview at the overlay's current width and height.
        Bitmap bitmap = scanImage.getScaledBitmap(
                false, false, false,
                false, cropOverlay.getWidth(),
                cropOverlay.getHeight(), false
        );
        previewImage.setImageBitmap(bitmap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Generate menu content
        getMenuInflater().inflate(R.menu.menu_general_text, menu);
        menu.findItem(R.id.menuItem).setTitle(R.string.general_done);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Cancel activity
        if ((id == android.R.id.home)) {
            onBackPressed();
        }

        // Return edited image to activity
        if (id == R.id.menuItem) {
            // An overlay that does not report four points cannot define a crop, so a toast is
            // shown and the screen stays open.
            if (cropOverlay.getCropPoints().size() != 4) {
                AppUtils.makeToast(this, R.string.crop_unable_transform_title, Toast.LENGTH_SHORT).show();
                return false;
            }

            SparseArray<Point> cropPoints = cropOverlay.getCropPoints();
            if ((cropPoints == null) || (cropPoints.size() != 4)) {
                setResult(RESULT_CANCELED);
                finish();
                return false;
            }

            // View points divided by the scales give bitmap pixels, truncated to int; with scaleX
            // 0.5, an overlay x of 300 becomes 600.
            int topLeftX = (int) (cropPoints.get(0).x / scaleX);
            int topLeftY = (int) (cropPoints.get(0).y / scaleY);
            int topRightX = (int) (cropPoints.get(1).x / scaleX);
            int topRightY = (int) (cropPoints.get(1).y / scaleY);
            int bottomLeftX = (int) (cropPoints.get(2).x / scaleX);
            int bottomLeftY = (int) (cropPoints.get(2).y / scaleY);
            int bottomRightX = (int) (cropPoints.get(3).x / scaleX);
            int bottomRightY = (int) (cropPoints.get(3).y / scaleY);
            // Replaces any earlier crop stored on the page.
            scanImage.corners = new CropEdit(
                    topLeftX, topLeftY,
                    topRightX, topRightY,
                    bottomLeftX, bottomLeftY,
                    bottomRightX, bottomRightY
            );

            // Move the stamp back within the cropped image bounds
            if ((scanImage.stamp != null) && (scanImage.stamp.bounds != null)) {
                // Rendered after the new corners are stored; its size is the limit the stamp
                // bounds are checked against.
                Bitmap bitmap2 = scanImage.renderBitmap(false, false, true, false, false);
                Rect bounds = scanImage.stamp.bounds;

                // A stamp whose top is below the bitmap moves up so its bottom sits on the bottom
                // edge, keeping its height: with a height of 1000, bounds from 1200 to 1300 become
                // 900 to 1000.
                if (bounds.top > bitmap2.getHeight()) {
                    bounds.set(
                            bounds.left, bitmap2.getHeight() - bounds.height(),
                            bounds.right, bitmap2.getHeight()
                    );
                }
                // The same shift along x for a stamp that starts to the right of the bitmap,
                // keeping its width.
                if (bounds.left > bitmap2.getWidth()) {
                    bounds.set(
                            bitmap2.getWidth() - bounds.width(), bounds.top,
                            bitmap2.getWidth(), bounds.bottom
                    );
                }
                if (bounds.width() > bitmap2.getWidth()) {
                    int excessWidth2 = bounds.width() - bitmap2.getWidth();
                    bounds.set(
                            0, bounds.top + (excessWidth2/2),
                            bitmap2.getWidth(), bounds.bottom - (excessWidth2/2)
                    );
                }
                if (bounds.height() > bitmap2.getHeight()) {
                    int excessHeight2 = bounds.height() - bitmap2.getHeight();
                    bounds.set(
                            bounds.left + (excessHeight2/2), 0,
                            bounds.right - (excessHeight2/2), bitmap2.getHeight()
                    );
                }
                scanImage.stamp.bounds = bounds;
                // Only the size was needed, so the pixels are freed at once.
                bitmap2.recycle();
            }

            Intent intent = new Intent();
            intent.putExtra("scan_img_for_edit", scanImage);
            // The caller gets the page with the new corners and any moved stamp.
            setResult(RESULT_OK, intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Confirm leaving unsaved image
        if (cropEdited) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.adjust_clear_dialog_title);
            alert.setMessage(R.string.adjust_not_saved_dialog_message);
            alert.setNegativeButton(R.string.general_cancel, null);
            // Continue closes the screen and drops the moved points.
            alert.setPositiveButton(R.string.general_continue, (dialogInterface, i) -> finish());
            alert.create().show();
        } else {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The lock check is skipped only on the first start after creation.
        if (skipNextStart) {
            skipNextStart = false;
            return;
        }

        ScanApp app = (ScanApp)getApplication();
        if (app.isAppLockEnabled()) {
            if (app.lockRequired) {
                Intent intent = new Intent(this, AppLockActivity.class);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, 0);
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, 1);
                startActivity(intent);
            }
        }
    }
    @Override
    public void onCropChanged(SparseArray<Point> corners) {
        // Any change the overlay reports counts as an edit for the back confirmation.
        cropEdited = true;
    }
}

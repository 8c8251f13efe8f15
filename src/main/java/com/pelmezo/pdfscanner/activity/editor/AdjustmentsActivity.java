/*
 * Hosts the adjustments screen for one ScanPage received under the "scan_img_for_edit" extra, and
 * returns it under the same key with RESULT_OK when Done is chosen. A horizontal list built from
 * five titles and icons offers the operations, and a long press on that list opens a color filter
 * menu whose choices write scanImage.colorFilter.value and redraw the preview. Pages that child
 * activities send back with RESULT_OK replace scanImage and also trigger loadPreview, which
 * renders off the UI thread at targetWidth by targetHeight. hasChanges is set by either path and
 * decides whether leaving asks for confirmation.
 */
package com.pelmezo.pdfscanner.activity.editor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.settings.AppLockActivity;

import app.editor.scan.PreviewLayoutListener;
import app.editor.scan.OpsLayoutListener;
import app.editor.scan.adapter.AdjustmentAdapter;
import app.folder.ScanPage;

import java.io.File;

/*
 * Activity for adjustments to an existing scan image
 */
public class AdjustmentsActivity extends AppCompatActivity
    implements AdjustmentAdapter.AdjustmentListener {
    /** Scan image being edited */
    public ScanPage scanImage;
    /** Preview image view */
    public ImageView previewImage;
    /** Recycler view for layout of buttons for operations */
    public RecyclerView opsList;
    /** Blink animation loaded on creation */
    public Animation blinkAnimation;
    /** Loading page indicator */
    public ProgressBar loadIndicator;
    /** Indicate change has been made that should be saved **/
    public boolean hasChanges = false;
    /** Width of preview image */
    public int targetWidth;
    /** Height of preview image */
    public int targetHeight;

    /** Skip the app lock check on the next start */
    public boolean skipNextStart = true;
    public boolean hasPendingStart = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjustments);
        hasPendingStart = false;

        // Get scan image being edited
        Intent startIntent = getIntent();
        // The same extra key is used for the page coming in, for the page returned on Done and for
        // pages that child screens send back in onActivityResult.
        scanImage = startIntent.getParcelableExtra("scan_img_for_edit");
        // Without a page there is nothing to edit, so the screen closes at once; the return keeps
        // the rest of setup from touching a null scanImage.
        if (scanImage == null) {
            finish();
            return;
        }

        // Load blink animation
        blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_blink);

        // Find preview image view and set layout listener
        previewImage = findViewById(R.id.imageView_preview);
        // The listener receives this activity and is invoked on every global layout of the view
        // tree, which happens after views have real sizes.
        previewImage.getViewTreeObserver().addOnGlobalLayoutListener(new PreviewLayoutListener(this));

        // Load indicator for loading preview image
        loadIndicator = findViewById(R.id.progressBar_img_load_indicator);
        // Hidden until loadPreview starts a render; onPreExecute shows it and onPostExecute hides
        // it again.
        loadIndicator.setVisibility(View.INVISIBLE);

        // Set the Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.scan_editor_adjustments);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // Recycler view
        opsList = findViewById(R.id.recyclerView_adjustments_ops);
        opsList.setHasFixedSize(false);
        // Horizontal and not reversed, so the operation buttons scroll sideways in the order given
        // below.
        opsList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // Titles and icons are listed in the same order, so index i of each array describes one
        // operation: crop, rotate, contrast, brightness, color.
        String opsTitle[] = new String[]{
                getString(R.string.scan_editor_crop),
                getString(R.string.scan_editor_rotate),
                getString(R.string.scan_editor_contrast),
                getString(R.string.scan_editor_brightness),
                getString(R.string.scan_editor_color)
        };
        Drawable opsDraw[] = new Drawable[]{
                ContextCompat.getDrawable(this, R.drawable.ic_crop),
                getDrawable(R.drawable.ic_rotate),
                getDrawable(R.drawable.ic_contrast),
                getDrawable(R.drawable.ic_brightness),
                getDrawable(R.drawable.ic_color_filter)
        };
        // The activity is passed as the AdjustmentListener that the adapter reports to.
        AdjustmentAdapter opsListAdapter = new AdjustmentAdapter(opsTitle, opsDraw, this);
        opsList.setAdapter(opsListAdapter);
        // A long press on the operations list opens the menu built in onCreateContextMenu.
        registerForContextMenu(opsList);

        opsList.getViewTreeObserver().addOnGlobalLayoutListener(new OpsLayoutListener(this, opsListAdapter));
    }

    /**
     * Load and show a preview of changes
     */
    public final void loadPreview() {
        // Create task to load preview after other UI threads
        new AsyncTask<File,Void,Bitmap>() {
            // Runs on a background thread. The file only gates the render; the bitmap itself comes
            // from scanImage at targetWidth by targetHeight, which hold 0 until something assigns
            // them.
            @SuppressWarnings("ConstantConditions")
            @Override
            public Bitmap doInBackground(File... files) {
                // Null parameters
                if ((files.length == 0) || (files[0] == null) || (!files[0].exists())) {
                    // A missing or absent file yields null, which onPostExecute then sets on the
                    // view, leaving the preview empty.
                    return null;
                }

                // Return bitmap
                return scanImage.getScaledBitmap(true, true, true, true, targetWidth, targetHeight, false);
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the background work starts, so the spinner shows
                // for the whole render.
                loadIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // Back on the UI thread; a null bitmap clears the image view.
                previewImage.setImageBitmap(bitmap);
                loadIndicator.setVisibility(View.INVISIBLE);
            }
        }.execute(scanImage.file);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Generate menu content
        getMenuInflater().inflate(R.menu.menu_adjustment, menu);

        // Set menu text values
        menu.findItem(R.id.menuItem_done).setTitle(R.string.general_done);
        menu.findItem(R.id.menuItem_cancel).setTitle(R.string.general_cancel);

        // Returning true makes the menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Cancel activity
        if ((id == android.R.id.home) || (id == R.id.menuItem_cancel)) {
            // Goes through onBackPressed so unsaved changes still get the confirmation dialog;
            // processing then falls through to the super call below.
            onBackPressed();
        }

        // Return edited image to activity
        if (id == R.id.menuItem_done) {
            Intent intent = new Intent();
            // The current scanImage, including filter changes and pages taken over from child
            // screens, goes back to the caller.
            intent.putExtra("scan_img_for_edit", scanImage);
            scanImage.getBitmap(true);
            setResult(RESULT_OK, intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);

        // Result not OK
        if ((resCode != RESULT_OK) || (data == null)) {
            // A cancelled child screen, or one that returns no data, leaves scanImage and
            // hasChanges untouched.
            return;
        }

        // Take over the edited image
        ScanPage page = data.getParcelableExtra("scan_img_for_edit");
        // Any child that returns a page under this key replaces the current one, whatever the
        // request code; reqCode is not checked.
        if (page != null) {
            hasChanges = true;
            scanImage = page;
            loadPreview();
        }
    }

    @Override
    public void onBackPressed() {
        // Confirm leaving unsaved image
        if (hasChanges) {
            // Cancel has no listener and only dismisses the dialog, keeping the screen open;
            // Continue discards the edits by finishing with RESULT_CANCELED.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.camera_not_saved_scan_dialog_title);
            alert.setMessage(R.string.adjust_not_saved_dialog_message);
            alert.setNegativeButton(R.string.general_cancel, null);
            alert.setPositiveButton(R.string.general_continue, (dialogInterface, i) -> {
                setResult(RESULT_CANCELED);
                finish();
            });
            alert.create().show();
        } else {
            // Nothing was changed, so the screen closes without asking.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        menu.setHeaderTitle(R.string.scan_editor_filter_color_title);

        // Item ids 0xAA to 0xFF are matched in onContextItemSelected; the order arguments 0 to 5
        // fix the display order.
        menu.add(0, 0xAA, 0, R.string.general_color);
        menu.add(0, 0xBB, 1, R.string.general_scans);
        menu.add(0, 0xCC, 2, R.string.general_grayscale);
        menu.add(0, 0xDD, 3, R.string.general_black_white);
        menu.add(0, 0xEE, 4, R.string.general_magic_color);
        menu.add(0, 0xFF, 5, R.string.general_threshold);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Set before the switch, so even an id outside the six cases counts as a change and still
        // triggers a preview reload.
        hasChanges = true;
        switch (item.getItemId()) {
            // Each menu id maps to a filter value in display order: 0xAA gives 0, 0xBB gives 1,
            // and so on up to 0xFF giving 5.
            case 0xAA: {
                scanImage.colorFilter.value = 0;
                break;
            }
            case 0xBB: {
                scanImage.colorFilter.value = 1;
                break;
            }
            case 0xCC: {
                scanImage.colorFilter.value = 2;
                break;
            }
            case 0xDD: {
                scanImage.colorFilter.value = 3;
                break;
            }
            case 0xEE: {
                scanImage.colorFilter.value = 4;
                break;
            }
            case 0xFF: {
                scanImage.colorFilter.value = 5;
                break;
            }
        }
        loadPreview();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // True on the first start after creation, so the lock screen is not shown when this screen
        // first opens; later starts, such as returning from a child screen or from the background,
        // go through the check. Nothing in this class sets the flag back to true.
        if (skipNextStart) {
            skipNextStart = false;
            return;
        }

        ScanApp app = (ScanApp)getApplication();
        // The lock screen is started only when the lock feature is on and the app also marks a
        // lock as required.
        if (app.isAppLockEnabled()) {
            if (app.lockRequired) {
                Intent intent = new Intent(this, AppLockActivity.class);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, 0);
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, 1);
                startActivity(intent);
            }
        }
    }
}

/*
 * Lets the user change one page's brightness with a slider and see a rendered preview, then
 * returns the page under the "scan_img_for_edit" extra with RESULT_OK on Done. The value before
 * editing is kept in originalValue; leaving by back or the home arrow writes it back into
 * scanImage.brightness.value and finishes with RESULT_CANCELED. The seek and layout listeners
 * receive this activity, and startLoadingPreview sets loading and hands the page's file to a
 * BrightnessTask.
 */
package com.pelmezo.pdfscanner.activity.editor;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.settings.AppLockActivity;

import app.editor.scan.BrightnessLayoutListener;
import app.editor.scan.BrightnessSeekListener;
import app.editor.scan.BrightnessTask;
import app.folder.ScanPage;

import java.io.File;

public class BrightnessActivity extends AppCompatActivity {

    /** Scan image being edited */
    public ScanPage scanImage;

    public ImageView previewImage;
    public int imageWidth;
    public int imageHeight;
    /** Loading page indicator */
    public ProgressBar loadIndicator;
    public TextView valueText;
    /**
     * Snapshot of the brightness value taken in onCreate and written back on back, so scanImage no
     * longer carries slider changes.
     */
    public byte originalValue;
    /** Set when a preview load is started */
    public boolean loading = false;

    /** Skip the app lock check on the next start */
    public boolean skipNextStart = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_slide);
        loading = false;

        // Get the source image
        Intent intent = getIntent();
        scanImage = intent.getParcelableExtra("scan_img_for_edit");
        // Closes at once without a page; the return keeps later setup from reading a null
        // scanImage.
        if (scanImage == null) {
            finish();
            return;
        }
        originalValue = scanImage.brightness.value;

        // Progrss bar
        loadIndicator = findViewById(R.id.progressBar_img_load_indicator);
        loadIndicator.setVisibility(View.INVISIBLE);

        // Preview image
        previewImage = findViewById(R.id.imageView_preview);
        previewImage.getViewTreeObserver().addOnGlobalLayoutListener(new BrightnessLayoutListener(this));

        // Slider variable values
        valueText = findViewById(R.id.textView_value);
        SeekBar valueSlider = findViewById(R.id.seekBar_value);
        // The slider starts at the saved value; the byte widens to int, so a stored 40 puts the
        // thumb at 40.
        valueSlider.setProgress(originalValue);
        valueSlider.setOnSeekBarChangeListener(new BrightnessSeekListener(this));
        // Shows the value followed by a percent sign, so 40 becomes "40 %".
        valueText.setText(scanImage.brightness.value + " %");

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.scan_editor_brightness);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
    }
    /**
     * Process and show a preview of changes
     */
    public static void startLoadingPreview(BrightnessActivity activity) {
        // Marks a load as started before the task runs; the task receives the activity and the
        // page's file.
        activity.loading = true;
        AsyncTask task = new BrightnessTask(activity);
        task.execute(new File[]{activity.scanImage.file});
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        // Restores the value captured in onCreate before closing.
        scanImage.brightness.value = originalValue;
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Generate menu content
        getMenuInflater().inflate(R.menu.menu_general_text, menu);

        // Set menu text values
        menu.findItem(R.id.menuItem).setTitle(R.string.general_done);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Cancel activity
        if ((id == android.R.id.home)) {
            // The toolbar arrow cancels just like the back key, restoring the original value.
            onBackPressed();
        }

        // Return edited image to activity
        if (id == R.id.menuItem) {
            Intent intent = new Intent();
            // Returns the page with the brightness value as last set on scanImage.
            intent.putExtra("scan_img_for_edit", scanImage);
            setResult(RESULT_OK, intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skips the lock check only on the first start after creation; later starts may open the
        // lock screen.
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
}

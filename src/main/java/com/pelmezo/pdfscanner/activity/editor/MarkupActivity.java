/*
 * Lets the user draw half-transparent strokes over one scan page and stores them as that page's
 * markup image. onCreate finds the page from the node and page ids in the launching intent, loads
 * or creates its MarkupEdit, sizes everything to the page render, and wires up the PaintView,
 * palette and layout listener. Saving scales the PaintView drawing to that size, writes it through
 * the MarkupEdit, saves the page and finishes with RESULT_OK. The drawing and colour index survive
 * recreation through the instance-state Bundle, and later starts may show the app lock screen.
 */
package com.pelmezo.pdfscanner.activity.editor;

import app.util.AppUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.settings.AppLockActivity;
import com.lht.paintview.PaintView;

import app.editor.scan.MarkupDrawListener;
import app.editor.scan.MarkupLayoutListener;
import app.editor.scan.adapter.PaletteAdapter;
import app.folder.FileTreeNode;
import app.folder.ScanPage;
import app.image.MarkupEdit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Acts as the PaletteListener for its own PaletteAdapter, since onCreate passes this activity to
 * the adapter as the listener.
 */
public class MarkupActivity extends AppCompatActivity implements PaletteAdapter.PaletteListener {
    /**
     * Holds six colours, filled in onCreate and indexed by selectedColorIndex.
     */
    public int[] paletteColors;
    public PaintView paintView;
    public PaletteAdapter paletteAdapter;
    /**
     * Index into paletteColors: 0 at launch and restored from the "pos" key, so it must stay below
     * 6.
     */
    public int selectedColorIndex;

    public ScanPage scanImage;
    public float density, zoomLevel;
    /**
     * Target size of the saved markup, set in onCreate from the canvas size; save, state save and
     * clear all scale or create bitmaps at this size.
     */
    public int bitmapWidth, bitmapHeight;
    public ImageView previewImage;

    // Unsaved changes
    public boolean hasUnsavedChanges = false;
    /**
     * Holds the markup as loaded when the editor opened, or the new transparent one;
     * onDiscardConfirmed writes it back.
     */
    public Bitmap markupBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_markup);

        this.paletteColors    = new int[6];
        this.paletteColors[0] = ContextCompat.getColor(this, R.color.color_markup_palette_dark_blue);
        this.paletteColors[1] = ContextCompat.getColor(this, R.color.color_markup_palette_light_blue);
        this.paletteColors[2] = ContextCompat.getColor(this, R.color.color_markup_palette_green);
        this.paletteColors[3] = ContextCompat.getColor(this, R.color.color_markup_palette_yellow);
        this.paletteColors[4] = ContextCompat.getColor(this, R.color.color_markup_palette_red);
        this.paletteColors[5] = ContextCompat.getColor(this, R.color.color_markup_palette_orange);

        // Retrieve the node edited
        final int scanNodeId = this.getIntent().getIntExtra("node_for_edit", -1);
        final int scanImgId  = this.getIntent().getIntExtra("scan_img_for_edit", -1);

        if(scanNodeId == -1 || scanImgId == -1) {
            this.finish();
            return;
        } else {
            ScanApp app = (ScanApp)this.getApplication();
            FileTreeNode scanNodeTmp = app.rootNode.findNode(app, scanNodeId, true, false, true);

            if(scanNodeTmp != null) {
                // Only the node's first document is searched for the page.
                this.scanImage = scanNodeTmp.documents.get(0).findPageById(scanImgId);
                if(this.scanImage == null) { this.finish(); return; }

                MarkupEdit wm = this.scanImage.watermark;
                // A page with no markup gets a fresh MarkupEdit attached, so later saves have a
                // target.
                if(wm == null) {
                    wm = new MarkupEdit();
                    this.scanImage.watermark = wm;
                }

                this.markupBitmap = wm.loadBitmap();

                if(this.markupBitmap != null) {
                    this.bitmapWidth  = this.markupBitmap.getWidth();
                    this.bitmapHeight = this.markupBitmap.getHeight();
                }

            } else {
                this.finish();
                return;
            }
        }

        // Setup preview image
        this.previewImage = this.findViewById(R.id.imageView_preview);
        final Bitmap imageBitmap = this.scanImage.renderBitmap(false, true, true, false, false);

        int canvasWidth=0, canvasHeight=0;
        // The canvas takes the rendered page's size; if rendering returns null, it falls back to
        // the preview view's current size.
        if(imageBitmap != null) {
            canvasWidth  = imageBitmap.getWidth();
            canvasHeight = imageBitmap.getHeight();

        } else {
            canvasWidth  = this.previewImage.getWidth();
            canvasHeight = this.previewImage.getHeight();
        }

        // This overrides any size taken from a loaded markup bitmap, so saved markup is scaled to
        // the canvas size chosen above.
        this.bitmapWidth  = canvasWidth;
        this.bitmapHeight = canvasHeight;

        // Create transparent bitmap
        if(this.markupBitmap == null) {
            MarkupEdit wm = this.scanImage.watermark;
            final File markupFile = new File(this.getFilesDir(), "/scans/" + AppUtils.newUniqueId().toString() + "-markup.png");
            final String markupPath = markupFile.getAbsolutePath();

            // Remove the previous markup file
            final File oldFile = new File(wm.path);
            if(oldFile.exists()) oldFile.delete();
            wm.path = markupPath;

            final Bitmap emptyBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            try (FileOutputStream stream = new FileOutputStream(markupFile)) {
                emptyBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (Exception e) { }

            this.markupBitmap = emptyBitmap;
        }

        // Setup canvas
        this.paintView = this.findViewById(R.id.imageView_canvas);
        this.paintView.setBgColor(Color.TRANSPARENT);
        // Half-transparent stroke colour
        this.paintView.setColor(this.paletteColors[this.selectedColorIndex] - 0x7F000000);
        this.paintView.setPaintEnable(true);
        this.paintView.setStrokeWidth(32);
        this.paintView.setOnDrawListener(new MarkupDrawListener(this));

        final MarkupLayoutListener layoutListener = new MarkupLayoutListener(this, imageBitmap);
        // Registered on the preview's view tree so it runs after layout passes, once view sizes
        // are known; it gets the rendered page bitmap.
        this.previewImage.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Setup Actionbar
        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.scan_editor_markup);
        this.setSupportActionBar(toolbar);

        if(this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }

        // Setup view
        final RecyclerView recyclerView = this.findViewById(R.id.recyclerView_palette);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        this.paletteAdapter = new PaletteAdapter(this, this.paletteColors, this);
        recyclerView.setAdapter(this.paletteAdapter);
    }

    /**
     * Home goes through onBackPressed so the unsaved-changes check applies. Save scales the
     * drawing without filtering, persists it, calls getBitmap(true) on the page, saves the page
     * through the app, then reports RESULT_OK.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if(itemId == android.R.id.home)
            this.onBackPressed();

        else if(itemId == R.id.menuItem) {
            // Save changes in scan image
            Bitmap bitmap = this.paintView.getBitmap(true);

            // Scale the drawing back to the image size
            if(bitmap.getHeight() != this.bitmapHeight || bitmap.getWidth() != this.bitmapWidth)
                bitmap = Bitmap.createScaledBitmap(bitmap, this.bitmapWidth, this.bitmapHeight, false);

            this.scanImage.watermark.saveBitmap(bitmap);
            this.scanImage.getBitmap(true);
            this.scanImage.save((ScanApp)this.getApplication());

            this.setResult(RESULT_OK);
            this.finish();
        }

        // Reached for every item, including home and save, after the handling above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Android calls this only when a saved Bundle exists, and after onCreate and onStart, so
     * paletteAdapter and paintView already exist here.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reapplies the saved index with the same half-alpha colour as onCreate, then redraws the
        // palette so the selection mark moves.
        this.selectedColorIndex = savedInstanceState.getInt("pos", 0);
        this.paletteAdapter.selectedIndex = this.selectedColorIndex;
        this.paintView.setColor(this.paletteColors[this.selectedColorIndex] - 0x7F000000);
        this.paletteAdapter.notifyDataSetChanged();

        final byte[] byteBitmap = savedInstanceState.getByteArray("markup");
        // The bytes are the PNG from onSaveInstanceState; decodeByteArray returns null on bad
        // data, and then the current drawing stays.
        if(byteBitmap != null && byteBitmap.length > 0) {
            final Bitmap bitmap = BitmapFactory.decodeByteArray(byteBitmap, 0, byteBitmap.length);
            if(bitmap != null && bitmap.getByteCount() > 0)
                this.paintView.setBitmap(bitmap);
        }

    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation only when hasUnsavedChanges is set. Continue runs
        // onDiscardConfirmed, and Cancel just closes the dialog.
        if(this.hasUnsavedChanges) {
            // Alert user of changes not yet saved
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder
                    .setTitle(R.string.adjust_clear_dialog_title)
                    .setMessage(R.string.adjust_not_saved_dialog_message)
                    .setNegativeButton(R.string.general_cancel, null)
                    .setPositiveButton(R.string.general_continue, this::onDiscardConfirmed);

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else {
            this.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_general_text, menu);
        final MenuItem saveItem = menu.findItem(R.id.menuItem);
        saveItem.setTitle(R.string.general_save);
        return true;
    }

    /**
     * Writes back the markup captured in onCreate, undoing a clear that onClearConfirmed already
     * persisted, then closes without RESULT_OK.
     */
    public void onDiscardConfirmed(DialogInterface dialogInterface, int which) {
        this.scanImage.watermark.saveBitmap(this.markupBitmap);
        this.finish();
    }

    /**
     * Replaces the drawing with an all-transparent bitmap of the saved size and persists it at
     * once. Leaving without saving must therefore go through onDiscardConfirmed to restore the
     * earlier markup.
     */
    public void onClearConfirmed(DialogInterface dialogInterface, int which) {
        // Clear the paint view drawing
        final Bitmap blackBitmap = Bitmap.createBitmap(this.bitmapWidth, this.bitmapHeight, Bitmap.Config.ARGB_8888);

        this.paintView.clear();

        this.paintView.setBitmap(blackBitmap);
        this.paintView.invalidate();

        this.scanImage.watermark.saveBitmap(blackBitmap);
        this.hasUnsavedChanges = true;
    }

    /**
     * Stores the drawing as PNG bytes under "markup" for onRestoreInstanceState, scaled to
     * bitmapWidth by bitmapHeight. For example, a 1000 x 1400 page drawn at 500 x 700 is stored at
     * 1000 x 1400.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pos", this.selectedColorIndex);   // Selected color store

        // Store current paint markup image
        Bitmap bitmap = this.paintView.getBitmap(true);

        // Scale the drawing back to the image size
        if(bitmap.getHeight() != this.bitmapHeight || bitmap.getWidth() != this.bitmapWidth)
            bitmap = Bitmap.createScaledBitmap(bitmap, this.bitmapWidth, this.bitmapHeight, false);

        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            final byte[] byteBitmap = stream.toByteArray();
            outState.putByteArray("markup", byteBitmap);
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so ignoring the IOException loses no
            // data.
            if(stream != null){
                try {
                    stream.close();
                } catch (IOException e) { }
            }

        }
    }

    /**
     * True until the first onStart. It is not kept in the Bundle, so a recreated activity also
     * skips its first start.
     */
    public boolean skipFirstStart = true;

    @Override
    public void onStart() {
        super.onStart();
        // The first start is the launch itself. Only later returns to the foreground check the app
        // lock, starting AppLockActivity when locking is enabled and the app marks a lock as
        // required.
        if(skipFirstStart) {
            skipFirstStart = false;

        } else {
            ScanApp app = (ScanApp)this.getApplication();
            if(app.isAppLockEnabled() && app.lockRequired) {
                final Intent intent = new Intent(this, AppLockActivity.class);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, 0);
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, 1);
                this.startActivity(intent);
            }
        }

    }
}

/*
 * Lets the user place a signature stamp on one scan page, then save, delete or discard it.
 * onCreate finds the page from intent extras and copies the stamp's bitmap, bounds and rotation
 * into fields. It then hosts an EditView over a rendered page bitmap. The Save menu item turns
 * signatureState into a square rectangle and writes it to the stamp. The back and discard paths
 * clear a new stamp that was never saved, and onStart may show the app lock screen.
 */
package com.pelmezo.pdfscanner.activity.editor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import canvas.edit.view.EditView;
import canvas.edit.view.ImageEditor;
import canvas.edit.view.TouchDetector;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.settings.AppLockActivity;

import app.doodle.ImageDoodle;
import app.editor.scan.OverlayListener;
import app.editor.scan.TouchListener;
import app.folder.FileTreeNode;
import app.folder.ScanPage;

public class SignEditorActivity extends AppCompatActivity {

    /**
     * Stamp bitmap read in onCreate; on save it is written back unchanged, together with the new
     * rectangle and rotation.
     */
    @Nullable public Bitmap sourceBitmap;
    public boolean isNewImage = false;
    /**
     * The four crop edges and cropDegrees start as the stamp's bounds and rotation. They are
     * overwritten from saved state in onRestoreInstanceState, which runs after onCreate.
     */
    public int cropLeft;
    public int cropTop;
    public int cropBottom;
    public int cropRight;
    public short cropDegrees;
    /**
     * Current placement of the signature, read directly by Save and by onSaveInstanceState, so it
     * must be non-null before either runs.
     */
    public ImageDoodle signatureState;

    /**
     * When true, leaving by back asks for confirmation before discarding; it survives recreation
     * through the saved state.
     */
    public boolean isEdited = false;
    public ScanPage scanPage;
    public ImageEditor editorController;

    /**
     * Starts true so the first onStart after creation skips the lock screen.
     */
    public boolean skipNextStart = true;

    @Override
    public void onBackPressed() {
        ScanApp app = (ScanApp) getApplication();
        if (isEdited) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.adjust_clear_dialog_title)
                    .setMessage(R.string.adjust_not_saved_dialog_message)
                    .setNegativeButton(R.string.general_cancel, null)
                    .setPositiveButton(R.string.general_continue, (d, w) -> onDiscardConfirmed(app, d, w))
                    .create()
                    .show();
        } else {
            if (isNewImage) {
                //Remove image if no saved changes and activity left via back button
                scanPage.getStamp().clear();
                scanPage.clearStamp(null);
                scanPage.save(app);
            }
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_editor);

        final ScanApp app = (ScanApp) getApplication();

        // Both extras default to -1. If either is missing, or the node or page cannot be found,
        // the activity finishes before any view is built, so the later code can rely on scanPage
        // being set.
        int nodeId = getIntent().getIntExtra("node_for_edit", -1);
        int pageId = getIntent().getIntExtra("scan_img_for_edit", -1);
        if (nodeId != -1 && pageId != -1) {
            FileTreeNode node = app.rootNode.findNode(app, nodeId, true, false, true);
            if (node != null) {
                // Only the node's first document is searched for the page id.
                scanPage = node.documents.get(0).findPageById(pageId);
                if (scanPage == null) {
                    finish();
                    return;
                }
                isNewImage = getIntent().getBooleanExtra("is_new", false);
                sourceBitmap = scanPage.getStamp().getBitmap();
                Rect r = scanPage.getStamp().getBounds();
                cropLeft = r.left;
                cropTop = r.top;
                cropBottom = r.bottom;
                cropRight = r.right;
                cropDegrees = scanPage.getStamp().getRotation();
            } else {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        ScanApp scanApp = (ScanApp) getApplication();

        Bitmap bitmap = scanPage.renderBitmap(true, false, true, false, false);
        final ImageButton btnDelete = findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(v ->
                new AlertDialog.Builder(SignEditorActivity.this)
                        .setTitle(R.string.adjust_clear_dialog_title)
                        .setNegativeButton(R.string.general_cancel, null)
                        .setPositiveButton(R.string.general_delete, (dialog, which) -> {
                            // Clears both the stamp content and the page's stamp record, persists
                            // the page, then reports RESULT_OK.
                            scanPage.getStamp().clear();
                            scanPage.clearStamp(null);
                            scanPage.save(scanApp);
                            setResult(RESULT_OK);
                            finish();
                        }).create().show());

        //Hide remove button
        View viewDivider = findViewById(R.id.view_divider);
        // A new stamp offers no delete button or divider; it is removed through the back or
        // discard paths instead.
        if (isNewImage) {
            btnDelete.setVisibility(View.GONE);
            viewDivider.setVisibility(View.GONE);
        }

        ViewGroup imagePreview = findViewById(R.id.layout_image_preview);
        EditView editView = new EditView(this, bitmap, false,
                new OverlayListener(this), null);
        // Touches reach the editor controller through TouchDetector, and both the overlay and
        // touch listeners receive this activity.
        editorController = new ImageEditor(editView, new TouchListener(this));
        TouchDetector detector = new TouchDetector(getApplicationContext(), editorController);
        editView.setEditMode(true);
        editView.setDefaultTouchDetector(detector);
        imagePreview.addView(editView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.signature_add_signature);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
    }

    public void onDiscardConfirmed(final ScanApp app, DialogInterface d, int w) {
        if (isNewImage) {
            //Remove image if no saved changes and activity left via dialog
            scanPage.getStamp().clear();
            scanPage.clearStamp(null);
            scanPage.save(app);
        }
        // Discarding always reports RESULT_CANCELED, whether or not a new stamp was removed.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // After onBackPressed the method keeps going, through the Save check, to super.
            onBackPressed();
        }

        if (id == R.id.menuItem) {

            // The angle is truncated to a short before taking it modulo 360, so 450.7 gives 90 and
            // -30 stays -30.
            short rotation = (short) ((short) signatureState.angle % 360);

            // Shifts signatureState.position in place by the bounds' top-left, which changes the
            // shared state. For example, position (100,50) with bounds left 10, top 20 and width
            // 80 gives the rect (110,70)-(190,150), a square with side 80.
            signatureState.position.x += signatureState.bounds.left;
            signatureState.position.y += signatureState.bounds.top;

            int size = (int) signatureState.bounds.width();
            Rect rect = new Rect((int) signatureState.position.x, (int) signatureState.position.y,
                    (int) signatureState.position.x + size, (int) signatureState.position.y + size);

            scanPage.getStamp().save(sourceBitmap,
                    rect, rotation);
            scanPage.save((ScanApp) getApplication());
            scanPage.getBitmap(true);

            setResult(RESULT_OK);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The rectangle uses position as it is, without the bounds offset that Save adds, and it
        // is a square with side bounds.width().
        PointF position = signatureState.position;
        int size = (int) signatureState.bounds.width();
        Rect rect = new Rect((int) position.x, (int) position.y,
                (int) signatureState.position.x + size, (int) signatureState.position.y + size);
        outState.putInt("left", rect.left);
        outState.putInt("top", rect.top);
        outState.putInt("right", rect.right);
        outState.putInt("bottom", rect.bottom);
        outState.putFloat("degrees", signatureState.angle);
        outState.putBoolean("is_edited", isEdited);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_general_text, menu);
        menu.findItem(R.id.menuItem).setTitle(R.string.general_save);
        return true;
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        cropLeft = savedInstanceState.getInt("left", 0);
        cropTop = savedInstanceState.getInt("top", 0);
        cropRight = savedInstanceState.getInt("right", 0);
        cropBottom = savedInstanceState.getInt("bottom", 0);
        // The stored float angle is truncated to a short, so 45.9 becomes 45.
        cropDegrees = (short) savedInstanceState.getFloat("degrees", 0);
        isEdited = savedInstanceState.getBoolean("is_edited", false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (skipNextStart) {
            skipNextStart = false;
            return;
        }
        ScanApp app = (ScanApp) getApplication();
        // Later starts open AppLockActivity only when app lock is enabled and the app flags that a
        // lock is required.
        if (!app.isAppLockEnabled() || !app.lockRequired) return;
        Intent showLock = new Intent(this, AppLockActivity.class);
        showLock.putExtra("android.intent.extra.KEY_EVENT", 0);
        showLock.putExtra("android.intent.extra.INITIAL_INTENTS", 1);
        startActivity(showLock);
    }
}

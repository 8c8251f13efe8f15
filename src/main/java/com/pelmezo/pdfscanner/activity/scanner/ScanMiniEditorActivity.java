/*
 * Lets the user review freshly captured pages before saving them: a large view shows the chosen
 * page, a horizontal thumbnail strip selects, reorders and deletes pages, and a crop tab lays a
 * four-corner overlay over the image. Pages come from the "node" intent extra. Crop handle
 * positions are divided by scaleX/scaleY, which updateCropOverlay computes, so the page stores
 * bitmap coordinates. A free allowance of 10 pages, minus the pages already in the target document
 * and in this scan, puts saving behind a premium dialog. Saving either appends the pages to an
 * existing document and returns its id, or stores a new document in a folder and opens it in
 * MainActivity.
 */
package com.pelmezo.pdfscanner.activity.scanner;

import app.util.AppUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.fm.MainActivity;
import com.pelmezo.pdfscanner.activity.settings.AppLockActivity;
import com.pelmezo.pdfscanner.util.cropper.CropOverlayView;

import app.editor.scan.adapter.DragViewHolder;
import app.editor.scan.adapter.ScanThumbAdapter;
import app.dialog.PremiumPromoFragment;
import app.scanner.tasks.MiniEditorLayoutListener;
import app.folder.FileTreeNode;
import app.folder.Scan;
import app.folder.ScanPage;
import app.image.CropEdit;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class ScanMiniEditorActivity extends AppCompatActivity implements ScanThumbAdapter.ScanThumbListener, CropOverlayView.OnCropChangeListener {
    public Scan document;

    public byte tabMode = 0; // 0=scans, 1=crop
    /**
     * True while the crop tab is open; leaving the scans tab with it set writes the overlay
     * corners into the page before re-rendering.
     */
    public boolean cropMode;

    public int currentPage = 0;
    public ScanThumbAdapter photoAdapter;
    public ImageView selectedPhotoView;
    public CropOverlayView cropOverlay;
    public View scansSelector;
    public View cropSelector;
    public TextView scansLabel;
    public TextView cropLabel;
    public LinearLayout freeModeLock;

    /**
     * Free-tier page allowance left: 10 minus the pages already in the target document and in this
     * scan. Below 0, saving and the lock banner open the premium dialog unless the user is
     * premium; each deletion adds one back.
     */
    public int remainingSlots;

    /**
     * Existing document that the pages are appended to when the activity was opened with
     * "node_for_add"; null for a new scan.
     */
    public Scan addDocument;

    /**
     * Lets the first onStart after creation skip the app-lock check, so only later returns to the
     * foreground can launch the lock screen.
     */
    public boolean skipNextStart = true;

    public PremiumPromoFragment lockDialog;
    public InterstitialAd interstitialAd;

    /**
     * Id of the tree node to append into, or -1 when the scan becomes a new document.
     */
    public int addNodeId;
    /**
     * Folder node id for a new document, or -1 for the root folder.
     */
    public int saveDestinationId;

    public float viewAspect;
    public float bitmapAspect;
    /**
     * View pixels per bitmap pixel on each axis, set by updateCropOverlay; overlay points are
     * divided by these to get bitmap coordinates and multiplied by them going the other way.
     */
    public float scaleX;
    public float scaleY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_mini_editor);

        final ScanApp app = (ScanApp) getApplication();

        addNodeId = getIntent().getIntExtra("node_for_add", -1);
        remainingSlots = 10;

        if (app.settings == null) {
            app.initSettings();
        }

        // Get the currently available document slots.
        if (addNodeId >= 0) {
            if (app.rootNode == null) {
                app.loadRootNode();
            }

            // The slot count is reduced by the pages the target document already holds, so
            // appending 5 pages to a 7-page document leaves 10 - 7 - 5 = -2 and shows the lock.
            FileTreeNode targetNode = app.rootNode.findNode(app, addNodeId, true, false, true);
            if (targetNode != null && targetNode.isDocument() && targetNode.documents.size() > 0) {
                addDocument = targetNode.documents.get(0);
                remainingSlots -= addDocument.getPageCount().intValue();

            }
        }

        saveDestinationId = getIntent().getIntExtra("node_save_dst", -1);

        // Get active document.
        if (document == null) {
            document = getIntent().getParcelableExtra("node");
            if (document != null) {
                remainingSlots -= document.getPageCount();
            }
        }

        final ScanApp scanApp = (ScanApp) getApplication();

        final Animation clickAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_blink);

        selectedPhotoView = (ImageView) findViewById(R.id.imageView_selected_photo);
        cropLabel = (TextView) findViewById(R.id.textView_crop);

        cropOverlay = (CropOverlayView) findViewById(R.id.view_crop_overlay);
        cropOverlay.setVisibility(View.INVISIBLE);
        cropOverlay.setCropListener(this);

        // updateCropOverlay divides by the view's height and width, so while the view has not been
        // laid out (size 0) a global layout listener is registered instead of sizing the overlay
        // now.
        if (selectedPhotoView.getWidth() == 0 || selectedPhotoView.getHeight() == 0) {
            selectedPhotoView.getViewTreeObserver().addOnGlobalLayoutListener(new MiniEditorLayoutListener(this));
        } else {
            updateCropOverlay();
        }

        // Set up main selected image.
        ScanPage firstPage = document.getPage(currentPage);

        if (firstPage != null) {
            selectedPhotoView.setImageBitmap(firstPage.renderBitmap(false, false, true, false, true));
        }

        // Init 'Back' button.
        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnClickListener(v -> onBackPressed());

        // Init free mode lock button.
        freeModeLock = (LinearLayout) findViewById(R.id.layout_free_mode_lock);

        // The lock banner shows only when the page count is over the allowance and the user is not
        // premium.
        freeModeLock.setVisibility((remainingSlots < 0 && !scanApp.settings.isPremium()) ? View.VISIBLE : View.GONE);
        freeModeLock.setOnClickListener(v -> {
            v.startAnimation(clickAnimation);

            // Close existing billing dialog.
            if (lockDialog != null) {
                lockDialog.dismiss();
                lockDialog = null;
            }

            PremiumPromoFragment promoFragment = new PremiumPromoFragment(app);

            lockDialog = promoFragment;
            promoFragment.show(getSupportFragmentManager(), promoFragment.getClass().getName());
        });

        // Init selector for scans tab.
        LinearLayout scansTab = (LinearLayout) findViewById(R.id.layout_scans_tab);
        scansSelector = findViewById(R.id.view_scans_selector);

        scansTab.setOnClickListener(v -> {
            v.startAnimation(clickAnimation);

            // Don't activate selector if it is active currently.
            if (tabMode == 0) return;

            tabMode = 0;
            updateTabs();

            // Leaving the crop tab commits the overlay: each of the four corners is divided by the
            // scale, e.g. x = 480 with scaleX = 0.48 becomes bitmap x 1000, and stored as the
            // page's CropEdit before the page is re-rendered.
            if (cropMode) {
                ScanPage activePage = document.getPage(currentPage);

                if (activePage != null) {
                    // Apply cropping written in the controller.
                    SparseArray<Point> corners = cropOverlay.getCropPoints();
                    // Anything other than exactly four points leaves the stored crop unchanged,
                    // but the page is still re-rendered.
                    if (corners != null && corners.size() == 4) {
                        Point corner;

                        corner = corners.get(0);
                        int x1 = (int) (corner.x / scaleX);
                        int y1 = (int) (corner.y / scaleY);

                        corner = corners.get(1);
                        int x2 = (int) (corner.x / scaleX);
                        int y2 = (int) (corner.y / scaleY);

                        corner = corners.get(2);
                        int x3 = (int) (corner.x / scaleX);
                        int y3 = (int) (corner.y / scaleY);

                        corner = corners.get(3);
                        int x4 = (int) (corner.x / scaleX);
                        int y4 = (int) (corner.y / scaleY);

                        activePage.corners = new CropEdit(x1, y1, x2, y2, x3, y3, x4, y4);
                    }

                    Bitmap newImage = activePage.renderBitmap(false, false, true, false, true);

                    selectedPhotoView.setImageBitmap(newImage);
                }
            }

            cropMode = false;
        });

        // Init selector for crop tab.
        LinearLayout cropTab = findViewById(R.id.layout_crop_tab);
        scansLabel = findViewById(R.id.textView_scans);
        cropSelector = findViewById(R.id.view_crop_selector);

        cropTab.setOnClickListener(v -> {
            v.startAnimation(clickAnimation);

            // Don't activate selector if it is active currently.
            if (tabMode == 1) return;

            tabMode = 1;
            cropMode = true;

            ScanPage activePage = document.getPage(currentPage);

            updateTabs();

            if (activePage != null) {
                // The crop tab renders the page with a different flag set from the scans tab and
                // then refits the overlay to this bitmap.
                Bitmap newImage = activePage.renderBitmap(false, false, false, false, false);
                selectedPhotoView.setImageBitmap(newImage);

                updateCropOverlay();
            }
        });

        final TextView saveButton = findViewById(R.id.textView_save);
        saveButton.setOnClickListener(v -> {
            ScanApp app1 = (ScanApp) getApplication();

            saveButton.startAnimation(clickAnimation);

            // The allowance check comes first, so an over-limit free user never reaches either
            // save path.
            if (remainingSlots < 0 && !app1.settings.isPremium()) {
                if (lockDialog != null) {
                    lockDialog.dismiss();
                    lockDialog = null;
                }

                PremiumPromoFragment promoFragment = new PremiumPromoFragment(app);

                lockDialog = promoFragment;
                promoFragment.show(getSupportFragmentManager(), promoFragment.getClass().getName());

                return;
            }

            if (document == null) {
                return;
            }

            if (addNodeId >= 0) {
                // If the target document could not be found in onCreate, it is looked up again; if
                // still missing, a toast is shown and the activity stays open.
                if (addDocument == null) {
                    FileTreeNode targetNode = app1.rootNode.findNode(app1, addNodeId, true, false, true);
                    boolean docNotSaved = true;

                    if (targetNode != null && targetNode.isDocument() && targetNode.documents.size() > 0) {
                        addDocument = targetNode.documents.get(0);
                        docNotSaved = false;

                    }

                    if (docNotSaved) {
                        AppUtils.makeToast(ScanMiniEditorActivity.this, R.string.camera_not_saved_scan_dialog_title, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Null pages are skipped; the rest are appended in their current order, so
                // reordering done in the strip carries over.
                for (int i = 0; i < document.getPageCount(); i++) {
                    ScanPage page = document.getPage(i);

                    if (page != null) {
                        addDocument.addPage(page);
                    }
                }

                addDocument.save(app1, true);

                Intent result = new Intent();
                // Returns the id of the document that was appended to; this path ends the activity
                // without opening MainActivity.
                result.putExtra("node_for_edit", addNodeId);

                setResult(Activity.RESULT_OK, result);
                finish();
                return;
            }

            FileTreeNode targetDstNode = app1.rootNode;

            // An unknown destination id falls back to the root folder, and folderId is set only
            // when the folder was found.
            if (saveDestinationId != -1) {
                targetDstNode = targetDstNode.findNode(app1, saveDestinationId, true, true, false);

                if (targetDstNode == null) {
                    targetDstNode = app1.rootNode;
                } else {
                    document.folderId = saveDestinationId;
                }
            }

            document.save(app1, true);

            // After saving, the document is added to the destination node's in-memory list, and
            // getChildren is then called on that node.
            targetDstNode.documents.add(document);
            targetDstNode.getChildren(app1);

            // Show the document.
            final Intent intent1 = new Intent(ScanMiniEditorActivity.this, MainActivity.class);

            intent1.putExtra("node_for_edit", document.id);
            // NEW_TASK together with CLEAR_TASK replaces the whole task with MainActivity, which
            // is opened on the saved document's id.
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent1);
            setResult(Activity.RESULT_CANCELED);

            finish();
        });

        updateTabs();

        // The strip is built only once; the adapter works on document.pages, and the
        // DragViewHolder callback attached through ItemTouchHelper handles drag reordering.
        if (photoAdapter == null) {
            // Setup RecyclerView photo list.
            final RecyclerView scansRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_photos);
            scansRecyclerView.setHasFixedSize(false);

            final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(ScanMiniEditorActivity.this, RecyclerView.HORIZONTAL, false);
            scansRecyclerView.setLayoutManager(layoutManager);

            photoAdapter = new ScanThumbAdapter(this, document.pages);
            photoAdapter.listener = this;

            ItemTouchHelper.Callback callback = new DragViewHolder(photoAdapter);
            ItemTouchHelper touchHelper = new ItemTouchHelper(callback);

            touchHelper.attachToRecyclerView(scansRecyclerView);
            scansRecyclerView.setAdapter(photoAdapter);
        }
    }

    /**
     * Fits the overlay to the area the bitmap fills inside the image view and places its handles
     * from the page's stored crop. With a 1080x1440 view and a 2000x3000 bitmap, scaleY = 0.48 is
     * below 1080/2000 = 0.54, so both scales become 0.48 and the overlay width becomes 1080 -
     * (2250 - 2000) * 0.48 = 960, which is 2000 * 0.48. A 3000x2000 bitmap instead gives 0.36 and
     * a height of 720.
     */
    public final void updateCropOverlay() {
        ScanPage activePage = document.getPage(currentPage);

        if (activePage == null) {
            return;
        }

        Bitmap bitmap = activePage.loadBitmap();

        float viewHeight = selectedPhotoView.getHeight();
        float viewWidth = selectedPhotoView.getWidth();

        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();

        viewAspect = viewWidth / viewHeight;
        bitmapAspect = bitmapWidth / bitmapHeight;

        // Fit the overlay to the area the bitmap actually occupies inside the view.
        if (viewAspect != bitmapAspect) {
            scaleY = viewHeight / bitmapHeight;

            if (scaleY > viewWidth / bitmapWidth) {
                scaleX = scaleY = viewWidth / bitmapWidth;

                ViewGroup.LayoutParams params = cropOverlay.getLayoutParams();
                int newHeight = (int) viewHeight - (int) ((viewHeight / scaleY - bitmapHeight) * scaleY);

                params.width = (int) viewWidth;
                params.height = newHeight;

                cropOverlay.setLayoutParams(params);
            } else {
                scaleX = scaleY;

                ViewGroup.LayoutParams params = cropOverlay.getLayoutParams();
                int newWidth = (int) viewWidth - (int) ((viewWidth / scaleX - bitmapWidth) * scaleX);

                params.width = newWidth;
                params.height = (int) viewHeight;

                cropOverlay.setLayoutParams(params);
            }
        } else {
            scaleX = viewWidth / bitmapWidth;
            scaleY = viewHeight / bitmapHeight;
        }

        CropEdit edit = activePage.corners;

        if (edit != null) {
            // The stored crop is turned into eight ints in x,y pairs for the page's EXIF
            // orientation; even indexes are x and odd indexes are y, so, for example, bitmap x
            // 1000 at scaleX 0.48 becomes overlay x 480.
            int[] deviceCrop = edit.toIntArrayForOrientation(activePage.exif.orientation);

            for (int i = 0; i < deviceCrop.length; i++) {
                if (i % 2 == 0) {
                    deviceCrop[i] *= scaleX;
                } else {
                    deviceCrop[i] *= scaleY;
                }
            }

            // The pairs are read in the order top-left, top-right, bottom-left, bottom-right.
            Point topLeft = new Point(deviceCrop[0], deviceCrop[1]);
            Point topRight = new Point(deviceCrop[2], deviceCrop[3]);
            Point bottomLeft = new Point(deviceCrop[4], deviceCrop[5]);
            Point bottomRight = new Point(deviceCrop[6], deviceCrop[7]);

            cropOverlay.setCropPoints(topLeft, topRight, bottomLeft, bottomRight);
        } else {
            // A page with no stored crop gets the overlay's default handle positions.
            cropOverlay.resetCropPoints();
        }
    }

    /**
     * tabMode 0 highlights the scans tab and hides the overlay; any other value highlights the
     * crop tab and shows the overlay.
     */
    public final void updateTabs() {
        if (tabMode == 0) {
            scansSelector.setVisibility(View.VISIBLE);
            scansLabel.setTextColor(Color.WHITE);
            cropLabel.setTextColor(ContextCompat.getColor(this, R.color.color_toolbar_tab_inactive));
            cropSelector.setVisibility(View.INVISIBLE);
            cropOverlay.setVisibility(View.INVISIBLE);
        } else {
            scansSelector.setVisibility(View.INVISIBLE);
            scansLabel.setTextColor(ContextCompat.getColor(this, R.color.color_toolbar_tab_inactive));
            cropLabel.setTextColor(Color.WHITE);
            cropSelector.setVisibility(View.VISIBLE);
            cropOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCropChanged(SparseArray<Point> corners) {
        ScanPage activePage = document.getPage(currentPage);

        if (activePage != null && corners != null && corners.size() == 4) {
            Point corner;

            corner = corners.get(0);
            int x1 = (int) (corner.x / scaleX);
            int y1 = (int) (corner.y / scaleY);

            corner = corners.get(1);
            int x2 = (int) (corner.x / scaleX);
            int y2 = (int) (corner.y / scaleY);

            corner = corners.get(2);
            int x3 = (int) (corner.x / scaleX);
            int y3 = (int) (corner.y / scaleY);

            corner = corners.get(3);
            int x4 = (int) (corner.x / scaleX);
            int y4 = (int) (corner.y / scaleY);

            activePage.corners = new CropEdit(x1, y1, x2, y2, x3, y3, x4, y4);

            photoAdapter.notifyItemChanged(currentPage);
        }
    }

    @Override
    public void onItemSelected(View v, int position) {
        currentPage = position;

        if (position < document.getPageCount()) {
            ScanPage activePage = document.getPage(currentPage);

            if (activePage != null) {
                if (tabMode == 1) {
                    tabMode = 0;
                    updateTabs();
                }

                Bitmap newImage = activePage.renderBitmap(false, false, true, true, false);

                selectedPhotoView.setImageBitmap(newImage);
            }

            updateCropOverlay();
        }

        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // currentPage follows the adapter's selectedPosition rather than the indices of the move.
        currentPage = photoAdapter.selectedPosition;
    }

    @Override
    public void onItemClick(View v, final int position) {
        // Tapping a thumbnail closes the editor the same way as Back, returning the scan.
        onBackPressed();
    }

    @Override
    public void onDeleteClick(final View v, final int position) {
        final ScanApp app = (ScanApp) getApplication();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.mini_editor_delete_scan_photo_title);
        builder.setMessage(R.string.mini_editor_delete_scan_photo_message);

        final DialogInterface.OnClickListener onDeleteHandler = (dialog, which) -> {
            // Runs only when Delete is confirmed: removes the page and frees one slot; the lock
            // banner is hidden once the count is back to 0 or more.
            document.removePage(app, position);
            ++remainingSlots;

            if (remainingSlots >= 0) {
                freeModeLock.setVisibility(View.GONE);
                updateCropOverlay();
            }

            // Deleting the last remaining page closes the editor; otherwise, when the selection
            // sits on the last item and is not at 0, it steps back one before that page is shown.
            if (document.getPageCount() == 0) {
                onBackPressed();
            } else {
                if (photoAdapter.selectedPosition == photoAdapter.getItemCount() - 1 && photoAdapter.selectedPosition > 0) {
                    --photoAdapter.selectedPosition;
                }

                currentPage = photoAdapter.selectedPosition;
                onItemSelected(v, currentPage);
            }
        };

        builder.setNegativeButton(R.string.general_cancel, null);
        builder.setPositiveButton(R.string.general_delete, onDeleteHandler);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putExtra("node", document);

        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Close existing billing dialog.
        if (lockDialog != null) {
            lockDialog.dismiss();
            lockDialog = null;
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();

        final ScanApp app = (ScanApp) getApplication();

        // When the app reports an interstitial is due, one is requested; once it loads, the app's
        // ad timestamp and counter are reset and the ad is shown.
        if (app.isInterstitialDue()) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    app.adTimestamp = AppUtils.currentTimestamp();
                    app.adCounter = 0;

                    interstitialAd.show();
                }
            });

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            interstitialAd.loadAd(adRequestBuilder.build());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (skipNextStart) {
            skipNextStart = false;
            return;
        }

        ScanApp app = (ScanApp) getApplication();

        // On later starts, the lock screen is launched only when app lock is enabled and the app
        // marks a lock as required.
        if (app.isAppLockEnabled()) {
            boolean launchLocker = app.lockRequired;
            if (launchLocker) {
                Intent intent = new Intent(this, AppLockActivity.class);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, 0);
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, 1);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removing the listener means an ad that finishes loading after the activity stops no
        // longer resets the counters or calls show.
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
        }

        // Close existing billing dialog.
        if (lockDialog != null) {
            lockDialog.dismiss();
            lockDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, final Intent data) {
        // Pass the result to the billing dialog first.
        if (lockDialog != null) {
            PremiumPromoFragment myDialog = lockDialog;

            if (myDialog.billingClient != null && !myDialog.billingClient.handleActivityResult(requestCode, responseCode, data)) {
                super.onActivityResult(requestCode, responseCode, data);
                return;
            }
        }

        super.onActivityResult(requestCode, responseCode, data);
    }
}

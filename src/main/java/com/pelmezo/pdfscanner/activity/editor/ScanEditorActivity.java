/*
 * Shows one scan's pages for editing in a horizontal thumbnail strip and a swipeable full-size
 * pager, and links to the adjustments, markup, signature, OCR, export and rename tools. onCreate
 * finds the scan from the "node_for_edit" extra but builds the lists only after OpenCV reports
 * success, so thumbAdapter, fullSizeAdapter, viewPager and positionText stay null until then.
 * Selecting, moving and deleting pages come back through the adapter listener methods, which keep
 * currentPosition, the page label and pageSizes in step with both adapters. Child screens start
 * for a result with codes 160, 176, 192 and 208, and onActivityResult refreshes the rows they
 * touched.
 */
package com.pelmezo.pdfscanner.activity.editor;

import app.util.AppUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.util.Size;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.scanner.ScannerActivity;
import com.pelmezo.pdfscanner.activity.settings.AppLockActivity;

import scanner.core.lib.ui.editor.PageChangeCallback;
import app.editor.scan.adapter.DragViewHolder;
import app.editor.scan.adapter.ScanPreviewAdapter;
import app.editor.scan.adapter.ScanThumbAdapter;
import app.dialog.PremiumPromoFragment;
import app.dialog.SignatureCreatorFragment;
import app.export.ExportDialog;
import app.folder.FileTreeNode;
import app.folder.Folder;
import app.folder.Scan;
import app.folder.ScanPage;
import app.image.PageImage;
import app.ui.dialog.LoadingDialogFragment;
import app.util.Callback;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Serves as the listener for both adapters and as the Callback handed to the rename and signature
 * dialogs, whose results all arrive in onResult.
 */
public class ScanEditorActivity extends AppCompatActivity implements ScanThumbAdapter.ScanThumbListener, Callback, ScanPreviewAdapter.ScanPreviewListener {
    public Toolbar toolbar;
    public RecyclerView thumbnailList;
    public ScanThumbAdapter thumbAdapter;
    public ScanPreviewAdapter fullSizeAdapter;
    public TextView positionText;
    public ViewPager2 viewPager;
    /**
     * Holds page sizes by the same index as scanNode.pages. onCreate creates it empty, and this
     * class only reorders or shrinks it, so every read first checks the index against its size.
     */
    public ArrayList<Size> pageSizes;
    /**
     * Taken from the first document of the node found in onCreate. If it stays null, the activity
     * finishes and skips all view setup.
     */
    public Scan scanNode;
    /**
     * Index of the page shown in the pager, and the page every editor launch works on. It must be
     * a valid index into scanNode.pages when those run.
     */
    public int currentPosition;
    /**
     * Lets onStart skip the app-lock check once. It starts true and is set true again before the
     * export dialog opens.
     */
    public boolean firstStart = true;
    public ExportDialog exportDialog;
    public PremiumPromoFragment ocrDialog;
    public SignatureCreatorFragment signDialog;
    public LoadingDialogFragment deleteProgressDialog;
    /**
     * Export needs both of these granted; request code 224 asks for them.
     */
    public final String[] storagePermissions = {
        "android.permission.READ_EXTERNAL_STORAGE"
        , "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Its folder is used to drop the scan when its last page is deleted, and its primary key to
     * reload that folder afterwards.
     */
    public FileTreeNode documentTree;
    /**
     * Kept so a second load does not start while one is still loading, and so onStop can detach
     * its listener.
     */
    public InterstitialAd interstitialAd;


    /**
     * Returns false at the first permission not granted, and true only when every entry is
     * granted.
     */
    public final boolean hasStoragePermissions() {
        for (String permission : storagePermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * Turns the zero-based position into a one-based label: position 0 of a 3-page scan reads as
     * page 1 of 3, in the localized words.
     */
    public final void refreshPageLabel(int position) {
        String title = getString(R.string.general_page) + " " + String.valueOf(position + 1) + " " + getString(R.string.general_of) + " " + scanNode.getPageCount();
        positionText.setText(title);
    }

    /**
     * The dialog and which arguments are not used. If removing the page leaves zero pages, the
     * scan itself is removed from its folder and deleted, and a loading dialog shows while a
     * worker thread reloads the folder. Otherwise both adapters are told about the one removed row
     * and the selection is adjusted.
     */
    public void deleteScanPage(ScanApp app, int position, DialogInterface dialog, int which) {//btnPositive
        scanNode.removePage(app, position);
        if (scanNode.getPageCount() == 0) {
            //the last page is gone, so the whole scan is removed from its folder
            Folder folder = documentTree.folder;
            Integer nodeId = scanNode.id;
            // Compares ids with equals because id is an Integer. Only the first matching entry is
            // removed and deleted.
            for (int i = 0; i < folder.pages.size(); i++) {
                if (folder.pages.get(i).id.equals(nodeId)) {
                    folder.pages.remove(i).delete(app);
                    break;
                }
            }
            scanNode.delete(app);
            deleteProgressDialog = new LoadingDialogFragment();
            // While deleteProgressDialog is non-null, onBackPressed refuses to leave.
            // finishDeletion clears it.
            deleteProgressDialog.show(getSupportFragmentManager(), deleteProgressDialog.getClass().getName());
            (new Thread(() -> finishDeletion(app))).start();
        } else {
            // When the selection is on the adapter's last index and above zero, it steps back one.
            // For example, with 3 items and selection 2 it becomes 1.
            if (thumbAdapter.selectedPosition == thumbAdapter.getItemCount() - 1 && thumbAdapter.selectedPosition > 0) {
                --thumbAdapter.selectedPosition;
            }
            // Drop the stored size of the removed page
            if (position < pageSizes.size()) {
                pageSizes.remove(position);
            }
            // Refresh the thumbnail adapter
            thumbAdapter.notifyItemRangeRemoved(position, 1);
            // Refresh the full preview adapter
            fullSizeAdapter.notifyItemRangeRemoved(position, 1);
            // Force selection of one of the images after deletion
            thumbAdapter.notifyItemChanged(thumbAdapter.selectedPosition);
            currentPosition = thumbAdapter.selectedPosition;
            refreshPageLabel(currentPosition);
        }
    }

    /**
     * Runs on the worker thread started by deleteScanPage. It finds the folder node again by
     * primary key and loads its children there, then posts the dialog and navigation work to the
     * main looper.
     */
    public void finishDeletion(ScanApp app) {
        FileTreeNode node = app.rootNode.findNode(app, documentTree.folder.primaryKey, true, true, false);
        if (node != null) {
            node.getChildren(app);
        }
        //following code should be executed on ui thread -- so use Handler
        new Handler(Looper.getMainLooper()).post(() -> {
            // the dialog is already gone when the screen was stopped meanwhile
            if (deleteProgressDialog != null) deleteProgressDialog.dismiss();
            // The field must be null before onBackPressed runs; otherwise that method only shows
            // the deleting toast and stays on this screen.
            deleteProgressDialog = null;
            onBackPressed();
        });
    }

    /**
     * Sends the page object itself under request code 160. onActivityResult reads a page back with
     * getParcelableExtra and puts it in place of the one at currentPosition.
     */
    public void openAdjustments(Animation anim, View view) {
        view.startAnimation(anim);
        Intent intent = new Intent(ScanEditorActivity.this, AdjustmentsActivity.class);
        intent.putExtra("scan_img_for_edit", scanNode.pages.get(currentPosition));
        startActivityForResult(intent, 160);
    }

    /**
     * Passes only the page id and the scan id. Code 176 makes onActivityResult redraw the current
     * row in both adapters.
     */
    public void openMarkup(Animation anim, View view) {
        view.startAnimation(anim);
        Intent intent = new Intent(ScanEditorActivity.this, MarkupActivity.class);
        intent.putExtra("scan_img_for_edit", scanNode.pages.get(currentPosition).id);
        intent.putExtra("node_for_edit", scanNode.id);
        startActivityForResult(intent, 176);
    }

    /**
     * If the current page has a stamp whose bitmap loads, the sign editor opens directly with code
     * 192. Otherwise a new empty stamp is made: a transparent square, with a side equal to the
     * smaller of the page's stored width and height (or 400 when no size is stored), is written as
     * a PNG. The signature dialog then opens, and its bitmap returns through onResult with task 2.
     * A stored size of 1080x1920 gives a 1080x1080 square.
     */
    public void openSignEditor(Animation anim, View view) {
        File file;
        int minSignatureSideLength = 400;

        view.startAnimation(anim);
        ScanPage scanPage = scanNode.getPage(currentPosition);
        if (scanPage != null) {
            if (scanPage.stamp != null && scanPage.stamp.loadBitmap() != null) {
                Intent intent = new Intent(ScanEditorActivity.this, SignEditorActivity.class);
                intent.putExtra("node_for_edit", scanNode.id);
                intent.putExtra("scan_img_for_edit", scanPage.id);
                startActivityForResult(intent, 192);
            } else {
                if (currentPosition >= 0 && currentPosition < pageSizes.size()) {
                    Size screenDim = pageSizes.get(currentPosition);
                    minSignatureSideLength = Math.min(screenDim.getWidth(), screenDim.getHeight());
                }
                PageImage signStamp = new PageImage();
                scanPage.stamp = signStamp;
                // The name starts with the current timestamp and ends in -sign.png, giving each
                // new stamp its own file under the app's scans folder.
                file = new File(getFilesDir(), "/scans/" + (AppUtils.currentTimestamp()) + "-sign.png");
                String filePath = file.getAbsolutePath();
                File oldFile = new File(signStamp.path);
                if (oldFile.exists()) {
                    oldFile.delete();
                }
                signStamp.path = filePath;
                //generate a transparent square and save it to the stamp
                Bitmap frame = Bitmap.createBitmap(minSignatureSideLength, minSignatureSideLength, Bitmap.Config.ARGB_8888);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    frame.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                    // Rotation and bounds are set only when compress returns without an exception.
                    // Otherwise they keep the new PageImage's values, which onResult later passes
                    // to save.
                    signStamp.rotation = 0;
                    signStamp.bounds = new android.graphics.Rect(0, 0, minSignatureSideLength, minSignatureSideLength);
                } catch (Exception e) {
                }
                signDialog = new SignatureCreatorFragment(minSignatureSideLength, this);
                signDialog.show(getSupportFragmentManager(), signDialog.getClass().getName());
            }
        }
    }

    /**
     * Dismisses each open dialog and sets its field to null so later null checks treat it as
     * closed. Closing the signature dialog also clears the current page's stamp, because
     * openSignEditor made that stamp empty and only onResult fills it. The range check keeps a
     * stale currentPosition from being read.
     */
    public final void releaseResources() {
        DialogFragment toClose;
        if (exportDialog != null) {
            toClose = exportDialog;
            toClose.dismiss();
            exportDialog = null;
        }
        if (ocrDialog != null) {
            toClose = ocrDialog;
            toClose.dismiss();
            ocrDialog = null;
        }
        if (signDialog != null) {
            toClose = signDialog;
            toClose.dismiss();
            signDialog = null;
            //the unfinished signature stamp is cleared together with its dialog
            if (scanNode != null) {
                if (currentPosition >= 0 && currentPosition < scanNode.getPageCount()) {
                    ScanPage scanPage = scanNode.getPage(currentPosition);
                    if (scanPage != null && scanPage.stamp != null) {
                        scanPage.stamp.clear();
                    }
                }
            }
        }
        // If this runs while deletion is in progress, finishDeletion finds the field null, skips
        // its own dismiss, and still goes back.
        if (deleteProgressDialog != null) {
            toClose = deleteProgressDialog;
            toClose.dismiss();
            deleteProgressDialog = null;
        }
    }

    /**
     * Does nothing unless the app reports an interstitial as due, or while the previous ad is
     * still loading. Otherwise it builds a new ad that shows itself as soon as it loads. It runs
     * from onResume and after each export request, and the export request raises adCounter first.
     */
    public final void loadInterstitialAd() {
        final ScanApp scanApp = (ScanApp)getApplication();
        if (!scanApp.isInterstitialDue()) {
            return;
        }
        if (interstitialAd != null) {
            boolean loading = interstitialAd.isLoading();
            if (loading) {
                return;// an ad is already loading
            }
        }
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // isInterstitialDue is checked again for each field. The timestamp resets
                        // to now and the counter to 0 only while an ad is still due; otherwise
                        // both keep their values.
                        scanApp.adTimestamp = scanApp.isInterstitialDue() ? 
                                AppUtils.currentTimestamp()
                                : scanApp.adTimestamp;
                        scanApp.adCounter = scanApp.isInterstitialDue() ?
                                0
                                : scanApp.adCounter;
                        interstitialAd.show();
                    }
                });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Makes sure the app's database, settings and root node exist before looking up the scan,
     * because this screen can start with them still null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_editor);
        ScanApp appInstance = (ScanApp) getApplication();

        pageSizes = new ArrayList<>();
        int nodeId = getIntent().getIntExtra("node_for_edit", -1);
        // -1 means the extra is missing. finish() only marks the activity to close, so the
        // scanNode null check below is what stops the rest of onCreate.
        if (nodeId != -1) {
            if (appInstance.databaseHelper == null) {
                appInstance.initDatabase();
            }
            if (appInstance.settings == null) {
                appInstance.initSettings();
            }
            if (appInstance.rootNode == null) {
                appInstance.loadRootNode();
            }
            FileTreeNode node = appInstance.rootNode != null ? 
                    appInstance.rootNode.findNode(appInstance, nodeId, true, false, true) 
                    : null;
            if (node != null) {
                documentTree = node;
                // Only the first document of the node is edited. get(0) throws if documents is
                // empty.
                scanNode = node.documents.get(0);
            } else {
                finish();
            }
        } else {
            finish();
        }
        if (scanNode == null) {
            return;
        }

        // One blink animation is shared by the four tool rows, and each click plays it on the view
        // that was tapped.
        Animation anim = AnimationUtils.loadAnimation(ScanEditorActivity.this, R.anim.alpha_blink);

        LinearLayout adjList = findViewById(R.id.layout_adjustments);
        adjList.setOnClickListener(v -> openAdjustments(anim, v));

        LinearLayout markupList = findViewById(R.id.layout_markup);
        markupList.setOnClickListener(v -> openMarkup(anim, v));

        LinearLayout signList = findViewById(R.id.layout_sign);
        signList.setOnClickListener(v -> openSignEditor(anim, v));

        LinearLayout ocrList = findViewById(R.id.layout_ocr);
        ocrList.setOnClickListener(v -> {
            ScanApp app = (ScanApp) getApplication();
            v.startAnimation(anim);

            // Only premium users get OCR. Others see the promo dialog, which is kept in ocrDialog
            // because onActivityResult passes results to its billing client first.
            if (app.settings.isPremium()) {
                Intent intent = new Intent(this, OCRRecognizerActivity.class);
                intent.putExtra("scan_img_for_edit", scanNode.getPage(currentPosition));
                startActivity(intent);
            } else {
                ocrDialog = new PremiumPromoFragment(app);
                ocrDialog.show(getSupportFragmentManager(), ocrDialog.getClass().getName());
            }
        });

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(scanNode.name);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
        // Tapping the toolbar opens the rename dialog. The new name returns to onResult with a
        // task other than 2.
        toolbar.setOnClickListener(view -> {
            AppUtils.showRenameDialog(this, scanNode, this);
        });

        BaseLoaderCallback loaderCallback = new BaseLoaderCallback(this) {
            @Override
            public void onManagerConnected(int status) {
                super.onManagerConnected(status);
                // Only SUCCESS builds the lists and pager; any other status leaves those fields
                // null.
                switch (status) {
                    // When OpenCV manager is connected
                    case LoaderCallbackInterface.SUCCESS:
                        currentPosition = 0;

                        thumbnailList = findViewById(R.id.recyclerView_thumb_photos);
                        thumbnailList.setHasFixedSize(false);
                        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(ScanEditorActivity.this, LinearLayoutManager.HORIZONTAL, false);
                        thumbnailList.setLayoutManager(horizontalLayoutManager);
                        // The thumbnail adapter receives the scan's pages list directly. An
                        // ItemTouchHelper built around DragViewHolder adds drag handling to the
                        // strip.
                        thumbAdapter = new ScanThumbAdapter(ScanEditorActivity.this, scanNode.pages);
                        thumbAdapter.listener = ScanEditorActivity.this;
                        // Set the thumbnail adapter on the horizontal list
                        thumbnailList.setAdapter(thumbAdapter);
                        // 1. Get ItemTouchHelper.SimpleCallback class as parameter and
                        // 2. Use its touch helper methods to customize drag and swipe options.
                        DragViewHolder dragViewHolder = new DragViewHolder(thumbAdapter);
                        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(dragViewHolder);
                        // 3. Attach the touch helper to the RecyclerView
                        itemTouchHelper.attachToRecyclerView(thumbnailList);
                        // Selected photo of the documents
                        positionText = findViewById(R.id.textView_photo_position);
                        refreshPageLabel(currentPosition);

                        // ViewPager2
                        viewPager = findViewById(R.id.viewPager_scan_full_size);
                        viewPager.registerOnPageChangeCallback(new PageChangeCallback(
                                ScanEditorActivity.this
                        ));
                        fullSizeAdapter = new ScanPreviewAdapter(scanNode, ScanEditorActivity.this);
                        viewPager.setAdapter(fullSizeAdapter);
                        // Starts on page 0, since currentPosition was just reset.
                        viewPager.setCurrentItem(currentPosition, true);
                        break;

                    default:
                        break;
                }
            }
        };
        // initDebug looks for OpenCV packaged inside the app. When it is absent, initAsync reports
        // through loaderCallback later, so the lists can appear after onCreate has returned.
        if (!OpenCVLoader.initDebug()) {
            Log.d("OpenCV", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("4.3.0", getApplicationContext(), loaderCallback);
        } else {
            Log.d("OpenCV", "OpenCV library found inside package. Using it!");
            loaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_general_pict, menu);

        MenuItem exportMenuItem = menu.findItem(R.id.menuItem);
        // Tints the export icon white to match the toolbar title.
        Drawable exportIcon = ContextCompat.getDrawable(this, R.drawable.ic_export);
        if (exportIcon != null) {
            exportIcon.setTint(Color.WHITE);
            exportMenuItem.setIcon(exportIcon);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // Handle item selection
        ScanApp app = (ScanApp) getApplication();
        int itemId = item.getItemId();
        // Home does not return early; it goes on to the export check and then to super.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        if (itemId == R.id.menuItem) {//Export button
            // Without both permissions it asks with code 224 and stops. The same export steps then
            // run from onRequestPermissionsResult once access is granted.
            if (!hasStoragePermissions()) {
                ActivityCompat.requestPermissions(this, storagePermissions, 224);//responce handled in onRequestPermissionsResult
                return false;
            }
            ArrayList<FileTreeNode> chosenDocuments = new ArrayList<>();
            chosenDocuments.add(new FileTreeNode(scanNode, app));
            if (chosenDocuments.size() > 0) {
                exportDialog = new ExportDialog(chosenDocuments);
                // Makes the next onStart skip the app-lock check.
                firstStart = true;
                // The counter goes up before loadInterstitialAd checks whether an ad is due.
                app.adCounter++;
                loadInterstitialAd();
                exportDialog.show(getSupportFragmentManager(), exportDialog.getClass().getName());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode
            , String[] permissions
            , int[] grantResults) {
        // An empty permissions array means the request was interrupted, so nothing is done.
        if (permissions.length == 0) {
            return;
        }
        ScanApp app = (ScanApp) getApplication();
        if (requestCode == 224) {
            // Checks permissions again rather than reading grantResults. Unlike the menu path,
            // this one leaves firstStart unchanged.
            if (hasStoragePermissions()) {
                ArrayList<FileTreeNode> chosenDocuments = new ArrayList<>();
                chosenDocuments.add(new FileTreeNode(scanNode, app));
                if (chosenDocuments.size() > 0) {
                    exportDialog = new ExportDialog(chosenDocuments);
                    app.adCounter++;
                    loadInterstitialAd();
                    exportDialog.show(getSupportFragmentManager(), exportDialog.getClass().getName());
                }
            } else {
                AppUtils.makeToast(this, R.string.app_storage_access_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dismisses all dialogs and clears an unfinished signature stamp whenever the
        // configuration changes.
        releaseResources();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        releaseResources();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start after creation, or after an export request, only clears the flag. Later
        // starts open AppLockActivity when the app has a lock enabled and required.
        if(firstStart) {
            firstStart = false;
            return;
        }
        ScanApp app = (ScanApp) getApplication();
        if(app.isAppLockEnabled() && app.lockRequired) {
            Intent i = new Intent(ScanEditorActivity.this, AppLockActivity.class);
            i.putExtra(Intent.EXTRA_KEY_EVENT, 0);
            i.putExtra(Intent.EXTRA_INITIAL_INTENTS, 1);
            startActivity(i);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume; loadInterstitialAd returns early when no ad is due.
        loadInterstitialAd();
    }

    @Override
    public void onStop() {
        releaseResources();
        super.onStop();
        // Detaching the listener keeps an ad that finishes loading later from calling show after
        // the screen has stopped.
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set even when leaving is blocked because a deletion is still running.
        setResult(RESULT_OK);
        if (deleteProgressDialog != null) {
            AppUtils.makeToast(this, R.string.scan_editor_deleting_in_progress, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Takes currentPosition from the thumbnail adapter's selection, then swaps the two stored
        // sizes. With sizes [A, B, C], a move from 0 to 2 gives [C, B, A].
        currentPosition = thumbAdapter.selectedPosition;

        // Update dimensions of the items in the preview
        if (fromPosition < pageSizes.size() && toPosition < pageSizes.size()) {
            // A copy of the target's size is taken before that slot is overwritten.
            Size savedSize = new Size(pageSizes.get(toPosition).getWidth(), pageSizes.get(toPosition).getHeight());
            pageSizes.set(toPosition, new Size(pageSizes.get(fromPosition).getWidth(), pageSizes.get(fromPosition).getHeight()));
            pageSizes.set(fromPosition, savedSize);
        }

        refreshPageLabel(currentPosition);
        fullSizeAdapter.notifyItemMoved(fromPosition, toPosition);
        // keep the new order of the pages
        scanNode.save((ScanApp) getApplication(), true);
    }

    @Override
    public void onItemSelected(View itemView, int position) {
        // Only select positions that still hold a page
        if (position < scanNode.getPageCount() && scanNode.getPage(position) != null) {
            currentPosition = position;
            viewPager.setCurrentItem(position, true);
        }
    }

    @Override
    public void onItemClick(View itemView, int position) {
        // A click on any thumbnail opens the scanner to add pages to this scan; position is
        // unused. Result 208 refreshes the label and reloads both adapters completely.
        Intent intent = new Intent(ScanEditorActivity.this, ScannerActivity.class);
        intent.putExtra("node_for_add", scanNode.id);
        startActivityForResult(intent, 208);
    }

    @Override
    public void onDeleteClick(View itemView, int position) {
        ScanApp app = (ScanApp) getApplication();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.mini_editor_delete_scan_photo_title).setMessage(R.string.mini_editor_delete_scan_photo_message).setNegativeButton(R.string.general_cancel, null);
        // Deletion happens only after the user confirms; Cancel has a null listener and just
        // closes the dialog.
        alertDialog.setPositiveButton(R.string.general_delete, (dialog, which) -> {
            deleteScanPage(app, position, dialog, which);
        });
        alertDialog.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the promo dialog's billing client exists, it sees the result first. If it returns
        // false, only the superclass gets the result and the editor codes below are skipped.
        if (ocrDialog != null && ocrDialog.billingClient != null) {
            if (!ocrDialog.billingClient.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
        }
        // activityResult from scanner
        if (requestCode == 208 && resultCode == RESULT_OK) {
            refreshPageLabel(currentPosition);
            thumbAdapter.notifyDataSetChanged();
            fullSizeAdapter.notifyDataSetChanged();
        }
        // activityResult from Markup and SignEditor
        if ((requestCode == 176 || requestCode == 192) && resultCode == RESULT_OK) {
            thumbAdapter.notifyItemChanged(currentPosition);
            fullSizeAdapter.notifyItemChanged(currentPosition);
        }

        // The returned page replaces the one at currentPosition, is saved, and both adapters
        // redraw that row.
        if (requestCode == 160 && resultCode == RESULT_OK) {
            if (data != null) {//called from Adjustments
                ScanPage page = data.getParcelableExtra("scan_img_for_edit");
                if (page != null) {
                    scanNode.pages.set(currentPosition, page);
                    page.save((ScanApp) getApplication());
                    thumbAdapter.notifyItemChanged(currentPosition);
                    fullSizeAdapter.notifyItemChanged(currentPosition);
                }
            }
        }
    }

    @Override
    public void onResult(Object[] data) {
        // data[0] must be a Byte task code and data[1] the payload; arrays shorter than two are
        // ignored.
        if (data.length == 0) {
            return;
        }
        if (data.length < 2) {
            return;
        }
        // Unboxes a Byte; any other boxed type throws ClassCastException.
        byte task = (byte) (data[0]);

        if (task == 2) {//triggered by onResult called from SignatureCreatorFragment
            if (signDialog != null) {
                signDialog.dismiss();
                signDialog = null;
            }

            ScanPage page = scanNode.getPage(currentPosition);
            if (page == null) {
                return;
            }

            Bitmap decodedImage = (Bitmap) data[1];
            // A non-null bitmap is saved into the stamp with the bounds and rotation set in
            // openSignEditor, and then the sign editor opens with is_new. A null bitmap means the
            // signature was abandoned, so the empty stamp is cleared and detached.
            if (decodedImage != null) {
                page.stamp.save(decodedImage, page.stamp.bounds, page.stamp.rotation);
                page.save((ScanApp) getApplication());
                Intent intent = new Intent(ScanEditorActivity.this, SignEditorActivity.class);
                intent.putExtra("node_for_edit", scanNode.id);
                intent.putExtra("scan_img_for_edit", page.id);
                intent.putExtra("is_new", true);
                startActivityForResult(intent, 192);
            } else {
                page.stamp.clear();
                page.stamp = null;
            }
        } else {//existing node's name is changed
            String name = (String) data[1];
            // An empty name leaves scanNode.name unchanged, but the scan is saved and the toolbar
            // shows the returned name either way.
            if (!name.isEmpty()) {
                scanNode.name = name;
            }
            scanNode.save((ScanApp) getApplication(), false);
            toolbar.setTitle(name);
        }
    }
}

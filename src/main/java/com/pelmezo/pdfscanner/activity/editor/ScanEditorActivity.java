package com.pelmezo.pdfscanner.activity.editor;

import app.shared.tools.util.AppUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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

import b.b.k.j;
import b.o.d.c_2;
import b.v.e.n;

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

import d.d.b.a.a.e_2;
import d.d.b.a.e.o.q;
import d.d.b.a.i.a.hk2;
import d.d.b.a.i.l.w3;

import f.a.a.b_2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ScanEditorActivity extends j implements ScanThumbAdapter.ScanThumbListener, Callback, ScanPreviewAdapter.ScanPreviewListener {
    public Toolbar toolbar;
    public RecyclerView thumbnailList;
    public ScanThumbAdapter thumbAdapter;
    public ScanPreviewAdapter fullSizeAdapter;
    public TextView positionText;
    public ViewPager2 viewPager;
    public ArrayList<Size> pageSizes;
    public Scan scanNode;
    public int currentPosition;
    public boolean firstStart = true;
    public ExportDialog exportDialog;
    public PremiumPromoFragment ocrDialog;
    public SignatureCreatorFragment signDialog;
    public LoadingDialogFragment deleteProgressDialog;
    public final String[] storagePermissions = {
        "android.permission.READ_EXTERNAL_STORAGE"
        , "android.permission.WRITE_EXTERNAL_STORAGE"};
    public FileTreeNode documentTree;
    public d.d.b.a.a.j interstitialAd;


    public final boolean hasStoragePermissions() {
        for (String permission : storagePermissions) {
            if (b.k.e.a_2.a(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    public final void refreshPageLabel(int position) {
        String title = getString(R.string.general_page) + " " + String.valueOf(position + 1) + " " + getString(R.string.general_of) + " " + scanNode.getPageCount();
        positionText.setText(title);
    }

    public void deleteScanPage(ScanApp app, int position, DialogInterface dialog, int which) {//btnPositive
        scanNode.removePage(app, position);
        if (scanNode.getPageCount() == 0) {
            //the last page is gone, so the whole scan is removed from its folder
            Folder folder = documentTree.folder;
            Integer nodeId = scanNode.id;
            for (int i = 0; i < folder.pages.size(); i++) {
                if (folder.pages.get(i).id.equals(nodeId)) {
                    folder.pages.remove(i).delete(app);
                    break;
                }
            }
            scanNode.delete(app);
            deleteProgressDialog = new LoadingDialogFragment();
            deleteProgressDialog.E0(A(), deleteProgressDialog.getClass().getName());
            (new Thread(() -> finishDeletion(app))).start();
        } else {
            if (thumbAdapter.selectedPosition == thumbAdapter.a() - 1 && thumbAdapter.selectedPosition > 0) {
                --thumbAdapter.selectedPosition;
            }
            // Drop the stored size of the removed page
            if (position < pageSizes.size()) {
                pageSizes.remove(position);
            }
            // Refresh the thumbnail adapter
            thumbAdapter.a_5.e(position, 1);
            // Refresh the full preview adapter
            fullSizeAdapter.a_5.e(position, 1);
            // Force selection of one of the images after deletion
            thumbAdapter.d(thumbAdapter.selectedPosition);
            currentPosition = thumbAdapter.selectedPosition;
            refreshPageLabel(currentPosition);
        }
    }

    public void finishDeletion(ScanApp app) {
        FileTreeNode node = app.rootNode.findNode(app, documentTree.folder.primaryKey, true, true, false);
        if (node != null) {
            node.getChildren(app);
        }
        //following code should be executed on ui thread -- so use Handler
        new Handler(Looper.getMainLooper()).post(() -> {
            deleteProgressDialog.A0();
            deleteProgressDialog = null;
            onBackPressed();
        });
    }

    public void openAdjustments(Animation anim, View view) {
        view.startAnimation(anim);
        Intent intent = new Intent(ScanEditorActivity.this, AdjustmentsActivity.class);
        intent.putExtra("scan_img_for_edit", scanNode.pages.get(currentPosition));
        startActivityForResult(intent, 160);
    }

    public void openMarkup(Animation anim, View view) {
        view.startAnimation(anim);
        Intent intent = new Intent(ScanEditorActivity.this, MarkupActivity.class);
        intent.putExtra("scan_img_for_edit", scanNode.pages.get(currentPosition).id);
        intent.putExtra("node_for_edit", scanNode.id);
        startActivityForResult(intent, 176);
    }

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
                    signStamp.rotation = 0;
                    signStamp.bounds = new android.graphics.Rect(0, 0, minSignatureSideLength, minSignatureSideLength);
                } catch (Exception e) {
                }
                signDialog = new SignatureCreatorFragment(minSignatureSideLength, this);
                signDialog.E0(A(), signDialog.getClass().getName());
            }
        }
    }

    public final void releaseResources() {
        c_2 toClose;
        if (exportDialog != null) {
            toClose = exportDialog;
            toClose.A0();
            exportDialog = null;
        }
        if (ocrDialog != null) {
            toClose = ocrDialog;
            toClose.A0();
            ocrDialog = null;
        }
        if (signDialog != null) {
            toClose = signDialog;
            toClose.A0();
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
        if (deleteProgressDialog != null) {
            toClose = deleteProgressDialog;
            toClose.A0();
            deleteProgressDialog = null;
        }
    }

    public final void loadInterstitialAd() {
        final ScanApp scanApp = (ScanApp)getApplication();
        if (!scanApp.isPremium() && !scanApp.isAdFree()) {
            return;
        }
        if (interstitialAd != null) {
            hk2 adState = interstitialAd.a;
            boolean loading = false;
            try {
                if (adState.e != null) {
                    loading = adState.e.x();
                }
            } catch (RemoteException e) {
                q.V4("#007 Could not call remote method.", e);
            }
            if (loading) {
                return;// an ad is already loading
            }
        }
        interstitialAd = new d.d.b.a.a.j(this);
        interstitialAd.c("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.b(new d.d.b.a.a.c_2() {
                    @Override
                    public void f() {
                        scanApp.adTimestamp = scanApp.isPremium() ? 
                                AppUtils.currentTimestamp()
                                : scanApp.adTimestamp;
                        scanApp.adCounter = scanApp.isAdFree() ?
                                0
                                : scanApp.adCounter;
                        interstitialAd.e();
                    }
                });
        interstitialAd.a(new e_2.a_2().a());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_editor);
        ScanApp appInstance = (ScanApp) getApplication();

        pageSizes = new ArrayList<>();
        int nodeId = getIntent().getIntExtra("node_for_edit", -1);
        if (nodeId != -1) {
            if (appInstance.scanStorage == null) {
                appInstance.initScanStorage();
            }
            if (appInstance.settings == null) {
                appInstance.initSettings();
            }
            if (appInstance.rootNode == null) {
                appInstance.initRootNode();
            }
            FileTreeNode node = appInstance.rootNode != null ? 
                    appInstance.rootNode.findNode(appInstance, nodeId, true, false, true) 
                    : null;
            if (node != null) {
                documentTree = node;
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

            if (app.settings.isOcrEnabled()) {
                Intent intent = new Intent(this, OCRRecognizerActivity.class);
                intent.putExtra("scan_img_for_edit", scanNode.getPage(currentPosition));
                startActivity(intent);
            } else {
                ocrDialog = new PremiumPromoFragment(app);
                ocrDialog.E0(A(), ocrDialog.getClass().getName());
            }
        });

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(0xFFFFFFFF);
        toolbar.setTitle(scanNode.name);
        I(toolbar);

        if (F() != null) {
            F().m(true);
            F().n(true);
            F().o(R.drawable.ic_arrow_back);
        }
        toolbar.setOnClickListener(view -> {
            AppUtils.showRenameDialog(this, scanNode, this);
        });

        b_2 loaderCallback = new b_2(this) {
            @Override
            public void a(int status) {
                super.a(status);
                switch (status) {
                    // When OpenCV manager is connected
                    case 0:
                        currentPosition = 0;

                        thumbnailList = findViewById(R.id.recyclerView_thumb_photos);
                        thumbnailList.setHasFixedSize(false);
                        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(ScanEditorActivity.this, LinearLayoutManager.HORIZONTAL, false);
                        thumbnailList.setLayoutManager(horizontalLayoutManager);
                        thumbAdapter = new ScanThumbAdapter(ScanEditorActivity.this, scanNode.pages);
                        thumbAdapter.listener = ScanEditorActivity.this;
                        // Set the thumbnail adapter on the horizontal list
                        thumbnailList.setAdapter(thumbAdapter);
                        // 1. Get ItemTouchHelper.SimpleCallback class as parameter and
                        // 2. Use its touch helper methods to customize drag and swipe options.
                        DragViewHolder dragViewHolder = new DragViewHolder(thumbAdapter);
                        n itemTouchHelper = new n(dragViewHolder);
                        // 3. Attach the touch helper to the RecyclerView
                        itemTouchHelper.i(thumbnailList);
                        // Selected photo of the documents
                        positionText = findViewById(R.id.textView_photo_position);
                        refreshPageLabel(currentPosition);

                        // ViewPager2
                        viewPager = findViewById(R.id.viewPager_scan_full_size);
                        viewPager.c.a.add(new PageChangeCallback(
                                ScanEditorActivity.this
                        ));
                        fullSizeAdapter = new ScanPreviewAdapter(scanNode, ScanEditorActivity.this);
                        viewPager.setAdapter(fullSizeAdapter);
                        viewPager.c(currentPosition, true);
                        break;

                    default:
                        break;
                }
            }
        };
        if (!w3.r()) {
            Log.d("OpenCV", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            w3.q("4.3.0", getApplicationContext(), loaderCallback);
        } else {
            Log.d("OpenCV", "OpenCV library found inside package. Using it!");
            loaderCallback.a(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_general_pict, menu);

        MenuItem exportMenuItem = menu.findItem(R.id.menuItem);
        Drawable exportIcon = b.k.e.a_2.e(this, R.drawable.ic_export);
        if (exportIcon != null) {
            exportIcon.setTint(0xFFFFFFFF);
            exportMenuItem.setIcon(exportIcon);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // Handle item selection
        ScanApp app = (ScanApp) getApplication();
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        if (itemId == R.id.menuItem) {//Export button
            if (!hasStoragePermissions()) {
                b.k.d.a_2.n(this, storagePermissions, 224);//responce handled in onRequestPermissionsResult
                return false;
            }
            ArrayList<FileTreeNode> chosenDocuments = new ArrayList<>();
            chosenDocuments.add(new FileTreeNode(scanNode, app));
            if (chosenDocuments.size() > 0) {
                exportDialog = new ExportDialog(chosenDocuments);
                firstStart = true;
                app.adCounter++;
                loadInterstitialAd();
                exportDialog.E0(A(), exportDialog.getClass().getName());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode
            , String[] permissions
            , int[] grantResults) {
        if (permissions.length == 0) {
            return;
        }
        ScanApp app = (ScanApp) getApplication();
        if (requestCode == 224) {
            if (hasStoragePermissions()) {
                ArrayList<FileTreeNode> chosenDocuments = new ArrayList<>();
                chosenDocuments.add(new FileTreeNode(scanNode, app));
                if (chosenDocuments.size() > 0) {
                    exportDialog = new ExportDialog(chosenDocuments);
                    app.adCounter++;
                    loadInterstitialAd();
                    exportDialog.E0(A(), exportDialog.getClass().getName());
                }
            } else {
                AppUtils.showToast(this, R.string.app_storage_access_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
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
        if(firstStart) {
            firstStart = false;
            return;
        }
        ScanApp app = (ScanApp) getApplication();
        if(app.isLockAvailable() && app.lockEnabled) {
            Intent i = new Intent(ScanEditorActivity.this, AppLockActivity.class);
            i.putExtra(Intent.EXTRA_KEY_EVENT, 0);
            i.putExtra(Intent.EXTRA_INITIAL_INTENTS, 1);
            startActivity(i);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadInterstitialAd();
    }

    @Override
    public void onStop() {
        releaseResources();
        super.onStop();
        if (interstitialAd != null) {
            interstitialAd.b(null);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        if (deleteProgressDialog != null) {
            AppUtils.showToast(this, R.string.scan_editor_deleting_in_progress, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        currentPosition = thumbAdapter.selectedPosition;

        // Update dimensions of the items in the preview
        if (fromPosition < pageSizes.size() && toPosition < pageSizes.size()) {
            Size savedSize = new Size(pageSizes.get(toPosition).getWidth(), pageSizes.get(toPosition).getHeight());
            pageSizes.set(toPosition, new Size(pageSizes.get(fromPosition).getWidth(), pageSizes.get(fromPosition).getHeight()));
            pageSizes.set(fromPosition, savedSize);
        }

        refreshPageLabel(currentPosition);
        fullSizeAdapter.a_5.c(fromPosition, toPosition);
    }

    @Override
    public void onItemSelected(View itemView, int position) {
        // Only select positions that still hold a page
        if (position < scanNode.getPageCount() && scanNode.getPage(position) != null) {
            currentPosition = position;
            viewPager.c(position, true);
        }
    }

    @Override
    public void onItemClick(View itemView, int position) {
        Intent intent = new Intent(ScanEditorActivity.this, ScannerActivity.class);
        intent.putExtra("node_for_add", scanNode.id);
        startActivityForResult(intent, 208);
    }

    @Override
    public void onDeleteClick(View photofileNameView, int position) {
        ScanApp app = (ScanApp) getApplication();
        b.b.k.i.a_2 alertDialog = new b.b.k.i.a_2(this);
        alertDialog.f(R.string.mini_editor_delete_scan_photo_title).b(R.string.mini_editor_delete_scan_photo_message).c(R.string.general_cancel, null);
        alertDialog.d(R.string.general_delete, (dialog, which) -> {
            deleteScanPage(app, position, dialog, which);
        });
        alertDialog.a().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ocrDialog != null && ocrDialog.billingClient != null) {
            if (!ocrDialog.billingClient.k(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
        }
        // activityResult from scanner
        if (requestCode == 208 && resultCode == RESULT_OK) {
            refreshPageLabel(currentPosition);
            thumbAdapter.a_5.b();
            fullSizeAdapter.a_5.b();
        }
        // activityResult from Markup and SignEditor
        if ((requestCode == 176 || requestCode == 192) && resultCode == RESULT_OK) {
            thumbAdapter.d(currentPosition);
            fullSizeAdapter.d(currentPosition);
        }

        if (requestCode == 160 && resultCode == RESULT_OK) {
            if (data != null) {//called from Adjustments
                ScanPage page = data.getParcelableExtra("scan_img_for_edit");
                if (page != null) {
                    scanNode.pages.set(currentPosition, page);
                    page.save((ScanApp) getApplication());
                    thumbAdapter.d(currentPosition);
                    fullSizeAdapter.d(currentPosition);
                }
            }
        }
    }

    @Override
    public void onResult(Object[] data) {
        if (data.length == 0) {
            return;
        }
        if (data.length < 2) {
            return;
        }
        byte task = (byte) (data[0]);

        if (task == 2) {//triggered by onResult called from SignatureCreatorFragment
            if (signDialog != null) {
                signDialog.A0();
                signDialog = null;
            }

            ScanPage page = scanNode.getPage(currentPosition);
            if (page == null) {
                return;
            }

            Bitmap decodedImage = (Bitmap) data[1];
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
            if (!name.isEmpty()) {
                scanNode.name = name;
            }
            scanNode.save((ScanApp) getApplication(), false);
            toolbar.setTitle(name);
        }
    }
}

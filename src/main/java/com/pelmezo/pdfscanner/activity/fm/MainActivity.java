/*
 * Shows one folder of the scan file tree as a grid and lets the user start a scan and create,
 * rename, move, delete or export items. Items can be handled one at a time from a long-press
 * context menu, or several at once in an edit mode that has its own toolbar. onCreate rebuilds
 * application state when needed, works out which folder to show from the intent's node path, wires
 * up the views and keeps scanning disabled until OpenCV reports a successful load. Dialogs opened
 * through AppUtils report back to onResult as an Object array whose first element is an event
 * byte, and the tree and adapter are updated from there. Edit mode is kept in step across
 * editMode, adapter.selectionMode and the support action mode, and updateToolbarState,
 * updateActionButtons and updateEmptyHint redraw the screen from that state.
 */
package com.pelmezo.pdfscanner.activity.fm;

import app.util.AppUtils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.PremiumPromoActivity;
import com.pelmezo.pdfscanner.activity.editor.ScanEditorActivity;
import com.pelmezo.pdfscanner.activity.scanner.ScannerActivity;
import com.pelmezo.pdfscanner.activity.settings.AppLockActivity;
import com.pelmezo.pdfscanner.activity.settings.SettingsActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import app.fm.adapter.FmNodeAdapter;
import app.export.ExportDialog;
import app.folder.FileTreeNode;
import app.folder.Folder;
import app.ui.dialog.RateAppDialogFragment;
import app.util.Callback;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The activity serves as the adapter's action listener, the support action mode callback and the
 * dialog result Callback, so dialogs and the adapter call back into onResult and the action mode
 * methods below.
 */
public class MainActivity extends AppCompatActivity implements FmNodeAdapter.NodeActionListener, androidx.appcompat.view.ActionMode.Callback, Callback {

    // Current tree level
    public FileTreeNode currentNode;
    /**
     * Folder ids from the root down to currentNode, taken from the "node_path" extra. An empty
     * list means the root is shown, which hides the back arrow, shows the settings item and starts
     * new scans without a save destination.
     */
    public ArrayList<Integer> nodePath;
    // Selected item in current tree level
    public int currentPosition;

    // Scanner activity button
    public ImageButton newScanButton;

    // File-system recycler view
    public RecyclerView recyclerView;
    // File-system view adapter
    public FmNodeAdapter adapter;

    // Empty folder text
    public ImageView emptyHintImage;
    public TextView emptyHintText;
    public TextView emptyHintDesc;

    // Storage access permissions
    public final String[] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // Menu
    public Menu optionsMenu;

    // Editor
    public Button exportButton;
    public Button moveButton;
    public Button deleteButton;
    /**
     * True while multi-select edit mode is active; updateToolbarState copies it into
     * adapter.selectionMode and swaps the scan button for the edit toolbar.
     */
    public boolean editMode;
    public LinearLayout editToolbar;

    /**
     * The running support action mode, or null. It is set in onCreateActionMode and
     * onPrepareActionMode and cleared in onDestroyActionMode, so callers check it for null before
     * finishing it.
     */
    public androidx.appcompat.view.ActionMode actionMode;

    /**
     * When true, the next onStart skips the app-lock check and clears the flag. It starts true, so
     * the first start after creation never shows the lock, and it is set again before Back and
     * before an export.
     */
    public boolean skipStartCheck = true;

    /**
     * Set by exportSelected so that the next refreshAds may load an interstitial; refreshAds
     * clears it whether or not an ad is due.
     */
    public boolean adPending = false;
    public InterstitialAd interstitialAd;
    public AdView adView;

    /*
    Edit mode toolbar
     */
    public final void exportSelected() {
        ScanApp app = (ScanApp)getApplication();
        ArrayList<FileTreeNode> exported = new ArrayList<>();
        ArrayList<Integer> items = adapter.getSelectedPositions();
        // With a multi-selection only documents are exported and folders are dropped without
        // notice. For example, selecting position 0 (a folder) and position 2 (a document) exports
        // only the document at 2.
        if (items.size() > 0) {
            // Check if selected items not folders
            for(int i = 0; i < items.size(); i++) {
                FileTreeNode node = currentNode.getChildren(app).get(items.get(i));
                if(!node.isFolder()) {
                    exported.add(node);
                }
            }
        } else {
            // With no selection the call comes from the context menu, which offers export only for
            // documents, so currentPosition names the long-pressed child.
            exported.add(currentNode.getChildren(app).get(currentPosition));
        }

        // If every selected item was a folder the list is empty, so no dialog or ad bookkeeping
        // happens, but edit mode is still left below.
        if (exported.size() > 0) {
            ExportDialog exportDialog = new ExportDialog(exported);

            adPending = true;

            // Next activity change shouldn't be intercepted
            skipStartCheck = true;

            // The counter is raised before refreshAds so that isInterstitialDue sees this export;
            // it goes back to zero only when an interstitial actually loads.
            app.adCounter++;
            refreshAds();

            exportDialog.show(getSupportFragmentManager(), ExportDialog.class.getName());
        }

        // Switch from edit mode
        adapter.selectionMode = false;
        // Edit mode is left whether or not anything was exported. Finishing the action mode also
        // runs onDestroyActionMode, which redraws again.
        editMode = false;
        adapter.refresh();

        if(actionMode != null) {
            actionMode.finish();
        }

        updateActionButtons();
        updateToolbarState();
        adapter.notifyDataSetChanged();
    }

    /*
    Edit mode toolbar
     */
    public final void deleteSelected() {
        // The selected positions go to the delete dialog with this activity as its Callback; the
        // confirmed positions come back to onResult as event -1.
        AppUtils.showDeleteDialog(this, adapter.getSelectedPositions(), this);
    }

    /*
    Edit mode toolbar
     */
    public final void moveSelected() {
        ScanApp app = (ScanApp)getApplication();
        ArrayList<FileTreeNode> moved = new ArrayList<>();

        // Check if no items selected then put selected item in array
        ArrayList<Integer> items = adapter.getSelectedPositions();
        // Uses the same selection rule as export, but folders are kept: the selected positions if
        // there are any, otherwise the long-pressed child at currentPosition.
        if (items.size() > 0) {
            for(int i = 0; i < items.size(); i++) {
                moved.add(currentNode.getChildren(app).get(items.get(i)));
            }
        } else {
            moved.add(currentNode.getChildren(app).get(currentPosition));
        }

        Intent moveNodeActivity = new Intent(this, MoveItemsActivity.class);
        moveNodeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The receiving activity gets the node list under "moving" and the id of the folder the
        // nodes leave under "from_id".
        moveNodeActivity.putExtra("moving", moved);
        moveNodeActivity.putExtra("from_id", currentNode.getItemId());

        // The action mode is closed before leaving, and onResume resets edit mode again when this
        // screen returns.
        if(actionMode != null) {
            actionMode.finish();
        }

        startActivity(moveNodeActivity);
    }

    @Override
    public void onBackPressed() {
        // In edit mode Back only leaves edit mode and redraws, and the activity stays open.
        // Otherwise skipStartCheck is set first so the next onStart skips the app lock.
        if (editMode) {
            editMode = false;
            adapter.selectionMode = false;
            adapter.refresh();
            updateToolbarState();
            adapter.notifyDataSetChanged();
            return;
        }
        skipStartCheck = true;
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final ScanApp app = (ScanApp)getApplication();

        editMode = false;
        // -1 means no child has been chosen yet; the context menu and single-item actions depend
        // on currentPosition being set to a valid child before they run.
        currentPosition = -1;

        Bundle intentExtras = getIntent().getExtras();

        // Reload application state if it was lost
        if (app.databaseHelper == null) {
            // The application object can outlive or lose this state, so the database, settings and
            // root node are rebuilt here before any access to the tree.
            app.initDatabase();
        }

        if (app.settings == null) {
            app.initSettings();
        }

        if (app.rootNode == null) {
            app.loadRootNode();
        }

        // Get parameters
        if (intentExtras != null) {
            if (currentNode == null) {
                // The walk below takes each id in nodePath in turn and steps into the matching
                // child folder one level deeper. An id with no matching folder leaves the walk at
                // the same level. Example: path [4, 9] goes root, then folder 4, then its child
                // folder 9.
                nodePath = intentExtras.containsKey("node_path") ? intentExtras.getIntegerArrayList("node_path") : new ArrayList<Integer>();
                if (intentExtras.containsKey("node_id")) {
                    Integer node_id = intentExtras.getInt("node_id");
                    if (nodePath.size() > 0) {
                        FileTreeNode root = app.rootNode;
                        for (int i = 0; i < nodePath.size(); i++) {
                            for (int iChild = 0; iChild < root.getChildren(app).size(); iChild++) {
                                FileTreeNode child = root.getChildren(app).get(iChild);
                                if (child.getItemId().equals(nodePath.get(i)) && child.isFolder()) {
                                    root = child;
                                    break;
                                }
                            }
                        }
                        // After the path walk, node_id is looked up among the children of the
                        // resolved folder. If node_id is not a child folder there, the path folder
                        // itself is shown.
                        currentNode = root;
                        for (int i = 0; i < root.getChildCount(); i++) {
                            FileTreeNode child = root.getChildren(app).get(i);
                            if ((child.getItemId().equals(node_id) && child.isFolder())) {
                                currentNode = child;
                                break;
                            }
                        }
                    } else {
                        // With node_id but an empty path, and also with no node_id at all, the
                        // root is shown.
                        currentNode = app.rootNode;
                    }
                } else {
                    currentNode = app.rootNode;
                }
            }
        } else {
            if (currentNode == null) {
                currentNode = app.rootNode;
                nodePath = new ArrayList<>();
            }
        }

        // Animation
        final Animation PUSHED_BUTTON_ANIM = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.alpha_blink);

        emptyHintImage = findViewById(R.id.imageView_empty_hint);
        // The hints start hidden, and updateEmptyHint below shows them only when the folder has no
        // children.
        emptyHintImage.setVisibility(View.INVISIBLE);
        emptyHintText = findViewById(R.id.textView_empty_hint);
        emptyHintText.setVisibility(View.INVISIBLE);
        emptyHintDesc = findViewById(R.id.textView_empty_hint_desc);
        emptyHintDesc.setVisibility(View.INVISIBLE);

        newScanButton = findViewById(R.id.btn_new_scan);
        // The handler reads nodePath and currentNode at tap time, after they were resolved above.
        newScanButton.setOnClickListener(view -> {
            view.startAnimation(PUSHED_BUTTON_ANIM);
            Intent scannerIntent = new Intent(this, ScannerActivity.class);
            // A save destination is sent only below the root; at the root the scanner gets no
            // "node_save_dst" extra.
            if (nodePath.size() > 0) {
                // Save destination (where to save the scan)
                scannerIntent.putExtra("node_save_dst", currentNode.getItemId());
            }
            startActivity(scannerIntent);
        });

        editToolbar = findViewById(R.id.layout_edit_toolbar);
        editToolbar.setVisibility(View.GONE);

        exportButton = findViewById(R.id.btn_export);
        exportButton.setOnClickListener(view -> exportSelected());

        // The move button uses the layout id btn_cancel.
        moveButton = findViewById(R.id.btn_cancel);
        moveButton.setOnClickListener(view -> moveSelected());

        deleteButton = findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(view -> deleteSelected());

        adView = findViewById(R.id.view_ad);

        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(currentNode.folder.name);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Below the root the toolbar shows a back arrow. onOptionsItemSelected routes its
            // android.R.id.home click to onBackPressed.
            if (nodePath.size() > 0) {
                // Set back arrow in toolbar
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            } else {
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
        }
        // optionsMenu is still null at this point, so only the hint views change;
        // onCreateOptionsMenu sets the edit item's visibility itself.
        updateEmptyHint();

        // Setup tree view
        setupRecyclerView();

        // Handle other intents
        if (intentExtras != null) {
            // Open node in editor
            if (intentExtras.containsKey("node_for_edit")) {
                Intent editorIntent = new Intent(this, ScanEditorActivity.class);
                editorIntent.putExtra("node_for_edit", intentExtras.getInt("node_for_edit"));
                // An editor request starts the editor with request code 160 and returns at once.
                // This skips the promo and rate checks and the OpenCV setup below.
                startActivityForResult(editorIntent, 160);
                return;
            }

            // Subscription expired: show premium promo
            if (intentExtras.containsKey("app_launch_sub_state") && app.settings.isFirstLaunch()) {
                // On a first launch that carries a subscription state, flag bit 2 is cleared and
                // saved before the promo opens. The return below keeps the rate dialog from also
                // showing.
                app.settings.flags.setBit(2, false);
                app.settings.saveTo(this);

                startActivity(new Intent(this, PremiumPromoActivity.class));

                return;
            }

            // Show rate app dialog once
            if (intentExtras.containsKey("app_launch_sub_state") && (!app.settings.isFirstLaunch() && !app.settings.flags.getBit(3))) {
                // The setting is saved before the dialog is shown, so it is persisted even if the
                // dialog is never completed. The condition also requires flag bit 3 to be unset.
                app.settings.setRated(true);
                app.settings.saveTo(this);

                new RateAppDialogFragment(app).
                        show(getSupportFragmentManager(), RateAppDialogFragment.class.getName());
            }
        }

        // Disable new scan button and recyclerview while OpenCV is loading
        recyclerView.setEnabled(false);
        // Both views are re-enabled only by a SUCCESS status in the callback below; any other
        // status leaves them disabled.
        newScanButton.setEnabled(false);

        // Restore recycler view and new scan button when opencv initialize
        BaseLoaderCallback openCVInitCallback = new BaseLoaderCallback(this) {
            @Override
            public void onManagerConnected(int status) {
                // The base class handles statuses other than SUCCESS; only SUCCESS enables the
                // views here.
                super.onManagerConnected(status);
                if (status == LoaderCallbackInterface.SUCCESS) {
                    newScanButton.setEnabled(true);
                    recyclerView.setEnabled(true);
                }
            }
        };

        // Init opencv
        if(!OpenCVLoader.initDebug()) {
            // The bundled library was not found, so loading goes through the OpenCV Manager
            // asynchronously and the views stay disabled until it connects.
            Log.d("OpenCV", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("4.3.0", this.getApplicationContext(), openCVInitCallback);
        } else {
            Log.d("OpenCV", "OpenCV library found inside package. Using it!");
            // The bundled library loaded, so the callback is called directly and the views are
            // enabled again before onCreate returns.
            openCVInitCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The menu is kept so that updateEmptyHint can toggle the edit item after children are
        // added or removed.
        optionsMenu = menu;

        MenuItem menuItemNewFolder = menu.findItem(R.id.menuItem_newFolder);
        // The new-folder icon is wrapped before it is tinted, while the settings icon below is
        // tinted directly.
        Drawable newFolderIcon = AppUtils.wrapDrawable(menuItemNewFolder.getIcon());
        newFolderIcon.setTint(ContextCompat.getColor(this.getApplicationContext(), R.color.color_toolbar_btn_tint));
        menuItemNewFolder.setIcon(newFolderIcon);

        MenuItem menuItemEdit = menu.findItem(R.id.menuItem_edit);
        // Edit is hidden in an empty folder because there is nothing to select.
        if (currentNode.getChildCount() == 0) {
            menuItemEdit.setVisible(false);
        } else {
            menuItemEdit.setVisible(true);
        }

        MenuItem menuItemSettings = menu.findItem(R.id.menuItem_settings);
        Drawable settingsIcon = menuItemSettings.getIcon();
        settingsIcon.setTint(ContextCompat.getColor(this.getApplicationContext(), R.color.color_toolbar_btn_tint));
        menuItemSettings.setIcon(settingsIcon);

        // Settings is offered only at the root folder.
        if (nodePath.size() > 0) {
            menuItemSettings.setVisible(false);
        } else {
            menuItemSettings.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up arrow acts like Back, including leaving edit mode. There is no return here,
            // so the call still reaches super below.
            onBackPressed();
        }

        if (id == R.id.menuItem_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == R.id.menuItem_edit) {
            // editMode is set first so that updateToolbarState turns on adapter.selectionMode and
            // shows the edit toolbar. The action mode started last supplies the cancel item.
            editMode = true;
            adapter.refresh();
            updateToolbarState();
            updateActionButtons();
            adapter.notifyDataSetChanged();
            // Start action mode
            startSupportActionMode(this);
            return true;
        }

        if (id == R.id.menuItem_newFolder) {
            // Passing a null folder makes this a create dialog; the new name comes back to
            // onResult as event 0.
            AppUtils.showFolderDialog(this, null, this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Runs on every resume: it reloads the banner and acts on any adPending flag left by an
        // export.
        refreshAds();

        if (adapter != null) {
            // When the activity returns, edit mode is dropped and the children are re-sorted by
            // label before the grid is redrawn.
            adapter.selectionMode = false;
            editMode = false;
            if (actionMode != null) {
                actionMode.finish();
            }
            updateToolbarState();
            Collections.sort(currentNode.children, FileTreeNode::compareNodesByLabel);
            adapter.notifyDataSetChanged();
        } else {
            setupRecyclerView();
        }
        if (!hasStoragePermission()) {
            // The request code 0xB0 is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions, 0xB0);
        }
        super.onResume();
    }

    public final boolean hasStoragePermission() {
        // Becomes false as soon as any one permission is not granted.
        boolean result = true;
        for (String s : permissions) {
            if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
        }
        return result;
    }

    public final void setupRecyclerView() {
        // The adapter and the RecyclerView are each created only once, so later calls only redraw
        // the toolbar state.
        if (adapter == null) {
            adapter = new FmNodeAdapter((ScanApp) getApplication(),
                    currentNode,
                    this);
        }
        if (recyclerView == null) {
            recyclerView = findViewById(R.id.recyclerView_fm);
            recyclerView.setHasFixedSize(false);
            // Registering the list means a long press opens onCreateContextMenu.
            registerForContextMenu(recyclerView);

            // Column count depends on screen width
            int spanCount = 3;
            DisplayMetrics dm = AppUtils.getDisplayMetrics(this);
            // Portrait always uses 3 columns. In landscape the width in density-independent units
            // is divided by 150. Example: width 2400 px at xdpi 480 gives 480/160 = 3, then 2400/3
            // = 800, then 800/150 = 5.33, so 5 columns.
            if (dm.widthPixels > dm.heightPixels) {
                double widthUnits = Math.round(dm.widthPixels / (dm.xdpi / DisplayMetrics.DENSITY_DEFAULT)) / 150.0;
                // A width of 150 units or less keeps the default of 3.
                if (widthUnits > 1.0) {
                    spanCount = (int) Math.floor(widthUnits);
                }
            }

            recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
            recyclerView.setAdapter(adapter);
        }
        updateToolbarState();
    }

    /*
    Handle ItemMenu item clicks
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ScanApp app = (ScanApp)getApplication();
        // These ids are the ones added in onCreateContextMenu: 187 move, 170 rename, 221 delete,
        // 204 export. Cancel (238) has no case and just closes the menu.
        switch (item.getItemId()) {
            case 187: {
                moveSelected();
                break;
            }
            case 170: {
                FileTreeNode node = currentNode.getChildren(app).get(currentPosition);
                // A document is renamed through its first document and a folder through the folder
                // dialog; either way the new name comes back to onResult as event 1.
                if(node.isDocument()) {
                    AppUtils.showRenameDialog(this, node.documents.get(0), this);
                } else {
                    AppUtils.showFolderDialog(this, node.folder, this);
                }
                break;
            }
            case 221: {
                // A single delete is wrapped in a list so that onResult handles it on the same
                // event -1 path as a multi-delete.
                ArrayList<Integer> array = new ArrayList<>();
                array.add(currentPosition);
                AppUtils.showDeleteDialog(this, array, this);
                break;
            }
            case 204: {
                exportSelected();
                break;
            }
        }
        return true;
    }

    /*
    Initialize context menu when one item selected
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Requires currentPosition to already name a valid child of currentNode.
        menu.setHeaderTitle(currentNode.getChildren((ScanApp)getApplication()).get(currentPosition).getName());
        // The order value goes up with each item added, so menu order follows insertion. Without
        // the document-only export item, delete and cancel move up one slot.
        int localizer = 0;
        menu.add(0, 170, localizer++, R.string.general_rename);
        menu.add(0, 187, localizer++, R.string.general_move);
        if (currentNode.getChildren((ScanApp)getApplication()).get(currentPosition).isDocument()){
            menu.add(0, 204, localizer++, R.string.general_export);
        }
        menu.add(0, 221, localizer++, R.string.general_delete);
        menu.add(0, 238, localizer, R.string.general_cancel);
    }

    @Override
    public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
        // Runs however the action mode ends (cancel item, Back or finish()), so it is the common
        // place that clears actionMode and redraws.
        actionMode = null;
        if (editMode) {
            editMode = false;
        }
        adapter.refresh();
        updateToolbarState();
        updateActionButtons();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
        actionMode = mode;
        // The only item comes from menu_general_text and is relabelled as cancel;
        // onActionItemClicked handles it.
        mode.getMenuInflater().inflate(R.menu.menu_general_text, menu);
        MenuItem closeActionMode = menu.findItem(R.id.menuItem);
        closeActionMode.setTitle(R.string.general_cancel);
        return true;
    }

    @Override
    public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menuItem) {
            // Finishing the mode triggers onDestroyActionMode, which redraws the screen.
            editMode = false;
            actionMode = null;
            mode.finish();
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
        actionMode = mode;
        // Show current folder name as title
        mode.setTitle(currentNode.getName());
        // The platform close button is looked up by resource name in the android package, and the
        // null check covers the case where no view is found.
        View cActionModeCloseBtn = findViewById(Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android"));
        // Hide close button of ActionMode
        if (cActionModeCloseBtn != null) {
            cActionModeCloseBtn.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Repeats the column calculation from setupRecyclerView, then replaces the layout manager
        // so the new span count takes effect.
        int spanCount = 3;
        DisplayMetrics dm = AppUtils.getDisplayMetrics(this);
        if (dm.widthPixels > dm.heightPixels) {
            double widthUnits = Math.round(dm.widthPixels / (dm.xdpi / DisplayMetrics.DENSITY_DEFAULT)) / 150.0;
            if (widthUnits > 1.0) {
                spanCount = (int) Math.floor(widthUnits);
            }
        }

        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResult(Object[] results) {
        ScanApp app = (ScanApp)getApplication();
        try {
            // Every handled event needs at least an event byte and one value, so shorter arrays
            // are ignored.
            if (results.length == 0) {
                return;
            } else if (results.length < 2) {
                return;
            }
            // Event 0 is a new folder name, 1 is a rename of the child at currentPosition, and -1
            // is a list of deleted positions in the remaining elements.
            byte event = (byte) results[0];
            // New folder has been added
            if (event == 0) {
                String result = (String) results[1];
                // The new folder gets the current folder as its parent and the name typed in the
                // dialog.
                Folder folder = new Folder(result, currentNode.folder);
                currentNode.addFolder(app, folder);
                adapter.refresh();
                adapter.notifyDataSetChanged();
                updateEmptyHint();
            }
            // Node has been renamed
            if (event == 1) {
                String result = (String) results[1];
                boolean isFolder = currentNode.getChildren(app).get(currentPosition).isFolder();
                // The last argument tells rename the kind of node: 0 for a folder, 1 for a
                // document.
                currentNode.rename(app, result, currentPosition, (byte) (isFolder ? 0 : 1));
                adapter.refresh();
                adapter.notifyDataSetChanged();
            }
            // Nodes have been deleted
            if (event == -1) {
                ArrayList<Integer> nodeIDs = new ArrayList<>();
                for (int i = 1; i < results.length; i++) {
                    nodeIDs.add((int) results[i]);
                }
                // Positions are removed in reverse of the order the dialog reported them. When
                // they arrive in ascending order, the highest goes first, so the lower positions
                // still point at the same children. A full dataset change is then sent.
                if (nodeIDs.size() > 1) {
                    Collections.reverse(nodeIDs);
                    for(int i = 0; i < nodeIDs.size(); i++) {
                        currentNode.removeChild(app, nodeIDs.get(i));
                    }
                    adapter.selectionMode = false;
                    editMode = false;
                    adapter.refresh();
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    updateActionButtons();
                    updateToolbarState();
                    adapter.notifyDataSetChanged();
                } else if (nodeIDs.size() == 1) {
                    // A single removal notifies just that position, so the grid can animate the
                    // removed item.
                    currentNode.removeChild(app, nodeIDs.get(0));
                    adapter.selectionMode = false;
                    editMode = false;
                    adapter.refresh();
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    adapter.notifyItemRemoved(nodeIDs.get(0));
                    updateActionButtons();
                    updateToolbarState();
                }
            }
        } catch(Exception e) {
        }
    }

    /*
    Show app lock when returning to the app
     */
    @Override
    public void onStart() {
        super.onStart();

        // The flag is used up by this one start, so the next return to the activity checks the
        // lock again.
        if (skipStartCheck) {
            skipStartCheck = false;
            return;
        }

        ScanApp app = (ScanApp) getApplication();
        // The lock screen opens only when the app lock is enabled and the application has marked a
        // lock as required.
        if (app.isAppLockEnabled() && app.lockRequired) {
            Intent lockIntent = new Intent(this, AppLockActivity.class);
            lockIntent.putExtra(Intent.EXTRA_KEY_EVENT, 0);
            lockIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, 1);
            startActivity(lockIntent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (interstitialAd != null) {
            // The listener is cleared so that an interstitial finishing its load after the
            // activity stops is neither shown nor able to reset adCounter.
            interstitialAd.setAdListener(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array means the request was interrupted and is treated as
        // cancelled.
        if (permissions.length == 0) {
            return;
        }
        // The live permission state is re-checked here instead of reading grantResults.
        if (requestCode == 0xB0 && !hasStoragePermission()) {
            AppUtils.makeToast(this, R.string.app_storage_access_error, Toast.LENGTH_SHORT).show();
        }
    }

    public final void updateActionButtons() {
        int selected = 0;
        // Counts the checked flags; their indices are child positions of adapter.rootNode.
        for (int i = 0; i < adapter.checked.length; i++) {
            if(adapter.checked[i]) {
                ++selected;
            }
        }

        if (selected != 0) {
            moveButton.setEnabled(true);
            moveButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark));
            deleteButton.setEnabled(true);
            deleteButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));
            // Export is allowed only when no checked item is a folder. Example: three checked with
            // one folder enables move and delete but not export; two checked documents enable all
            // three.
            int folders = 0;
            for (int i = 0; i < adapter.checked.length; i++) {
                if(adapter.checked[i] && adapter.rootNode.getChildren(adapter.app).get(i).isFolder()) {
                    ++folders;
                }
            }

            if (folders == 0) {
                exportButton.setEnabled(true);
                exportButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark));
                // Returning skips the export-disabling lines below.
                return;
            }
        } else {
            moveButton.setEnabled(false);
            moveButton.setTextColor(Color.LTGRAY);
            deleteButton.setEnabled(false);
            deleteButton.setTextColor(Color.LTGRAY);
        }
        // Reached when nothing is selected or when the selection includes a folder.
        exportButton.setEnabled(false);
        exportButton.setTextColor(Color.LTGRAY);
    }

    public final void refreshAds() {
        ScanApp app = (ScanApp)getApplication();

        if (app.settings.isPremium() && adView != null) {
            adView.setVisibility(View.GONE);
        }

        if (!app.settings.isPremium()) {
            // Show interstitial after exporting
            if (adPending) {
                adPending = false;
                if (app.isInterstitialDue()) {
                    interstitialAd = new InterstitialAd(this);
                    interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // The counter is reset and the ad is shown only after it has loaded.
                            app.adCounter = 0;
                            interstitialAd.show();
                        }
                    });

                    AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    interstitialAd.loadAd(adRequest);
                }
            }

            if (adView != null) {
                // For non-premium users the banner is made visible and reloaded on every call.
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
            }
        }
    }

    public final void updateToolbarState() {
        // The adapter is refreshed before the visibility switch, so the grid reflects the current
        // children.
        adapter.refresh();

        if (editMode) {
            newScanButton.setVisibility(View.INVISIBLE);
            editToolbar.setVisibility(View.VISIBLE);
            emptyHintImage.setVisibility(View.INVISIBLE);
            emptyHintText.setVisibility(View.INVISIBLE);
            emptyHintDesc.setVisibility(View.INVISIBLE);
            // This is where adapter.selectionMode is brought in line with editMode; the other
            // paths call this method to keep the two in step.
            adapter.selectionMode = true;
        } else {
            newScanButton.setVisibility(View.VISIBLE);
            editToolbar.setVisibility(View.GONE);
            adapter.selectionMode = false;
            updateEmptyHint();
        }
    }

    public final void updateEmptyHint() {
        // The edit item is toggled only once the options menu exists; before that,
        // onCreateOptionsMenu sets it from the child count.
        if(currentNode.getChildCount() == 0) {
            emptyHintImage.setVisibility(View.VISIBLE);
            emptyHintText.setVisibility(View.VISIBLE);
            emptyHintDesc.setVisibility(View.VISIBLE);

            if (optionsMenu != null) {
                optionsMenu.findItem(R.id.menuItem_edit).setVisible(false);
            }
        } else {
            emptyHintImage.setVisibility(View.INVISIBLE);
            emptyHintText.setVisibility(View.INVISIBLE);
            emptyHintDesc.setVisibility(View.INVISIBLE);

            if (optionsMenu != null) {
                optionsMenu.findItem(R.id.menuItem_edit).setVisible(true);
            }
        }
    }
}

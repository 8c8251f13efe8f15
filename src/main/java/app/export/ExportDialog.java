/*
 * Shows an export sheet for choosing PDF or JPEG output, an optional PDF password, and a
 * destination from a horizontal option list. onCreateView wires the type rows, lock icon and
 * cancel button, and passes this fragment as the list adapter's listener. onOptionChosen then gets
 * the chosen ExportOption with the exported URIs and, for email or open-as, launches a chooser
 * before dismissing. selectedType and password are shared state: updateTypeSelection redraws from
 * selectedType and clears password when JPEG is chosen.
 */
package app.export;

import app.util.AppUtils;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.folder.FileTreeNode;
import app.share.adapter.ShareTypeAdapter;
import app.ui.dialog.LoadingDialogFragment;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.activity.editor.receiver.ExportChoiceReceiver;

import java.util.ArrayList;

public class ExportDialog extends DialogFragment implements ShareTypeAdapter.ShareTypeListener {

    /**
     * A shallow copy of the caller's list, kept across recreation under the "documents" key; its
     * size becomes export_count.
     */
    public ArrayList<FileTreeNode> documents;
    public LoadingDialogFragment loadingDialog;

    /**
     * 0 means PDF and 1 means JPEG, as set by the two type rows; updateTypeSelection treats any
     * nonzero value as JPEG.
     */
    public byte selectedType;
    public TextView pdfTypeLabel;
    public TextView jpgTypeLabel;
    public View pdfSelector;
    public View jpgSelector;

    /**
     * Shows whether a password is set; hidden while JPEG is selected.
     */
    public ImageView lockIcon;
    /**
     * Empty means no lock; savePassword sets it only from non-empty input, while toggleLock and a
     * switch to JPEG reset it.
     */
    public String password = "";

    // Stores the entered password and shows the lock as set
    public void savePassword(EditText passwordInput, View view, DialogInterface dialog, int which) {
        Context context = getActivity();
        if(context == null && getContext() != null) {
            context = getContext();
        }
        // A blank field leaves password and the lock look unchanged, so saving nothing acts like
        // cancelling.
        if(!passwordInput.getText().toString().isEmpty()) {
            password = passwordInput.getText().toString();
            // view is what toggleLock received, which is lockIcon itself when reached through its
            // click listener.
            view.setBackground(ContextCompat.getDrawable(context, R.drawable.ui_set_scan_lock_locked_shape));
            lockIcon.setImageDrawable(context.getDrawable(R.drawable.ic_lock_locked));
            lockIcon.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies the DialogAnimation style once the host activity exists; skipped when there is
        // no dialog or window.
        if(getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    /**
     * Works as a switch: with a password set, one tap clears it and restores the unlocked look
     * with no prompt; otherwise it opens a prompt whose Save button passes the field to
     * savePassword and whose Cancel leaves password empty.
     */
    public void toggleLock(View view) {
        Context context = getActivity();
        if(context == null && getContext() != null) {
            context = getContext();
        }
        if(!password.isEmpty()) {
            password = "";
            lockIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.ui_set_scan_lock_unlocked_shape));
            lockIcon.setImageDrawable(context.getDrawable(R.drawable.ic_lock_unlocked));
            lockIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimary)));
        } else {
            EditText passwordInput = new EditText(context);
            passwordInput.setTextSize(17);
            passwordInput.setTextColor(Color.BLACK);
            // The password variations mask typed characters and are combined with the text class
            // that every variation needs.
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
            LinearLayout dialogContainer = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            int margins = AppUtils.dpToPx(16);
            params.setMargins(margins, 0, margins, 0);
            passwordInput.setLayoutParams(params);
            dialogContainer.addView(passwordInput);
            AlertDialog exportLockDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.fm_export_set_lock_title)
                    .setMessage(R.string.fm_export_set_lock_message)
                    .setView(dialogContainer)
                    .setNegativeButton(R.string.general_cancel, null)
                    .setPositiveButton(R.string.general_save, (dialog, which) -> savePassword(passwordInput, view, dialog, which))
                    .create();
            exportLockDialog.show();
        }
    }

    /**
     * Choosing JPEG hides the lock and resets password and its look, so a password set while PDF
     * was active does not stay in effect out of sight.
     */
    public final void updateTypeSelection() {
        Context context = getActivity();
        if(context == null && getContext() != null) {
            context = getContext();
        }
        if(selectedType == 0) {
                pdfSelector.setVisibility(View.VISIBLE);
                pdfTypeLabel.setTextColor(Color.BLACK);
                jpgSelector.setVisibility(View.INVISIBLE);
                jpgTypeLabel.setTextColor(Color.LTGRAY);
                lockIcon.setVisibility(View.VISIBLE);
        } else {
                pdfSelector.setVisibility(View.INVISIBLE);
                pdfTypeLabel.setTextColor(Color.LTGRAY);
                jpgSelector.setVisibility(View.VISIBLE);
                jpgTypeLabel.setTextColor(Color.BLACK);
                lockIcon.setVisibility(View.GONE);
                password = "";
                lockIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.ui_set_scan_lock_unlocked_shape));
                lockIcon.setImageDrawable(context.getDrawable(R.drawable.ic_lock_unlocked));
                lockIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimary)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_export, container);
        if(getDialog() != null && getDialog().getWindow() != null) {
            // The title bar has to be removed before the dialog's content is set, which happens
            // after onCreateView returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // The type choice is not saved, so every new view, including one after recreation, starts
        // on PDF.
        selectedType = 0;
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                outRect.set(0, 0, 0, 0);
                // Every option item gets a 48 px right gap, in raw pixels rather than dp, and no
                // other offset.
                outRect.right += 24 * 2;
            }
        };
        Context context = getActivity();
        if(context == null && getContext() != null) {
            context = getContext();
        }
        RecyclerView menuList = (RecyclerView) view.findViewById(R.id.recyclerView_options);
        menuList.setHasFixedSize(false);
        // With a context a fresh horizontal LinearLayoutManager is used; without one, any manager
        // already set by the layout is cast and switched to horizontal, non-reversed.
        if(context != null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
            menuList.setLayoutManager(linearLayoutManager);
        } else if(menuList.getLayoutManager() != null) {
            LinearLayoutManager temp = (LinearLayoutManager) menuList.getLayoutManager();
            temp.setOrientation(RecyclerView.HORIZONTAL);
            temp.setReverseLayout(false);
            menuList.setLayoutManager(temp);
        }
        menuList.addItemDecoration(itemDecoration);
        // Only filled when a context exists; offers open_as, email and print in that order, with
        // this fragment as listener.
        if(context != null) {
            menuList.setAdapter(new ShareTypeAdapter(context, new ExportOption[]{
                ExportOption.open_as, ExportOption.email, ExportOption.print }, this));
        }
        LinearLayout setPdfType = (LinearLayout) view.findViewById(R.id.layout_pdf_type);
        setPdfType.setOnClickListener((view1 -> {
            selectedType = 0;
            updateTypeSelection();
        }));
        pdfTypeLabel = view.findViewById(R.id.textView_pdf_type);
        pdfSelector = view.findViewById(R.id.view_pdf_selector);
        LinearLayout setJpgType = (LinearLayout) view.findViewById(R.id.layout_jpg_type);
        setJpgType.setOnClickListener((view1 -> {
            selectedType = 1;
            updateTypeSelection();
        }));
        jpgTypeLabel = view.findViewById(R.id.textView_jpg_type);
        jpgSelector = view.findViewById(R.id.view_jpg_selector);
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener((v) -> dismiss());
        lockIcon = view.findViewById(R.id.imageView_set_scan_lock);
        lockIcon.setOnClickListener(this::toggleLock);
        // Must run last, since it reads every label, selector and lockIcon, which are only
        // assigned above.
        updateTypeSelection();
        return view;
    }

    public ExportDialog(ArrayList<FileTreeNode> documents) {
        this.documents = new ArrayList<>(documents);
    }

    // The system recreates the dialog with this constructor; the documents come back from the saved state
    public ExportDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the no-argument constructor leaves documents null until this restore.
        if(savedInstanceState != null) {
            documents = savedInstanceState.getParcelableArrayList("documents");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("documents", documents);
    }

    /**
     * Sends all URIs in one ACTION_SEND_MULTIPLE through a system chooser whose IntentSender fires
     * a broadcast to ExportChoiceReceiver when the user picks a target. Read permission on each
     * URI is also granted to every package that queryIntentActivities returns for the chooser
     * intent.
     */
    public final void shareOpenAs(Context context, ArrayList<Uri> uris) {
        Intent callbackIntent = new Intent(context, ExportChoiceReceiver.class);
        // Counts documents, not URIs: two three-page scans exported as JPEG give six URIs but an
        // export_count of 2.
        callbackIntent.putExtra("export_count", documents.size());
        // Request code 0 with FLAG_UPDATE_CURRENT makes both share paths reuse one PendingIntent,
        // each call replacing its extras with the latest count.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent openAsIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        openAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // selectedType 0 gives application/pdf; any other value gives image/jpeg.
        openAsIntent.setType(selectedType == 0 ? "application/pdf" : "image/jpeg");
        openAsIntent.putExtra(Intent.EXTRA_STREAM, uris);
        String openAsTitle = getString(R.string.general_open_as);
        Intent openAsPicker = Intent.createChooser(openAsIntent, openAsTitle, pendingIntent.getIntentSender());
        for(ResolveInfo activity : context.getPackageManager().queryIntentActivities(openAsPicker, PackageManager.MATCH_DEFAULT_ONLY)) {
            String packageName = activity.activityInfo.packageName;
            for(Uri uri : uris) {
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        context.startActivity(openAsPicker);
    }

    /**
     * Same receiver callback and permission grants as shareOpenAs, but the message/rfc822 type
     * points the chooser at email apps and the subject is the root folder name.
     */
    public final void shareByEmail(Context context, ArrayList<Uri> uris) {
        Intent callbackIntent = new Intent(context, ExportChoiceReceiver.class);
        callbackIntent.putExtra("export_count", documents.size());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.root_folder_name));
        emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
        emailIntent.setType("message/rfc822");
        Intent emailPicker = Intent.createChooser(emailIntent, context.getString(R.string.fm_export_email_throw_title), pendingIntent.getIntentSender());
        for(ResolveInfo activity : context.getPackageManager().queryIntentActivities(emailPicker, PackageManager.MATCH_DEFAULT_ONLY)) {
            String packageName = activity.activityInfo.packageName;
            for(Uri uri : uris) {
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        context.startActivity(emailPicker);
    }

    @Override
    public void onOptionChosen(ExportOption option, ArrayList uris) {
        if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if(uris.size() == 0) {
            return;
        }
        Context context = getActivity();
        if(context == null && getContext() != null) {
            context = getContext();
        }
        if(context == null) {
            return;
        }
        switch(option) {
            case gdrive: break;
            case box: break;
            case print: break;
            case icloud: break;
            case dropbox: break;
            case email: {
                shareByEmail(context, uris);
                break;
            }
            case open_as: {
                shareOpenAs(context, uris);
                break;
            }
        }
        dismiss();
    }

    public Thread exportThread;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // interrupt only sets the thread's flag; its work stops only where it checks that flag or
        // blocks interruptibly.
        if(this.exportThread != null && !this.exportThread.isInterrupted()) {
            this.exportThread.interrupt();
        }
    }
}

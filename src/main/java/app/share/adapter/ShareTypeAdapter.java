/*
 * RecyclerView adapter that lists export options as icon-and-label cells and starts the chosen
 * export on click. Binding maps each ExportOption to a string and a drawable resource. A click
 * goes through the listener, used as an ExportDialog: a running export thread is interrupted and
 * its loading dialog dismissed, stray .jpg and .pdf files are deleted from the cache, and then
 * either PrintActivity is opened with the documents' pages or a PdfExportTask runs on a new thread
 * and reports its result through the dialog's onOptionChosen.
 */
package app.share.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.activity.fm.PrintActivity;

import app.export.ExportDialog;
import app.export.ExportOption;
import app.export.PdfExportTask;
import app.folder.FileTreeNode;
import app.folder.Scan;
import app.folder.ScanPage;
import app.ui.dialog.LoadingDialogFragment;

import java.io.File;
import java.util.ArrayList;

public class ShareTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Context used while binding to resolve strings and drawables.
     */
    public Context context;
    /**
     * Options shown, one cell per element in array order; an adapter position indexes straight
     * into it.
     */
    public ExportOption[] shareTypes;
    /**
     * Click target; onClick does nothing while it is null and otherwise casts it to ExportDialog.
     */
    public ShareTypeListener listener;

    /**
     * Provide a reference to the view and content of each pages.
     */
    public class ShareTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView imageView;
        public TextView textView;

        public ShareTypeViewHolder(View view) {
            super(view);

            // define click listener for the ViewHolder's View.
            LinearLayout layoutView = (LinearLayout) view;
            // The root of cell_share_type is cast to LinearLayout, and the whole cell takes the
            // click.
            layoutView.setOnClickListener(this);
            imageView = view.findViewById(R.id.imageView_type);
            textView = view.findViewById(R.id.textView_type);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The option is read at the holder's current adapter position, so it matches the
                // clicked cell even after rebinding.
                ExportOption type = shareTypes[getAdapterPosition()];
                // The dialog's export thread, loading dialog, documents, selected type and
                // password drive everything below.
                ExportDialog dialog = (ExportDialog) listener;

                // Stop an export that is still running
                Thread exportThread = dialog.exportThread;
                // An export counts as running when a thread was stored and not yet interrupted; a
                // finished thread also counts, and interrupting a thread that is no longer alive
                // has no effect.
                boolean exportRunning = exportThread != null && !exportThread.isInterrupted();
                Context context = null;
                if (exportRunning) {
                    if (dialog.loadingDialog != null) {
                        dialog.loadingDialog.dismiss();
                        dialog.loadingDialog = null;
                    }
                    // The old thread is interrupted, not waited for; whether it stops depends on
                    // the task reacting to its interrupt flag.
                    dialog.exportThread.interrupt();
                }
                if (dialog.getActivity() != null) {
                    context = dialog.getActivity();
                }
                // The hosting activity is preferred and the fragment's own context is the
                // fallback; with neither, the click does nothing more.
                Context targetContext = context == null && dialog.getContext() != null ? dialog.getContext() : context;
                if (targetContext != null) {
                    // Remove images and documents left in the cache
                    File[] files = targetContext.getCacheDir().listFiles();
                    // listFiles returns null when the directory cannot be listed, and that case is
                    // skipped.
                    if (files != null) {
                        for (File file : files) {
                            if (file.getAbsolutePath().contains(".jpg") || file.getAbsolutePath().contains(".pdf")) {
                                file.delete();
                            }
                        }
                    }
                    // Printing exports nothing: it gathers the pages and hands them straight to
                    // PrintActivity.
                    if (type == ExportOption.print) {
                        ArrayList<ScanPage> pages = new ArrayList<>();
                        for (int i = 0; i < dialog.documents.size(); i++) {
                            // Folders are skipped, and from every other node only its first Scan
                            // is used; e.g. two such scans of 3 and 2 pages give a 5-page list,
                            // less any page for which getPage returns null.
                            if (!dialog.documents.get(i).isFolder()) {
                                Scan scan = dialog.documents.get(i).documents.get(0);
                                for (int j = 0; j < scan.getPageCount().intValue(); j++) {
                                    ScanPage page = scan.getPage(j);
                                    if (page != null) {
                                        pages.add(page);
                                    }
                                }
                            }
                        }
                        // With no pages the dialog stays open and nothing starts.
                        if (pages.size() != 0) {
                            Intent intent = new Intent(targetContext, PrintActivity.class);
                            intent.putExtra("scans", pages);
                            targetContext.startActivity(intent);
                            // The share dialog closes only after the print screen has been
                            // launched.
                            dialog.dismiss();
                        }
                    } else {
                        // The loading dialog is shown only when an activity is attached; it is
                        // stored on the dialog so the next click can dismiss it.
                        if (dialog.getActivity() != null) {
                            dialog.loadingDialog = new LoadingDialogFragment();
                            dialog.loadingDialog.show(dialog.getActivity().getSupportFragmentManager(),
                                    dialog.loadingDialog.getClass().getName());
                        }
                        // The documents are copied into an array at click time, so later changes
                        // to the list do not reach the task.
                        FileTreeNode[] nodes = dialog.documents.toArray(new FileTreeNode[dialog.documents.size()]);
                        // The callback forwards the task's result together with the clicked option
                        // to onOptionChosen.
                        PdfExportTask task = new PdfExportTask(dialog.selectedType, dialog.password,
                                result -> dialog.onOptionChosen(type, result), targetContext, nodes);
                        // The thread is kept on the dialog so a later click can find and interrupt
                        // it.
                        dialog.exportThread = new Thread(task);
                        dialog.exportThread.start();
                    }
                }
            }
        }
    }

    /**
     * Default adapter constructor.
     * @param context Context object.
     * @param data Data to bind to the adapter.
     */
    public ShareTypeAdapter(Context context, ExportOption[] data, ShareTypeListener listener) {
        this.context = context;
        this.shareTypes = data;
        this.listener = listener;
    }

    /**
     * Returns the size of the dataset.
     *
     * @return Dataset size.
     */
    @Override
    public int getItemCount() {
        return shareTypes.length;
    }

    /************************************************************************************************
     * Adapter Methods
     ***********************************************************************************************/

    /**
     * Create new views (invoked by the layout manager)
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Inflated against the parent but not attached, since RecyclerView attaches the view
        // itself.
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.cell_share_type, viewGroup, false);
        return new ShareTypeViewHolder(view);
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        ShareTypeViewHolder holder = (ShareTypeViewHolder) viewHolder;

        // Get element from your dataset at this position and replace the views
        Integer stringResId = null;
        // Options missing from this switch leave the id null, which blanks the label below.
        switch (shareTypes[position]) {
            case open_as:
                stringResId = R.string.general_open_as;
                break;
            case email:
                stringResId = R.string.general_email;
                break;
            case print:
                stringResId = R.string.general_print;
                break;
            case icloud:
                stringResId = R.string.general_icloud;
                break;
            case dropbox:
                stringResId = R.string.general_dropbox;
                break;
            case gdrive:
                stringResId = R.string.general_gdrive;
                break;
            case box:
                stringResId = R.string.general_box;
                break;
        }

        if (stringResId != null) {
            holder.textView.setText(context.getString(stringResId));
        } else {
            // An empty text clears a label left over from a recycled cell.
            holder.textView.setText("");
        }

        // Drawables
        Integer drawableResId = null;
        switch (shareTypes[position]) {
            case open_as:
                drawableResId = R.drawable.ic_share;
                break;
            case email:
                drawableResId = R.drawable.ic_email;
                break;
            case print:
                drawableResId = R.drawable.ic_print;
                break;
            case icloud:
                drawableResId = R.drawable.ic_icloud;
                break;
            case dropbox:
                drawableResId = R.drawable.ic_dropbox;
                break;
            case gdrive:
                drawableResId = R.drawable.ic_gdrive;
                break;
            case box:
                drawableResId = R.drawable.ic_box_com;
                break;
        }

        if (drawableResId != null) {
            holder.imageView.setImageDrawable(context.getDrawable(drawableResId));
        } else {
            // A null drawable clears an icon left over from a recycled cell.
            holder.imageView.setImageDrawable(null);
        }
    }

    /************************************************************************************************
     * Listener Class
     ***********************************************************************************************/
    public interface ShareTypeListener {
        /**
         * Receives the chosen option and the export result as a raw ArrayList whose element type
         * is set by the code that produces it.
         */
        void onOptionChosen(ExportOption option, ArrayList uris);
    }
}

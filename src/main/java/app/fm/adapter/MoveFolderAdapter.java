/*
 * Lists the folder children of a node as move targets, followed by one extra row for creating a
 * folder. Positions below the folder count map to folders through getFolderAt, which counts only
 * folder children in order; the next position gets view type 2. Folders in disabledNodes, matched
 * by item id, are drawn greyed and ignore taps. Other folder taps start another MoveItemsActivity
 * one level down, carrying the moving nodes, the origin and the path. The listener must be a
 * MoveItemsActivity; the add row opens a name dialog whose positive button hands off to its
 * createFolder.
 */
package app.fm.adapter;

import app.util.AppUtils;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.fm.MoveItemsActivity;

import app.folder.FileTreeNode;

import java.util.ArrayList;

public class MoveFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	public final ScanApp app;
	public MoveFolderListener listener;
	public FileTreeNode parentNode;
	/**
	 * Only folder entries affect greying and tap blocking; non-folder entries are ignored by both
	 * checks.
	 */
	public ArrayList<FileTreeNode> disabledNodes;
	public String filesPrefix;

	/**
	 * Both colours are read once in the constructor.
	 */
	public Integer activeColor;
	public Integer disabledColor;

	public class FolderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public ImageView icon;
		public TextView titleView, subtitleView;

		FolderHolder(View itemView) {
			super(itemView);

			icon = itemView.findViewById(R.id.imageView_folder);
			titleView = itemView.findViewById(R.id.textView_folder_title);
			subtitleView = itemView.findViewById(R.id.textView_folder_subtitle);

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (listener != null) {
				FileTreeNode node = getFolderAt(getAdapterPosition());
				// getFolderAt returns null for any position without a matching folder, including a
				// negative one.
				if (node == null) return;

				// A tap on a folder listed as disabled returns without navigating.
				for (int i = 0; i < disabledNodes.size(); i++)
					if (disabledNodes.get(i).isFolder()
							&& disabledNodes.get(i).getItemId().equals(node.getItemId()))
						return;

				MoveItemsActivity activity = (MoveItemsActivity) listener;
				Intent intent = new Intent(activity, MoveItemsActivity.class);
				intent.putExtra("node_id", node.getItemId());
				intent.putExtra("moving", activity.movingNodes);
				intent.putExtra("from_id", activity.fromNode.getItemId());
				ArrayList path = new ArrayList<>(activity.nodePath);
				path.add(activity.currentNode.getItemId());
				intent.putExtra("node_path", path);
				// The new screen is started for a result under request code 160.
				activity.startActivityForResult(intent, 160);
			}
		}
	}

	public class AddFolderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		AddFolderHolder(View itemView) { super(itemView); itemView.setOnClickListener(this); }

		@Override
		public void onClick(View v) {
			if (listener != null) {
				MoveItemsActivity activity = (MoveItemsActivity) listener;

				// Input field for the new folder name
				EditText nameInput = new EditText(activity);
				nameInput.setTextSize(17);
				nameInput.setTextColor(Color.BLACK);
				nameInput.setHint(R.string.general_folder);

				LinearLayout layout = new LinearLayout(activity);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// The field gets a 16dp margin on each side inside the dialog.
				int margin = AppUtils.dpToPx(16);
				params.setMargins(margin, 0, margin, 0);
				nameInput.setLayoutParams(params);
				layout.addView(nameInput);

				String createLabel = activity.getString(R.string.general_create);
				String title = activity.getString(R.string.fm_new_folder_title);
				String message = activity.getString(R.string.fm_new_folder_message);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(true);
				builder.setNegativeButton(R.string.general_cancel, null);
				builder.setView(layout);
				// The EditText itself is passed on, so createFolder reads the typed name when
				// Create is pressed.
				builder.setPositiveButton(createLabel, (dialog, which) -> activity.createFolder(nameInput, dialog, which));
				builder.create().show();
			}
		}
	}

	/**
	 * The extra row is the trailing add-folder cell.
	 */
	@Override public int getItemCount() {return parentNode.getFolderCount() + 1;}

	/**
	 * With 3 folders, positions 0 to 2 are type 1 and position 3 is type 2.
	 */
	@Override public int getItemViewType(int position) {
		if (position == parentNode.getFolderCount())
			return 2;
		return 1;
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
		// Type 2 rows have nothing to bind.
		if (holder.getItemViewType() == 1) {
			FolderHolder fh = (FolderHolder) holder;

			FileTreeNode node = getFolderAt(pos);

			// Colours are reset first because a recycled holder may still be greyed from a
			// disabled folder.
			fh.titleView.setTextColor(Color.BLACK);
			fh.icon.setColorFilter(activeColor);

			if (node == null) return;

			fh.titleView.setText(node.getName());
			String subtitle = filesPrefix + node.getChildCount().toString();
			fh.subtitleView.setText(subtitle);

			for (int i = 0; i < disabledNodes.size(); i++)
				if (disabledNodes.get(i).isFolder()
						&& disabledNodes.get(i).getItemId().equals(node.getItemId()))
				{
					fh.titleView.setTextColor(Color.LTGRAY);
					fh.icon.setColorFilter(disabledColor);
					return;
				}
		}
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view;
		// Any type other than 1 inflates the add-folder cell.
		if (vt == 1) {
			view = inflater.inflate(R.layout.cell_fm_move_node, parent, false);
			return new FolderHolder(view);
		} else {
			view = inflater.inflate(R.layout.cell_fm_add_folder, parent, false);
			return new AddFolderHolder(view);
		}
	}

	public MoveFolderAdapter(ScanApp app, FileTreeNode parentNode, ArrayList<FileTreeNode> disabledNodes, MoveFolderListener listener) {
		super();
		this.app = app;
		this.parentNode = parentNode;
		this.disabledNodes = disabledNodes;
		this.listener = listener;
		filesPrefix = app.getString(R.string.general_files) + " - ";

		activeColor = ContextCompat.getColor(app, R.color.colorPrimary);
		disabledColor = ContextCompat.getColor(app, R.color.color_fm_move_folder_disabled);
	}

	/**
	 * Counts folders only: for children [scan, folderA, scan, folderB], position 1 skips folderA
	 * and returns folderB. getChildren is called on each loop pass.
	 */
	public final FileTreeNode getFolderAt(int position) {
		int fi = 0;
		for (int i = 0; i < parentNode.getChildren(app).size(); i++)
			if (parentNode.getChildren(app).get(i).isFolder()) {
				if (fi == position)
					return parentNode.getChildren(app).get(i);
				fi++;
			}
		return null;
	}

	public interface MoveFolderListener {
	}
}

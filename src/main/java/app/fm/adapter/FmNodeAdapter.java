/*
 * Shows the children of one tree node as cards in a RecyclerView: folders with a name and child
 * count, scans with a rounded thumbnail, a page count and a tilted extra sheet when they have more
 * than one page. Selection lives in the parallel array `checked`, indexed by adapter position. It
 * is sized from the child count at construction and reallocated, with every mark cleared, by
 * refresh(), which binding also calls when the node has grown. Taps and long presses cast the
 * listener to MainActivity and store the tapped position in its currentPosition. A tap then
 * toggles selection, updates action buttons, opens a folder or opens the scan editor; a long press
 * shows the context menu.
 */
package app.fm.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.editor.ScanEditorActivity;
import com.pelmezo.pdfscanner.activity.fm.MainActivity;
import com.pelmezo.pdfscanner.util.checkbox.CircleCheckBox;

import app.folder.FileTreeNode;
import app.folder.Folder;
import app.folder.Scan;

import java.util.ArrayList;

public class FmNodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	public final ScanApp app;
	public FileTreeNode rootNode;
	public NodeActionListener listener;
	public String pagesLabel, filesLabel;
	/**
	 * One flag per child position. Only growth of the child list triggers reallocation, so the
	 * array can be longer than the list; getSelectedPositions reads the whole array.
	 */
	public boolean[] checked;
	/**
	 * When true, checkboxes are shown and a tap toggles the card's check before the listener logic
	 * runs.
	 */
	public boolean selectionMode;

	@Override public int getItemCount() {return rootNode.getChildCount();}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos)
	{
		FmNodeHolder nh = (FmNodeHolder) holder;
		FileTreeNode node = (FileTreeNode) rootNode.getChildren(app).get(pos);

		// Without this, checked[pos] would throw once children were added after sizing;
		// reallocating also drops every earlier check.
		if (checked.length < rootNode.getChildCount())
			refresh();

		// Both branches set the checkbox and the background because recycled holders keep the
		// previous item's state.
		if (checked[pos]) {
			nh.checkBox.setChecked(true);
			nh.cardView.setCardBackgroundColor(0xFFE0E0E0);
		} else {
			nh.checkBox.setChecked(false);
			nh.cardView.setCardBackgroundColor(Color.TRANSPARENT);
		}

		if (node.isFolder()) {
			nh.nameView.setTextSize(18);
			nh.nameView.setTextColor(Color.BLACK);

			Folder folder = node.folder;
			nh.nameView.setText(folder.name);
			nh.folderIcon.setVisibility(View.VISIBLE);
			nh.thumbView.setVisibility(View.GONE);
			nh.emptyRotatedSheet.setVisibility(View.INVISIBLE);

			if (node.getChildCount() != 0) {
				String desc = node.getChildCount().toString() + " " + filesLabel;
				nh.descView.setText(desc);
				nh.descView.setVisibility(View.VISIBLE);
			} else {
				nh.descView.setText("");
				nh.descView.setVisibility(View.GONE);
			}
		} else {
			// A non-folder node is shown only through its first document.
			Scan scan = node.documents.get(0);
			nh.nameView.setTextSize(14);
			nh.nameView.setText(scan.name);
			nh.nameView.setTextColor(nh.descView.getCurrentTextColor());
			String desc = scan.getPageCount().toString() + " " + pagesLabel;
			nh.descView.setText(desc);
			nh.descView.setVisibility(View.VISIBLE);
			// decodeFile returns null when the thumbnail cannot be decoded; the null then passes
			// to setImageBitmap below and clears the view.
			Bitmap image = BitmapFactory.decodeFile(scan.getPage(0).getThumbnailFile().getAbsolutePath());
			if (image != null && image.getByteCount() > 0) {
				// Round the thumbnail corners
				int cornerSize = 16;
				Bitmap roundedImage = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(roundedImage);
				Paint paint = new Paint();
				Rect rect = new Rect(0, 0, image.getWidth(), image.getHeight());
				RectF rectF = new RectF(rect);
				int color = 0xFF424242;
				// Radii scale with aspect ratio: a 300x400 thumbnail gives radiusX = 0.75 * 16 =
				// 12 and radiusY ≈ 1.333 * 16 ≈ 21.3.
				float radiusX = (float) image.getWidth() / image.getHeight() * cornerSize;
				float radiusY = (float) image.getHeight() / image.getWidth() * cornerSize;
				paint.setAntiAlias(true);
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(color);
				canvas.drawRoundRect(rectF, radiusX, radiusY, paint);
				// SRC_IN keeps image pixels only where the rounded rectangle was painted, so the
				// corners stay transparent from the clear above.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(image, rect, rect, paint);
				image = roundedImage;
			}
			nh.thumbView.setImageBitmap(image);
			nh.thumbView.setVisibility(View.VISIBLE);
			nh.folderIcon.setVisibility(View.INVISIBLE);

			if (scan.getPageCount() > 1)
				nh.emptyRotatedSheet.setVisibility(View.VISIBLE);
			else
				nh.emptyRotatedSheet.setVisibility(View.INVISIBLE);
		}

		if (selectionMode) {
			nh.checkBox.setVisibility(View.VISIBLE);
			// GONE frees the button's layout space, while INVISIBLE keeps it.
			if (nh.descView.getVisibility() == View.VISIBLE)
				nh.actionsButton.setVisibility(View.GONE);
			else
				nh.actionsButton.setVisibility(View.INVISIBLE);
		} else {
			// Only the checkbox view is cleared here; the checked array keeps its values until
			// refresh().
			nh.checkBox.setChecked(false);
			nh.checkBox.setVisibility(View.INVISIBLE);
			nh.actionsButton.setVisibility(View.VISIBLE);
		}
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.cell_fm_node, parent, false);
		return new FmNodeHolder(view);
	}

	public FmNodeAdapter(ScanApp app, FileTreeNode parentNode, NodeActionListener listener) {
		super();
		this.app = app;
		this.rootNode = parentNode;
		this.listener = listener;
		pagesLabel = app.getString(R.string.general_pages);
		filesLabel = app.getString(R.string.general_files);
		checked = new boolean[parentNode.getChildCount()];
		selectionMode = false;
	}

	public class FmNodeHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener
	{
		public CardView cardView;
		public TextView nameView, descView;
		public ImageView thumbView, folderIcon;
		public ImageButton actionsButton;
		public View emptyRotatedSheet;
		public CircleCheckBox checkBox;

		FmNodeHolder(View itemView) {
			super(itemView);

			LinearLayout nodeCell = (LinearLayout) itemView;
			nodeCell.setOnClickListener(this);
			nodeCell.setOnLongClickListener(this);

			cardView = (CardView) itemView.findViewById(R.id.cardView_content);
			thumbView = (ImageView) itemView.findViewById(R.id.imageView_scan_thumb);
			folderIcon = (ImageView) itemView.findViewById(R.id.imageView_folder);

			emptyRotatedSheet = itemView.findViewById(R.id.view_empty_rotated_sheet);
			emptyRotatedSheet.setRotation(10);

			nameView = (TextView) itemView.findViewById(R.id.textView_name);
			descView = (TextView) itemView.findViewById(R.id.textView_desc);
			actionsButton = (ImageButton) itemView.findViewById(R.id.btn_fm_node_actions);
			// The actions button reuses the long-press path, so it also opens the context menu.
			actionsButton.setOnClickListener(this::onLongClick);

			checkBox = itemView.findViewById(R.id.check_selector);
			// Tapping the checkbox runs the same logic as tapping the card.
			checkBox.setOnClickListener(v -> onClick(itemView));
		}

		@Override public void onClick(View v) {
			if (selectionMode) {
				checkBox.setChecked(!checkBox.checked);
				// Stores the new state at the holder's current adapter position, the same index
				// onBindViewHolder reads.
				checked[getAdapterPosition()] = checkBox.checked;
				if (checked[getAdapterPosition()])
					cardView.setCardBackgroundColor(0xFFE0E0E0);
				else
					cardView.setCardBackgroundColor(Color.TRANSPARENT);
			}

			if (listener != null) {
				int position = getAdapterPosition();
				// The listener must be a MainActivity; any other implementation throws
				// ClassCastException here.
				MainActivity activity = (MainActivity) listener;
				activity.currentPosition = position;
				ScanApp application = (ScanApp) activity.getApplication();
				if (activity.editMode) {
					activity.updateActionButtons();
				} else {
					// The node is looked up through activity.currentNode, not rootNode, so both
					// must refer to the same node for a tap to open the tapped item.
					FileTreeNode node = activity.currentNode.getChildren(application).get(activity.currentPosition);
					if (node.isFolder()) {
						Intent intent = new Intent(activity, MainActivity.class);
						intent.putExtra("node_id", node.getItemId());
						// The child screen gets this level's path with the current node appended,
						// plus the tapped folder's id.
						ArrayList path = new ArrayList<>(activity.nodePath);
						path.add(activity.currentNode.getItemId());
						intent.putExtra("node_path", path);
						activity.startActivity(intent);
					} else {
						Intent intent = new Intent(activity, ScanEditorActivity.class);
						intent.putExtra("node_for_edit", node.getItemId());
						// Scans open in the editor for a result under request code 160.
						activity.startActivityForResult(intent, 160);
					}
				}
			}
		}

		@Override public boolean onLongClick(View v) {
			// Long presses are consumed but do nothing during selection.
			if (selectionMode)
				return true;

			if (listener != null) {
				int position = getAdapterPosition();
				MainActivity activity = (MainActivity) listener;
				activity.currentPosition = position;
				activity.recyclerView.showContextMenu();
			}
			return true;
		}
	}

	/**
	 * Positions come out in ascending order.
	 */
	public ArrayList<Integer> getSelectedPositions() {
		ArrayList<Integer> positions = new ArrayList<>();

		for (int i = 0; i < checked.length; i++)
			if (checked[i])
				positions.add(i);

		return positions;
	}

	public void refresh() {
		checked = new boolean[rootNode.getChildCount()];
	}

	public interface NodeActionListener {
	}
}

/*
 * Shows one image per ScanPage in a RecyclerView, binding each row by asking the page at that
 * position for getBitmap(false). The adapter keeps the list reference it is given, so the item
 * count and the order come from that list whenever they are read.
 */
package app.fm.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.pelmezo.pdfscanner.R;

import app.folder.ScanPage;

import java.util.ArrayList;

public class PrintPreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	public ArrayList<ScanPage> previews;

	public class PreviewHolder extends RecyclerView.ViewHolder {
		public ImageView imageView;

		PreviewHolder(View itemView) {
			super(itemView);

			LinearLayout layout = (LinearLayout) itemView;
			imageView = layout.findViewById(R.id.imageView_preview);
		}
	}

	@Override public int getItemCount() {return previews.size();}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
		PreviewHolder pholder = (PreviewHolder) holder;
		// The bitmap is fetched again on every bind, on the thread that binds.
		Bitmap bitmap = previews.get(pos).getBitmap(false);
		pholder.imageView.setImageBitmap(bitmap);
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view;
		view = inflater.inflate(R.layout.cell_scan_print_preview, parent, false);
		return new PreviewHolder(view);
	}

	/**
	 * The list is stored, not copied; RecyclerView shows later changes only after a notify call.
	 */
	public PrintPreviewAdapter(ArrayList<ScanPage> previews) {
		super();
		this.previews = previews;
	}
}

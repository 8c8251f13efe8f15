package app.ui.papersize;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.settings.PaperSizeChangeActivity;

import app.settings.PaperSetting;

/**
 * Adapter that binds a paper size to each cell in a RecyclerView.
 *
 */
public class PaperSizeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * The interface that receives onClick messages.
	 */
	public interface SelectionListener {
	}

	/**
	 * onClick casts the listener to PaperSizeChangeActivity, so any other listener throws
	 * ClassCastException.
	 */
	public SelectionListener listener;
	public LayoutInflater inflater;
	public PaperSetting.PaperSize[] paperSizes;
	public String[] paperSizeNames;
	public PaperSetting.PaperSize selectedSize;
	public Drawable selectedDrawable;

	/**
	 * Names are resolved once, in enum order, so position i matches PaperSize.values()[i].
	 * Settings are initialised before the current size is read.
	 */
	public PaperSizeAdapter(final ScanApp app) {

		paperSizes = PaperSetting.PaperSize.values();
		paperSizeNames = new String[paperSizes.length];

		selectedDrawable = ContextCompat.getDrawable(app.getBaseContext(), R.drawable.ui_paper_size_selected);

		for (int idx = 0; idx < paperSizes.length; idx++)
			paperSizeNames[idx] = app.getString(paperSizes[idx].getNameRes());

		if (app.settings == null)
			app.initSettings();

		// The selection is read once. A click does not update it, because the activity finishes.
		selectedSize = app.settings.paperSetting.getPaperSize();
	}

	/**
	 * Contains the view for each cell in the RecyclerView.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public LinearLayout strokeLayout;
		public TextView titleView;
		public TextView sizeView;
		public ImageView selectorView;

		/**
		 * Find the views of the cell and register the listener to receive the onClick event, which is used to set the size.
		 *
		 * @param view The view of the cell.
		 */
		public ViewHolder(View view) {
			super(view);

			strokeLayout = (LinearLayout) view.findViewById(R.id.layout_stroke);
			titleView = (TextView) view.findViewById(R.id.textView_paper_size_title);
			sizeView = (TextView) view.findViewById(R.id.textView_paper_size);
			selectorView = (ImageView) view.findViewById(R.id.imgView_selector);
			// Stays hidden until onBindViewHolder marks the selected cell.
			selectorView.setVisibility(View.INVISIBLE);

			view.setOnClickListener(this);
		}

		/**
		 * Receiver for onClick event, which is used to update the selected size in the app preferences.
		 *
		 * @param view The view that receives the onClick event.
		 */
		@Override
		public void onClick(final View view) {

			if (listener != null) {

				final int position = getAdapterPosition();
				final PaperSizeChangeActivity p_activity = ((PaperSizeChangeActivity) listener);

				// The result is set before finish so the caller receives RESULT_OK.
				p_activity.setResult(Activity.RESULT_OK);

				final ScanApp app = (ScanApp) p_activity.getApplication();
				// Indexes the activity's adapter array, which has the same enum order as this
				// adapter's.
				app.settings.paperSetting = new PaperSetting(p_activity.adapter.paperSizes[position]);
				app.settings.saveTo(p_activity);

				// end the Activity
				p_activity.finish();
			}
		}
	}

	/**
	 * Calls the Layout Inflater to create the view for the cell and return a ViewHolder to it.
	 *
	 * @param viewGroup The parent ViewGroup.
	 * @param i         The view type.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {

		inflater = LayoutInflater.from(viewGroup.getContext());

		View v = inflater.inflate(R.layout.cell_paper_size, viewGroup, false);
		return new PaperSizeAdapter.ViewHolder(v);
	}

	/**
	 * Updates the text for the cell at the given position.
	 *
	 * @param holder The ViewHolder that contains the view for the cell.
	 * @param i      The position of the cell in the RecyclerView.
	 */
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int i) {

		final ViewHolder viewHolder = (ViewHolder) holder;

		// Identity comparison is enough because enum constants are singletons.
		if (paperSizes[i] == selectedSize) {
			viewHolder.selectorView.setVisibility(View.VISIBLE);
			viewHolder.strokeLayout.setBackground(selectedDrawable);
		}
		else {
			// Both branches reset state because recycled holders keep the previous cell's look.
			viewHolder.selectorView.setVisibility(View.INVISIBLE);
			viewHolder.strokeLayout.setBackground(null);
		}

		viewHolder.titleView.setText(paperSizeNames[i]);
		viewHolder.sizeView.setText(paperSizes[i].getPixelSize());
	}

	/**
	 * Helper method that returns the number of cells in the RecyclerView.
	 *
	 * @return The number of cells in the RecyclerView.
	 */
	@Override
	public int getItemCount() {

		return paperSizes.length;
	}
}

/*
 * Previews the scan pages passed in "scans" and prints them through the Android print framework at
 * a chosen paper size. The size starts from the app's paper setting and is changed from a context
 * menu on the paper button, whose item ids are the sizes' codes. The toolbar action maps the size
 * to a print media size and starts a job. The job's adapter lays out one page per scan in onLayout
 * and draws each requested page's bitmap into the PrintedPdfDocument field in onWrite. That
 * document is recreated on every layout and is closed and cleared after writing or cancelling.
 */
package com.pelmezo.pdfscanner.activity.fm;

import app.util.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;
import com.pelmezo.pdfscanner.activity.settings.AppLockActivity;

import app.fm.adapter.PrintPreviewAdapter;
import app.folder.ScanPage;
import app.settings.PaperSetting;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PrintActivity extends AppCompatActivity {

	public boolean isFirstStart = true;

	public ArrayList<ScanPage> scans;
	public Button paperTypeButton;
	public PaperSetting.PaperSize paperSize;

	/**
	 * Shared by the print adapter's callbacks: onLayout replaces it, and onWrite fills, writes,
	 * closes and nulls it, so each write needs a layout before it.
	 */
	public PrintedPdfDocument pdfDocument;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Maps the chosen item id back to the size with the same code; the Cancel entry's id 0xFF
		// goes to the superclass unless some size uses that code.
		for (PaperSetting.PaperSize size : PaperSetting.PaperSize.values()) {
			if (size.code == item.getItemId()) {
				paperSize = size;
				paperTypeButton.setText(getPaperSizeLabel(size));
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print);

		ScanApp app = (ScanApp) getApplication();

		Bundle extras = getIntent().getExtras();

		scans = new ArrayList<>();

		// Without extras, scans stays an empty list and the screen still opens; with extras, a
		// missing or empty list closes it at once.
		if (extras != null) {
			scans = extras.getParcelableArrayList("scans");
			if (scans == null || scans.size() == 0) {
				finish();
				return;
			}
		}

		paperSize = app.settings.paperSetting.getPaperSize();

		paperTypeButton = findViewById(R.id.btn_paper_type);
		registerForContextMenu(paperTypeButton);
		paperTypeButton.setText(getPaperSizeLabel(paperSize));
		paperTypeButton.setOnClickListener(v -> openContextMenu(paperTypeButton));

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setTitle(R.string.fm_export_print_title);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
		}

		ViewPager2 viewPager = findViewById(R.id.viewPager_scan_full_size);
		viewPager.setAdapter(new PrintPreviewAdapter(scans));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.fm_export_print_title);
		// Each item's id is the size's code so onContextItemSelected can map it back; the fourth
		// argument fixes the display order.
		menu.add(Menu.NONE, PaperSetting.PaperSize.letter.code, 0, getPaperSizeLabel(PaperSetting.PaperSize.letter));
		menu.add(Menu.NONE, PaperSetting.PaperSize.a4.code,     1, getPaperSizeLabel(PaperSetting.PaperSize.a4));
		menu.add(Menu.NONE, PaperSetting.PaperSize.legal.code,  2, getPaperSizeLabel(PaperSetting.PaperSize.legal));
		menu.add(Menu.NONE, PaperSetting.PaperSize.a3.code,     3, getPaperSizeLabel(PaperSetting.PaperSize.a3));
		menu.add(Menu.NONE, PaperSetting.PaperSize.a5.code,     4, getPaperSizeLabel(PaperSetting.PaperSize.a5));
		menu.add(Menu.NONE, PaperSetting.PaperSize.business_card.code,     5, getPaperSizeLabel(PaperSetting.PaperSize.business_card));
		menu.add(Menu.NONE, 0xFF, 6, R.string.general_cancel);
	}

	public final String getPaperSizeLabel(PaperSetting.PaperSize size) {
		// The label is the size's localized name followed by its pixel size text, joined by a
		// space.
		return getString(size.getNameRes()) + " " + size.getPixelSize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_general_pict, menu);

		MenuItem item = menu.findItem(R.id.menuItem);

		Drawable icon = AppUtils.wrapDrawable(item.getIcon());
		int tint = ContextCompat.getColor(getApplicationContext(), R.color.color_toolbar_btn_tint);
		icon.setTint(tint);
		item.setIcon(icon);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handler pentru clickul pe home
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return super.onOptionsItemSelected(item);
			case R.id.menuItem: {
				PrintManager printManager = (PrintManager) this
						.getSystemService(Context.PRINT_SERVICE);

				// Without a print service the click is consumed and nothing happens.
				if (printManager == null) {
					return true;
				}

				PrintAttributes.Builder builder = new PrintAttributes.Builder();

				PrintAttributes.MediaSize printSize;
				// business_card uses the 3x5 index card size, and any size not listed falls back
				// to ISO A4.
				switch (paperSize) {
					case a3:
						printSize = PrintAttributes.MediaSize.ISO_A3;
						break;
					case a4:
						printSize = PrintAttributes.MediaSize.ISO_A4;
						break;
					case a5:
						printSize = PrintAttributes.MediaSize.ISO_A5;
						break;
					case legal:
						printSize = PrintAttributes.MediaSize.NA_LEGAL;
						break;
					case letter:
						printSize = PrintAttributes.MediaSize.NA_LETTER;
						break;
					case business_card:
						printSize = PrintAttributes.MediaSize.NA_INDEX_3X5;
						break;
					default:
						printSize = PrintAttributes.MediaSize.ISO_A4;
				}

				builder.setMediaSize(printSize);
				builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
				builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

				PrintAttributes printAttrs = builder.build();

				// Kept so the anonymous adapter can reach the activity as the document context and
				// for containsPage.
				PrintActivity activity = this;

				final String jobName = "Scan print - from Android";
				printManager.print(jobName, new PrintDocumentAdapter() {

					@Override
					public void onLayout(PrintAttributes oldAttributes,
										 PrintAttributes newAttributes,
										 CancellationSignal cancellationSignal,
										 LayoutResultCallback callback,
										 Bundle metadata) {

						// onLayout can run again when print options change, so the previous
						// document is closed before a new one is built for the new attributes.
						if (pdfDocument != null) {
							pdfDocument.close();
						}
						pdfDocument = new PrintedPdfDocument(activity, newAttributes);

						// Respond to cancellation request
						if (cancellationSignal.isCanceled()) {
							callback.onLayoutCancelled();
							return;
						}

						// Compute the expected number of printed pages
						int pages = scans.size();

						// The page count equals the number of scans, for example 3 scans give 3
						// pages, and zero scans fail the layout; passing true tells the framework
						// the content changed.
						if (pages > 0) {
							// Return print information to print framework
							PrintDocumentInfo info = new PrintDocumentInfo
									.Builder("print_output.pdf")
									.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
									.setPageCount(pages)
									.build();
							// Content layout reflow is complete
							callback.onLayoutFinished(info, true);
						} else {
							// Otherwise report an error to the print framework
							callback.onLayoutFailed("Page count calculation failed.");
						}
					}

					@Override
					public void onWrite(final PageRange[] pages,
										final ParcelFileDescriptor destination,
										final CancellationSignal cancellationSignal,
										final WriteResultCallback callback) {
						// Page indexes are zero-based and match scan positions; only scans inside
						// the requested ranges are drawn.
						for (int i = 0; i < scans.size(); i++) {
							// Check to see if this page is in the output range.
							if (!activity.containsPage(pages, i)) {
								continue;
							}

							// Create the page description object.

							Bitmap pageBitmap = scans.get(i).getBitmap(false);

							// Each PDF page is sized to the bitmap's pixel dimensions and numbered
							// by its scan position, and the bitmap is drawn unscaled at the
							// origin.
							PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageBitmap.getWidth(),
									pageBitmap.getHeight(),
									i).create();
							// Add Page to Document

							PdfDocument.Page page = pdfDocument.startPage(pageInfo);
							// check for cancellation
							if (cancellationSignal.isCanceled()) {
								callback.onWriteCancelled();
								if (page != null) {
									pdfDocument.finishPage(page);
								}
								pdfDocument.close();
								pdfDocument = null;

								return;
							}
							// Draw page content for printing
							Canvas content = page.getCanvas();
							// Draw page content for printing
							Paint paint2 = new Paint();
							content.drawPaint(paint2);
							paint2.setColor(Color.BLUE);
							content.drawBitmap(pageBitmap, 0, 0, null);

							// Rendering is complete, so page can be finalized.

							pdfDocument.finishPage(page);
						}
						// Write PDF document to file
						try {
							// The document goes straight to the framework's destination
							// descriptor. An IOException is reported as a failed write, and either
							// way the finally block closes and clears the document, so
							// onWriteFinished runs only after a successful write.
							pdfDocument.writeTo(new FileOutputStream(
									destination.getFileDescriptor()));
						} catch (IOException e) {
							callback.onWriteFailed(e.toString());
							return;
						} finally {
							pdfDocument.close();
							pdfDocument = null;
						}
						// Reports the requested ranges back as the written pages.
						callback.onWriteFinished(pages);
					}
				}, printAttrs);
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Range bounds are inclusive: page 4 is in a range 2..4 but page 5 is not, and
	 * PageRange.ALL_PAGES, spanning 0 to Integer.MAX_VALUE, matches every scan.
	 */
	private boolean containsPage(final PageRange[] pageRanges, final int page) {
		for (PageRange range : pageRanges) {
			if ((page >= range.getStart()) && (page <= range.getEnd())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The lock check runs only on starts after the first, opening the lock screen when app
		// lock is enabled and a lock is marked required.
		if (isFirstStart) {
			isFirstStart = false;
		} else {
			ScanApp app = (ScanApp) getApplication();
			if (app.isAppLockEnabled() && app.lockRequired) {
				Intent i = new Intent(this, AppLockActivity.class);
				i.putExtra(Intent.EXTRA_KEY_EVENT, 0);
				i.putExtra(Intent.EXTRA_INITIAL_INTENTS, 1);
				startActivity(i);
			}
		}
	}
}

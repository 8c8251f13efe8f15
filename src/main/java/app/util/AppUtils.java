/*
 * Static helpers shared across the app. It derives and combines key bytes, issues unique time
 * stamps and ids, and converts dp to pixels. It builds toasts and name, delete and choice dialogs
 * that answer through a Callback with an Object array whose first entry tags the event. It keeps
 * the premium settings in step with owned subscriptions before starting a purchase, and rotates
 * JPEG files and unpacks camera image planes.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.Image;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.pelmezo.pdfscanner.R;
import com.pelmezo.pdfscanner.ScanApp;

import app.folder.Folder;
import app.folder.Scan;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The app's helpers: time stamps, arrays, keys, toasts, dialogs and image files.
 */
public final class AppUtils {

	/**
	 * The last stamp handed out; guarded by the class lock through the synchronized method below.
	 */
	private static long lastTimestamp;

	/** @return the current time in ms, never the same value twice (rows are found again by it). */
	public static synchronized long currentTimestamp() {
		// Example: two calls within the same millisecond 1000 return 1000, then 1001. If the clock
		// goes back, stamps keep rising from the last one.
		lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
		return lastTimestamp;
	}

	public static byte[] concat(byte[] first, byte[] second) {
		// Example: 3 bytes and 2 bytes give a 5-byte array with the first array's bytes in front.
		return ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();
	}

	/** PBKDF2 key of the password; AppSettings compares the SHA-1 of its bytes. */
	public static SecretKey deriveKey(char[] password, byte[] salt) throws Exception {
		// 1000 iterations of HMAC-SHA1 give a 256-bit key. The same password and salt always give
		// the same bytes, which is what the stored check relies on.
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(password, salt, 1000, 256));
	}

	public static int dpToPx(int dp) {
		// Uses the system display density, not an activity's. Example: 16 dp at density 2.0 gives
		// 32 px.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		return activity.getResources().getDisplayMetrics();
	}

	public static Drawable wrapDrawable(Drawable drawable) {
		// The mutated wrapper has its own state, so tinting it doesn't change other drawables
		// loaded from the same resource.
		return DrawableCompat.wrap(drawable).mutate();
	}

	public static Toast makeToast(Context context, int resId, int duration) {
		return Toast.makeText(context, resId, duration);
	}

	public static Toast makeToast(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}

	/** An owned, unexpired subscription (360 days from its purchase) makes the app premium; saved. */
	public static void updateSubscriptionStatus(ScanApp app, BillingProcessor billing, String productId) {
		// Without transaction details for the product, settings are left untouched.
		TransactionDetails details = billing.getSubscriptionTransactionDetails(productId);
		if (details == null) return;
		Date purchaseTime = details.purchaseInfo.purchaseData.purchaseTime;
		Calendar calendar = Calendar.getInstance();
		// A missing purchase time counts the term from now.
		calendar.setTime(purchaseTime != null ? purchaseTime : new Date());
		// 360 days is 31,104,000 seconds, which fits in an int. Example: a purchase whose end date
		// has already passed returns at the next check with settings unchanged.
		calendar.add(Calendar.SECOND, 360 * 24 * 60 * 60);
		if (calendar.getTime().compareTo(new Date()) <= 0) return;
		app.settings.setExpiry(calendar.getTime());
		app.settings.subType = productId;
		app.settings.setPremium(true);
		app.settings.saveTo(app);
	}

	/** Continue on a promo: rechecks the owned subscriptions, then subscribes to the year unless premium. */
	public static void startPurchase(Activity activity, BillingProcessor billing) {
		ScanApp app = (ScanApp) activity.getApplication();
		List<String> owned = billing.listOwnedSubscriptions();
		// Only an empty owned list clears premium. A non-empty list whose subscriptions have all
		// ended keeps whatever settings were there before.
		if (owned.isEmpty()) {
			app.settings.setPremium(false);
			app.settings.subType = null;
			app.settings.setExpiry(null);
			app.settings.saveTo(app);
		}
		for (String productId : owned) updateSubscriptionStatus(app, billing, productId);

		// Checked after the updates above, so a still-running subscription found just now closes
		// the screen instead of opening a second purchase.
		if (!app.settings.isPremium()) {
			billing.subscribe(activity, "com.adstocash.scanner.year");
		} else {
			makeToast(activity, R.string.premium_already_subscribed, Toast.LENGTH_SHORT).show();
			activity.finish();
		}
	}

	public static Object newUniqueId() {
		// A random UUID, returned as Object.
		return UUID.randomUUID();
	}

	/** Asks for a folder name; calls back {(byte) 0, name} for a new folder, {(byte) 1, name} for a rename. */
	public static void showFolderDialog(Activity activity, Folder folder, Callback callback) {
		// A null folder means create: empty name, create button and event 0. Otherwise it is a
		// rename: the current name, save button and event 1.
		showNameDialog(activity, folder == null ? R.string.fm_new_folder_title : R.string.general_rename,
				folder == null ? "" : folder.name, folder == null ? R.string.general_create : R.string.general_save,
				(byte) (folder == null ? 0 : 1), callback);
	}

	/** Asks for a new document name; calls back {(byte) 1, name}. */
	public static void showRenameDialog(Activity activity, Scan scan, Callback callback) {
		showNameDialog(activity, R.string.general_rename, scan.name, R.string.general_save, (byte) 1, callback);
	}

	private static void showNameDialog(Activity activity, int title, String name, int button, byte event, Callback callback) {
		EditText input = new EditText(activity);
		input.setText(name);
		new AlertDialog.Builder(activity).setTitle(title).setMessage(R.string.fm_new_folder_message).setView(input)
				.setNegativeButton(R.string.general_cancel, null)
				.setPositiveButton(button, (dialog, which) -> {
					// The text is trimmed: "  Tax " is passed on as "Tax". Text that is empty
					// after trimming closes the dialog without calling back.
					String text = input.getText().toString().trim();
					if (!text.isEmpty()) callback.onResult(new Object[]{event, text});
				}).show();
	}

	/** Confirms a deletion; calls back {(byte) -1, position...}. */
	public static void showDeleteDialog(Activity activity, ArrayList<Integer> positions, Callback callback) {
		new AlertDialog.Builder(activity).setTitle(R.string.general_delete)
				.setNegativeButton(R.string.general_cancel, null)
				.setPositiveButton(R.string.general_delete, (dialog, which) -> {
					// Example: positions [2, 5] give {-1, 2, 5}. An empty list still calls back
					// with {-1}.
					Object[] result = new Object[positions.size() + 1];
					result[0] = (byte) -1;
					for (int i = 0; i < positions.size(); i++) result[i + 1] = positions.get(i);
					callback.onResult(result);
				}).show();
	}

	/** Single choice; calls back {index}. */
	public static void showChoiceDialog(Activity activity, String[] items, int checked, Callback callback) {
		new AlertDialog.Builder(activity).setSingleChoiceItems(items, checked, (dialog, which) -> {
			// The dialog is dismissed before the callback, so the callback may open another
			// dialog.
			dialog.dismiss();
			callback.onResult(new Object[]{which});
		}).show();
	}

	public static Bitmap decodeBitmap(String path) {
		// Returns null when the file can't be decoded.
		return BitmapFactory.decodeFile(path);
	}

	/** Turns the JPEG file by the given degrees, writing it back when overwrite is set. */
	public static void applyRotation(File jpeg, int degrees, boolean overwrite) throws Exception {
		// Multiples of 360, including 0 and -720, and calls without overwrite leave the file
		// alone.
		if (degrees % 360 == 0 || !overwrite) return;
		Bitmap bitmap = BitmapFactory.decodeFile(jpeg.getAbsolutePath());
		if (bitmap == null) return;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// The filter flag smooths the rotated pixels; non-right angles yield a larger bitmap that
		// holds the turned image.
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			// Writes over the same file at JPEG quality 100.
			rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	/** Copies one plane of a YUV image into out, from offset, every outStride bytes. */
	public static void unpackPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int outStride) {
		ByteBuffer buffer = plane.getBuffer();
		buffer.rewind();
		// Rows are the buffer length divided by the row stride, rounded up. Example: a limit of
		// 1000 bytes with stride 64 gives 16 rows. A zero limit gives 0 rows and returns, before
		// the division below.
		int rows = (buffer.limit() + plane.getRowStride() - 1) / plane.getRowStride();
		if (rows == 0) return;
		// Columns follow from the plane's row count. Example: width 640 and height 480 give 320
		// columns for 240 rows and 640 columns for 480 rows.
		int cols = width / (height / rows);
		int pos = offset;
		for (int row = 0; row < rows; row++) {
			int in = row * plane.getRowStride();
			// Reads step by the pixel stride and writes step by outStride. The copy stops when out
			// is full.
			for (int col = 0; col < cols && pos < out.length; col++, in += plane.getPixelStride(), pos += outStride) {
				out[pos] = buffer.get(in);
			}
		}
	}
}

/*
 * Static UI helpers for toasts with custom layouts, alert and progress dialogs, vibration,
 * snackbars, dp/pixel conversion, screen size and generated view IDs. The toast and vibrate
 * methods return silently on a null context, while the dialog, conversion and screen helpers
 * dereference it directly. generateViewId shares one atomic counter across all threads and
 * callers.
 */
package de.brabevia.android.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import de.brabevia.android.R;

import java.util.concurrent.atomic.AtomicInteger;

public class UiHelper {

	/**
	 * Counter used to generate IDs.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);


	/**
	 * Converted by getDefaultUserPictureSize; at 480 dpi this is 40 × 3 = 120 pixels.
	 */
	private static final int DEFAULT_PROFILE_PICTURE_DP = 40;

	/**
	 * Create error toast
	 */
	public static void createErrorToast(Context context, int stringId){
		//Guard clause
		if (context == null){
			return;
		}


		// Inflated with no parent; the layout must contain a TextView with id textView1 or setText
		// throws.
		View layout = View.inflate(context, R.layout.view_toast_error, null);
		TextView textView = layout.findViewById(R.id.textView1);
		textView.setText(stringId);

		// A custom-view toast shown for the long duration at the bottom, with no offset.
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	public static void createErrorToast(Context context, String message){
		//Guard clause
		if (context == null){
			return;
		}


		View layout = View.inflate(context, R.layout.view_toast_error, null);
		TextView textView = layout.findViewById(R.id.textView1);
		textView.setText(message);

		Toast toast = new Toast(context);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	/**
	 * Create ok toast
	 */
	public static void createOkToast(Context context, String message){
		//Guard clause
		if (context == null){
			return;
		}


		// Same steps as the error toast, differing only in the view_toast_ok layout.
		View layout = View.inflate(context, R.layout.view_toast_ok, null);
		TextView textView = layout.findViewById(R.id.textView1);
		textView.setText(message);

		Toast toast = new Toast(context);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	/**
	 * Creates new progress dialog
	 */
	public static ProgressDialog createProgressDialog(Context context, int messageID){
		// Unlike the toasts, a null context throws here.
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(messageID));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The user can dismiss the dialog with the back key.
		progressDialog.setCancelable(true);

		return progressDialog;
	}

	/**
	 * Creates new AlertDialog with an OK button
	 */
	public static AlertDialog createWarningDialog(Context context, int messageID){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A null listener makes the OK button simply dismiss the dialog.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setMessage(messageID);

		// Returned unshown; the caller must call show().
		return builder.create();
	}

	/**
	 * Creates new AlertDialog with an OK button
	 */
	public static AlertDialog createWarningDialog(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setMessage(message);

		return builder.create();
	}

	/**
	 * Vibrate device for given duration
	 */
	public static void vibrate(Context context, int millis){
		//Guard clause
		if (context == null){
			return;
		}
		
		Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(millis);
	}
	
	/**
	 * Vibrate device by given pattern
	 */
	public static void vibrate(Context context, long[] pattern){
		//Guard clause
		if (context == null){
			return;
		}
		
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// A repeat index of -1 plays the pattern once; entries alternate wait and vibrate
		// durations in milliseconds, starting with a wait.
		vibrator.vibrate(pattern, -1);
	}

	public static void showSnackbar(Context c, int resID){
		// Shows a short Toast, not a Snackbar, for the string resource.
		Toast.makeText(c, resID, Toast.LENGTH_SHORT).show();
	}

	public static void createSnackbar(View v, int resID){
		// Snackbar.make walks up from v to find a parent to attach to.
		Snackbar snackbar = Snackbar.make(v, resID, Snackbar.LENGTH_LONG);
		snackbar.show();
	}

	public static int convertPixelToDp(int pixelValue, Context c){
		// densityDpi / 160 is the scale factor; at 480 dpi it is 3, so 300 pixels become 100 dp.
		// The int cast truncates, so 301 pixels also give 100.
		return (int) (pixelValue / (c.getResources().getDisplayMetrics().densityDpi / 160f));
	}

	public static int convertDpToPixel(int dpValue, Context c){
		return (int) (dpValue * (c.getResources().getDisplayMetrics().densityDpi / 160f));
	}

	/**
	 * Returns the screen/display width
	 */
	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		return metrics.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		return metrics.heightPixels;
	}

	public static int getDefaultUserPictureSize(Context context) {
		return convertDpToPixel(DEFAULT_PROFILE_PICTURE_DP, context);
	}


	/**
	 * Returns the current counter value and advances it, starting at 1. At 0x00FFFFFF it returns
	 * that value and resets the counter to 1, so zero is never handed out.
	 */
	public static int generateViewId() {
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			// compareAndSet fails when another thread moved the counter first; the loop then
			// rereads and retries.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}
}

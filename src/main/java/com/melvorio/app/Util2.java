package com.melvorio.app;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

/**
 * Toasts for the QQ share callbacks, which may arrive on a worker thread.
 */
public class Util2 {
	private static final String TAG = "melvorio";
	private static Toast mToast;

	/** Shows message as a short toast on the activity's UI thread, replacing the previous one. */
	public static void toastMessage(Activity activity, String message) {
		toastMessage(activity, message, null);
	}

	/** Same, and logs message at logLevel ("e" error, "w" warning, else debug). */
	public static void toastMessage(final Activity activity, final String message, String logLevel) {
		if ("e".equals(logLevel)) {
			Log.e(TAG, "" + message);
		} else if ("w".equals(logLevel)) {
			Log.w(TAG, "" + message);
		} else {
			Log.d(TAG, "" + message);
		}
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mToast != null) mToast.cancel();
				mToast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
				mToast.show();
			}
		});
	}
}

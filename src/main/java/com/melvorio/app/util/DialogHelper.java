/*
 * Static dialog builders. Confirm builds and shows an AlertDialog in one call and returns nothing,
 * so callers react only through the two listeners.
 */
package com.melvorio.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Ready-made dialogs.
 */
public class DialogHelper {

	/**
	 * Shows a two-button confirmation: title and button texts are string resources; either
	 * listener may be null (the button then only closes the dialog).
	 */
	public static void Confirm(Context context, int titleRes, CharSequence msg, int okTextRes,
			DialogInterface.OnClickListener ok, int cancelTextRes, DialogInterface.OnClickListener cancel) {
		// show() needs a Context that can host a window, such as an Activity.
		new AlertDialog.Builder(context)
				.setTitle(titleRes)
				.setMessage(msg)
				.setPositiveButton(okTextRes, ok)
				.setNegativeButton(cancelTextRes, cancel)
				.show();
	}
}

/*
 * Builds the new-version dialog from its layout and makes the notes text scroll.
 */
package com.melvorio.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.melvorio.R;

/**
 * "New version" dialog (layout updatedialog): the new version name ({@code update_versionName}),
 * the change notes ({@code update_Text}, scrollable when long) and two buttons,
 * {@code update_button_ok} and {@code update_button_cancel}, whose actions the caller sets.
 */
public class updateDialog extends Dialog {

	public updateDialog(Context context, int theme) {
		super(context, theme);
		// The layout must be set first for the lookup below to succeed; the scrolling movement
		// method lets long notes scroll inside the text view instead of being cut off.
		setContentView(R.layout.updatedialog);
		((TextView) findViewById(R.id.update_Text))
				.setMovementMethod(ScrollingMovementMethod.getInstance());
	}
}

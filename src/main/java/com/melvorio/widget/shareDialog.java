/*
 * Builds the QR code dialog and makes a tap on either code close it; which code shows is left to
 * the caller.
 */
package com.melvorio.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.melvorio.R;

/**
 * Shows a QR code to scan (layout sharedialog). It holds two codes, {@code share_for_app} (download
 * the app) and {@code share_for_wx} (add the WeChat account), both hidden: the caller shows the one
 * it wants after {@link #show()}. Tapping the code closes the dialog.
 */
public class shareDialog extends Dialog {

	public shareDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.sharedialog);
		// One listener serves both codes, since either tap only dismisses the dialog.
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		findViewById(R.id.share_for_app).setOnClickListener(close);
		findViewById(R.id.share_for_wx).setOnClickListener(close);
	}
}

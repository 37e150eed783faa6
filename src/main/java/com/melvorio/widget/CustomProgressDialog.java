/*
 * Builds a loading dialog from a chosen layout and sets its message text. Content comes only from
 * createDialog: a dialog made with a constructor alone has no content view, so setMessage finds no
 * text view there and does nothing. setMessage returns the dialog, so the call can be chained with
 * show().
 */
package com.melvorio.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvorio.R;

/**
 * The loading dialog: a spinner ({@code loadingImageView}) and a message ({@code id_tv_loadingmsg})
 * laid out by one of the customprogressdialog* layouts, on a transparent, untitled window.
 * A layout whose root is match_parent makes the window cover the screen that way.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
	}

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	/** A dialog showing layoutRes (one of R.layout.customprogressdialog*), centred. */
	public static CustomProgressDialog createDialog(Context context, int layoutRes) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		// Inflating against a parent keeps the root's layout_width/height, which size the window.
		View content = LayoutInflater.from(dialog.getContext()).inflate(layoutRes,
				new FrameLayout(dialog.getContext()), false);
		ViewGroup.LayoutParams lp = content.getLayoutParams();
		dialog.setContentView(content, lp);
		Window window = dialog.getWindow();
		if (window != null) {
			// The window takes only MATCH_PARENT or WRAP_CONTENT from the root: a match_parent
			// root fills that dimension, while any fixed size, e.g. 200dp, becomes WRAP_CONTENT
			// and the content's measured size.
			window.setLayout(lp.width == ViewGroup.LayoutParams.MATCH_PARENT
					? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
					lp.height == ViewGroup.LayoutParams.MATCH_PARENT
					? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setGravity(Gravity.CENTER);
		}
		return dialog;
	}

	/** Sets the text beside the spinner; an empty text hides the text view. */
	public CustomProgressDialog setMessage(String message) {
		// The view is looked up on every call, so this works at any time after createDialog; a
		// null message is treated the same as an empty one.
		TextView tvMsg = (TextView) findViewById(R.id.id_tv_loadingmsg);
		if (tvMsg != null) {
			tvMsg.setText(message);
			tvMsg.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
		}
		return this;
	}
}

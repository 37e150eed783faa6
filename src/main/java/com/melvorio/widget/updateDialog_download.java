/*
 * Shows update download progress in a custom layout while keeping ProgressDialog's setters. Each
 * setter stores its value in a field and calls refresh, which writes every field to the views.
 * refresh does nothing until onCreate has found the views, and onCreate calls it once, so values
 * set before show() still appear. Sizes are treated as bytes.
 */
package com.melvorio.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvorio.R;

import java.text.NumberFormat;

/**
 * Download progress of an update (layout updatedialog_download): version name, message, a
 * horizontal bar ({@code progress}), "done/max" ({@code progress_number}) and a percentage
 * ({@code progress_percent}), plus {@code update_button_ok} (hide) and
 * {@code update_button_cancel} (cancel), whose actions the caller sets.
 * <p>
 * It keeps ProgressDialog's API: {@link #setMax(int)}, {@link #setProgress(int)} and
 * {@link #setMessage(CharSequence)} work before and after {@link #show()} and are shown in this
 * layout.
 */
public class updateDialog_download extends ProgressDialog {

	private ProgressBar mProgress;
	private TextView mMessageView;
	private TextView mProgressNumber;
	private TextView mProgressPercent;
	/**
	 * Default maximum until setMax is called, shown as 100B.
	 */
	private int mMax = 100;
	private int mProgressVal;
	private CharSequence mMessage;
	private final NumberFormat mPercentFormat = NumberFormat.getPercentInstance();

	public updateDialog_download(Context context) {
		super(context, R.style.updateDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ProgressDialog's own layout is replaced, so its onCreate is not called.
		setContentView(R.layout.updatedialog_download);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mMessageView = (TextView) findViewById(R.id.progress_message);
		mProgressNumber = (TextView) findViewById(R.id.progress_number);
		mProgressPercent = (TextView) findViewById(R.id.progress_percent);
		mProgress.setIndeterminate(false);
		refresh();
	}

	@Override
	public void setMax(int max) {
		mMax = max;
		refresh();
	}

	@Override
	public void setProgress(int value) {
		mProgressVal = value;
		refresh();
	}

	@Override
	public void setMessage(CharSequence message) {
		mMessage = message;
		refresh();
	}

	@Override
	public void setIndeterminate(boolean indeterminate) {
		// The download always reports its size, so the bar stays determinate.
	}

	private void refresh() {
		if (mProgress == null) {
			return;
		}
		// A negative maximum is passed to the bar as 0.
		mProgress.setMax(Math.max(mMax, 0));
		mProgress.setProgress(mProgressVal);
		if (mMessage != null) {
			mMessageView.setText(mMessage);
			mMessageView.setVisibility(View.VISIBLE);
		} else {
			mMessageView.setVisibility(View.GONE);
		}
		mProgressNumber.setText(formatSize(mProgressVal) + "/" + formatSize(mMax));
		// E.g. 512000 of 1048576 gives 0.488, shown as 49% in an English locale; a maximum of 0
		// gives 0%, and progress past the maximum is capped at 100%.
		double percent = mMax > 0 ? (double) mProgressVal / mMax : 0;
		mProgressPercent.setText(mPercentFormat.format(Math.min(percent, 1.0)));
	}

	/** Bytes as "1.2M" or "350K" (sizes below 1K are shown as bytes). */
	private static String formatSize(int bytes) {
		// E.g. 1572864 gives 1.5M and 358400 gives 350K, while 1500 gives 1K because the K case
		// drops the remainder; Locale.US keeps the decimal point a dot.
		if (bytes >= 1024 * 1024) {
			return String.format(java.util.Locale.US, "%.1fM", bytes / (1024f * 1024f));
		}
		if (bytes >= 1024) {
			return (bytes / 1024) + "K";
		}
		return bytes + "B";
	}
}

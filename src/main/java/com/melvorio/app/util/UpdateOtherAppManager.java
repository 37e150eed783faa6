/*
 * downloadotherapp shows a cancellable progress dialog, then a worker thread fetches the JSON info
 * and fills apkUrl, saveName, appSize and verName. The same thread then calls download. The worker
 * never touches the dialog itself: it sends MSG_* messages to a Handler on the main looper, which
 * updates the dialog, installs the finished file or shows an error. The handler reads the fields
 * the worker wrote, and the cancel button sets the volatile canceled flag that the download loop
 * polls.
 */
package com.melvorio.app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melvorio.app.Assist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads and installs another app of the same publisher. The url given to downloadotherapp
 * answers in the format of the app's own update file (see UpdateManager): "url" (the APK),
 * "appFileName" (only its name part is used), and optionally "appSize" (bytes) and "verName".
 * The APK is saved like UpdateManager saves an update and handed to the package installer.
 */
public class UpdateOtherAppManager {
	/**
	 * These are the message codes the worker sends to handler, one branch of handleMessage each.
	 */
	private static final int MSG_INFO = 1;
	private static final int MSG_PROGRESS = 2;
	private static final int MSG_DONE = 3;
	private static final int MSG_ERROR = 4;
	private static final int MSG_CANCELED = 5;

	private final Context ctx;
	private ProgressDialog dialog;
	/**
	 * It is written on the main thread by the cancel button and read by the worker in the download
	 * loop.
	 */
	private volatile boolean canceled = false;
	private String apkUrl, saveName, verName;
	/**
	 * progress counts the bytes written so far. MSG_PROGRESS carries no value, so the handler
	 * reads this field.
	 */
	private int appSize, progress;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INFO:
				if (dialog != null) {
					// With no size known, the bar stays indeterminate.
					dialog.setIndeterminate(appSize <= 0);
					if (appSize > 0) dialog.setMax(appSize);
					dialog.setMessage("正在下载" + (verName == null ? "" : verName));
				}
				break;
			case MSG_PROGRESS:
				if (dialog != null) dialog.setProgress(progress);
				break;
			case MSG_DONE:
				dismiss();
				install((File) msg.obj);
				break;
			case MSG_ERROR:
				dismiss();
				Assist.ToastMsg(ctx, String.valueOf(msg.obj));
				break;
			case MSG_CANCELED:
				dismiss();
				break;
			}
		}
	};

	public UpdateOtherAppManager(Context context) {
		this.ctx = context;
	}

	/** Fetches the other app's update info from url, then downloads its APK and installs it. */
	public void downloadotherapp(final String url) {
		canceled = false;
		dialog = new ProgressDialog(ctx);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIndeterminate(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage("正在获取下载信息...");
		// Cancel only sets the flag. The download loop sees it at its next read, deletes the
		// partial file and sends MSG_CANCELED.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				canceled = true;
			}
		});
		// show can fail for a context that cannot host a window. The download still runs without a
		// dialog, because every use of the dialog checks for null.
		try {
			dialog.show();
		} catch (Exception e) {
			dialog = null;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject obj = new JSONObject(NetHelper.httpStringGet(url));
					apkUrl = obj.getString("url");
					String name = obj.optString("appFileName", "");
					// Without appFileName, the file is named after the last segment of the APK
					// URL, and otherapp.apk is used when both are empty. getName keeps only the
					// name part, so "dir/app.apk" becomes "app.apk".
					if (name.length() == 0) name = Uri.parse(apkUrl).getLastPathSegment();
					saveName = new File(name == null || name.length() == 0 ? "otherapp.apk" : name).getName();
					// An appSize of 0 means unknown, and download then falls back to the
					// response's content length.
					appSize = obj.optInt("appSize", 0);
					verName = obj.optString("verName", "");
				} catch (Exception e) {
					e.printStackTrace();
					handler.obtainMessage(MSG_ERROR, "网络异常，请稍后再试！").sendToTarget();
					return;
				}
				// MSG_INFO is sent before the download starts, so the dialog switches to a byte
				// count with its maximum already set.
				handler.sendEmptyMessage(MSG_INFO);
				download();
			}
		}.start();
	}

	private void download() {
		File apk = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() >= 400) throw new java.io.IOException("HTTP " + conn.getResponseCode());
			// getContentLength returns -1 when the length is unknown, and the space checks below
			// then always pass.
			if (appSize <= 0) appSize = conn.getContentLength();
			String folder = UpdateManager.getExternalStoragePath();
			// fall back to the app cache when there is no writable or large enough external storage
			if (folder == null || UpdateManager.getAvailableStore(folder) < appSize)
				folder = ctx.getCacheDir().getPath();
			// The space is checked again after the fallback, and if the cache lacks room too, the
			// download stops with a storage error before any file is made.
			if (UpdateManager.getAvailableStore(folder) < appSize) {
				handler.obtainMessage(MSG_ERROR, "存储空间不足，请清理多余文件，或请插入SD卡").sendToTarget();
				return;
			}
			apk = new File(folder, saveName);
			// An older file with the same name is removed so the new download starts empty.
			if (apk.exists()) apk.delete();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(apk);
			byte[] buf = new byte[4096];
			int n;
			progress = 0;
			// The flag is tested before each read, so a cancel takes effect within one 4096-byte
			// buffer. Each chunk written posts a progress message.
			while (!canceled && (n = is.read(buf)) != -1) {
				fos.write(buf, 0, n);
				progress += n;
				handler.sendEmptyMessage(MSG_PROGRESS);
			}
			fos.close();
			is.close();
			conn.disconnect();
			if (canceled) {
				apk.delete();
				handler.sendEmptyMessage(MSG_CANCELED);
				return;
			}
			// only an archive the package manager can read is handed to the installer
			PackageInfo archive = ctx.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
			if (archive == null) {
				apk.delete();
				handler.obtainMessage(MSG_ERROR, "安装包校验失败").sendToTarget();
				return;
			}
			handler.obtainMessage(MSG_DONE, apk).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure after the file was named deletes it, so no partial APK is left behind.
			if (apk != null) apk.delete();
			handler.obtainMessage(MSG_ERROR, "下载失败，请稍后再试！").sendToTarget();
		}
	}

	private void install(File apk) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK lets the installer start from a context that is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			ctx.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Assist.ToastMsg(ctx, "无法打开安装程序");
		}
	}

	private void dismiss() {
		try {
			if (dialog != null && dialog.isShowing()) dialog.dismiss();
		} catch (Exception e) {
		}
		// The dialog is cleared even if dismissing threw, so later messages skip it.
		dialog = null;
	}
}

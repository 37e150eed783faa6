/*
 * Checks a server for a newer build of this app, downloads the package and hands it to the system
 * installer. checkUpdate and downloadPackage each run on their own thread; they write results into
 * instance fields and into the static download URL and file name, then post a message code to
 * updateHandler. The handler reads those fields and calls the matching UpdateCallback method on
 * the thread that owns it. The intended order is checkUpdate, then downloadPackage once a newer
 * version is reported, since the check sets the URL, file name and appSize. Then comes update to
 * open the saved file.
 */
package com.melvorio.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.melvorio.app.MelvorioApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class UpdateManager {
	public static final String UPDATE_CHECKURL = "http://www.market.example//mobile/update/app_android_update.php";
	/**
	 * Static and overwritten by checkUpdate from the server response, so every instance shares the
	 * last URL and file name received.
	 */
	public static String update_downurl = "http://www.market.example/mobile/update/app_updatafile/market.apk";
	public static String update_savename = "market.apk";
	public static final String UPDATE_APKNAME = "market.apk";
	/**
	 * Message codes posted from the worker threads; updateHandler maps each to one callback
	 * method.
	 */
	private static final int UPDATE_ISNEW = 0x0;
	private static final int UPDATE_CHECKCOMPLETED = 0x1;
	private static final int UPDATE_DOWNLOADING = 0x2;
	private static final int UPDATE_DOWNLOAD_ERROR = 0x3;
	private static final int NETERROR_INFO = -0x1;
	private static final int UPDATE_DOWNLOAD_COMPLETED = 0x4;

	private static final int UPDATE_DOWNLOAD_CANCELED = 5;
	/**
	 * update() uses this path unless downloadPackage has run on this instance, which replaces it
	 * with external storage or the cache directory.
	 */
	private String savefolder = "/mnt/sdcard/";
	private String newVersion;
	private String curVersion;
	private String updateInfo;
	private int curVersionCode;
	private int newVersionCode;
	/**
	 * Holds the number of bytes read so far, not a percentage; the handler reads it when the
	 * message is handled, so the value may already be higher than when it was posted.
	 */
	private int progress;
	private Context ctx;
	private UpdateCallback callback;
	/**
	 * Set by cancelDownload and checked by the download loop after each chunk is written.
	 */
	private Boolean canceled;
	private Boolean hasNewVersion;
	private String updateText;

	/**
	 * Package size in bytes from the server, compared against free space before downloading; 0
	 * until a check has parsed it.
	 */
	private int appSize;
	/**
	 * A value of 1 makes checkUpdate a quiet check: it waits 8 seconds first and posts neither
	 * "already newest" nor network errors.
	 */
	private int checkwait;

	public interface UpdateCallback {
		public abstract void showisnew();

		public abstract void showerrnetinfo();

		public abstract void checkUpdateCompleted(Boolean hasUpdate,
				CharSequence versionName, CharSequence updateInfo,
				int newapkfileSize);

		public abstract void downloadCompleted(Boolean sucess,
				CharSequence errorMsg);

		public abstract void downloadProgressChanged(int progress);

		public abstract void downloadCanceled();
	}

	public UpdateManager(Context context, UpdateCallback callback) {
		this.ctx = context;
		this.callback = callback;
		this.canceled = false;

		getCurVersion();
	}

	/**
	 * Created with no Looper argument, so it binds to the thread that constructs UpdateManager;
	 * all callback methods run there, which means construction must happen on a thread with a
	 * Looper such as the UI thread.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_ISNEW:
				callback.showisnew();
				break;
			case NETERROR_INFO:
				callback.showerrnetinfo();
				break;
			case UPDATE_CHECKCOMPLETED:
				callback.checkUpdateCompleted(hasNewVersion, newVersion,
						updateText, appSize);
				break;
			case UPDATE_DOWNLOADING:
				callback.downloadProgressChanged(progress);
				break;
			case UPDATE_DOWNLOAD_COMPLETED:
				callback.downloadCompleted(true, "");
				break;
			case UPDATE_DOWNLOAD_CANCELED:
				callback.downloadCanceled();
				break;
			case UPDATE_DOWNLOAD_ERROR:
				// obj carries the error text attached by the sender.
				callback.downloadCompleted(false,
						msg.obj.toString());
			}
		}
	};

	public String getNewVersionName() {
		return this.newVersion;
	}

	public String getUpdateInfo() {
		return this.updateInfo;
	}

	private void getCurVersion() {
		try {
			PackageInfo pInfo = this.ctx.getPackageManager().getPackageInfo(
					this.ctx.getPackageName(), 0);

			this.curVersion = pInfo.versionName;

			this.curVersionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("update", e.getMessage());
			// Fixed fallback values used when the package manager cannot find this app.
			this.curVersion = "1.1.1000";
			this.curVersionCode = 111000; 
		}
	}

	public void checkUpdate(int wait) {
		this.checkwait = wait;
		this.hasNewVersion = false;
		new Thread() {
			@Override
			public void run() {
				try {
					if (UpdateManager.this.checkwait == 1) {
						Thread.sleep(8000L);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>getServerVerCode() ");
				try {
					MelvorioApplication.isupdate = true;
					String verjson = NetHelper
							.httpStringGet(UpdateManager.UPDATE_CHECKURL);
					System.out
							.println(verjson
									+ "**************************************************");
					// An empty response skips parsing and goes straight to the completed message
					// with hasNewVersion false.
					if (verjson.length() > 0) {
						JSONObject obj = new JSONObject(verjson);
						try {
							// Numbers arrive as strings; a value that is not an integer falls into
							// the inner catch below.
							UpdateManager.this.newVersionCode = Integer
									.parseInt(obj.getString("versionCode"));

							UpdateManager.this.newVersion = obj
									.getString("verName");

							UpdateManager.this.updateInfo = "";
							UpdateManager.update_downurl = obj.getString("url");
							// Only the last path element is kept, so "dir/market.apk" becomes
							// "market.apk" and the file is always saved directly in savefolder.
							UpdateManager.update_savename = new File(obj
									.getString("appFileName")).getName();
							UpdateManager.this.appSize = Integer
									.parseInt(obj.getString("appSize"));

							UpdateManager.this.updateText = obj
									.getString("appUpdateText");
							System.out
									.println(UpdateManager.this.newVersionCode
											+ "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
							System.out.println(UpdateManager.this.newVersion
									+ "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
							// With a server versionCode of 112000 against a current 111000,
							// hasNewVersion becomes true. An equal or lower code in an interactive
							// check posts UPDATE_ISNEW and returns without the completed message,
							// while a quiet check falls through to it with false.
							if (UpdateManager.this.newVersionCode > UpdateManager.this.curVersionCode)
								UpdateManager.this.hasNewVersion = true;
							else if (UpdateManager.this.checkwait != 1) {
								UpdateManager.this.updateHandler
										.sendEmptyMessage(UPDATE_ISNEW);
								return;
							}
						} catch (Exception e) {
							// A bad field resets the version fields to empty or -1; any fields
							// parsed before it keep their new values.
							UpdateManager.this.newVersionCode = -1;
							UpdateManager.this.newVersion = "";
							UpdateManager.this.updateInfo = "";
							if (UpdateManager.this.checkwait != 1)
								UpdateManager.this.updateHandler
										.sendEmptyMessage(NETERROR_INFO);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (UpdateManager.this.checkwait != 1)
						UpdateManager.this.updateHandler.sendEmptyMessage(NETERROR_INFO);
				}
				// Reached after success and after caught errors, so an error message is followed
				// by this one with hasNewVersion false; only the interactive "already newest" path
				// returns before it.
				UpdateManager.this.updateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);
			}
		}.start();
	}

	/**
	 * Opens the file named by savefolder and update_savename, as last set by downloadPackage and
	 * checkUpdate, with the package-archive MIME type so the system installer handles it.
	 */
	public void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.fromFile(new File(this.savefolder, update_savename)),
				"application/vnd.android.package-archive");
		this.ctx.startActivity(intent);
	}

	public void downloadPackage() {
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(UpdateManager.update_downurl);

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();

					conn.getContentLength();

					InputStream is = conn.getInputStream();

					UpdateManager.this.savefolder = UpdateManager
							.getExternalStoragePath();

					// fall back to the app cache when there is no writable or large enough external storage
					if ((UpdateManager.this.savefolder == null)
							|| (UpdateManager.getAvailableStore(UpdateManager.this.savefolder) < UpdateManager.this.appSize))
						UpdateManager.this.savefolder = UpdateManager.this.ctx
								.getCacheDir().getPath();

					// Checked again after the fallback: if neither location has appSize bytes
					// free, the download ends with the storage error.
					if (UpdateManager.getAvailableStore(UpdateManager.this.savefolder) >= UpdateManager.this.appSize) {
						File ApkFile = new File(UpdateManager.this.savefolder,
								UpdateManager.update_savename);
						if (ApkFile.exists())
							ApkFile.delete();
						FileOutputStream fos = new FileOutputStream(ApkFile);
						// the installer runs as another app: it must be able to read the archive, also in the cache dir
						ApkFile.setReadable(true, false);

						int count = 0;
						boolean completed = false;

						// Reads 512 bytes at a time; read returns -1 at the end of the stream,
						// which marks the download complete. A progress message is posted for
						// every chunk, including the final one.
						byte[] buf = new byte[512];
						do {
							int numread = is.read(buf);
							if (numread > 0) count += numread;

							UpdateManager.this.progress = count;

							UpdateManager.this.updateHandler
									.sendMessage(UpdateManager.this.updateHandler
											.obtainMessage(UPDATE_DOWNLOADING));
							if (numread <= 0) {
								completed = true;
								break;
							}

							fos.write(buf, 0, numread);
						} while (!UpdateManager.this.canceled);

						if (UpdateManager.this.canceled) {
							UpdateManager.this.updateHandler
									.sendEmptyMessage(UPDATE_DOWNLOAD_CANCELED);
						}

						fos.close();
						is.close();

						// True only when the end of the stream was reached, so a cancelled
						// download never gets checked or reported as complete.
						if (completed) {
							// the installer only replaces this package with an archive signed by the same key
							if (UpdateManager.this.isPackageOfThisApp(ApkFile)) {
								UpdateManager.this.updateHandler
										.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
							} else {
								ApkFile.delete();
								UpdateManager.this.updateHandler
										.sendMessage(UpdateManager.this.updateHandler
												.obtainMessage(UPDATE_DOWNLOAD_ERROR, "安装包校验失败"));
							}
						}
					} else {
						UpdateManager.this.updateHandler
								.sendMessage(UpdateManager.this.updateHandler
										.obtainMessage(UPDATE_DOWNLOAD_ERROR,
												"存储空间不足，请清理多余文件，或请插入SD卡"));
						return;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					UpdateManager.this.updateHandler
							.sendMessage(UpdateManager.this.updateHandler
									.obtainMessage(UPDATE_DOWNLOAD_ERROR, e.getMessage()));
				} catch (IOException e) {
					e.printStackTrace();
					UpdateManager.this.updateHandler
							.sendMessage(UpdateManager.this.updateHandler
									.obtainMessage(UPDATE_DOWNLOAD_ERROR, e.getMessage()));
				}
			}
		}.start();
	}

	public void cancelDownload() {
		this.canceled = true;
	}

	/**
	 * Returns false when the file cannot be parsed as a package (null info) or when its package
	 * name differs from this app's; only the name is compared here.
	 */
	private boolean isPackageOfThisApp(File apk) {
		PackageInfo archive = this.ctx.getPackageManager()
				.getPackageArchiveInfo(apk.getPath(), 0);
		return archive != null
				&& this.ctx.getPackageName().equals(archive.packageName);
	}

	/**
	 * Returns null when storage is not mounted or not writable, which downloadPackage treats as
	 * having no external storage.
	 */
	public static String getExternalStoragePath() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)
				&& Environment.getExternalStorageDirectory().canWrite()) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		return null;
	}

	/**
	 * Free bytes are available blocks times block size, both longs so large volumes do not
	 * overflow: 1000 blocks of 4096 bytes give 4,096,000.
	 */
	public static long getAvailableStore(String filePath) {
		StatFs statFs = new StatFs(filePath);

		long blocSize = statFs.getBlockSize();

		long availaBlock = statFs.getAvailableBlocks();

		return availaBlock * blocSize;
	}
}

/*
 * Downloads an APK from a given URL on a worker thread into the external storage download folder
 * while a horizontal progress dialog tracks the percentage. It then opens the system installer
 * only if the file's signing certificates match the installed app's. showUpdateDialog is the entry
 * point: it checks connectivity and the URL, creates the dialog, then starts the thread that
 * updates the dialog and finally dismisses it. The temp file path is kept so delFile can remove it
 * later.
 */
package com.ralbelia.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class AutoInstaller {

	private static final String TAG = "AutoInstaller";
	private ProgressDialog dialog;

	public Activity activity = null;
	public int versionCode = 0;
	public String versionName = "";

	private String currentFilePath = "";
	private String currentTempFilePath = "";
	private String strURL = "http://127.0.0.1:81/ApiDemos.apk";
	private boolean cancelUpdate = false;
	/**
	 * Reads the installed versionCode and versionName at once; they keep their initial values if
	 * the lookup fails.
	 */
	public AutoInstaller(Activity activity) {
		super();
		this.activity = activity;
		getCurrentVersion();
	}

	/**
	 * Any exception, such as a missing ConnectivityManager, yields false instead of propagating.
	 */
	private static boolean isNetworkAvailable(Context ctx) {
		boolean flag = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	public void showUpdateDialog(String title, String msg, String url) {
		// The network check comes first; a null or empty URL then shows a toast and starts
		// nothing.
		if (!isNetworkAvailable(activity)) {
			TSBasePlugin.instance().makeToast("网络连接失败。不能更新！", "0");
		} else if (url != null && !"".equals(url)) {

			// The progress dialog is created before the download, which updates it, is started.
			strURL = url;
			showWaitDialog();
			downloadTheFile(strURL);
			
		} else {
			TSBasePlugin.instance().makeToast("下载失败，请联系客服人员。", "0");
		}
	}

	/**
	 * Must run before the worker thread starts, since that thread calls setProgress and dismiss on
	 * this field; setCancelable(false) stops the back key from closing it mid-download.
	 */
	public void showWaitDialog() {
		dialog = new ProgressDialog(activity);

		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setTitle("苍穹变");
		dialog.setMessage("更新中...");
		
		dialog.setMax(100);

		dialog.setCancelable(false);


		dialog.show();
	}

	private void getCurrentVersion() {
		try {
			PackageInfo pi = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
			versionCode = pi.versionCode;
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void downloadTheFile(final String strPath) {
		try {
			this.currentFilePath = strPath;

			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						doDownloadTheFile(strPath);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					} finally {
						// The progress dialog closes also when storage is not mounted or the download failed.
						dialog.dismiss();
					}
				}
			};
			// Exceptions thrown inside the thread are logged by the Runnable; the outer catch only
			// covers creating and starting the thread.
			new Thread(r).start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 真正执行文件下载
	 */
	private void doDownloadTheFile(String strPath) throws Exception {
		cancelUpdate = false;
		HttpURLConnection conn;
		Log.i(TAG, "getDataSource()");
		// With storage unmounted the method returns without connecting or writing anything.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String sdpath = Environment.getExternalStorageDirectory() + "/";
			String mSavePath = sdpath + "download";
			URL url = new URL(strPath);
			conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			// 获取文件大小
			int length = conn.getContentLength();
			// 创建输入流
			InputStream is = conn.getInputStream();

			File file = new File(mSavePath);
			// 判断文件目录是否存在
			if (!file.exists()) {
				file.mkdir();
			}

			// A fixed name, so each download overwrites the last temp file; the path is recorded
			// for delFile.
			File apkFile = new File(mSavePath, "CQB_temp");
			currentTempFilePath = apkFile.getPath();

			FileOutputStream fos = new FileOutputStream(apkFile);
			int count = 0;
			// 缓存
			byte buf[] = new byte[1024];
			// 写入到文件中
			boolean isOk = false;
			do {
				int numread = is.read(buf);
				count += numread;
				// 计算进度条位置
				int percent = (int) (((float) count / length) * 100);
				// Example: 51200 of 102400 bytes gives percent 50; anything from 99 up is shown as
				// 100.
				if (percent >= 99)
					percent = 100;				
				dialog.setProgress(percent);
				// read returns -1 at end of stream, which marks the download complete before any
				// write in that pass.
				if (numread <= 0) {
					// 下载完成通知安装
					isOk = true;
					dialog.setProgress(100);
					break;
				}
				// 写入文件
				fos.write(buf, 0, numread);
			} while (!cancelUpdate);
			fos.close();
			is.close();
			// 取消下载对话框显示
			dialog.dismiss();
			// The installer starts only after a complete read, an existing file and a matching
			// signer set.
			if (isOk) {
				if (!apkFile.exists()) {
					return;
				}
				if (!hasSameSigner(apkFile)) {
					Log.e(TAG, "Downloaded package signature does not match the installed application.");
					apkFile.delete();
					return;
				}
				// 通过Intent安装APK文件
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(
						Uri.parse("file://" + apkFile.toString()),
						"application/vnd.android.package-archive");

				activity.startActivity(intent);
			}
		}
	}

	/**
	 * Compares signature sets, so order is ignored but both sides must hold the same certificates:
	 * installed {A} against archive {A, B} gives false. An unparsable archive, an empty signature
	 * list on either side or a failed lookup also gives false.
	 */
	private boolean hasSameSigner(File apk) {
		PackageManager pm = activity.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(activity.getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 删除下载残留文件
	 */
	public void delFile() {
		// Deletes only the file written by this instance's latest download; a missing file is
		// skipped.
		Log.i(TAG, "The TempFile(" + this.currentTempFilePath
				+ ") was deleted.");
		File myFile = new File(this.currentTempFilePath);
		if (myFile.exists()) {
			myFile.delete();
		}
	}
}

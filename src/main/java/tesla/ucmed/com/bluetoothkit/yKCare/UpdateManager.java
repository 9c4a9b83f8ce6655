/*
 * Compares a server-published version code with the installed package's, asks the user, downloads
 * the APK on a background thread behind a progress dialog, and opens the package installer once
 * the file matches the installed package's name and signatures. setContext must come first, and
 * checkUpdate must return true before startDownload, since it sets apkUrl. The download thread
 * writes progress, apkPath and cancelled and reports through handler, which runs installApk after
 * MSG_FINISHED unless the download was cancelled or failed.
 */
package tesla.ucmed.com.bluetoothkit.yKCare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import tesla.ucmed.com.bluetoothkit.R;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.AppInfoTb;

public class UpdateManager {
	private static final int MSG_PROGRESS = 1;
	private static final int MSG_FINISHED = 2;

	private Context context;
	private String apkUrl;
	private String apkPath;
	int progress;
	boolean cancelled = false;
	Dialog progressDialog;
	ProgressBar progressBar;

	/**
	 * Created with no Looper argument, so it runs on the thread that constructs UpdateManager; the
	 * download thread only posts to it, leaving dialog and progress bar changes to that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS:
				progressBar.setProgress(progress);
				break;
			case MSG_FINISHED:
				progressDialog.dismiss();
				if (!cancelled){
					installApk();
				}
				break;
			}
		}
	};

	public void setContext(Context context){
		this.context = context;
	}
	/**
	 * A null app info or a version code that does not parse leaves remoteVerCode at 0, so no
	 * update is offered; otherwise any remote code above the local one offers it.
	 */
	public boolean checkUpdate() {
		boolean canUpdate = false;
		int localVerCode = getVersionCode();
		int remoteVerCode = 0;

		AppInfoTb info = GlobalData.getInstance().uploader.getAppInfo();
		if (info != null){
			try {
				remoteVerCode = Integer.valueOf(info.versionCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (remoteVerCode > localVerCode){
				canUpdate =  true;
				apkUrl = info.apkUrl;
			}
		}

		return canUpdate;
	}

	/**
	 * Looks up a fixed package name and returns 0 when it is not installed, so any remote version
	 * above 0 then counts as newer.
	 */
	public int getVersionCode(){
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo("com.bonstech.ykcare", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public String getVersionName(){
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo("com.bonstech.ykcare", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public void showUpdateDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(R.string.soft_update_askupdate);
		builder.setPositiveButton(R.string.soft_update_update,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startDownload();
			}
		});

		builder.setNegativeButton(R.string.soft_update_later,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	final void startDownload(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.soft_update_upadting);

		View v = LayoutInflater.from(context).inflate(R.layout.update_progress_layout, null);
		progressBar = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);

		builder.setNegativeButton(R.string.soft_update_cancel,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The download loop checks cancelled after each write, so the transfer stops after
				// at most one more 1024-byte block.
				dialog.dismiss();
				cancelled = true;
			}
		});

		progressDialog = builder.create();
		progressDialog.show();

		// Cleared before the thread starts, so an earlier cancel does not stop this download.
		cancelled = false;
		downloadApkThread thread = new downloadApkThread();
		thread.start();
	}

	/**
	 * Runs on the handler's thread after a finished download. A missing file is ignored, and a
	 * file not signed like the installed package is deleted instead of installed.
	 */
	final void installApk() {
		File apkfile = new File(apkPath);
		if (!apkfile.exists()) {
			return;
		}
		if (!isSignedLikeInstalled(apkfile)) {
			apkfile.delete();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		context.startActivity(i);
	}

	/**
	 * True only when the archive parses, names the same package, and its signature array equals
	 * the installed one element by element in the same order; a missing or empty installed list
	 * fails.
	 */
	private boolean isSignedLikeInstalled(File apkfile) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || !"com.bonstech.ykcare".equals(archive.packageName)) {
			return false;
		}
		try {
			Signature[] installed = pm.getPackageInfo("com.bonstech.ykcare", PackageManager.GET_SIGNATURES).signatures;
			Signature[] downloaded = archive.signatures;
			if (installed == null || downloaded == null || installed.length == 0) {
				return false;
			}
			return Arrays.equals(installed, downloaded);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				File apkfile = null;
				String status = Environment.getExternalStorageState();
				// Saves to ykcare/ykcare.apk on external storage when it is mounted, otherwise
				// under the app's files directory; an existing file is overwritten.
				if (Environment.MEDIA_MOUNTED.equals(status)){
					apkfile = new File(Environment.getExternalStorageDirectory(), "ykcare/ykcare.apk");
					File parent = apkfile.getParentFile();
					if (!parent.exists()){
						parent.mkdirs();
					}
				}
				else{
					apkfile = new File(context.getFilesDir(), "ykcare/ykcare.apk");
					apkfile.getParentFile().mkdirs();
				}

				apkPath = apkfile.getAbsolutePath();

				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(apkfile);

				int readBytes = 0;
				int count = 0;
				byte buffer[] = new byte[1024];
				do {
					readBytes = is.read(buffer);
					count += readBytes;
					// Percent of the Content-Length read so far, e.g. 51200 of 102400 bytes gives
					// 50.
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					handler.sendEmptyMessage(MSG_PROGRESS);
					// A read of 0 or less ends the loop; a cancel ends it after the next write.
					if (readBytes <= 0) {
						break;
					}
					fos.write(buffer, 0, readBytes);
				} while (!cancelled);

				// Sent after a normal end or a cancel; the handler installs only while cancelled
				// is still false.
				handler.sendEmptyMessage(MSG_FINISHED);
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// A failed download ends like a cancelled one: the dialog closes, nothing installs.
				cancelled = true;
				handler.sendEmptyMessage(MSG_FINISHED);
			} catch (IOException e) {
				e.printStackTrace();
				cancelled = true;
				handler.sendEmptyMessage(MSG_FINISHED);
			}
		}
	}
}

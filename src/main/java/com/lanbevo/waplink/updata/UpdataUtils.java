/*
 * Checks for a newer build at start and offers it. checkUpdate reads the server's JSON off the
 * main thread through read. It compares buildNumber with the build number of AppWapLinkConfig's
 * builder and, on the main thread, calls showUpdateDialog. That dialog's confirm button calls
 * download, whose success listener opens the apk with the package installer.
 */
package com.lanbevo.waplink.updata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.lanbevo.waplink.R;
import com.lanbevo.waplink.config.AppWapLinkConfig;
import com.obmerex.collect.download.FileDownloadUtils;
import com.obmerex.collect.download.inter.DownloadListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Update check at start: asks the update server (R.string.update_server_url) for the latest build
 * and, when it is newer than the installed one, offers it, downloads the apk and hands it to the
 * installer. The server answers {"buildNumber": 318, "apkUrl": "http://.../app.apk"}.
 */
public class UpdataUtils {

    /**
     * Used for both the connect and the read timeout in read, in milliseconds: 10 000, so ten
     * seconds each.
     */
    private static final int TIMEOUT = 10 * 1000;

    /**
     * Asks the server off the main thread and offers a newer build on the main thread. Nothing
     * shows when the latest build is not newer or the server can't be reached.
     */
    public static void checkUpdate(final Activity activity) {
        final String serverUrl = activity.getString(R.string.update_server_url);
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    JSONObject latest = new JSONObject(read(serverUrl));
                    // Only a strictly greater buildNumber is returned, so an equal one counts as
                    // no update. A missing buildNumber key makes getInt throw, which lands in the
                    // catch and yields null.
                    if (latest.getInt("buildNumber") > AppWapLinkConfig.getInstance().getBuilder().getBuildNumber()) {
                        return latest;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject latest) {
                // The check can finish after the activity has begun finishing, and the dialog is
                // then skipped.
                if (latest != null && !activity.isFinishing()) {
                    showUpdateDialog(activity, latest.optString("apkUrl"), latest.optInt("buildNumber"));
                }
            }
        }.execute();
    }

    private static void showUpdateDialog(final Activity activity, final String apkUrl, final int buildNumber) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_message)
                .setPositiveButton(R.string.update_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The file name carries the build: build 318 downloads as update_318.apk.
                        download(activity, apkUrl, "update_" + buildNumber + ".apk");
                    }
                })
                .setNegativeButton(R.string.update_later, null)
                .show();
    }

    /**
     * Downloads into FileDownloadUtils' appStoreDirName folder, then starts the installer.
     */
    private static void download(final Activity activity, String apkUrl, String fileName) {
        FileDownloadUtils downloader = FileDownloadUtils.with(activity).init(apkUrl, fileName);
        downloader.setListener(new DownloadListener() {
            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess(String path) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The downloaded path becomes a file: URI typed as an apk, so the system's package
                // installer is chosen to open it.
                intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                activity.startActivity(intent);
            }

            @Override
            public void onCancel() {
            }
        });
        downloader.start();
    }

    private static String read(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Copies until read returns 0 or less; -1 marks the end of the stream.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            // The body is decoded as UTF-8 only once all bytes are in, so a multi-byte character
            // split across two buffers stays whole.
            return out.toString("UTF-8");
        } finally {
            // disconnect runs even when getInputStream or reading throws; the exception still
            // reaches checkUpdate's catch.
            connection.disconnect();
        }
    }
}

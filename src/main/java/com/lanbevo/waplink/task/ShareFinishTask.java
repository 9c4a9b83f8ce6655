package com.lanbevo.waplink.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lanbevo.waplink.R;
import com.lanbevo.waplink.config.AppWapLinkConfig;
import com.lanrelor.umeng.share.Listener.ShareListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports a finished share with its type to the share_finish_url setting, off the main thread.
 * The body is JSON {"shareType": type}.
 */
public class ShareFinishTask extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = ShareFinishTask.class.getSimpleName();
    private final String finishUrl;
    private String shareType;

    /**
     * @param listener the share's listener, the caller that saw the share complete; the report
     *                 tells it nothing more
     */
    public ShareFinishTask(Context context, ShareListener listener) {
        this.finishUrl = context.getString(R.string.share_finish_url);
    }

    public ShareFinishTask setShareType(String shareType) {
        this.shareType = shareType;
        return this;
    }

    /**
     * @return the server's response code, or -1 if the report could not be sent
     */
    @Override
    protected Integer doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            byte[] body = new JSONObject().put("shareType", shareType).toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(finishUrl).openConnection();
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(20 * 1000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            return connection.getResponseCode();
        } catch (IOException | JSONException e) {
            Log.w(TAG, "share finish report failed", e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer code) {
        if (AppWapLinkConfig.logEnabled) {
            Log.v(TAG, "share finish " + shareType + " -> " + code);
        }
    }
}

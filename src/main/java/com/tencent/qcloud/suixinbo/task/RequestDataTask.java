/*
 * Runs one JSON POST as an AsyncTask. onPreExecute calls the callback's onTaskBegin on the main
 * thread, and doInBackground sends param and reads the whole reply. onPostExecute then hands the
 * parsed object to onTaskFinish. setRequestCallBack must be called before execute for either call
 * to arrive.
 */
package com.tencent.qcloud.suixinbo.task;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a JSON object to a URL off the main thread and hands the JSON reply to the callback on
 * the main thread. A failed request, an empty reply or a reply that is not a JSON object comes
 * back as an empty JSONObject.
 */
public class RequestDataTask extends AsyncTask<Void, Void, JSONObject> {
    static final String TAG = RequestDataTask.class.getSimpleName();
    private final String url;
    private final JSONObject param;
    private TaskCallBack callBack;

    public interface TaskCallBack {
        void onTaskBegin();

        void onTaskFinish(JSONObject resultObj);
    }

    public RequestDataTask(String url, JSONObject param) {
        this.url = url;
        this.param = param;
    }

    public void setRequestCallBack(TaskCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    protected void onPreExecute() {
        if (this.callBack != null) {
            this.callBack.onTaskBegin();
        }
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            // Connect and read each time out after 15 000 ms, that is fifteen seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(this.param.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until -1, the end of the stream. The bytes are gathered first and decoded once
            // as UTF-8.
            for (int n; (n = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            String text = reply.toString("UTF-8").trim();
            // Trimming first makes a blank reply, such as a lone newline, count as empty and give
            // {} rather than a parse error. A reply like [1,2] throws JSONException and also ends
            // as {}.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (IOException | JSONException e) {
            Log.w(TAG, "request failed: " + e);
            // A failure and an empty reply both arrive as an empty object, so onTaskFinish cannot
            // tell them apart from the result alone.
            return new JSONObject();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (this.callBack != null) {
            this.callBack.onTaskFinish(result);
        }
    }
}

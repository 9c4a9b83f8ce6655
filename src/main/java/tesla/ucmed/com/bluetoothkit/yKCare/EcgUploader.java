package tesla.ucmed.com.bluetoothkit.yKCare;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import tesla.ucmed.com.bluetoothkit.R;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.AppInfoTb;
import tesla.ucmed.com.bluetoothkit.yKCare.soap.TelemonitorEcgTb;

/**
 * Sends ECG records to the telemonitor server (R.string.telemonitor_server_url) and fetches the
 * app info from it, one request at a time on a worker thread. Each record is POSTed as JSON to
 * "ecg" in the order it was queued; a failed post stays queued, with those after it, for the next
 * flush. The app info is GET "appinfo.json": {"versionCode": "...", "apkUrl": "..."}.
 */
public class EcgUploader {
	static final String TAG = EcgUploader.class.getSimpleName();
	private final String serverUrl;
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ecg-upload");
			thread.setDaemon(true);
			return thread;
		}
	});
	// record -> upload type, in queueing order; a record stays here until it is posted
	private final Map<TelemonitorEcgTb, Integer> queue = new LinkedHashMap<TelemonitorEcgTb, Integer>();
	private volatile AppInfoTb appInfo;

	public EcgUploader(Context context) {
		serverUrl = context.getString(R.string.telemonitor_server_url);
	}

	/**
	 * Queues the record unless it is queued already or was posted (uploadState 2); flushNow sends
	 * the queue right away.
	 */
	public void add(int type, TelemonitorEcgTb record, boolean flushNow) {
		synchronized (this) {
			if (record.uploadState != 2 && !queue.containsKey(record)) {
				queue.put(record, type);
			}
		}
		if (flushNow) {
			flush();
		}
	}

	/** Posts the queued records, oldest queued first; each one posted gets uploadState 2. */
	public void flush() {
		worker.execute(new Runnable() {
			public void run() {
				while (true) {
					Map.Entry<TelemonitorEcgTb, Integer> next;
					synchronized (EcgUploader.this) {
						if (queue.isEmpty()) {
							return;
						}
						next = queue.entrySet().iterator().next();
					}
					TelemonitorEcgTb record = next.getKey();
					try {
						JSONObject json = new JSONObject();
						json.put("type", next.getValue());
						json.put("userId", record.userId);
						json.put("heartRate", record.heartRate);
						json.put("prInterval", record.prInterval);
						json.put("qrsDuration", record.qrsDuration);
						json.put("qtInterval", record.qtInterval);
						json.put("qtcInterval", record.qtcInterval);
						json.put("axes", record.axes);
						json.put("channelCount", record.channelCount);
						json.put("deviceId", record.deviceId);
						json.put("content", Base64.encodeToString(record.content, Base64.NO_WRAP));
						json.put("measureTime", record.measureTime);
						json.put("duration", record.duration);
						json.put("ecgType", record.ecgType);
						request("POST", "ecg", json.toString());
					} catch (Exception e) {
						Log.w(TAG, "ECG upload failed", e);
						return;
					}
					synchronized (EcgUploader.this) {
						record.uploadState = 2;
						queue.remove(record);
					}
				}
			}
		});
	}

	/** Fetches the app info; getAppInfo() returns it once it has arrived. */
	public void loadAppInfo() {
		worker.execute(new Runnable() {
			public void run() {
				try {
					JSONObject json = new JSONObject(request("GET", "appinfo.json", null));
					AppInfoTb info = new AppInfoTb();
					info.versionCode = json.getString("versionCode");
					info.apkUrl = json.getString("apkUrl");
					appInfo = info;
				} catch (Exception e) {
					Log.w(TAG, "app info not loaded", e);
				}
			}
		});
	}

	/** The last app info loaded, or null. */
	public AppInfoTb getAppInfo() {
		return appInfo;
	}

	private String request(String method, String path, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + path).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod(method);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() / 100 != 2) {
				throw new IOException(method + " " + path + ": HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int len; (len = in.read(chunk)) != -1; ) {
				buf.write(chunk, 0, len);
			}
			in.close();
			return buf.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}

/*
 * Downloads one file over HTTP into a folder on external storage, or into the download cache when
 * storage isn't mounted, and reports progress to a DownloadView and an optional DownloadListener.
 * with builds a new instance; init or initWithDir must set the URL and file name before start,
 * which runs download on a DownloadThread. download posts progress, success, failure and cancel
 * messages to a Handler bound to the thread that created the object, so view and listener
 * callbacks run there. cancel works from any thread through the volatile cancelled flag. Each
 * outcome clears the view, and start builds a new dialog.
 */
package com.obmerex.collect.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.obmerex.collect.download.inter.DownloadListener;
import com.obmerex.collect.download.inter.DownloadView;
import com.obmerex.collect.download.view.DefaultDownloadDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 文件下载工具
 */
public class FileDownloadUtils {

    /**
     * Folder name used by getDefaultDir and as the starting value of downloadDirName.
     */
    public static final String appStoreDirName = "downAppStoreDir";

    /**
     * Folder name read by init; initWithDir can replace it, and the new name stays for later init
     * calls on the same instance.
     */
    public String downloadDirName=appStoreDirName;

    /**
     * A progress message is posted only after more than 20480 bytes since the last one; with full
     * 4096-byte reads, five reads give exactly 20480 and do not qualify, so every sixth read
     * posts.
     */
    public static final int PROGRESS_STEP = 20 * 1024; // 更新进度阀值
    private static final int MSG_PROGRESS = 0x01;
    private static final int MSG_FAILURE = 0x02;
    private static final int MSG_SUCCESS = 0x03;
    private static final int MSG_CANCEL = 0x04;
    static FileDownloadUtils instance;
    public static final String TAG = FileDownloadUtils.class.getSimpleName();
    Activity activity;
    DownloadThread thread;
    File file;

    /**
     * cancelled is written by cancel on any thread and read by the download loop; downloading
     * blocks a second start until download's finally resets it.
     */
    volatile boolean cancelled;
    volatile boolean downloading;
    private String url;
    private String fileName;

    private FileDownloadUtils(Activity activity) {
        this.activity = activity;
    }

    public static FileDownloadUtils with(Activity activity) {

        // Each call makes a fresh instance, so no view, listener or file carries over from an
        // earlier downloader.
        instance = new FileDownloadUtils(activity);
        return instance;
    }

    DownloadView view;
    DownloadListener listener;

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * 获取自定义目录
     */
    private File getDownloadDir() {
        return getStorageDir(downloadDirName);
    }

    /**
     * 获取默认目录
     */
    public static File getDefaultDir() {
        return getStorageDir(appStoreDirName);
    }

    /**
     * With mounted storage the result is dirName under the storage root; otherwise dirName is
     * ignored and the system download cache folder is used. Either way the folder is created if
     * absent.
     */
    public static File getStorageDir(String dirName) {
        File downloadDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            downloadDir = new File(Environment.getExternalStorageDirectory(), dirName);
        } else {
            downloadDir = Environment.getDownloadCacheDirectory();
        }
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        return downloadDir;
    }

    /**
     * 初始化下载目录和文件
     *
     * @param url      需要下载的文件路径
     * @param fileName 文件名
     */
    public FileDownloadUtils init(String url, String fileName) {

        this.url = url;
        this.fileName = fileName;
        // The target file is fixed here; start and the handler both use this field.
        file = new File(getDownloadDir(), fileName);
        if (view == null) {
            view = new DefaultDownloadDialog(activity, this);
        }
        return this;
    }

    /**
     * The activity argument is used only to build the dialog; the toast and any rebuild in start
     * use the one given to with. A null dirName keeps the current folder name.
     */
    public FileDownloadUtils initWithDir(Activity activity, String url, String fileName,String dirName) {

        this.url = url;
        this.fileName = fileName;
        if(dirName!=null){
            this.downloadDirName=dirName;
        }
        file = new File(getDownloadDir(), fileName);
        if (view == null) {
            view = new DefaultDownloadDialog(activity, this);
        }
        return this;
    }

    /**
     * Because the view is cleared after each outcome and start then builds a
     * DefaultDownloadDialog, a view set here serves only the next download.
     */
    public FileDownloadUtils setView(DownloadView view) {
        this.view = view;
        return this;
    }

    /**
     * 在主线程处理下载消息
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Runs on the handler's thread, so view and listener are never called from the
            // download thread.
            switch (msg.what) {
                case MSG_PROGRESS:

                    // arg1 is the total size and arg2 the bytes received. For example, 250000 of
                    // 1000000 gives 25.0. getContentLength returns -1 when the size is unknown, and
                    // the percent then stays 0.
                    double total = msg.arg1;
                    double downloaded = msg.arg2;
                    float percent = total > 0 ? (float) (downloaded * 100 / total) : 0;
                    percent = Math.abs(percent);
                    view.onProgress(percent);
                    if (listener != null) {
                        listener.onProgress(percent);
                    }
                    break;

                case MSG_FAILURE:

                    view.onFailure();
                    if (listener != null) {
                        listener.onFailure();
                    }
                    // Clearing the view after a terminal message makes the next start build a new
                    // dialog.
                    view = null;
                    break;

                case MSG_SUCCESS:

                    view.onSuccess(file);
                    if (listener != null) {
                        listener.onSuccess(file.getAbsolutePath());
                    }
                    view = null;
                    break;
                case MSG_CANCEL:

                    // The cancel case does not notify the view, because the dialog's cancel button
                    // dismisses it itself; the partly written file is removed.
                    if (listener != null) {
                        listener.onCancel();
                    }
                    if (file.exists())
                        file.delete();
                    view = null;
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 发送一条更新进度的消息
     *
     * @param total   总大小
     * @param current 文件下载当前大小
     */
    private void sendProgress(Handler handler, int total, int current) {

        // arg1 and arg2 are ints, so total and current fit without conversion; obtainMessage takes
        // a pooled Message.
        Message msg = handler.obtainMessage();
        msg.what = MSG_PROGRESS;
        msg.arg1 = total;
        msg.arg2 = current;
        handler.sendMessage(msg);
    }

    public void start() {

        // Thrown when init or initWithDir was never called.
        if (this.url == null || this.fileName == null) {
            throw new IllegalArgumentException("download url or file name can't be null");
        }

        // A second start while a download runs only shows a toast.
        if (downloading) {
            Toast.makeText(activity, "正在下载，请稍后...", Toast.LENGTH_SHORT).show();
            return;
        }

        // A view cleared by an earlier success, failure or cancel is built again, as init does.
        if (view == null) {
            view = new DefaultDownloadDialog(activity, this);
        }
        // Reset so that a cancel from an earlier run does not stop this one.
        cancelled = false;
        downloading = true;
        thread = new DownloadThread();
        thread.start();
    }

    public boolean isDownloading() {

        return downloading;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * 从url下载文件
     */
    public void download(final String url, final File file) throws Exception {

        if (url == null || file == null) {
            throw new IllegalArgumentException("activity or downloadUrl or file can't be null");
        }

        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream out = null;

        try {
            URL url1 = new URL(url);
            connection = (HttpURLConnection) url1.openConnection();

            // 设置超时间为20秒
            connection.setConnectTimeout(20 * 1000);

            // 设置从主机读取数据超时
            connection.setReadTimeout(20 * 1000);

            // 判断是否下载成功
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {

                // Caught by the general catch below, which posts MSG_FAILURE.
                throw new Exception("下载失败");
            }

            // 文件大小
            int total = connection.getContentLength();

            // 判断文件是否已存在，根据文件长度判断
            if (file.exists()) {
                // An existing file whose length equals the reported size counts as done, and
                // success is posted without reading the body. With an unknown size the total is
                // -1, which never matches.
                if (total == file.length()) { // 比较本地文件和远程是否一样

                    handler.sendEmptyMessage(MSG_SUCCESS);
                    return;
                } else {

                    file.delete(); // 不一样则删除文件
                }
            }
            file.createNewFile(); // 创建文件

            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[1024 * 4];
            int len;

            // 临时大小，大于PROGRESS_STEP更新一次进度
            int progress = 0;

            // 下载的总大小
            int down = 0;

            // read returns -1 at end of stream, which ends the loop with len at -1.
            while ((len = in.read(buffer)) > 0) {

                // The check comes before the write, so the chunk read after a cancel is discarded
                // and the loop exits with len still positive.
                if (cancelled) {
                    handler.sendEmptyMessage(MSG_CANCEL);
                    break;
                }

                out.write(buffer, 0, len);

                down += len;
                progress += len;
                // Bytes after the last step aren't reported, so progress can stay below 100 until
                // the success message arrives.
                if (progress > PROGRESS_STEP) {

                    sendProgress(handler, total, down);
                    progress = 0;
                }
            }

            // len is at most 0 only when the stream ended, so a cancelled run posts no success.
            if (len <= 0)
                handler.sendEmptyMessage(MSG_SUCCESS);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(MSG_FAILURE);
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(MSG_FAILURE);
        } catch (Exception e) {

            e.printStackTrace();
            handler.sendEmptyMessage(MSG_FAILURE);
        } finally {
            // These steps also run after the early return for an existing file. If a close throws,
            // the exception leaves download, and the steps after it are skipped, including the
            // downloading reset.
            if (connection != null) {
                connection.disconnect();
            }

            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }

            downloading = false;
        }
    }

    final class DownloadThread extends Thread {

        @Override
        public void run() {
            super.run();

            try {
                // Catches exceptions that escape download's finally block and resets downloading
                // so start can run again.
                FileDownloadUtils.this.download(url, file);
            } catch (Exception e) {
                e.printStackTrace();
                downloading = false;
            }
        }
    }

}

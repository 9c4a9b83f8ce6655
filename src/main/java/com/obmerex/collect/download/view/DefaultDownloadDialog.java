/*
 * Modal dialog, built by FileDownloadUtils when no DownloadView is set, that shows download
 * progress in an ElsDownloadView and offers a cancel button. Each callback first shows the dialog
 * if it is hidden, which replays the intro animation, then updates the view. Success and failure
 * dismiss the dialog, and the cancel button stops the downloader and dismisses it at once.
 */
package com.obmerex.collect.download.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.obmerex.collect.R;
import com.obmerex.collect.download.FileDownloadUtils;
import com.obmerex.collect.download.inter.DownloadView;

import java.io.File;

/**
 * 下载dialog
 */
public class DefaultDownloadDialog extends Dialog implements DownloadView {

    public FileDownloadUtils downloader;
    protected ElsDownloadView progressView;
    protected Button cancelButton;
    public Context context;

    public DefaultDownloadDialog(@NonNull Context context,
                                 @NonNull FileDownloadUtils downloader) {

        super(context, R.style.DownloadDialog);
        this.context = context;
        this.downloader = downloader;
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_file_download);
        progressView = (ElsDownloadView) findViewById(R.id.elastic_download_view);
        cancelButton = (Button) findViewById(R.id.download_cancel);

        // ElsDownloadView overrides setBackgroundColor, so this color goes to its inner progress
        // view.
        progressView.setBackgroundColor(context.getResources().getColor(R.color.download_background));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel takes effect only while the dialog is visible; the downloader then stops
                // at its next read.
                if (isShowing()&&downloader!=null) {
                    downloader.cancel();
                    dismiss();
                }
            }
        });
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void startAnimation() {

        progressView.startIntroAnimation();
    }

    @Override
    public void onProgress(float progress) {
        ensureShowing();
        progressView.setProgress(progress);
    }

    @Override
    public void onSuccess(File file) {
        ensureShowing();
        progressView.showSuccess();
        progressView.setProgress(0);
        dismiss();
    }

    @Override
    public void onFailure() {
        ensureShowing();
        Toast.makeText(context, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
        progressView.showFailure();
        dismiss();
    }

    /**
     * A Dialog's onCreate runs on its first show, so progressView is assigned only after show;
     * each callback calls this first so the view exists.
     */
    private void ensureShowing() {

        if (!isShowing())
            show();
    }

    @Override
    public void show() {
        super.show();
        // Every show, including one from ensureShowing, restarts the intro animation.
        startAnimation();
    }
}

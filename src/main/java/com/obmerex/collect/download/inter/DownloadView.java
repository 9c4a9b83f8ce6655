package com.obmerex.collect.download.inter;

import java.io.File;

/**
 * Shows a download's course. Called from the downloader's handler, on the thread that created it.
 */
public interface DownloadView {

    void onProgress(float progress);

    void onSuccess(File file);

    void onFailure();
}

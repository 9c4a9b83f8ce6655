/*
 * Callbacks for a download's progress percent, failure, saved file path and cancellation.
 */
package com.obmerex.collect.download.inter;

public interface DownloadListener {

    void onProgress(float progress);

    void onFailure();

    void onSuccess(String path);

    void onCancel();
}

/*
 * FileDownloader reports progress, failure and completion from its download thread, and
 * onAlreadyRunning from the caller of start.
 */
package com.fenlerel.msdict.viewer.catalog;

import java.io.File;

public interface DownloadListener {
    void onProgress(File file, long size, long done);
    void onFailed(File file, Throwable ex);
    void onFinished(File file);
    void onAlreadyRunning();
}

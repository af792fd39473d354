/*
 * Receives download events on any thread and posts each one, wrapped in a notifier, to a handler
 * on the service's main looper. The service's callbacks therefore run on its main thread in
 * posting order.
 */
package com.fenlerel.msdict.viewer;

import android.os.Handler;

import com.fenlerel.msdict.viewer.catalog.DownloadListener;

import java.io.File;

class DownloadCallbacks implements DownloadListener
{
    Handler handler;

    final DownloadService service;

    DownloadCallbacks(DownloadService s)
    {
        service = s;
        handler = new Handler(service.getMainLooper());
    }

    @Override
    public void onAlreadyRunning()
    {
        handler.post(new AlreadyRunningNotifier(service));
    }

    @Override
    public void onFinished(File target)
    {
        handler.post(new FileNotifier(service, target));
    }

    @Override
    public void onProgress(File file, long total, long done)
    {
        // The argument order is swapped here: the listener gives total and then done, while
        // ProgressNotifier takes done and then total.
        handler.post(new ProgressNotifier(service, done, total));
    }

    @Override
    public void onFailed(File file, Throwable e)
    {
        handler.post(new ErrorNotifier(service, e));
    }
}

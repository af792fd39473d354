package com.fenlerel.msdict.viewer;

/**
 * Runnable that reports the amount done and the total to the service when a handler runs it.
 */
class ProgressNotifier implements Runnable
{
    long done;

    long total;

    final DownloadService service;

    ProgressNotifier(DownloadService s, long d, long n)
    {
        service = s;
        done = d;
        total = n;
    }

    @Override
    public void run()
    {
        service.onDownloadProgress(done, total);
    }
}

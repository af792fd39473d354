package com.fenlerel.msdict.viewer;

class ProgressNotifier implements Runnable
{
    long total;

    long done;

    final DownloadService service;

    ProgressNotifier(DownloadService s, long n, long d)
    {
        service = s;
        total = n;
        done = d;
    }

    @Override
    public void run()
    {
        service.onDownloadProgress(total, done);
    }
}

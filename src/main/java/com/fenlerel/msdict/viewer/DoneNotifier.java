package com.fenlerel.msdict.viewer;

class DoneNotifier implements Runnable
{
    final DownloadService service;

    DoneNotifier(DownloadService s)
    {
        service = s;
    }

    @Override
    public void run()
    {
        service.onAlreadyRunning();
    }
}

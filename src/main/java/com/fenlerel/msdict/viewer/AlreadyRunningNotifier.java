/*
 * Runnable that delivers the already-running download event to the service when a handler runs it.
 */
package com.fenlerel.msdict.viewer;

class AlreadyRunningNotifier implements Runnable
{
    final DownloadService service;

    AlreadyRunningNotifier(DownloadService s)
    {
        service = s;
    }

    @Override
    public void run()
    {
        service.onAlreadyRunning();
    }
}

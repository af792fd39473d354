/*
 * Runnable that hands a download failure's Throwable to the service when a handler runs it.
 */
package com.fenlerel.msdict.viewer;

class ErrorNotifier implements Runnable
{
    Throwable error;

    final DownloadService service;

    ErrorNotifier(DownloadService s, Throwable e)
    {
        service = s;
        error = e;
    }

    @Override
    public void run()
    {
        service.onDownloadFailed(error);
    }
}

/*
 * Runnable that passes a finished download's file to the service when a handler runs it.
 */
package com.fenlerel.msdict.viewer;

import java.io.File;

class FileNotifier implements Runnable
{
    File file;

    final DownloadService service;

    FileNotifier(DownloadService s, File f)
    {
        service = s;
        file = f;
    }

    @Override
    public void run()
    {
        service.onDownloadFinished(file);
    }
}

/*
 * Holds the FileDownloader objects started through it and shares one DownloadListener among them,
 * which each downloader reaches through its queue field. A download is found by its destination
 * file, comparing canonical paths.
 */
package com.fenlerel.msdict.viewer.catalog;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

public class DownloadQueue {
    ArrayList downloads;
    DownloadListener listener;

    public DownloadQueue(DownloadListener aListener) {
        downloads = new ArrayList();
        listener = aListener;
    }

    /**
     * Returns the first download whose destination has the same canonical path as file, or null.
     * Canonical paths make different spellings of one path match, and computing them can throw
     * IOException.
     */
    FileDownloader findDownload(final File file) throws IOException {
        for (int i = 0; i < downloads.size(); ++i) {
            FileDownloader dl = (FileDownloader)downloads.get(i);
            final String canonicalTo = file.getCanonicalPath();
            final String canonicalFrom = dl.file.getCanonicalPath();
            if (canonicalFrom.equals(canonicalTo)) {
                return dl;
            }
        }
        return null;
    }

    public void pauseAll() {
        for (int i = 0; i < downloads.size(); ++i) {
            ((FileDownloader)downloads.get(i)).pause();
        }
    }

    public void addDownload(URL sourceUrl, File destFile) throws IOException {
        // Adds the download without checking for one to the same file, so findDownload returns the
        // earliest of any duplicates.
        FileDownloader download = new FileDownloader(this, sourceUrl, destFile);
        downloads.add(download);
        download.start();
    }

    /**
     * Returns false when no download targets destFile. Otherwise it calls start, which reports
     * onAlreadyRunning if that download's thread is still set.
     */
    public boolean resumeDownload(File destFile) throws IOException {
        FileDownloader download = findDownload(destFile);
        if (download == null) {
            return false;
        }
        download.start();
        return true;
    }

    /**
     * Only forgets the downloader; it neither pauses it nor deletes the file.
     */
    public void removeDownload(File destFile) throws IOException {
        FileDownloader download = findDownload(destFile);
        if (download != null) {
            downloads.remove(download);
        }
    }
}

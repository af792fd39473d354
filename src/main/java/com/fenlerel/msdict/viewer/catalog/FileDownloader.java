/*
 * Downloads one URL into a file on its own low-priority thread and can resume it. start opens an
 * HttpURLConnection and launches run, which requests bytes from bytesDownloaded onward with a
 * Range header, appends the body to the file, and reports progress, failure or completion to the
 * queue's listener. pause sets a volatile flag that the copy loop checks before each read; the
 * loop then drops the connection and clears thread, so a later start resumes from the bytes
 * already written. thread and connection are guarded by this object's lock and mark whether a run
 * is active.
 */
package com.fenlerel.msdict.viewer.catalog;

import android.util.Log;

import com.fenlerel.msdict.download.ServerException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

public class FileDownloader implements Runnable {
    final DownloadQueue queue;
    /**
     * Bytes already in the file: the offset for the next Range request, and the count compared
     * with totalSize at the end.
     */
    long bytesDownloaded;

    /**
     * Set from Content-Length only by a request starting at offset 0, and kept for resumed
     * requests.
     */
    long totalSize;
    /**
     * Last-Modified value from the request that started at 0; a resumed request whose header
     * differs starts the file again.
     */
    String lastModified;
    Thread thread;
    URL url;
    File file;
    HttpURLConnection connection;
    volatile boolean paused;

    public FileDownloader(DownloadQueue owner, URL sourceUrl, File destFile) {
        queue = owner;
        bytesDownloaded = 0;
        lastModified = null;
        thread = null;
        paused = false;
        url = sourceUrl;
        file = destFile;
    }

    /**
     * While thread is set, a second start only reports onAlreadyRunning. Otherwise it clears
     * paused, opens a new connection (openConnection sends nothing yet; run connects) and starts
     * the thread.
     */
    public synchronized void start() throws IOException {
        if (thread != null) {
            queue.listener.onAlreadyRunning();
            return;
        }

        paused = false;

        connection = (HttpURLConnection) url.openConnection();
        thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public void pause() {
        synchronized (this) {
            paused = true;
        }
    }

    @Override
    public void run() {
        try {
            HttpURLConnection con;
            // Reads the connection under the lock; a null connection ends the run without
            // reporting to the listener.
            synchronized (this) {
                con = connection;
                if (con == null) {
                    return;
                }
            }
            try {
                // A missing file, or a file whose length differs from the counter, restarts at
                // byte 0. For example, a counter of 1000 with an 800-byte file requests bytes=0-.
                if (!file.exists() || file.length() != bytesDownloaded) {
                    bytesDownloaded = 0;
                }

                // bytes=N- asks for everything from offset N onward, e.g. bytes=0- for the whole
                // resource.
                con.setRequestProperty("Range", "bytes=" + bytesDownloaded + "-");
                con.connect();
                synchronized (this) {
                    // A connection swapped or cleared during connect() makes this run fail through
                    // the catch below.
                    if (con != connection) {
                        throw new IOException();
                    }
                }

                int code = con.getResponseCode();
                // Only 2xx statuses continue, e.g. 200 for a full body or 206 for a range.
                if (code < 200 || code >= 300) {
                    throw new IOException("Invalid server response");
                }

                String modified = con.getHeaderField("Last-Modified");
                if (bytesDownloaded > 0) {
                    // A changed Last-Modified means the partial file came from an older resource.
                    // The file is deleted and the counters reset, so the next start downloads from
                    // 0. A null stored value skips the check.
                    if (lastModified != null && !lastModified.equals(modified)) {
                        file.delete();
                        lastModified = null;
                        bytesDownloaded = 0;
                        throw new IOException("Resource is modified");
                    } else {
                        // A resumed request must be answered with Content-Range; a reply without
                        // it would be the whole body, and appending it would corrupt the file.
                        String range = con.getHeaderField("Content-Range");
                        if (range == null) {
                            throw new IOException("Unexpected");
                        }
                    }
                } else {
                    final String contentLen = con.getHeaderField("Content-Length");
                    lastModified = modified;
                    // A missing Content-Length makes Long.decode throw, and the catch reports that
                    // as a failure.
                    totalSize = Long.decode(contentLen).longValue();
                    queue.listener.onProgress(file, totalSize, bytesDownloaded);
                }
                InputStream is = con.getInputStream();
                try {
                    // Creates missing parent folders, then appends when resuming and truncates
                    // when starting from 0.
                    file.getParentFile().mkdirs();
                    FileOutputStream os = new FileOutputStream(file, bytesDownloaded > 0);
                    try {
                        byte buffer[] = new byte[256*1024];
                        int read;
                        while (true) {
                            // The flag is checked once per chunk, so a pause takes effect only
                            // after the current blocking read returns.
                            if (this.paused) {
                                // stopped by pause(): drop the connection without notifying the listener
                                synchronized (this) {
                                    if (connection == null) {
                                        // Returning here still runs the finally blocks below,
                                        // which close the streams and disconnect.
                                        return;
                                    }
                                    connection.disconnect();
                                    connection = null;

                                    // Clearing thread lets a later start launch a new run that
                                    // resumes at bytesDownloaded.
                                    thread = null;
                                }
                                os.close();
                                is.close();
                                return;
                            }

                            read = is.read(buffer);
                            if (read < 0) {
                                break;
                            }

                            os.write(buffer, 0, read);
                            bytesDownloaded += read;
                            // totalSize stays the full length across resumes, so progress counts
                            // against the whole file.
                            queue.listener.onProgress(file, totalSize, bytesDownloaded);
                        }

                        // A body of the wrong length fails the download, e.g. 999 of 1000 bytes.
                        // The partial file keeps a length equal to bytesDownloaded, so the next
                        // start resumes from there.
                        if (bytesDownloaded != totalSize) {
                            throw new RuntimeException("Invalid file size");
                        }
                    } finally {
                        os.close();
                    }
                } finally {
                    is.close();
                }
            } finally {
                con.disconnect();
            }
        } catch (Exception e) {
            synchronized (this) {
                // Only the thread still recorded as current reports a failure; a run that has been
                // superseded or cleared returns silently.
                if (!Thread.currentThread().equals(thread)) {
                    return;
                }

                thread = null;
                connection = null;
            }

            Exception ex = e;
            // Network and URL errors reach the listener as a ServerException with a generic
            // message. Other exceptions, such as the plain IOExceptions thrown above, are passed
            // on unchanged.
            if (UnknownHostException.class.isInstance(e)
                || BindException.class.isInstance(e)
                || ConnectException.class.isInstance(e)
                || MalformedURLException.class.isInstance(e)
                || NoRouteToHostException.class.isInstance(e)
                || PortUnreachableException.class.isInstance(e)
                || ProtocolException.class.isInstance(e)
                || SocketException.class.isInstance(e)
                || SocketTimeoutException.class.isInstance(e)
                || UnknownServiceException.class.isInstance(e)
                || URISyntaxException.class.isInstance(e)) {
                ex = new ServerException("Download Failed");
            }
            ex.printStackTrace();
            Log.d("MSDICT", "Downloaded failed");
            queue.listener.onFailed(file, ex);
            return;
        }

        synchronized (this) {
            // Clearing the state after success lets start be called again on this downloader.
            thread = null;
            connection = null;
        }

        Log.d("MSDICT", "Downloaded finished");
        queue.listener.onFinished(file);
    }

}

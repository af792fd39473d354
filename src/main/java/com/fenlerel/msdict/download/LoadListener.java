package com.fenlerel.msdict.download;

import com.fenlerel.msdict.index.BlockSource;

/**
 * Implement iface to receive download notifications
 *
 */
public interface LoadListener {
    /**
     * Error is null on success, and also when close() cancelled the download.
     */
    void onLoadFinished(BlockSource source, Throwable error);
}

/*
 * Fetches one numbered block from the server on a worker thread, stores it in the owner's store
 * and reports the outcome through onDownloadDone. When the store is empty, the task connects first
 * and records the block count. The block is buffered in memory, checked against the stored
 * timestamp and written under WirelessDictionary.lock. The first block sets that timestamp, and a
 * later mismatch clears the store and fails the task.
 */
package com.fenlerel.msdict.download;

import com.fenlerel.msdict.index.DictionaryException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

class DownloadTask implements Runnable {
    final WirelessDictionary owner;
    /** block to fetch */
    int index;

    public DownloadTask(WirelessDictionary owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    /**
     * connect server, if necessary, and download a block
     */
    public void fetchBlock() throws DictionaryException, IOException {
        boolean needConnection = false;
        synchronized (owner) {
            needConnection = owner.store.size() == 0;
        }
        // Connect only while the store holds nothing; later blocks skip connect().
        if (needConnection) {
            int count;
            try {
                count = owner.loader.connect();
            } catch (IOException e) {
                e.printStackTrace();
                throw new ServerException("Cannot connect to server.");
            }
            synchronized (WirelessDictionary.lock) {
                owner.store.setCount(count);
            }
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream(65535);
        byte[] block;
        try {
            owner.loader.download(index, os);
            block = os.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ServerException("Cannot connect to server.");
        } finally {
            os.close();
        }
        String timestamp = owner.loader.getTimestamp();
        synchronized (WirelessDictionary.lock) {
            String storedTimestamp = owner.store.getTimestamp();
            if (storedTimestamp == null) {
                owner.store.setTimestamp(timestamp);
            } else {
                if (timestamp.compareTo(storedTimestamp) != 0) {
                    // A differing timestamp means the stored blocks no longer match the server's
                    // data, so the store is emptied before the loader's message is raised.
                    owner.store.clear();
                    throw new DictionaryException(owner.loader.getMessage());
                }
            }
            owner.store.write(index, block);
        }
    }

    @Override
    public void run() {
        try {
            fetchBlock();
            // null signals success; any exception from fetchBlock, checked or not, goes to the
            // owner instead of escaping the thread.
            owner.onDownloadDone(null);
        } catch (Exception e) {
            owner.onDownloadDone(e);
        }
    }
}

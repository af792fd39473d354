/*
 * Receives word loads, which may fail with StorageException, and recorder changes.
 */
package com.fenlerel.storage.api;

import com.fenlerel.msdict.viewer.catalog.DictionaryViewer;

public interface Listener {
    void load(DictionaryViewer dv, String utf8word) throws StorageException;
    void onRecorderChanged(Recorder recorder);
}

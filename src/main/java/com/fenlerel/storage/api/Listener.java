package com.fenlerel.storage.api;

import com.fenlerel.msdict.viewer.catalog.DictionaryViewer;

public interface Listener {
    void load(DictionaryViewer dv, String tempDir) throws StorageException;
    void onRecorderChanged(Recorder recorder);
}

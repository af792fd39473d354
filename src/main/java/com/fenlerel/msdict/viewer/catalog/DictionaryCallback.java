/*
 * Events a dictionary lookup reports through: the manager hands its ManagerListener to
 * DictionaryCatalog, which forwards each event to the running DictionaryTask, whose methods
 * default to no-ops.
 */
package com.fenlerel.msdict.viewer.catalog;

import com.fenlerel.layout.Node;

import java.io.InputStream;

public interface DictionaryCallback {
    void onComplete();
    void onStatus(int index);
    void onMessage(String uri);
    void onData(String key, int dataSize, InputStream data);
    void onDictionary(String keyword, Node node, String uri);
    void onStart();
    void onProgress(String key);
    void onCancel();
    void onFinish();
    void onStop();
}

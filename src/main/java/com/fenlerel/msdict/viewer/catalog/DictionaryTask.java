/*
 * Base unit of work for DictionaryManager: it carries the dictionary name the catalog looks up,
 * and subclasses override the no-op DictionaryCallback methods for the events they need. The
 * manager sets manager and next while the task is queued or running.
 */
package com.fenlerel.msdict.viewer.catalog;

import android.content.Context;

import com.fenlerel.layout.Node;
import com.fenlerel.msdict.index.DictionaryException;
import com.fenlerel.msdict.viewer.DialogHelper;

import java.io.InputStream;

public class DictionaryTask implements DictionaryCallback {
    DictionaryManager manager;
    protected DictionaryTask next;
    protected final String name;
    /**
     * Starts at 1, so a lookup is retried at most once per task object.
     */
    int retriesLeft = 1;

    public DictionaryTask(String dictionaryName) {
        this.name = dictionaryName;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onStatus(int index) {
    }

    @Override
    public void onMessage(String uri) {
    }

    @Override
    public void onData(String key, int dataSize, InputStream data) {
    }

    @Override
    public void onDictionary(String keyword, Node node, String uri) {
    }

    /**
     * A DictionaryException with a retry left repeats the lookup of the same name on the manager's
     * catalog. Any other error, or a second DictionaryException, is printed and shown in a dialog
     * over the manager's activity.
     */
    public void handleError(Throwable error) {
        if (DictionaryException.class.isInstance(error) && retriesLeft > 0) {
            retriesLeft--;
            getManager().store.lookup(name);
        } else {
            error.printStackTrace();
            DialogHelper.showException(getManager().activity, error);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(String key) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onStop() {
    }

    public String getName() {
        return name;
    }

    public DictionaryManager getManager() {
        return manager;
    }

    /**
     * manager is null before enqueue and after onComplete detaches the task, so this reads the
     * context only while the task is attached.
     */
    public Context getContext() {
        return manager.context;
    }
}

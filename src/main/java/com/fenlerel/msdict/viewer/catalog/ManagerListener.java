/*
 * Bridges DictionaryCatalog events to DictionaryManager: the manager passes this one object to the
 * DictionaryCatalog constructor in two parameters. Each event goes to manager.currentTask when one
 * is set and is otherwise dropped. It also advances the manager's queue and toggles the activity's
 * indeterminate progress indicator.
 */
package com.fenlerel.msdict.viewer.catalog;

import com.fenlerel.layout.Node;

import java.io.InputStream;

class ManagerListener
implements DictionaryCallback, CatalogListener {

    final DictionaryManager manager;

    ManagerListener(DictionaryManager parent) {
        manager = parent;
    }

    /**
     * Notifies the task, then detaches it by clearing its manager and currentTask, and reposts
     * QueueRunner if tasks are waiting. currentTask must be cleared before the post, because
     * QueueRunner throws when it finds a task still set.
     */
    @Override
    public void onComplete() {
        if (manager.currentTask != null) {
            manager.currentTask.onComplete();
            manager.currentTask.manager = null;
            manager.currentTask = null;
        }
        if (manager.queueHead != null) {
            manager.handler.removeCallbacks(manager.queueRunner);
            manager.handler.post(manager.queueRunner);
        }
    }

    @Override
    public void onStatus(int index) {
        if (manager.currentTask != null) {
            manager.currentTask.onStatus(index);
        }
    }

    @Override
    public void onMessage(String uri) {
        if (manager.currentTask != null) {
            manager.currentTask.onMessage(uri);
        }
    }

    @Override
    public void onData(String key, int dataSize, InputStream data) {
        if (manager.currentTask != null) {
            manager.currentTask.onData(key, dataSize, data);
        }
    }

    @Override
    public void onDictionary(String keyword, Node node, String uri) {
        if (manager.currentTask != null) {
            manager.currentTask.onDictionary(keyword, node, uri);
        }
    }

    /**
     * With no task running, the error is only printed; with a task, handleError may retry the
     * lookup once.
     */
    @Override
    public void onError(Throwable error) {
        if (manager.currentTask != null) {
            manager.currentTask.handleError(error);
        } else {
            error.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        // The indicator is shown whenever an activity is set, even with no task; onStop hides it
        // the same way.
        if (manager.activity != null) {
            manager.activity.setProgressBarIndeterminateVisibility(true);
        }
        if (manager.currentTask != null) {
            manager.currentTask.onStart();
        }
    }

    @Override
    public void onProgress(String text) {
        if (manager.currentTask != null) {
            manager.currentTask.onProgress(text);
        }
    }

    @Override
    public void onCancel() {
        if (manager.currentTask != null) {
            manager.currentTask.onCancel();
        }
    }

    @Override
    public void onFinish() {
        // Unlike the other events, onFinish also reaches every registered observer below, whether
        // or not a task is running.
        if (manager.currentTask != null) {
            manager.currentTask.onFinish();
        }
        // the lists that read it outside a task, such as the word list's rows
        manager.pendingDataObservers.notifyChanged();
    }

    @Override
    public void onStop() {
        if (manager.activity != null) {
            manager.activity.setProgressBarIndeterminateVisibility(false);
        }
        if (manager.currentTask != null) {
            manager.currentTask.onStop();
        }
    }

}

/*
 * Posted on the manager's Handler to start the next task: it moves queueHead into currentTask,
 * advances the head, and asks the catalog to look up the task's name. An empty queue leaves the
 * manager idle. A run while a task is active throws, so callers pair each post with
 * removeCallbacks.
 */
package com.fenlerel.msdict.viewer.catalog;

import android.util.Log;

class QueueRunner implements Runnable {
    final DictionaryManager manager;

    QueueRunner(DictionaryManager parent) {
        manager = parent;
    }

    @Override
    public void run() {
        if (manager.currentTask != null) {
            throw new RuntimeException("OPS"); // manager is serving another task
        }
        manager.currentTask = manager.queueHead;
        if (manager.currentTask != null) {
            manager.queueHead = manager.currentTask.next;
            DictionaryTask task = manager.currentTask;
            Log.d("DictionaryManager", "exec: " + task.getName());
            manager.store.lookup(task.getName());
        }
    }
}

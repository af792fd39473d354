/*
 * Application-wide front for the dictionary catalog: one shared instance wraps a
 * DictionaryCatalog, forwards read queries to it, and runs DictionaryTask objects one at a time.
 * enqueue pushes tasks onto a singly linked list through their next field, so the most recently
 * enqueued task runs first. QueueRunner, posted on the Handler, pops the head into currentTask and
 * asks the catalog to look up that task's name. ManagerListener routes catalog events to
 * currentTask, and on onComplete clears it and posts QueueRunner again while tasks remain. None of
 * this state is locked, and queued work starts on the thread that built the manager.
 */
package com.fenlerel.msdict.viewer.catalog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.fenlerel.layout.Node;
import com.fenlerel.msdict.engine.MsDictException;
import com.fenlerel.msdict.download.FileSystemCache;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;

public class DictionaryManager {
    static DictionaryManager instance;
    Context context;
    DictionaryCatalog store;
    Activity activity;
    /**
     * Created with the Looper of the thread that constructs the manager, so QueueRunner always
     * runs on that thread.
     */
    Handler handler = new Handler();
    Runnable queueRunner;
    final ManagerListener callbacks;
    /** Told when data of the open dictionary that was still being fetched when read has arrived */
    public final DataSetObservable pendingDataObservers = new DataSetObservable();

    /**
     * Task the catalog is serving now, or null when idle; ManagerListener forwards catalog events
     * only to this task.
     */
    protected DictionaryTask currentTask;

    /**
     * Top of the waiting list, linked through DictionaryTask.next; the newest enqueued task sits
     * here and starts first.
     */
    protected DictionaryTask queueHead;

    DictionaryManager(Context ctx) {
        queueRunner = new QueueRunner(this);
        callbacks = new ManagerListener(this);

        // Keeps the application context rather than ctx, so the long-lived singleton does not hold
        // an Activity.
        context = ctx.getApplicationContext();
        store = new DictionaryCatalog(context, callbacks, callbacks);
    }

    public static DictionaryManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new DictionaryManager(ctx);
            // instance is already assigned, so the getInstance call inside configureStorage
            // returns this manager instead of recursing.
            configureStorage(ctx);
        }

        return instance;
    }

    /**
     * Closes the open dictionary, deletes the cache through FileSystemCache.removeOld, resets the
     * download prompt preference to false, and then reapplies the storage settings.
     */
    public static void clearData(Context ctx) {
        DictionaryManager manager = DictionaryManager.getInstance(ctx);
        DictionaryCatalog store = manager.store;
        store.closeDictionary();

        // With no cache path set, nothing is removed from disk.
        final String cachePath = store.getCachePath();
        if (cachePath != null) {
            FileSystemCache.removeOld(cachePath);
        }

        if (ctx != null) {
            SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("suppres-download-prompt", false);
            // commit() writes the preference synchronously before storage is reconfigured.
            edit.commit();
            configureStorage(ctx);
        }
    }

    /**
     * When MSDictApp.getStorageRoot returns a root R, the cache goes to R + "/Mobile Systems/" +
     * package name. Otherwise location 0 is chosen if external storage is mounted and 1 if it is
     * not.
     */
    static void configureStorage(Context ctx) {
        DictionaryManager manager = DictionaryManager.getInstance(ctx);
        DictionaryCatalog store = manager.store;

        String devPath = MSDictApp.getStorageRoot();
        if (devPath != null) {
            store.setCacheDirectory(devPath + "/Mobile Systems/" + ctx.getPackageName());
        } else {
            // 0 when external storage is mounted, 1 otherwise
            int location;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                location = 0;
            } else {
                location = 1;
            }
            store.setCacheLocation(location);
        }
    }

    public DictionaryInfo findDictionary(String path, String lang) {
        return store.findDictionary(path, lang);
    }

    public String getEntryText(int i) {
        return store.getEntryText(i);
    }

    public void setActivity(Activity act) {
        this.activity = act;
    }

    /**
     * Adds task at the front, so the last task enqueued runs next. A task owned by another manager
     * is rejected, and the task already being served is ignored. A task that is already waiting is
     * first unlinked by dequeue, so it appears once and moves to the front. The runner is posted
     * only when idle; otherwise ManagerListener.onComplete posts it when the current task ends.
     */
    public void enqueue(DictionaryTask task) {
        if (task.manager != null && task.manager != this) {
            throw new IllegalArgumentException();
        }
        if (task == currentTask) {
            return;
        }

        dequeue(task);
        task.manager = this;
        task.next = queueHead;
        queueHead = task;
        if (currentTask == null) {
            // Removing before posting keeps at most one pending run; a second pending run would
            // find currentTask set and throw in QueueRunner.
            handler.removeCallbacks(queueRunner);
            handler.post(queueRunner);
        }
    }

    public boolean isDictionaryIncomplete(String path) {
        return store.isDictionaryIncomplete(path);
    }

    public DictionaryInfo[] getDictionaries() {
        return store.getCachedDictionaries();
    }

    public ProductInfo getDictionaryInfo() {
        return store.getProductKey();
    }

    /**
     * For the current task this only clears currentTask, so a later onComplete finds no task and
     * just restarts the queue. A waiting task is unlinked and its manager cleared. A task that is
     * not found leaves the queue unchanged.
     */
    public void dequeue(DictionaryTask task) {
        if (task == currentTask) {
            currentTask = null;
            return;
        }

        DictionaryTask current = queueHead;
        DictionaryTask previous = null;
        // Walks the list while remembering the previous node, so a middle node can be spliced out;
        // removing the head moves queueHead instead.
        while (current != null) {
            if (task == current) {
                task.manager = null;
                if (previous != null) {
                    previous.next = current.next;
                } else {
                    queueHead = current.next;
                }
                break;
            }
            previous = current;
            current = current.next;
        }
    }

    public String getHeadword(int i) {
        return store.getHeadword(i);
    }

    public String getWordOfTheDayText() {
        return store.getWordOfTheDayText();
    }

    public String getCategory(int i) {
        return store.getWord(i);
    }

    public String getAdUnitId() {
        return store.getAdUnitId();
    }

    public boolean hasWordList() {
        return store.isIndexEnabled();
    }

    public boolean hasToc() {
        return store.isTocEnabled();
    }

    /**
     * Returns the catalog's trial-day count; RegistrationManager passes this value to
     * RegistrationInfo as its trial length.
     */
    public int getDownloadState() {
        return store.getTrialDays();
    }

    public boolean isIndexed() {
        return store.isOpen();
    }

    public boolean hasCategories() {
        return store.hasWordList();
    }

    public int getCategoryCount() {
        return store.getWordCount();
    }

    public String getCurrentDictionaryName() {
        return store.getCurrentDictionaryName();
    }

    public int getDictionaryCount() {
        return store.getDefaultHits();
    }

    public int getDictionaryIndex() {
        return store.getMaxHits();
    }

    public int getDictionaryOrder() {
        return store.getMinHits();
    }

    public Node getStoragePath2() throws MsDictException {
        return store.getLatestBook();
    }

    public Node getWordList2() throws MsDictException {
        return store.getBookOfDay();
    }

    public String getDatabasePath() {
        return store.getStoreId();
    }

    /**
     * Returns an empty string when nothing is open, so store.dictionary is read only while a
     * dictionary is open.
     */
    public String getBrandName() {
        return store.isOpen() ? store.dictionary.getDescription() : "";
    }

    public String getDictionaryName() {
        return store.getDictionaryName();
    }

    public boolean isSyncing() {
        return store.hasIndex();
    }

    public void closeDictionary() {
        store.closeDictionary();
    }

    public int getEntryCount() {
        return store.getCount();
    }

    public String getCachePath() {
        return store.getCachePath();
    }

    public int getCacheLocationIndex() {
        return store.getCacheLocationIndex();
    }
}

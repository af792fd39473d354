/*
 * Keeps the opened-article history as an in-memory list mirrored in preferences. The constructor
 * loads it once. add, remove and clear change the list and then call save, which rewrites every
 * key and then notifies the registered observers, such as list adapters. getInstance shares one
 * instance, created from the first context passed to it.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObservable;

import java.util.ArrayList;

/**
 * The history of opened articles, newest first, kept in MSDictApp's history preferences:
 * "count" entries, each with "url<i>" and "headword<i>".
 */
public class EntrySource extends DataSetObservable
{
    public static class Entry
    {
        final String url;
        final String headword;

        Entry(String url, String headword)
        {
            this.url = url;
            this.headword = headword;
        }

        public String getKey()
        {
            return url;
        }

        public String getValue()
        {
            return headword;
        }
    }

    /**
     * Created lazily by getInstance and never reset, so contexts passed on later calls are
     * ignored.
     */
    static EntrySource instance;

    final SharedPreferences prefs;
    final ArrayList<Entry> entries = new ArrayList<Entry>();

    EntrySource(Context context)
    {
        prefs = MSDictApp.getHistoryPreferences(context);
        int count = prefs.getInt("count", 0);
        for (int i = 0; i < count; i++)
        {
            // A missing key loads as a null url or headword.
            entries.add(new Entry(prefs.getString("url" + i, null), prefs.getString("headword" + i, null)));
        }
    }

    public static EntrySource getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new EntrySource(context);
        }
        return instance;
    }

    public int getCount()
    {
        return entries.size();
    }

    public Entry getEntry(int i)
    {
        return entries.get(i);
    }

    // an opened article goes on top; an earlier visit to the same url leaves the list
    public void add(String headword, String url)
    {
        // The loop stops at the first url match; add never leaves two entries with one url, so
        // there is at most one.
        for (int i = 0; i < entries.size(); i++)
        {
            if (entries.get(i).url.equals(url))
            {
                entries.remove(i);
                break;
            }
        }
        // Example: with history [b, a], opening a gives [a, b].
        entries.add(0, new Entry(url, headword));
        save();
    }

    public void remove(int i)
    {
        entries.remove(i);
        save();
    }

    public void clear()
    {
        entries.clear();
        save();
    }

    void save()
    {
        SharedPreferences.Editor editor = prefs.edit();
        // Clearing first drops keys left at higher indexes, for example url4 after the list
        // shrinks from 5 entries to 4.
        editor.clear();
        editor.putInt("count", entries.size());
        for (int i = 0; i < entries.size(); i++)
        {
            editor.putString("url" + i, entries.get(i).url);
            editor.putString("headword" + i, entries.get(i).headword);
        }
        editor.commit();
        // Observers hear of the change only after commit has written it.
        notifyChanged();
    }
}

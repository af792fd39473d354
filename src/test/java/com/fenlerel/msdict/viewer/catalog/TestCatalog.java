package com.fenlerel.msdict.viewer.catalog;

import android.content.Context;

import com.fenlerel.msdict.viewer.DictionaryInfo;

/** For tests outside this package: a new DictionaryManager, and a catalogue other than res/xml/dictionary.xml. */
public class TestCatalog {
    public static DictionaryManager reset(Context context) {
        // A new manager reads the catalogue and cache state again.
        DictionaryManager.instance = null;
        return DictionaryManager.getInstance(context);
    }

    public static void setDictionaries(DictionaryManager manager, DictionaryInfo... dictionaries) {
        // Replaces the store's list directly; getDictionaries() then returns these, in this order.
        manager.store.dictionaries = dictionaries;
    }
}

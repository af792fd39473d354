package com.fenlerel.msdict.viewer;

import com.fenlerel.msdict.query.QueryBuilder;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;

import java.util.Calendar;
import java.util.Random;

/**
 * Opens one of the dictionaries, drawn at random, and then draws an entry of it:
 * entryUrl is the entry's address, getHeadword() its headword. While the entry's record is
 * still being fetched entryUrl stays null; a DrawnEntryLoadTask waits for it and runs this again.
 */
abstract class RandomSource extends DictionaryTask {

    final ArticlePreviewService service;
    final Random random;
    final int id;
    String entryUrl;
    String headword;
    int index = -1; // the entry drawn, kept while its record is fetched

    RandomSource(ArticlePreviewService service, int id, DictionaryInfo[] infos) {
        this(service, id, infos, new Random());
    }

    RandomSource(ArticlePreviewService service, int id, DictionaryInfo[] infos, Random random) {
        // The dictionary is drawn with the same Random as the entry; infos must not be empty.
        super(infos[random.nextInt(infos.length)].getPath());
        this.service = service;
        this.id = id;
        this.random = random;
        ExcludedWords.getInstance(service); // loaded for isValid
    }

    // the same seed all day long
    static long nextSeed() {
        Calendar today = Calendar.getInstance();
        // Different for every day, since a day of the year never exceeds 366: day 45 of year Y
        // gives Y*1000+45.
        return today.get(Calendar.YEAR) * 1000 + today.get(Calendar.DAY_OF_YEAR);
    }

    // an entry whose headword is in ExcludedWords is not shown
    static boolean isValid(String entryUrl, String headword) {
        return entryUrl != null && headword != null && !ExcludedWords.instance.isExcluded(headword);
    }

    String getHeadword() {
        return headword;
    }

    // the dictionary is open
    @Override
    public void onComplete() {
        run();
    }

    public void run() {
        DictionaryManager manager = getManager();
        int count = manager.getEntryCount();
        // none when the dictionary did not open (handleError has reported it)
        if (count > 0) {
            // The index is drawn on the first run only; the rerun after the record arrives keeps
            // the same entry.
            boolean drawn = index < 0;
            if (drawn)
                index = random.nextInt(count);
            QueryBuilder query = new QueryBuilder();
            query.setAction((byte) 1);
            query.setIndex(index);
            headword = manager.getEntryText(index); // the headword at index
            // Only the first run waits; if the headword is still null on the rerun, entryUrl is
            // set anyway and isValid turns the entry down.
            if (headword == null && drawn) {
                // its record is still being fetched: a lookup of the entry waits for it
                manager.enqueue(new DrawnEntryLoadTask(this, name + "?" + query.toString()));
                return;
            }
            entryUrl = name + "?" + query.toString();
        }
    }

    @Override
    public void handleError(Throwable error) {
        error.printStackTrace();
        // The service learns which request failed by its id.
        service.reportFailure(id);
    }
}

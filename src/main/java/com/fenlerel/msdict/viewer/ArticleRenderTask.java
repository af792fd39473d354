package com.fenlerel.msdict.viewer;

import java.util.Random;

/** The word of the day: a random word drawn with the day's seed (RandomSource.nextSeed) */
class ArticleRenderTask extends ArticlePreviewTask {

    ArticleRenderTask(ArticlePreviewService service, int startId, DictionaryInfo[] infos, Random random) {
        super(service, startId, infos, random);
    }
}

/*
 * Starts ArticlePreviewService with the word-of-the-day action on every update; the given ids go
 * unused because the service updates all widget instances itself.
 */
package com.fenlerel.msdict.viewer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class FeaturedWordsWidget extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {

    Intent intent = new Intent(
        "com.fenlerel.msdict.WORD_OF_THE_DAY" ,
        null,
        context, ArticlePreviewService.class);

    context.startService(intent);
  }
}

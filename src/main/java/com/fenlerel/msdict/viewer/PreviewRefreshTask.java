/*
 * A DictionaryTask that renders a looked-up article into the service's widget. onDictionary builds
 * fresh widget RemoteViews and replaces the text view with a bitmap drawn at the service's text
 * size and image width. It makes a tap on the content open the article's url, pushes the update
 * and stops the service for this start id. A message or an error reports failure for that id
 * instead.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlerel.layout.Node;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;

/** Looks an entry up and shows the picture of its article in the widget; a tap opens it. */
class PreviewRefreshTask extends DictionaryTask {

    final ArticlePreviewService service;
    final int id;

    PreviewRefreshTask(ArticlePreviewService service, int id, String url) {
        super(url);
        this.service = service;
        this.id = id;
    }

    @Override
    public void onDictionary(String headword, Node article, String url) {
        RemoteViews views = service.createWidgetViews();

        // hide text, show image
        views.setViewVisibility(ViewIds.text, View.GONE);
        views.setViewVisibility(ViewIds.image, View.VISIBLE);

        // The bitmap is drawn with white passed to the drawer.
        PreviewBitmapDrawer drawer = new PreviewBitmapDrawer(service, Color.WHITE);
        views.setImageViewBitmap(ViewIds.image,
            service.renderBitmap(drawer, article, service.textSize, service.imageWidth));
        views.setOnClickPendingIntent(ViewIds.content, service.createPendingIntent(url));

        service.updateWidget(views);
        // stopSelf with a start id stops the service only if no later start has arrived since.
        service.stopSelf(id);
    }

    @Override
    public void onMessage(String message) {
        // A message in place of an article counts as a failed preview.
        service.reportFailure(id);
    }

    @Override
    public void handleError(Throwable error) {
        error.printStackTrace();
        service.reportFailure(id);
    }
}

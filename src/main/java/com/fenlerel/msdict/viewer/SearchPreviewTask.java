/*
 * Extends the preview callback so that the rendered RemoteViews go out through the caller's
 * PendingIntent rather than a reply messenger. sendResult puts them into the extras under the
 * caller's key, fires the intent with those extras and stops the service for this start id.
 */
package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

/** A preview asked for with ACTION_SEARCH: the RemoteViews go back through the caller's PendingIntent. */
class SearchPreviewTask extends PreviewRemoteViewsCallback {

    final int startId;
    final PendingIntent resultIntent;
    final String remoteViewKey;
    final Bundle resultExtras;

    SearchPreviewTask(ArticlePreviewService service, int startId, PendingIntent resultIntent,
            String remoteViewKey, Bundle resultExtras, String url, int textColor) {
        // With no messenger given, results leave only through sendResult.
        super(service, null, url);
        setTextColor(textColor);
        this.startId = startId;
        this.resultIntent = resultIntent;
        this.remoteViewKey = remoteViewKey;
        this.resultExtras = resultExtras != null ? resultExtras : new Bundle();
    }

    @Override
    void sendResult(RemoteViews views) {
        resultExtras.putParcelable(remoteViewKey, views);

        try {
            resultIntent.send(service, 0, new Intent().putExtras(resultExtras));
        } catch (PendingIntent.CanceledException ex) {
            ex.printStackTrace();
        }

        // This also runs after a cancelled PendingIntent, so the start id is released either way.
        service.stopSelf(startId);
    }
}

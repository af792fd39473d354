package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenlerel.msdict.query.QueryBuilder;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;

/**
 * Previews for apps bound to ArticlePreviewService: the message's data holds the query,
 * DICTIONARY_ID and TEXT_COLOR as a started ACTION_SEARCH does, and may hold TEXT_SIZE
 * (percent) and IMAGE_WIDTH (pixels); the RemoteViews go back to msg.replyTo.
 */
class PreviewHandler extends Handler {

    final ArticlePreviewService service;

    PreviewHandler(ArticlePreviewService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        QueryBuilder builder = new QueryBuilder();
        builder.setAction((byte) 2);
        builder.setText(data.getString("query"));
        String url = data.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID") + "?" + builder.toString();

        PreviewRemoteViewsCallback callback = new PreviewRemoteViewsCallback(service, msg.replyTo, url);
        callback.setTextSize(data.getInt("com.fenlerel.msdict.preview.extra.TEXT_SIZE", service.textSize));
        callback.setImageWidth(data.getInt("com.fenlerel.msdict.preview.extra.IMAGE_WIDTH", service.imageWidth));
        callback.setTextColor(data.getInt("com.fenlerel.msdict.preview.extra.TEXT_COLOR", callback.textColor));
        DictionaryManager.getInstance(service).enqueue(callback);
    }
}

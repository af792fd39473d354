/*
 * Turns a dictionary lookup's outcome into RemoteViews for the article_preview layout and sends
 * them in a Message to the replyTo Messenger, then stops the service. Each outcome (not-found
 * message, article, or error) builds fresh views, shows either the text or the image view, and
 * calls sendResult. onProgress stores the query used in the not-found text; if it never ran, the
 * concatenation shows "null".
 */
package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlerel.layout.Node;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;

class PreviewRemoteViewsCallback extends DictionaryTask {

    final ArticlePreviewService service;
    Messenger replyTo;
    String query;
    int textSize;
    int imageWidth;
    int textColor;
    
    /**
     * textSize and imageWidth start from the service's current values, and textColor starts as
     * magenta until setTextColor changes it.
     */
    PreviewRemoteViewsCallback(ArticlePreviewService service, Messenger replyTo, String url) {
	super(url);
	textColor = Color.MAGENTA;
	this.service = service;
	this.replyTo = replyTo;
	this.textSize = service.textSize;
	this.imageWidth = service.imageWidth;
    }

    /**
     * The receiver must read the views with exactly this Bundle key. stopSelf runs even when send
     * throws RemoteException, so a failed reply still ends the service.
     */
    void sendResult(RemoteViews views) {
	Message msg = Message.obtain();
	Bundle bundle = new Bundle();
	bundle.putParcelable("com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS", views);
	msg.setData(bundle);
	
	try {
	    replyTo.send(msg);
	} catch (RemoteException ex) {
	    ex.printStackTrace();
	}
	
	service.stopSelf();
    }
    
    @Override
    public void onMessage(String message) {
	RemoteViews views = new RemoteViews(service.getPackageName(), LayoutIds.article_preview);
	
	// show text, hide image
	views.setViewVisibility(ViewIds.text, View.VISIBLE);
	views.setViewVisibility(ViewIds.image, View.GONE);
	views.setTextColor(ViewIds.text, textColor);

	// set text
	String textMessage = service.getResources().getString(
	    StringIds.word_not_found,
	    "\"" + query + "\"");

	views.setTextViewText(ViewIds.text, textMessage);

	sendResult(views);
    }

    @Override
    public void onDictionary(
	    String headword,
	    Node firstNode,
	    String url) {

	RemoteViews views = new RemoteViews(service.getPackageName(), LayoutIds.article_preview);

	// hide text, show image
	views.setViewVisibility(ViewIds.text, View.GONE);
	views.setViewVisibility(ViewIds.image, View.VISIBLE);

	// The article's first node is drawn into a bitmap using the current text size, width and
	// colour.
	PreviewBitmapDrawer drawer = new PreviewBitmapDrawer(service, textColor);
	
	Bitmap bitmap = service.renderBitmap(drawer, firstNode, this.textSize, this.imageWidth);
	
	views.setImageViewBitmap(ViewIds.image, bitmap);

	// add click handler
	views.setOnClickPendingIntent(
	    ViewIds.article_preview,
	    service.createPendingIntent(url));
	
	sendResult(views);
    }

    @Override
    public void handleError(Throwable throwable) {
	RemoteViews views = new RemoteViews(service.getPackageName(), LayoutIds.article_preview);
	
	// show text, hide image
	views.setViewVisibility(ViewIds.text, View.VISIBLE);
	views.setViewVisibility(ViewIds.image, View.GONE);
	views.setTextColor(ViewIds.text, textColor);

	// set text
	String errorMessage = service.getResources().getString(
	    StringIds.label_preview_error);

	views.setTextViewText(ViewIds.text, errorMessage);

	sendResult(views);
    }

    //
    // public methods
    //
    
    public void setTextSize(int textSize) {
	this.textSize = textSize;
    }

    public void setImageWidth(int imageWidth) {
	this.imageWidth = imageWidth;
    }

    @Override
    public void onProgress(String progress) {
	this.query = progress;
    }

    public void setTextColor(int color) {
	this.textColor = color;
    }
}

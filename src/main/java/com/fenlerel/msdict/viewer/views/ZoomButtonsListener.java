/*
 * Handles zoom button presses by zooming around the view's centre and then updating which buttons
 * are enabled.
 */
package com.fenlerel.msdict.viewer.views;

import android.widget.ZoomButtonsController;

class ZoomButtonsListener implements ZoomButtonsController.OnZoomListener {
	final ArticleView articleView;

	ZoomButtonsListener(ArticleView articleView) {
		this.articleView = articleView;
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
	}

	@Override
	public void onZoom(boolean zoomIn) {
		float curZoom = articleView.zoom;
		// Zoom in multiplies by 1.25 and zoom out by 0.8, so 2.0 becomes 2.5 or 1.6.
		if (zoomIn)
			curZoom = curZoom + (curZoom / 4);
		else
			curZoom = curZoom - (curZoom / 5);
		articleView.zoomTo(curZoom, articleView.getWidth() / 2, articleView.getHeight() / 2);
		articleView.zoomButtons.setZoomOutEnabled(articleView.computeHorizontalScrollRange() > articleView.computeHorizontalScrollExtent());
		// Zoom in is disabled from 3.0 upward; zoom out stays enabled only while the content is
		// wider than the view.
		articleView.zoomButtons.setZoomInEnabled(articleView.zoom < 3.0f);
	}
}

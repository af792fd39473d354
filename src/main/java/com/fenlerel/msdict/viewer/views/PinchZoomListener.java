/*
 * Applies pinch gestures to the article zoom. The zoom at gesture start is stored, and each scale
 * event zooms to that start value times the detector's scale factor, around the focus point.
 */
package com.fenlerel.msdict.viewer.views;

class PinchZoomListener implements PinchListener {

	final ArticleView articleView;

	float zoomStart;

	PinchZoomListener(ArticleView articleView) {
		this.articleView = articleView;
	}

	@Override
	public void onScaleBegin(PinchZoomDetector detector) {
		zoomStart = articleView.zoom;
	}

	@Override
	public void onScale(PinchZoomDetector detector) {
		float newZoom = zoomStart * detector.getScaleFactor();
		articleView.zoomTo(newZoom, detector.getFocusPoint().x,
				detector.getFocusPoint().y);
	}

	@Override
	public void onScaleEnd(PinchZoomDetector detector) {
	}
}

/*
 * Gets the start, each step and the end of a pinch from PinchZoomDetector, which passes itself so
 * its scale factor and focus can be read.
 */
package com.fenlerel.msdict.viewer.views;

public interface PinchListener {

	void onScaleBegin(PinchZoomDetector detector);

	void onScale(PinchZoomDetector detector);

	void onScaleEnd(PinchZoomDetector detector);
}

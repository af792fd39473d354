/*
 * Receives the index each time the selected segment changes.
 */
package com.fenlerel.msdict.viewer.views;

public interface SegmentSelectListener {
	void onSegmentSelected(int segment);
}

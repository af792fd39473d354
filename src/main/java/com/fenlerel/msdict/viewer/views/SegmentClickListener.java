/*
 * Click handler bound to one segment; it selects its fixed index, taken from the child count when
 * that segment was added.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.View;

class SegmentClickListener implements View.OnClickListener {
	final SegmentedControl control;
	int segmentIndex = 0;

	SegmentClickListener(SegmentedControl control, int segment) {
		this.control = control;
		segmentIndex = segment;
	}

	@Override
	public void onClick(View view) {
		control.setCurrentSegment(segmentIndex);
	}
}

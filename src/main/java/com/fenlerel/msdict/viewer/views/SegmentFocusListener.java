/*
 * When the segmented control itself gains focus, focus passes to the currently selected segment,
 * if one is selected.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.View;

class SegmentFocusListener implements View.OnFocusChangeListener {
	final SegmentedControl control;

	SegmentFocusListener(SegmentedControl control) {
		this.control = control;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (view == control) {
			if (hasFocus && control._currentSegment >= 0) {
				control.getChildAt(control._currentSegment).requestFocus();
			}
		}
	}
}

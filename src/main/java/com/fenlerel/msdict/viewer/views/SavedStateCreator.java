package com.fenlerel.msdict.viewer.views;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds SegmentedControl.SavedState from a parcel and allocates arrays of it, as
 * Parcelable.Creator requires.
 */
class SavedStateCreator implements Parcelable.Creator<SegmentedControl.SavedState> {

	@Override
	public SegmentedControl.SavedState createFromParcel(Parcel in) {
		return new SegmentedControl.SavedState(in);
	}

	@Override
	public SegmentedControl.SavedState[] newArray(int size) {
		return new SegmentedControl.SavedState[size];
	}
}

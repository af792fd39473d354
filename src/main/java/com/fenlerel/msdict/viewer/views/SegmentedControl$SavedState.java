package com.fenlerel.msdict.viewer.views;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class SegmentedControl$SavedState extends View.BaseSavedState {
        int selectedSegment;

        SegmentedControl$SavedState(Parcelable superState) {
            super(superState);
        }

        SegmentedControl$SavedState(Parcel in) {
            super(in);
            selectedSegment = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedSegment);
        }

		public static final Parcelable.Creator CREATOR = new SavedStateCreator();

        @Override
        public String toString() {
            return "SegmentedControl.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " selectedSegment=" + selectedSegment + "}";
        }
    }

/*
 * Row of equally wide text segments with at most one selected. Segments are TextViews added in
 * order; each one's click listener selects its own index, and focus on the row is forwarded to the
 * selected segment. setCurrentSegment moves the selected state and notifies the listener. The
 * listener must be set before the first segment is added, because adding it selects it. The
 * selected index is saved and restored with the instance state.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.DrawableIds;
import com.fenlerel.msdict.viewer.StyleIds;

public class SegmentedControl extends LinearLayout {

	/**
	 * -1 means no segment is selected; it becomes 0 when the first segment is added.
	 */
	int _currentSegment = -1;

	SegmentSelectListener _onSegmentSelectListener;

	public SegmentedControl(Context context) {
		super(context);
        initSegmentedControl();
	}

    public SegmentedControl(Context context, AttributeSet attrs) {
		super(context, attrs);
        initSegmentedControl();
	}

	public void addSegment(CharSequence title) {
		TextView textView = new TextView(getContext());
		textView.setText(title);
		// Zero width with weight 1 makes every segment take an equal share of the row width.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
		layoutParams.setMargins(0, 0, 0, 0);
		textView.setLayoutParams(layoutParams);
		textView.setBackgroundResource(DrawableIds.segment_background);

		textView.setTextAppearance(getContext(), StyleIds.MSDict_Segment_TextAppearance);

        textView.setFocusable(true);
		textView.setClickable(true);
		// The child count before adding is this segment's position; the third segment added gets
		// index 2.
		textView.setOnClickListener(new SegmentClickListener(this, getSegmentsCount()));

		addView(textView);
		// The first segment added becomes selected, which calls the select listener.
		if (_currentSegment == -1)
			setCurrentSegment(0);
	}

	public int getSegmentsCount() {
		return getChildCount();
	}

    void initSegmentedControl() {
        // Focusable so that SegmentFocusListener receives the row's focus and hands it to a
        // segment.
        setFocusable(true);
        setOnFocusChangeListener(new SegmentFocusListener(this));
    }


	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// States not produced by this class's onSaveInstanceState go to the superclass unchanged.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		// Reselects the saved index and notifies the listener if it differs from the current one;
		// the segments must already exist.
		setCurrentSegment(savedState.selectedSegment);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);

		ss.selectedSegment = _currentSegment;
		return ss;
	}

	public void setCurrentSegment(int currentSegment) {
		// Setting the index that is already selected does nothing, so the listener is not called
		// again.
		if (_currentSegment != currentSegment) {
			if (_currentSegment >= 0)
				getChildAt(_currentSegment).setSelected(false);
			_currentSegment = currentSegment;
			getChildAt(_currentSegment).setSelected(true);
			// Runs after the selected state has moved, so the listener sees the new segment
			// already marked.
			_onSegmentSelectListener.onSegmentSelected(currentSegment);
		}
	}

	public void setOnSegmentSelectListener(SegmentSelectListener onSegmentSelectListener) {
		_onSegmentSelectListener = onSegmentSelectListener;
	}

    public static class SavedState extends View.BaseSavedState {
        int selectedSegment;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in);
            // The read order must match writeToParcel: superclass state first, then the index.
            selectedSegment = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedSegment);
        }

		/**
		 * Framework hook that rebuilds SavedState from a parcel.
		 */
		public static final Parcelable.Creator CREATOR = new SavedStateCreator();

        @Override
        public String toString() {
            return "SegmentedControl.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " selectedSegment=" + selectedSegment + "}";
        }
    }
}

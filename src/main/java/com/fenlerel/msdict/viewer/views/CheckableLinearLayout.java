/*
 * A LinearLayout that implements Checkable and adds the checked state to its drawable state, so
 * state-list drawables on it reflect the flag.
 */
package com.fenlerel.msdict.viewer.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
	
	boolean checked = false;
	private static final int[] checkedState = { android.R.attr.state_checked };
	
	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
    protected int[] onCreateDrawableState(int extraSpace) {
			
        // Requests one extra slot so the checked state fits when merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
        	mergeDrawableStates(drawableState, checkedState);
        }
        return drawableState;
     }

	@TargetApi(11)
	@Override
	public void setChecked(boolean checked) {
		// The flag must be set before refreshDrawableState, which calls onCreateDrawableState and
		// reads it through isChecked.
		this.checked = checked;
		// force update state
		refreshDrawableState();
	}

	@Override
	public void toggle() {
		this.setChecked(!this.checked);
	}

}

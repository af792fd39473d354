/*
 * A ViewPager whose swiping can be turned off: while swipesEnabled is false it neither intercepts
 * nor consumes touch events, so they pass to its pages or parents.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CategoryPager extends ViewPager {
	
	/**
	 * Starts true, so the pager behaves as a plain ViewPager until setSwipesEnabled(false).
	 */
	boolean swipesEnabled = true;

	public CategoryPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CategoryPager(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (swipesEnabled) {
			return super.onInterceptTouchEvent(event);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (swipesEnabled) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	public void setSwipesEnabled(boolean enable) {
		swipesEnabled = enable;
	}
}

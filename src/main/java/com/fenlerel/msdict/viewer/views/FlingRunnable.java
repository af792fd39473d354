/*
 * Steps a running fling: each run scrolls the view to the scroller's position and reposts itself
 * after 42 ms until the fling ends.
 */
package com.fenlerel.msdict.viewer.views;

class FlingRunnable implements Runnable {
	final GestureHandler owner;

	FlingRunnable(GestureHandler owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.view.scroller.computeScrollOffset()) {
			owner.view.scrollTo(owner.view.scroller.getCurrX(), owner.view.scroller.getCurrY());
			owner.view.postDelayed(this, 42L);
		}
	}
}

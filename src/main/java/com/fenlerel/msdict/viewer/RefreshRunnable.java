/*
 * Wraps a fragment's refreshContent call as a Runnable, so that the refresh can run later.
 */
package com.fenlerel.msdict.viewer;

class RefreshRunnable implements Runnable {
	private final BaseContentFragment fragment;

	RefreshRunnable(BaseContentFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.refreshContent();
	}
}

/*
 * Stand-in for the Sony Small App framework's SmallApplication (com.sony.smallapp), the base class of a small
 * app: a small floating window an app shows over the others. The framework is a host program served by no
 * registry here. The host (a test or a launcher) constructs the small app and calls start(Context): the small
 * app gets the context it runs in and its window, onCreate() runs, then the window is shown. stop() runs
 * onDestroy() and closes the window; changeConfiguration(Configuration) asks the small app, and starts it again
 * when it does not take the change itself.
 */
package com.sony.smallapp;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.view.View;

public class SmallApplication extends ContextWrapper {
	private SmallAppWindow window;

	public SmallApplication() {
		super(null);
	}

	public final void start(Context base) {
		attachBaseContext(base);
		window = new SmallAppWindow(this);
		onCreate();
		window.show();
	}

	public final void stop() {
		onDestroy();
		window.close();
	}

	public final void changeConfiguration(Configuration newConfig) {
		if (!onSmallAppConfigurationChanged(newConfig)) {
			onDestroy();
			onCreate();
		}
	}

	protected void onCreate() {
	}

	protected void onDestroy() {
	}

	/**
	 * Returns true when the small app takes the new configuration as it is; else it is started again.
	 */
	protected boolean onSmallAppConfigurationChanged(Configuration newConfig) {
		return false;
	}

	public SmallAppWindow getWindow() {
		return window;
	}

	public void setContentView(int layoutResId) {
		window.setContentView(layoutResId);
	}

	public View findViewById(int id) {
		return window.findViewById(id);
	}
}

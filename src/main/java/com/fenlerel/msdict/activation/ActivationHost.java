/*
 * Callbacks that the activation classes need from the screen that hosts them.
 */
package com.fenlerel.msdict.activation;

import android.app.Activity;

public interface ActivationHost {
	Activity getHostActivity();
	void onActivationChanged(boolean activated);
}

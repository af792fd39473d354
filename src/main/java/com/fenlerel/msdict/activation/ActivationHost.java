package com.fenlerel.msdict.activation;

import android.app.Activity;

public interface ActivationHost {
	Activity getActivity2();
	void onActivationChanged(boolean activated);
}

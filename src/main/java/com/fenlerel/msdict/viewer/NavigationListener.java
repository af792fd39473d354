/*
 * Implemented by activities that open dictionary links; ListContentFragment casts its activity to
 * this type.
 */
package com.fenlerel.msdict.viewer;

import android.support.v4.app.Fragment;

public interface NavigationListener {
	void openDictionaryLink(Fragment sourceFragment, String url);
}

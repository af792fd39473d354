/*
 * Callbacks an activity hosting the content provides for licence changes and for the search being
 * dismissed.
 */
package com.fenlerel.msdict.viewer;

public interface HostActivity {
	void onLicenseChanged();

	void onSearchDismissed();
}

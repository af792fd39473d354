/*
 * Asks whether the details pane is hidden for a given content fragment.
 */
package com.fenlerel.msdict.viewer;

public interface CategoryListener {
	boolean isDetailsPaneHidden(BaseContentFragment fragment);
}

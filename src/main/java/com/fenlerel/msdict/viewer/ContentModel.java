package com.fenlerel.msdict.viewer;

/** The list model of a category fragment: marks its selected item while the details pane shows it. */
public interface ContentModel {
	void setCategoryEnabled(boolean enabled);
}

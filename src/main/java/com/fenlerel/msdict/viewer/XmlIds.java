/*
 * Holds the id of the settings XML resource as a constant.
 */
package com.fenlerel.msdict.viewer;

public final class XmlIds {
	public static final int settings = R.xml.settings;
}

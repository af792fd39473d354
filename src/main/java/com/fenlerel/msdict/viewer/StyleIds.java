/*
 * Exposes the segment text appearance style id from R through this class.
 */
package com.fenlerel.msdict.viewer;

public final class StyleIds {
	public static final int MSDict_Segment_TextAppearance = R.style.MSDict_Segment_TextAppearance;
}

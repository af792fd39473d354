/*
 * Single check that answers whether a long press may proceed.
 */
package com.fenlerel.msdict.viewer.views;

public interface LongPressGuard {

	boolean canHandle();
}

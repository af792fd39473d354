/*
 * Callback that receives the errors the dictionary catalog logs.
 */
package com.fenlerel.msdict.viewer.catalog;

public interface CatalogListener {
	void onError(Throwable t);
}

/*
 * Supplies Source objects for fetching URL content.
 */
package com.fenlerel.storage.api;

public interface SourceFactory {
    Source createSource();
}

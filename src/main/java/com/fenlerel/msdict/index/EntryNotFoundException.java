/*
 * Thrown by the block searcher when a requested block cannot be loaded.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.FormatException;

public class EntryNotFoundException extends FormatException {
    public EntryNotFoundException() {
    }
}

/*
 * Format error with an optional detail message, built on the engine's FormatException.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.FormatException;

public class DictionaryException extends FormatException {
    public DictionaryException() {
    }

    public DictionaryException(String detailMessage) {
        super(detailMessage);
    }
}

/*
 * Unchecked exception holding a FormatException; rethrow throws the stored exception itself, not
 * this wrapper.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.FormatException;

class WrappedException extends RuntimeException {
    protected FormatException cause;

    public WrappedException(FormatException cause) {
        this.cause = cause;
    }

    void rethrow() throws FormatException {
        throw cause;
    }
}

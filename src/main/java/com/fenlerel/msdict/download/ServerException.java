package com.fenlerel.msdict.download;

import java.io.IOException;

/**
 * Thrown when the dictionary server cannot be reached.
 */
public class ServerException extends IOException {

    /**
     * As an IOException, callers catching IOException also catch this.
     */
    public ServerException(String message) {
        super(message);
    }
}

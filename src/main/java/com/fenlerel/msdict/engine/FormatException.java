package com.fenlerel.msdict.engine;

/** A dictionary file or stream is not in the form the engine reads. */
public class FormatException extends Exception {
    public FormatException() {
    }

    public FormatException(String detailMessage) {
        super(detailMessage);
    }
}

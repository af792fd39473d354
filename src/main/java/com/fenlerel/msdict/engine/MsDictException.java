package com.fenlerel.msdict.engine;

/** A dictionary's content is damaged or incomplete. */
public class MsDictException extends FormatException {
    public MsDictException() {
    }
}

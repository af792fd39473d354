package com.fenlerel;

/** A long passed by reference: an out-parameter of the engine and the layout. */
public class LongHolder {
    public long value;

    public LongHolder() {
    }

    public LongHolder(long value) {
        this.value = value;
    }
}

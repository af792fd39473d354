package com.fenlerel;

/** A boolean passed by reference. */
public class BooleanHolder {
    public boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }
}

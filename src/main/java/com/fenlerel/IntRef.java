package com.fenlerel;

/** An int passed by reference. */
public class IntRef {
    public int value;
}

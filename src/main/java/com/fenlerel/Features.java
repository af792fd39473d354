package com.fenlerel;

/** Bits of a dictionary's feature word (DictionaryReader.isFeatureEnabled). */
public class Features {
    /** The dictionary has a table of contents. */
    public static final int TOC = 1;
}

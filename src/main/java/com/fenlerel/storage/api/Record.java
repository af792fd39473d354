/*
 * One index entry: FileIndex fills text and puts the mapped type code in offset.
 */
package com.fenlerel.storage.api;

public class Record {
    public String text;
    public int offset;
    
}

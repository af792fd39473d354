/*
 * Abstract single blob of bytes that is written whole, read back whole, or deleted.
 */
package com.fenlerel.storage.api;

import java.io.IOException;

public abstract class Block {
    abstract public void write(byte [] data) throws IOException;
    abstract public byte [] read() throws IOException;
    abstract public void delete();
}

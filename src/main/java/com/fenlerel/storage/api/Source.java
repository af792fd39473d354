/*
 * Contract for a URL connection: connect first, then read the content type or stream, then
 * disconnect.
 */
package com.fenlerel.storage.api;

import java.io.IOException;
import java.io.InputStream;

public interface Source {
    String getContentType();
    void connect(String url) throws IOException;
    InputStream openStream() throws IOException;
    void disconnect() throws IOException;
}

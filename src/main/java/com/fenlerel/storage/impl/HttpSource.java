/*
 * Source over java.net URL connections. connect must be called first, because the other methods
 * use the connection it stores. Only the connect timeout is set, at 3 seconds.
 */
package com.fenlerel.storage.impl;

import com.fenlerel.storage.api.Source;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpSource implements Source {
    URLConnection connection;
    
    @Override
    public String getContentType() {
        return connection.getContentType();
    }

    @Override
    public void connect(String path) throws IOException {
        URL url = new URL(path);
        connection = url.openConnection();
        connection.setConnectTimeout(3000);
        connection.connect();
    }

    @Override
    public InputStream openStream() throws IOException {
        return connection.getInputStream();
    }
    
    /**
     * Casts to HttpURLConnection, so this works only for connections opened from http or https
     * URLs.
     */
    @Override
    public void disconnect() throws IOException {
        ((HttpURLConnection) connection).disconnect();
    }
}

/*
 * Lazily created shared factory whose createSource returns a new HttpSource on every call.
 * resetInstance discards the shared instance, so the next getInstance builds another.
 */
package com.fenlerel.storage.impl;

import com.fenlerel.storage.api.Source;
import com.fenlerel.storage.api.SourceFactory;

public class SourceFactoryImpl implements SourceFactory {
    private static SourceFactoryImpl instance;
    private SourceFactoryImpl() {
    }
    
    public static SourceFactoryImpl getInstance() {
        if(instance == null) {
            instance = new SourceFactoryImpl();
        }
        return instance;
    }
    
    public static void resetInstance() {
        instance = null;
    }

    @Override
    public Source createSource() {
        return new HttpSource();
    }
}

/*
 * Implements Storage on the local cache. Each key maps to a directory under the catalog's cache
 * root, which holds the word index, the block file from getStrcmpFile and a wav/ subdirectory for
 * audio. A single shared instance is kept. getInstance uses its context only when creating that
 * instance, and resetInstance makes the next call build a new one.
 */
package com.fenlerel.storage.impl;

import com.fenlerel.msdict.download.FileSystemCache;
import com.fenlerel.msdict.viewer.catalog.DictionaryCatalog;
import com.fenlerel.storage.api.Block;
import com.fenlerel.storage.api.Index;
import com.fenlerel.storage.api.Storage;
import com.fenlerel.storage.api.StorageException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileStorage implements Storage {
    private DictionaryCatalog context;
    private static FileStorage instance;
        
    public FileStorage(DictionaryCatalog context) {
        this.context = context;
    }
    
    public static FileStorage getInstance(DictionaryCatalog context) {
        if(instance == null) {
            instance = new FileStorage(context);
        }
        return instance;
    }
    
    public static void resetInstance() {
        instance = null;
    }
    
    private String resolvePath(String key) {
        // cacheDirName's result is appended directly to the cache root. Each ".." is then replaced
        // by ".", so "a..b" becomes "a.b".
        String dir = context.getCacheRoot() + FileSystemCache.cacheDirName(key); 
        return dir.replace("..", ".");
    }
    
    @Override
    public Index loadIndex(String key) throws StorageException, IOException {
        String realPath = resolvePath(key);
        // Returns null when the key has no index file yet.
        return FileIndex.open(realPath);
    }
    
    @Override
    public Index saveIndex(String key, InputStream s) throws StorageException, IOException {
        String realPath = resolvePath(key);
        // Replaces any existing index with the stream's bytes, then parses its header.
        return new FileIndex(realPath, s);
    }

    @Override
    public Block getStrcmpFile(String key) throws IOException {
        String realPath;
        realPath = resolvePath(key);
        
        return new FileBlock (realPath);
    }

	@Override
	public void markEmptyIndex(String key) throws IOException {
        String realPath;
		realPath = resolvePath(key);
		// Writes a header-only index with zero words.
		FileIndex.create(realPath);
	}

    @Override
    public void addAudioKey(String key) {
        String realPath;
        File dir;
        // Uses the same wav/ path that getAudioCacheDir returns.
        realPath = resolvePath(key) + "wav/";
        dir = new File (realPath);
        dir.mkdirs();
    }

    @Override
    public boolean isCached(String path) {
        // Takes a full path, not a key, and only checks that the path exists.
        File file = new File(path);
        return file.exists();
    }

    @Override
    public String getAudioCacheDir(String key) {
        return resolvePath(key) + "wav/";
    }
}

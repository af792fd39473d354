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
    
    private String resolvePath(String path) {
        String dir = context.getCacheRoot() + FileSystemCache.cacheDirName(path); 
        return dir.replace("..", ".");
    }
    
    @Override
    public Index loadIndex(String idx) throws StorageException, IOException {
        String realPath = resolvePath(idx);
        return FileIndex.open(realPath);
    }
    
    @Override
    public Index saveIndex(String dictionary, InputStream s) throws StorageException, IOException {
        String realPath = resolvePath(dictionary);
        return new FileIndex(realPath, s);
    }

    @Override
    public Block getStrcmpFile(String id) throws IOException {
        String realPath;
        Block result;
        realPath = resolvePath(id);
        
        result = new FileBlock (realPath);  
        
        return result;
    }

	@Override
	public void markEmptyIndex(String idx) throws IOException {
        String realPath;
		realPath = resolvePath(idx);
		FileIndex.create(realPath);
	}

    @Override
    public void addAudioKey(String dictionary) {
        String realPath;
        File dir;
        realPath = resolvePath(dictionary) + "wav/";
        dir = new File (realPath);
        dir.mkdirs();
    }

    @Override
    public boolean isCached(String path) {
        File file = new File(path);
        return file.exists();
    }

    @Override
    public String getAudioCacheDir(String dictionary) {
        return resolvePath(dictionary) + "wav/";
    }
}

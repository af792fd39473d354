package com.fenlerel.storage.api;

import java.io.IOException;
import java.io.InputStream;

public interface Storage {
	Index saveIndex(String dictionary, InputStream data) throws StorageException, IOException;
	Index loadIndex(String index) throws StorageException, IOException;
	Block getStrcmpFile(String id) throws IOException;
	void markEmptyIndex(String word) throws IOException;
	void addAudioKey(String word);
	boolean isCached(String word);
	String getAudioCacheDir(String word);
}

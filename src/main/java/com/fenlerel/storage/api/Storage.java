/*
 * Contract for per-key persistent storage. It saves and loads word indexes, provides a block file,
 * marks empty indexes, creates audio cache directories and checks whether paths exist.
 */
package com.fenlerel.storage.api;

import java.io.IOException;
import java.io.InputStream;

public interface Storage {
	Index saveIndex(String key, InputStream data) throws StorageException, IOException;
	Index loadIndex(String key) throws StorageException, IOException;
	Block getStrcmpFile(String key) throws IOException;
	void markEmptyIndex(String key) throws IOException;
	void addAudioKey(String key);
	boolean isCached(String path);
	String getAudioCacheDir(String key);
}

package com.fenlerel.storage.api;

import java.io.IOException;
import java.io.InputStream;

public interface Storage {
	Index createIndex(String dictionary, InputStream data) throws StorageException, IOException;
	Index openIndex(String index) throws StorageException, IOException;
	Block openBlock(String id) throws IOException;
	void deleteIndex(String word) throws IOException;
	void createWavDir(String word);
	boolean fileExists(String word);
	String getWavPath(String word);
}

/*
 * Contract for capturing audio bytes to a path, playing them back, and discarding the recording.
 */
package com.fenlerel.storage.api;

public interface Recorder {
	void write(byte []data, int howMany) throws StorageException;
	void reset() throws StorageException;
	void play(String path)  throws StorageException;
	void open(String path)  throws StorageException;
	void cleanup();
}

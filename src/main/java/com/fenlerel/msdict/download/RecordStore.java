package com.fenlerel.msdict.download;

import java.io.IOException;

public interface RecordStore {

	/**
	 * returns the size of the store (between 0 and getCount())
	 */
	int size();

	/**
	 * Makes sure that the specified record is read from the source
	 * Throws EOFException if record is not present in the store.
	 * Throws IOException if operation cannot be done because of some other error
	 */
	int read(int recordId, int start, byte[] data) throws java.io.IOException;
	/**
	 * FileSystemCache reports 0 for a record file that does not exist.
	 */
	int recordLength(int recordId);
	boolean contains(int recordId);
	int getCount(); 		//count of records to be downloaded
	void setCount(int recordCount) throws java.io.IOException;

	/**
	 * Replaces any earlier content stored under the same id.
	 */
	void write(int recordId, byte[] data) throws java.io.IOException;

	void setTimestamp(String timestamp) throws java.io.IOException;
	String getTimestamp();

	void clear();
}

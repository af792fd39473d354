/*
 * Holds only the most recently written record in one 0xFFFF-byte buffer, so a record must fit in
 * it. Both size and getCount report 1, which makes a WirelessDictionary using this store always
 * look complete.
 */
package com.fenlerel.msdict.download;

import java.io.EOFException;

/**
 * Memory based record store - skip saving of data to disk
 *
 */
public class MemoryRecordStore implements RecordStore {
	byte[] buffer;
	int bufferLength;
	int bufferedRecord;
	String timestamp;
	
	
	public MemoryRecordStore()
	{
		super();
		this.buffer = new byte[0xFFFF];
		this.bufferLength = 0;
		this.bufferedRecord = -1;
		this.timestamp = null;
	}
	
    @Override
    public int size()
    {
    	return 1;
    }
    
    @Override
    public synchronized int read(int record, int start, byte[] data) throws EOFException
    {
    	// Reads fail with EOFException for any record but the buffered one, or for a start at or
    	// past its end. Otherwise up to data.length bytes are copied: length 100, start 40 and a
    	// 30-byte array give 30.
    	if (bufferedRecord != record)
    		throw new EOFException ();
		if (start >= bufferLength)
			throw new EOFException ();
		int count = bufferLength - start;
    	
		if (count > data.length)
			count = data.length;
		
		System.arraycopy(buffer, start, data, 0, count);
		
		return count;
    }
    
    @Override
    public synchronized int recordLength(int record)
    {
    	// Returns the buffered length whatever id is asked for.
    	return bufferLength;
    }

    @Override
    public synchronized boolean contains(int recordId)
    {
    	return recordId == bufferedRecord;
    }

	@Override
	public void setCount(int recordCount)
	{
		// everything is buffered
	}

	@Override
	public synchronized void write(int recordId, byte[] data)
	{
		System.arraycopy(data, 0, buffer, 0, data.length);
		bufferedRecord = recordId;
		bufferLength = data.length;
	}

	@Override
	public void setTimestamp(String timestamp)
	{
		this.timestamp = timestamp;
		// no need to cache the timestamp
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public String getTimestamp() {
		return this.timestamp;
	}


	/**
	 * Forget the buffered record
	 */
	@Override
	public void clear() {
		bufferLength = 0;
		bufferedRecord = -1;
	}

	
}

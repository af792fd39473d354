/*
 * Keeps downloaded records as one file per record, named REC_ plus the id, in a directory built
 * from the source URL. A HEADER file beside them holds the expected record count, the server
 * timestamp and an app size. The constructor reads HEADER when present, and setCount and
 * setTimestamp rewrite it in full. One remembered record id and length let contains and
 * recordLength skip file checks for the record last written or sized. Most methods synchronize on
 * the cache object, and any deletion first stops the running download.
 */
package com.fenlerel.msdict.download;

import android.util.Log;

import com.fenlerel.debug.Assert;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileSystemCache implements RecordStore {
	public FileSystemCache(String url, String bookRoot)
	{
		root = new File(bookRoot + cacheDirName(url));
		loadHeader();
	}

	/**
	 * Stops and waits for the shared download thread before deleting, at every level of the
	 * recursion, so no file is removed while a download writes it; a failed delete is only logged.
	 */
	protected static void deleteRecursive(File f)
	{
		WirelessDictionary.joinDownload();
		if (f.isDirectory())
		{
			File[] files = f.listFiles();

			if (files != null)
				for (int i = 0; i < files.length; i++)
					deleteRecursive(files[i]);
		}

		if (!f.delete())
			Log.d("MSDict", String.format("Can't delete '%s'", f.getPath()));
	}

	/**
	 * Strips the scheme and the slashes after it, then turns '/' and '?' into dots: "a:/b/c?d"
	 * gives "/b.c.d/".
	 */
	public static String cacheDirName(String url)
	{
		// remove protocol
		int protocolTail = url.indexOf(":");
		if (protocolTail >= 0)
		{
			protocolTail ++;
			while (url.charAt(protocolTail) == '/')
				protocolTail ++;
			url = url.substring(protocolTail);
		}

		// replace the remaining '/' and '?'
		return "/" + url.replace('/', '.').replace('?', '.') + "/";
	}
	
	public static void removeOld(String location)
	{
		File oldFile = new File(location);
		if (oldFile.exists())
		{
			// Renaming moves the old cache out of the way at once; when the rename fails, the
			// directory is deleted in place.
			File newFile = new File(oldFile.getPath() + ".old");
			if (!oldFile.renameTo(newFile))
				newFile = oldFile;

			deleteRecursive(newFile);
		}
	}

	@Override
	public synchronized int size() {
		if (!root.exists())
			return 0;

		String [] list = root.list(new RecordFileFilter(this));

		return list.length;
	}

	@Override
	public synchronized int read(int recordId, int start, byte[] data) throws IOException {
		File file = new File(root, recordName(recordId));
		InputStream is = (new FileInputStream(file));
		try
		{
			is.skip(start);
			return is.read(data);
		}
		finally
		{
			is.close();
		}
	}

	@Override
	public synchronized void setCount(int recordCount) throws IOException 
	{
		this.recordCount = recordCount;
		flushHeader();
	}

	@Override
	public synchronized void write(int recordId, byte[] data) throws IOException {
		root.mkdirs();
		File file = new File(root, recordName(recordId));
		file.createNewFile();
		FileOutputStream fs = (new FileOutputStream(file));
		try
		{
			fs.write(data);
			usedRecord = recordId;
			usedSize = data.length;
		}
		finally
		{
			fs.close();
		}
	}

	@Override
	public synchronized void setTimestamp(String timestamp) throws IOException 
	{
		this.timestamp = timestamp;
		flushHeader();
	}

	@Override
	public synchronized String getTimestamp() {
		return timestamp;
	}

	@Override
	public synchronized int getCount() {
		return recordCount;
	}

	@Override
	public synchronized boolean contains(int recordId) {
		if (recordId == usedRecord)
			return true;
		return new File(root, recordName(recordId)).exists();
	}

	@Override
	public synchronized int recordLength(int recordId) {
		if (recordId != usedRecord)
		{
			// usedRecord is cleared before the length is read, so it never names a record whose
			// size is not yet in usedSize; a missing file yields length 0.
			usedRecord = -1;
			usedSize = (int)(new File(root, recordName(recordId)).length());
			usedRecord = recordId;
		}
		return usedSize;
	}

	String recordName(int recordId)
	{
		return "REC_" + Integer.toString(recordId);
	}

	/**
	 * Delete the cache directory and reset the header state
	 */
	@Override
	public void clear() {
		deleteRecursive(root);
		usedRecord = -1;
		recordCount = -1;
		timestamp = null;
	}

	void flushHeader() throws IOException {
		Assert.logDebug("[FileSystemCache] ", "flushHeader()");
		root.mkdirs();
		File file = new File(root, "HEADER");
		if (!file.exists())
			file.createNewFile();

		FileOutputStream fs = (new FileOutputStream(file));
		try
		{
			DataOutputStream ds = new DataOutputStream(fs);
			try
			{
				// The field order must match loadHeader: a version int, the record count, a flag
				// for the optional timestamp, then appSize.
				ds.writeInt(1);
				ds.writeInt(this.recordCount);
				if (timestamp == null)
					ds.writeBoolean(false);
				else
				{
					ds.writeBoolean(true);
					ds.writeUTF(this.timestamp);
				}
				ds.writeInt(this.appSize);
			}
			finally
			{
				ds.close();
			}
		}
		finally
		{
			fs.close();
		}
	}

	synchronized void loadHeader()
	{
		// Any read error, including a missing HEADER, is ignored and leaves the defaults: count -1
		// and no timestamp.
		try
		{
			Assert.logDebug("[FileSystemCache] ", "loadHeader()");
			InputStream is = new FileInputStream(new File(root, "HEADER"));
			try
			{
				DataInputStream ds = new DataInputStream(is);
				try
				{
					ds.readInt();
					recordCount = ds.readInt();
					timestamp = null;
					if (ds.readBoolean())
						timestamp = ds.readUTF();
					appSize = ds.readInt();
				}
				finally
				{
					ds.close();
				}
			}
			finally
			{
				is.close();
			}
		}
		catch (IOException e)
		{
			// nothing
		}
	}

	File root;
	int recordCount = -1;
	int usedRecord = -1; 	//record whose length is held in usedSize
	int usedSize;

	String timestamp = null;
	int appSize;
}

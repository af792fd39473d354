/*
 * Serves dictionary blocks from a RecordStore that a background download fills from an HTTP
 * source, using a MemoryRecordStore when none is given. The download thread and the lock are
 * static, so at most one download runs across all instances, and every store access is serialized
 * on the same lock. loadBlock starts a thread only when none is running. onDownloadDone clears the
 * thread and notifies the listener, and reports no error once close has been called.
 */
package com.fenlerel.msdict.download;

import android.util.Log;

import com.fenlerel.debug.Assert;
import com.fenlerel.msdict.index.BlockSource;

import java.io.IOException;

public class WirelessDictionary implements BlockSource {

	HttpRecordLoader loader;
	RecordStore store;

	static Thread downloadThread = null;
	static Object lock = new Object();

	LoadListener listener;

	public WirelessDictionary(String url, RecordStore store, LoadListener listener)
	{
		super();

		loader = null;
		cancelled = false;
		this.listener = listener;

		loader = new HttpRecordLoader(url);

		this.store = store;
		if (this.store == null)
		{
			this.store = new MemoryRecordStore();
		}
	}

	@Override
	public int readBlock(int part, int start, byte[] data) throws IOException
	{
		synchronized (lock)
		{
			Assert.logDebug("[WirelessDictionaryDB] ", "Reading record #" + part + ".");
			Assert.assertTrue(store.contains(part));

			int length = store.read(part, start, data);
			Assert.logDebug("[WirelessDictionaryDB] ", "Record #" + part + " is read with length " + length + ".");

			return length;
		}
	}

	static public void joinDownload()
	{
		Thread thread;
		synchronized (lock)
		{
			thread = downloadThread;
			if (downloadThread != null)
				downloadThread.interrupt();
		}

		// The join happens outside the lock because the finishing thread needs the lock in
		// onDownloadDone; an interrupted wait sets the caller's interrupt flag again.
		if (thread != null)
		{
			try
			{
				thread.join();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	}

	void onDownloadDone(Throwable error)
	{
		synchronized (lock)
		{
			downloadThread = null;

			if (error != null)
				Log.d("[WirelessDictionaryDB] ", "Download failed: " + error);

			// A closed dictionary reports null instead of the error.
			listener.onLoadFinished(this, cancelled ? null : error);
		}
	}

	@Override
	public boolean isLoaded() {
		synchronized (lock)
		{
			return downloadThread != null;
		}
	}

	@Override
	public boolean hasBlock(int part) {
		synchronized (lock)
		{
			return store.contains(part);
		}
	}

	@Override
	public void loadBlock(int part) {
		synchronized (lock)
		{
			if (downloadThread == null)
			{
				downloadThread = new Thread(new DownloadTask(this, part));
				downloadThread.setPriority(Thread.MIN_PRIORITY);
				downloadThread.start();
			}
		}
	}

	@Override
	public boolean isComplete() 
	{
		synchronized (lock)
		{
			// Compares the records held with the count the store expects.
			return store.size() == store.getCount();
		}
	}

	@Override
	public int getBlockSize(int part) {
		synchronized (lock)
		{
			Assert.assertTrue(store.contains(part));
			return store.recordLength(part);
		}
	}

	@Override
	public void close() 
	{
		synchronized (lock)
		{
			cancelled = true;
		}
	}

	boolean cancelled;
}

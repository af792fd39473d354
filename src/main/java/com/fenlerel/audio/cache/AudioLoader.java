package com.fenlerel.audio.cache;

import com.fenlerel.storage.api.Block;
import com.fenlerel.storage.api.Index;
import com.fenlerel.storage.api.StorageException;
import com.fenlerel.debug.Assert;
import com.fenlerel.msdict.engine.FormatException;
import com.fenlerel.msdict.viewer.catalog.DictionaryViewer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads and queries pronunciation sound information.
 * 
 * The following steps are performed on loading a sound name index:
 * + the cache is searched for the index;
 * + if the index is available it is loaded from the cache;
 * + if it is not found in the cache, the server is queried for it. if the server
 *    returns it, then it is cached; if not, then a failure is reported. 
 */
public class AudioLoader {
	//used to query the server
	protected UrlBuilder urlBuilder;

	//the key used to build the query url
	protected String key;

	//set when the server has no index for the key or the index could not be fetched
	protected boolean stopped = false;
	
	//the object used to look up entries in the index
	protected IndexLookup index;
	
	//the viewer where the dictionary is opened; this is needed to access the navigator, the formatter and for error reporting
	//it is set when a fetch is started
	protected DictionaryViewer viewer;

	//the thread that fetches the index
	protected Thread thread;

	//returns 1 while loading or when no index is available, 2 when no index is loaded, else the lookup result
	public int getStatus(String startsWith) {		
		// stopped covers both a failed fetch and an empty cached index, so both report 1, the same
		// as while loading.
		return !isLoading() && !stopped ? (index == null ? 2 : index.lookupIndex(startsWith)) : 1;
	}
		
	/**
	 * Reads to the end of the stream and closes it. If a read fails, the exception leaves the
	 * stream open.
	 */
	ByteArrayOutputStream readFully(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte [] buf = new byte[4096];
		for (int readCount = 0; readCount != -1;) {
			readCount = in.read(buf);
			if (readCount != -1) {
				baos.write(buf, 0, readCount);
			}
		}
		in.close();
		return baos;
	}

	void startLoading(UrlBuilder b, Block strcmpFile) {
		// Only one fetch runs at a time. onLoaded clears thread when it finishes.
		Assert.assertTrue(thread == null);
		FetchTask t = new FetchTask(this, viewer, b, strcmpFile);
		thread = new Thread(t);
		// Runs at minimum priority, below the sound downloads that AudioPlayer starts at maximum
		// priority.
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	protected void loadWithBuilder(DictionaryViewer viewer, UrlBuilder b, String key) {
		try {
			//try the cached version first		
			Index curIndex = null;
			try {
			    curIndex = viewer.getStorage().loadIndex(key);
			} catch (IOException ex) {
				//no cached index; it is fetched from the server
			}
			Block strcmpFile = viewer.getStorage().getStrcmpFile(key);
			if (curIndex != null) {
				// An empty cached index sets stopped without starting a fetch, so getStatus keeps
				// returning 1.
				if (curIndex.isEmpty()) {
					stopped = true;
				} else {
					index = new IndexLookup(curIndex, strcmpFile.read());
				}
			} else {
				// These fields are set only when a fetch starts. onLoaded and FetchTask read them.
				this.viewer = viewer;
				this.urlBuilder = b;
				this.key = key;
				
				// The strcmp block is deleted so that the fetch rewrites it from the server
				// response.
				strcmpFile.delete();
				
				startLoading(b, strcmpFile);
			}
		} catch (StorageException ex) {
			viewer.reportError(ex);
		} catch (FormatException ex) {
			viewer.reportError(ex);
		} catch (IOException ex) {
			viewer.reportError(ex);
		}
	}

	public void loadWord(DictionaryViewer viewer, String key) {
		loadWithBuilder(viewer, new LegacyUrlBuilder(key), key);
	}
	
	public void loadWithIds(DictionaryViewer viewer, String key, short publisherId, short productId, short siteId, short bundleId, int version, String languageId) {
		loadWithBuilder(viewer, new ServiceUrlBuilder(key, languageId, publisherId, productId, siteId, bundleId, version), key);
	}
	
	//called from the finished/failed thread when the query to server has stopped
	//receives as parameters the data fetched from the server and any thrown exception
	void onLoaded(InputStream indexData, byte [] strcmpData, Throwable th) {
		// Cleared first, so isLoading is false even when saving the index fails.
		thread = null;
		if (indexData != null && th == null) {
			try {
				Index savedIndex = viewer.getStorage().saveIndex(key, indexData);				
				index = new IndexLookup(savedIndex, strcmpData);
			} catch (IOException ex) {
				th = ex;
			} catch (StorageException ex) {
				th = ex;
			} catch (FormatException ex) {
				th = ex;
			}
		}
        // Passes null when the index was saved. Nothing is reported when no fetch set the viewer.
        if (viewer != null)
            viewer.reportError(th);
	}
	
	boolean isLoading() {
		return thread != null;
	}
}

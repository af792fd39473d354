/*
 * Runs on the AudioLoader's background thread and fetches what the loader needs for its index,
 * using two requests. The first request, from getStrcmpUrl, may return collation data. That data
 * gets an eight-byte signature in front, is kept in memory and is written to the strcmp block. A
 * missing content type or an IOException in this step ends the task at once through onLoaded. The
 * second request, from getAudioListUrl, does one of three things: it reads the audio list fully
 * into memory, marks the key's index as empty in storage, or turns a plain-text or unexpected
 * response into a StorageException. onLoaded is then called with the list and collation bytes, or
 * with nulls and the error.
 */
package com.fenlerel.audio.cache;

import com.fenlerel.storage.api.Block;
import com.fenlerel.storage.api.Source;
import com.fenlerel.storage.api.StorageException;
import com.fenlerel.debug.Assert;
import com.fenlerel.msdict.viewer.catalog.DictionaryViewer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class FetchTask implements Runnable {
	final AudioLoader owner;
	private DictionaryViewer viewer;
	private UrlBuilder urlBuilder;
	private Block strcmpFile;

	FetchTask(AudioLoader owner, DictionaryViewer viewer, UrlBuilder b, Block strcmpFile) {
		this.owner = owner;
		this.viewer = viewer;
		this.urlBuilder = b;
		this.strcmpFile = strcmpFile;
	}

	@Override
	public void run() {
		//holds the strcmp stream and later the index stream
		InputStream iStream = null;
		ByteArrayOutputStream baos = null;
		StorageException se = null;
		// Set only when an audio list was read. It decides whether onLoaded gets data or nulls.
		boolean queryPerformed = false;
		byte [] strcmpData = null;

		String query = urlBuilder.getStrcmpUrl();

		Source source = viewer.getSourceFactory().createSource();
		try {
			source.connect(query);
			
			ResponseChecker checker = new ResponseChecker(source.getContentType());
			
			if (checker.isUnknownType()) {
				se = new StorageException(4);
				owner.onLoaded(null, null, se);
				return;
			} else if (checker.isStrcmpData()) {
				iStream = source.openStream();

				byte [] buf = new byte[1024];
				baos = new ByteArrayOutputStream();
				
				//the data is prefixed with the SORTRSCS signature
				buf[0] = 'S'; buf[1] = 'O'; buf[2] = 'R'; buf[3] = 'T';
				buf[4] = 'R'; buf[5] = 'S'; buf[6] = 'C'; buf[7] = 'S';
				baos.write(buf, 0, 8);
				
				for (int readCount = 0; readCount != -1;) {
					readCount = iStream.read(buf);
					if (readCount != -1) {
						baos.write(buf, 0, readCount);
					}
				}
				iStream.close();
				strcmpData = baos.toByteArray();
				Assert.assertTrue(strcmpData.length < 16 || "SORTRSCS".compareTo(new String(strcmpData, 8, 8)) != 0);

				strcmpFile.write(strcmpData);
			}
		} catch (IOException ex) {
			owner.onLoaded(null, null, ex);
			return;
		} finally {
			try {
				source.disconnect();
			} catch (IOException ex) {
				// A disconnect failure here is kept in se and passed to onLoaded unless a later
				// error replaces it.
				if (se == null)
					se = new StorageException(7, ex.getMessage());
			}
		}

		query = urlBuilder.getAudioListUrl();

		source = viewer.getSourceFactory().createSource();
		try {
			source.connect(query);
			
			// Set before the response is checked, so once connected, every outcome except a fully
			// read audio list leaves the loader marked as stopped.
			owner.stopped = true;
			
			ResponseChecker checker = new ResponseChecker(source.getContentType());
			
			if (checker.isUnknownType()) {
				throw new StorageException(4);
			} else if (checker.isPlainText()) {
				checker.readErrorResponse(source);
			} else if (checker.isAudioList()) {
				iStream = source.openStream();				
				baos = owner.readFully(iStream);
				queryPerformed = true;
				owner.stopped = false;
			} else if (checker.isEmptyList()){
				viewer.getStorage().markEmptyIndex(owner.key);
			} else {
				throw new StorageException(5);
			}
		} catch (IOException ex) {
			se = new StorageException(7, ex.getMessage());		

		} catch (StorageException ex) {
		    se = ex;
		} finally {
			if (iStream != null && owner.isLoading()) {
				try {
					iStream.close();
				} catch (IOException ex) {
					se = new StorageException(7, ex.getMessage());			
				}	
			}
			try {
				source.disconnect();
			} catch (IOException ex) {
				if (se == null)
					se = new StorageException(7, ex.getMessage());
			}
		}

		if (queryPerformed) {
			owner.onLoaded(new ByteArrayInputStream(baos.toByteArray()), strcmpData, se);	
		} else {
			owner.onLoaded(null, null, se);
		}
	}
}

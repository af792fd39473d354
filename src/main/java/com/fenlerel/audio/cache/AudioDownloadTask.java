/*
 * Downloads one WAV response from a Source into the owner's recorder at a cache path, then reports
 * the result to the owner. A missing content type, or any type other than WAV or plain text,
 * fails, and a plain-text body is read as a server error message. The finally block closes the
 * stream and the connection, then clears AudioPlayer's shared static loading flag so that waiting
 * loads can go on. Finally, owner.onError gets null on success or the first StorageException
 * raised.
 */
package com.fenlerel.audio.cache;

import com.fenlerel.storage.api.Source;
import com.fenlerel.storage.api.StorageException;

import java.io.IOException;
import java.io.InputStream;

class AudioDownloadTask implements Runnable {
	final AudioPlayer owner;

	Source source;
	String url;
	String cachePath;
	
	AudioDownloadTask(AudioPlayer owner, Source source, String url, String cachePath) {
		this.owner = owner;
		this.source = source;
		this.url = url;
		this.cachePath = cachePath;
	}

	@Override
	public void run() {
		StorageException se = null;
		InputStream iStream = null;

		try {
			source.connect(url);
			
			ResponseChecker checker = new ResponseChecker(source.getContentType());
			
			if (checker.isUnknownType()) {
				throw new StorageException(4);
			} else if (! checker.isWav()) {
				// readErrorResponse normally throws a StorageException that carries the body. If
				// it returns instead, the code goes on to read the stream as audio.
				if (checker.isPlainText()) {
					checker.readErrorResponse(source);
				} else {
					throw new StorageException(4);
				}
			}
			iStream = source.openStream();
			byte [] buf = new byte[4096];
			owner.recorder.open(cachePath);
			for (int readCount = 0; readCount != -1;) {
				readCount = iStream.read(buf);
				if (readCount != -1)
					owner.recorder.write(buf, readCount);
			}
			owner.recorder.reset();
		} catch (IOException ex) {
			if (iStream != null)
				owner.recorder.cleanup();
			se = new StorageException(3, ex.getMessage());
		} catch (StorageException ex) {
		    se = ex;
		} finally {
			try {
				if (iStream != null) {
					try {
						iStream.close();
					} catch (IOException ex) {
						if (se == null)
							se = new StorageException(3, ex.getMessage());			
					}	
				}	
				try {
					source.disconnect();
				} catch (IOException ex) {
					if (se == null)
						se = new StorageException(3, ex.getMessage());			
				}	
			} catch (Exception ex) {
				if (se == null)
					se = new StorageException(3, ex.getMessage());			
			}

			AudioPlayer.loading = false;

			//report completion or failure
			this.owner.onError(se);
		}
	}
}

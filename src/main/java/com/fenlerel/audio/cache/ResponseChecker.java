package com.fenlerel.audio.cache;

import com.fenlerel.storage.api.Source;
import com.fenlerel.storage.api.StorageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Classifies a response by its content type string, compared ignoring case, and can read a
 * plain-text body as an error message. A null content type counts as unknown, and each of the
 * other checks then returns false.
 */
public class ResponseChecker {
	//e.g. values: audio/x-wav, aplication/x-msdict-audiolist, aplication/x-msdict-emptylist,
	//     aplication/x-msdict-strcmpdata, text/plain
	private String contentType;
	
	public ResponseChecker (String contentType) {
		this.contentType = contentType;
	}
	
	/**
	 * Reads the whole body and throws it as the message of a StorageException. The throw is inside
	 * the try, so the finally still closes the stream, and a failing close replaces that exception
	 * with its own.
	 */
	public void readErrorResponse(Source source) throws StorageException {
		InputStream iStream = null;
		try {
			iStream = source.openStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
			byte [] buf = new byte[128];
			for (int readCount = 0; readCount != -1;) {
				readCount = iStream.read(buf);
				if (readCount != -1) {
					baos.write(buf, 0, readCount);
				}
			}
			throw new StorageException(8, baos.toString());
		} catch (IOException ex) {
			//a failed read returns without reporting the response
		} finally {
			if (iStream != null) {
				try {
					iStream.close();
				} catch (IOException ex) {
					throw new StorageException(4, ex.getMessage());
				}
			}
		}		
	}
	
	/**
	 * Callers check this first, because the other checks alone cannot tell a null type from one
	 * they do not recognise.
	 */
	public boolean isUnknownType() {
		return this.contentType == null;
	}
	
	public boolean isWav() {
		return this.contentType != null && this.contentType.equalsIgnoreCase("audio/x-wav");
   	}

	public boolean isAudioList() {
		return this.contentType != null && this.contentType.equalsIgnoreCase("aplication/x-msdict-audiolist");
	}

	public boolean isEmptyList() {
		return this.contentType != null && this.contentType.equalsIgnoreCase("aplication/x-msdict-emptylist");
	}

	public boolean isStrcmpData() {
		return this.contentType != null && this.contentType.equalsIgnoreCase("aplication/x-msdict-strcmpdata");
	}

	public boolean isPlainText() {
		return this.contentType != null && this.contentType.equalsIgnoreCase("text/plain");
	}
}

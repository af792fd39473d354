/*
 * Checked exception carrying an integer failure code, read by getCode, with an optional message.
 */
package com.fenlerel.storage.api;

public class StorageException extends Exception {
	private int code;
	
	public StorageException(int code) {
		super();
		this.code = code;
	}

	public StorageException(int code, String msg) {
		super(msg);
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
}

/*
 * Unchecked error that ensureCode throws when the device id it gets is empty.
 */
package com.fenlerel.msdict.activation;

public class DeviceIdException extends RuntimeException {

	DeviceIdException(String msg)
	{
		super(msg);
	}
}

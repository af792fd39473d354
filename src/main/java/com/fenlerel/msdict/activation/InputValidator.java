/*
 * Checks dialog text for a request code and supplies the message shown when the check fails.
 */
package com.fenlerel.msdict.activation;

public interface InputValidator {
	public boolean validate(int requestCode, String input);	
	public String getErrorMessage();
}

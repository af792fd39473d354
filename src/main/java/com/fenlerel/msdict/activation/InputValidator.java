package com.fenlerel.msdict.activation;

public interface InputValidator {
	public boolean validate(int requestCodeL, String input);	
	public String getErrorMessage();
}

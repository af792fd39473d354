/*
 * Receives the verifier's outcome: a numeric server result, or the failure that stopped the check.
 */
package com.fenlerel.msdict.activation;

public interface ActivationListener {
	public void onResult(int result);
	public void onError(Throwable e);
}

/*
 * Checked ServerKeystoreException subtype carrying a message and an optional cause, for callers
 * that handle this case on its own.
 */
package com.torrotix.ds.subsys.deploy.keystores;

public class KeystoreUnvailableException extends ServerKeystoreException {	
	private static final long serialVersionUID = 1L;

	public KeystoreUnvailableException(String message) {
		super(message);
	}
	
	public KeystoreUnvailableException(String message, Throwable cause) {
		super(message, cause);
	}
}

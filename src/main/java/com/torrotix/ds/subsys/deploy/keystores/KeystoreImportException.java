/*
 * Checked ServerKeystoreException subtype for import failures, which callers can catch apart from
 * other keystore errors.
 */
package com.torrotix.ds.subsys.deploy.keystores;

public class KeystoreImportException extends ServerKeystoreException {
	private static final long serialVersionUID = 1L;

	public KeystoreImportException(String message) {
		super(message);
	}
	
	public KeystoreImportException(String message, Throwable cause) {
		super(message, cause);
	}
}

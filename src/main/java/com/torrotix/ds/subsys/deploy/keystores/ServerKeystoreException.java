/*
 * Checked base exception for the keystore package; its subclasses add nothing beyond a message, a
 * cause or the alias involved.
 */
package com.torrotix.ds.subsys.deploy.keystores;

public class ServerKeystoreException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public ServerKeystoreException(String message) {
		super(message);
	}
	
	public ServerKeystoreException(String message, Throwable cause) {
		super(message, cause);
	}
}

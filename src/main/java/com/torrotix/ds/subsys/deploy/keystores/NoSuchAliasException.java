/*
 * Reports a keystore alias that was not found and keeps the alias for handlers; a null alias makes
 * construction throw NullPointerException.
 */
package com.torrotix.ds.subsys.deploy.keystores;

public class NoSuchAliasException extends ServerKeystoreException {
	private static final long serialVersionUID = 1L;
	private final String alias;
	
	public NoSuchAliasException(String alias, String message) {
		super(message);
		this.alias = alias;
		this.alias.getClass(); // NPE
	}

	public String getAlias() {
		return this.alias;
	}
}

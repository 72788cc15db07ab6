/*
 * Reports an alias whose entry may not be deleted and keeps that alias for handlers; a null alias
 * makes construction throw NullPointerException.
 */
package com.torrotix.ds.subsys.deploy.keystores;

public class UndeletableAliasException extends ServerKeystoreException {
	private static final long serialVersionUID = 1L;
	private final String alias;
	
	public UndeletableAliasException(String alias, String message) {
		super(message);
		this.alias = alias;
		this.alias.getClass(); // NPE
	}

	public String getAlias() {
		return this.alias;
	}
}

package com.torrotix.commons.util.crypto;

/**
 * Thrown by KeyInfoDatabase.get with the unmatched alias decoded from UTF-8; getAlias returns it.
 */
public class UnknownKeyException extends CryptException {

    private static final long serialVersionUID = 1L;
    private final String alias;

    public UnknownKeyException(String message, String alias) {
        super(message);
        this.alias = alias;
        // A null alias makes the constructor throw NullPointerException.
        alias.getClass();
    }

    public String getAlias() {
        return alias;
    }
}

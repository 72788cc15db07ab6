/*
 * Thrown by KeyInfoDatabase.getPrimaryKey when no primary key has been set.
 */
package com.torrotix.commons.util.crypto;

class PrimaryKeyNotSetException extends CryptException {
    private static final long serialVersionUID = 1L;

    PrimaryKeyNotSetException(String message) {
        super(message);
    }
}

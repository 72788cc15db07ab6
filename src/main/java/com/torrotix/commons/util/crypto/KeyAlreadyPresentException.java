/*
 * Thrown by KeyInfoDatabase.addKey when the key's alias is already stored.
 */
package com.torrotix.commons.util.crypto;

class KeyAlreadyPresentException extends CryptException {
    private static final long serialVersionUID = 1L;

    KeyAlreadyPresentException(String message) {
        super(message);
    }
}

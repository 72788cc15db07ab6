/*
 * Package-private CryptException subtype that carries a message and an underlying cause.
 */
package com.torrotix.commons.util.crypto;

class JavaCryptoException extends CryptException {
    private static final long serialVersionUID = 1L;

    JavaCryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}

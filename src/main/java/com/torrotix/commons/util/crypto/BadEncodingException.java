/*
 * Package-private crypt exception carrying a message; base of several encoding-error types.
 */
package com.torrotix.commons.util.crypto;

class BadEncodingException
extends CryptException {

    private static final long serialVersionUID = 1;

    BadEncodingException(String s) {
        super(s);
    }
}

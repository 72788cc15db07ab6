/*
 * Encoding error for a key alias field of invalid length.
 */
package com.torrotix.commons.util.crypto;

class BadKeyAliasLengthException
extends BadEncodingException {

    private static final long serialVersionUID = 1;

    BadKeyAliasLengthException(String s) {
        super(s);
    }
}

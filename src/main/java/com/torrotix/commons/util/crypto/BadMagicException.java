/*
 * Encoding error for a wrong magic value in the data's format.
 */
package com.torrotix.commons.util.crypto;

class BadMagicException
extends BadEncodingException {

    private static final long serialVersionUID = 1;

    BadMagicException(String s) {
        super(s);
    }
}

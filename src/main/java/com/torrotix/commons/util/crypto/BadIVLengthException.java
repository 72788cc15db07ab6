/*
 * Encoding error for an initialization vector of unacceptable length.
 */
package com.torrotix.commons.util.crypto;

class BadIVLengthException
extends BadEncodingException {

    private static final long serialVersionUID = 1;

    BadIVLengthException(String s) {
        super(s);
    }
}

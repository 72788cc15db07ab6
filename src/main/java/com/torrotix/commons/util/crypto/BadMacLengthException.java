/*
 * Encoding error for a MAC field whose length is invalid.
 */
package com.torrotix.commons.util.crypto;

class BadMacLengthException
extends BadEncodingException {

    private static final long serialVersionUID = 1;

    BadMacLengthException(String s) {
        super(s);
    }
}

/*
 * Encoding error for input whose length the format cannot accept.
 */
package com.torrotix.commons.util.crypto;

class BadInputLengthException
extends BadEncodingException {

    private static final long serialVersionUID = 1;

    BadInputLengthException(String s) {
        super(s);
    }
}

/*
 * Package-private BadEncodingException subtype that carries only a message.
 */
package com.torrotix.commons.util.crypto;

class TailingBytesException extends BadEncodingException {
    private static final long serialVersionUID = 1L;

    TailingBytesException(String message) {
        super(message);
    }
}

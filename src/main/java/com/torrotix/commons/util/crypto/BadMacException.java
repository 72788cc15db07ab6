/*
 * Crypt error for a failed MAC check, not an encoding error.
 */
package com.torrotix.commons.util.crypto;

class BadMacException
extends CryptException {

    private static final long serialVersionUID = 1;

    BadMacException(String s) {
        super(s);
    }
}

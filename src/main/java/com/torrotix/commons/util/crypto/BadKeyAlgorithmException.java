/*
 * Crypt error, outside the encoding branch, for an unusable key algorithm.
 */
package com.torrotix.commons.util.crypto;

class BadKeyAlgorithmException
extends CryptException {

    private static final long serialVersionUID = 1;

    BadKeyAlgorithmException(String s) {
        super(s);
    }
}

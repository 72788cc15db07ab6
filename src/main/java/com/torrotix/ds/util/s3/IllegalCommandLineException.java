/*
 * Checked exception signalling malformed, unknown or missing command-line flags, carrying a
 * message.
 */
package com.torrotix.ds.util.s3;

class IllegalCommandLineException extends Exception {

    private static final long serialVersionUID = -1269145014970907930L;

    public IllegalCommandLineException(String message) {
        super(message);
    }
}

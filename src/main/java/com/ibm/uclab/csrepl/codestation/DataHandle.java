/*
 * Names content an assembler has taken in, by its SHA-256 hash (lower-case hex) and length.
 */
package com.ibm.uclab.csrepl.codestation;

public interface DataHandle {
    String getHash();

    long getLength();
}

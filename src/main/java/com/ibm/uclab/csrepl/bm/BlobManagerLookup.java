/*
 * Holds the process-wide blob manager behind synchronized static methods; the server sets it while
 * configuring codestation. get returns null until then, which BmResource answers with 501.
 */
package com.ibm.uclab.csrepl.bm;

public class BlobManagerLookup {
    private static BlobManager instance;

    public static synchronized void set(BlobManager value) {
        instance = value;
    }

    public static synchronized BlobManager get() {
        return instance;
    }

    private BlobManagerLookup() {
        throw new UnsupportedOperationException();
    }
}

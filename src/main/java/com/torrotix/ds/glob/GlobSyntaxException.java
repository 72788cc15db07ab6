/*
 * Unchecked exception thrown by GlobCompiler.compile, carrying the translation's error message.
 */
package com.torrotix.ds.glob;

public class GlobSyntaxException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public GlobSyntaxException(String s) {
        super(s);
    }
    
}

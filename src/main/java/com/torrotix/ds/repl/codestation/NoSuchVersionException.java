/*
 * Signals a missing version as a PersistenceException subtype; its four constructors only pass
 * message and cause to the superclass and add no state.
 */
package com.torrotix.ds.repl.codestation;

import com.torrotix.persistence.PersistenceException;

public class NoSuchVersionException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public NoSuchVersionException() {
    }

    public NoSuchVersionException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoSuchVersionException(String message) {
        super(message);
    }

    public NoSuchVersionException(Throwable cause) {
        super(cause);
    }

}

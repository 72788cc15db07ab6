package com.torrotix.commons.util.assertionerrors;

/**
 * Should never be called. Represents a bug in the code.
 */
public class CallDoesNotReturnError
extends AssertionError {

    private static final long serialVersionUID = 1;

    /**
     * As an AssertionError this is an Error, so catch (Exception) handlers do not catch it.
     */
    public CallDoesNotReturnError() {
        super();
    }

    public CallDoesNotReturnError(String message) {
        super(message);
    }
}

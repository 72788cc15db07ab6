package com.torrotix.winapi;

/**
 * Carries a {@link WindowsException} where no checked exception may be thrown.
 */
public class WindowsRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WindowsRuntimeException(WindowsException cause) {
        super(cause.getMessage(), cause);
    }

    public int getCode() {
        return ((WindowsException) getCause()).getCode();
    }
}

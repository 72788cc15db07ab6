/*
 * Part of the Windows API stand-in (see WinApi): a handle holds the value a Win32 call stored in
 * it; closing an open handle goes through WinApi.CloseHandle, which is not available off Windows.
 */
package com.torrotix.winapi;

/**
 * A Win32 HANDLE, filled in by the WinApi call it is passed to.
 */
public class Handle {

    /** INVALID_HANDLE_VALUE. */
    public static final long INVALID_VALUE = -1L;

    private long value;
    private boolean closed;

    public Handle() {
        this(0L);
    }

    public Handle(long value) {
        this.value = value;
    }

    public synchronized long getValue() {
        return value;
    }

    public synchronized void setValue(long value) {
        this.value = value;
        this.closed = false;
    }

    /**
     * @return true when the handle holds a valid value and has not been closed.
     */
    public synchronized boolean isOpen() {
        return !closed && value != 0L && value != INVALID_VALUE;
    }

    /**
     * Closes the handle if open.
     */
    public synchronized void close() throws WindowsException {
        if (isOpen()) {
            WinApi.CloseHandle(this);
            closed = true;
        }
    }

    /**
     * Closes the handle if open, ignoring a failure of the close.
     */
    public synchronized void closeNoError() {
        try {
            close();
        }
        catch (WindowsException e) {
            closed = true;
        }
    }

    @Override
    public String toString() {
        return "Handle[0x" + Long.toHexString(value) + (closed ? ", closed]" : "]");
    }
}

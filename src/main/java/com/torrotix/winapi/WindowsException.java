package com.torrotix.winapi;

/**
 * A Win32 call failed; the code is the GetLastError value (2 = ERROR_FILE_NOT_FOUND).
 */
public class WindowsException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int code;

    public WindowsException(int code, String message) {
        super(message + " (error " + code + ")");
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

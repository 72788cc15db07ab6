package com.torrotix.shell.impersonation.windows;

import java.io.Serializable;

/**
 * The status line the Impersonater helper answers with: a code, zero meaning success, and a
 * message.
 */
public class ImpersonaterStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int code;
    private final String message;

    public ImpersonaterStatus(int code, String message) {
        super();
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return true when the code is zero.
     */
    public boolean isOk() {
        return code == 0;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}

/*
 * An IOException type that ChannelExceptionLoggingHelper logs only at DEBUG when it appears
 * anywhere in a cause chain.
 */
package com.torrotix.air.devilfish.agentcomm;

import java.io.IOException;

public class DiscardedWriteException extends IOException {

    private static final long serialVersionUID = 1L;

    public DiscardedWriteException() {
    }

    public DiscardedWriteException(String message, Throwable cause) {
        super(message, cause);
    }

    public DiscardedWriteException(String message) {
        super(message);
    }

    public DiscardedWriteException(Throwable cause) {
        super(cause);
    }
}

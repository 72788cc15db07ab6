/*
 * Unchecked exception carrying only a message and no cause.
 */
package com.torrotix.air.devilfish.agentcomm;

public class PinLimitException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PinLimitException(String message) {
        super(message);
    }

}

/*
 * Immutable outcome of a pin check, with shared constants for success, failure and cancellation; a
 * result cannot be both successful and canceled.
 */
package com.torrotix.air.devilfish.agentcomm;

public class PublicKeyPinCheckCompletionEvent {

    public static final PublicKeyPinCheckCompletionEvent SUCCESS =
            new PublicKeyPinCheckCompletionEvent(true, false);

    /**
     * FAILURE and CANCELED both report isSuccess false; only isCanceled tells them apart.
     */
    public static final PublicKeyPinCheckCompletionEvent FAILURE =
            new PublicKeyPinCheckCompletionEvent(false, false);

    public static final PublicKeyPinCheckCompletionEvent CANCELED =
            new PublicKeyPinCheckCompletionEvent(false, true);

    private final boolean success;

    private final boolean canceled;

    public PublicKeyPinCheckCompletionEvent(
            boolean success,
            boolean canceled) {
        // canceled==true means the check was not completed,
        // so cannot be success.
        if (success && canceled) {
            throw new IllegalArgumentException("cannot cancel with success");
        }
        this.success = success;
        this.canceled = canceled;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isCanceled() {
        return canceled;
    }
}

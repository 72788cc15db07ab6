package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.torrotix.commons.util.UUIDUtil;

import java.util.UUID;

/**
 * Message carrying a verification id used to verify the server configuration.
 */
public class VerifyServerConfigMessage {
    
    /**
     * A hard-coded UUID to use for verifications.
     */
    public static final UUID VERIFICATION_ID =
        UUIDUtil.fromString("88210b3d-96d6-416e-a8f9-04eb35586bf8");

    // ===== instance data =====
    private UUID verificationId = null;
    
    // ===== public methods =====
    /**
     * Sets the verification id inside the message for verification.
     * <p>
     * Once a non-null id is set, attempts to call it again will result in
     * an {@link IllegalStateException}.
     * 
     * @param verifyId
     *            Verification id for use in message.
     * @throws IllegalStateException
     *             Thrown if the verification id is already set.
     */
    public void setVerificationId(UUID verifyId) {
        // Setting null while unset leaves it unset, so a later non-null id still succeeds. Once an
        // id is set, every further call throws, even with the same id. This class does not extend
        // AgentMessage.
        if (verificationId == null) {
            verificationId = verifyId;
        }
        else {
            throw new IllegalStateException(
                "Cannot updates verification id once set.");
        }
    }

    /**
     * Gets the verification id from the message to verify.
     * 
     * @return Verification id that was set in message.  May return null if not
     *         set.
     * @see #setVerificationId(UUID)
     */
    public UUID getVerificationId() {
        // Null until a non-null id has been set.
        return verificationId;
    }
}

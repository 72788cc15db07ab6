/*
 * Permission checks of the blob manager's REST resource (BmResource). Each assert form throws
 * CodestationSecurityException when the matching can form answers false.
 */
package com.ibm.uclab.csrepl.bm.security;

import java.util.UUID;

public interface BmResourceSecurity {
    boolean canReadBlob(UUID blobId);

    void assertCanReadBlob(UUID blobId);

    boolean canCreateBlob();

    void assertCanCreateBlob();

    boolean canDeleteBlob(UUID blobId);

    void assertCanDeleteBlob(UUID blobId);

    void start();

    void stop();
}

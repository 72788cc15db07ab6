/*
 * Permission checks of the artifact set REST resource: reading, updating, creating and deleting
 * the artifacts of one set. Each assert form throws CodestationSecurityException when the matching
 * can form answers false.
 */
package com.ibm.uclab.csrepl.codestation.security;

import java.util.UUID;

public interface ArtifactsResourceSecurity {
    boolean canReadArtifacts(UUID artifactSetId);

    void assertCanReadArtifacts(UUID artifactSetId);

    boolean canUpdateArtifacts(UUID artifactSetId);

    void assertCanUpdateArtifacts(UUID artifactSetId);

    boolean canCreateArtifacts(UUID artifactSetId);

    void assertCanCreateArtifacts(UUID artifactSetId);

    boolean canDeleteArtifacts(UUID artifactSetId);

    void assertCanDeleteArtifacts(UUID artifactSetId);

    void start();

    void stop();
}

/*
 * Permission checks of the artifact set manager's REST resource: listing all id mappings and
 * reading or changing the mapping of one artifact set. Each assert form throws
 * CodestationSecurityException when the matching can form answers false.
 */
package com.ibm.uclab.csrepl.asm.security;

import java.util.UUID;

public interface AsmResourceSecurity {
    boolean canGetMappings();

    void assertCanGetMappings();

    boolean canReadMapping(UUID artifactSetId);

    void assertCanReadMapping(UUID artifactSetId);

    boolean canUpdateMapping(UUID artifactSetId);

    void assertCanUpdateMapping(UUID artifactSetId);

    boolean canCreateMapping(UUID artifactSetId);

    void assertCanCreateMapping(UUID artifactSetId);

    boolean canDeleteMapping(UUID artifactSetId);

    void assertCanDeleteMapping(UUID artifactSetId);

    void start();

    void stop();
}

/*
 * Permission checks of the artifact set manager itself. The assert form throws
 * CodestationSecurityException when the matching can form answers false.
 */
package com.ibm.uclab.csrepl.asm.security;

public interface AsmSecurity {
    boolean canGetMappings();

    void assertCanGetMappings();

    void start();

    void stop();
}

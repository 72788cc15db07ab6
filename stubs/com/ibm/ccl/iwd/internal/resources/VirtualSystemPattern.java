/*
 * Stand-in for the cloud provisioning (IWD) client, which no package registry serves.
 * Describes a virtual system pattern as the
 * cloud service reports it.
 */
package com.ibm.ccl.iwd.internal.resources;

public interface VirtualSystemPattern {

    String getName();

    long getId();

    String getDescription();
}

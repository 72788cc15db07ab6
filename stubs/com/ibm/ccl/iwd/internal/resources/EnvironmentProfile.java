/*
 * Stand-in for the cloud provisioning (IWD) client, which no package registry serves.
 * Describes an environment profile as the
 * cloud service reports it.
 */
package com.ibm.ccl.iwd.internal.resources;

import java.util.List;

public interface EnvironmentProfile {

    String getName();

    long getId();

    String getDescription();

    List<CloudGroupReference> getCloudGroups();
}

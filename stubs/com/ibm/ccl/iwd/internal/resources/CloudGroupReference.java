/*
 * Stand-in for the cloud provisioning (IWD) client, which no package registry serves.
 * Describes a reference from an environment profile to one of its cloud groups as the
 * cloud service reports it.
 */
package com.ibm.ccl.iwd.internal.resources;

import java.util.List;

public interface CloudGroupReference {

    String getName();

    long getId();

    List<IpGroupReference> getIpGroups();
}

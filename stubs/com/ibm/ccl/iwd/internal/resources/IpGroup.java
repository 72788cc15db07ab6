/*
 * Stand-in for the cloud provisioning (IWD) client, which no package registry serves.
 * Describes an IP group as the
 * cloud service reports it.
 */
package com.ibm.ccl.iwd.internal.resources;

public interface IpGroup {

    String getName();

    long getId();
}

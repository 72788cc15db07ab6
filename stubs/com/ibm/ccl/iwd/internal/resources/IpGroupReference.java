/*
 * Stand-in for the cloud provisioning (IWD) client, which no package registry serves.
 * Describes a reference from a cloud group to one of its IP groups as the
 * cloud service reports it.
 */
package com.ibm.ccl.iwd.internal.resources;

public interface IpGroupReference {

    String getName();

    long getId();
}

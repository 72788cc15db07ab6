/*
 * Stand-in for the cloud provisioning (IWD) client, which no package registry serves.
 * Describes a cloud group as the
 * cloud service reports it.
 */
package com.ibm.ccl.iwd.internal.resources;

public interface CloudGroup {

    String getName();

    long getId();

    String getDescription();

    long getOwnerId();
}

/*
 * A component version chosen for a deployment or a snapshot.
 */
package com.torrotix.ds.subsys.deploy.config;

public interface VersionMapping {

    Version getComponentVersion();
}

/*
 * Read-only view of an application: its id, version and set of component ids.
 */
package com.torrotix.ds.subsys.deploy.config;

import java.util.Set;
import java.util.UUID;

public interface ReadableApplication {

    public abstract UUID getId();

    public abstract long getVersion();

    public abstract Set<UUID> getComponentIdSet();

}

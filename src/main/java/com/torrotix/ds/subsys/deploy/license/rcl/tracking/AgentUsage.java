/*
 * Read-only view of one stored sample of an agent count, by type.
 */
package com.torrotix.ds.subsys.deploy.license.rcl.tracking;

import java.util.UUID;

public interface AgentUsage {

    UUID getId();

    int getCount();

    long getTimestamp();
    
    WaterMarkType getType();
}

/*
 * A stored record of one plugin step sent to an agent (a task request, a source config import or a
 * resource discovery), tracked by the dialogue ID of its agent command until the agent acknowledges
 * and completes it.
 */
package com.torrotix.ds.plugin;

import com.torrotix.ds.subsys.deploy.agent.Agent;

import java.util.UUID;

public interface PluginExecutionRecord {

    /**
     * @return the record's id
     */
    UUID getId();

    /**
     * @return the dialogue ID of the agent command running the step, null if none was sent
     */
    UUID getDialogueId();

    /**
     * @return the agent the step runs on
     */
    Agent getAgent();

    /**
     * @return when the step was requested, in milliseconds since the epoch
     */
    Long getRequestTime();

    void setRequestTime(Long requestTime);

    /**
     * @return whether the agent has acknowledged the request
     */
    boolean isAcked();

    void setAcked(boolean acked);

    /**
     * Removes the record once the step is over.
     */
    void delete();
}

/*
 * Result for a plugin list version update, with a shortcut for server failure statuses.
 */
package com.torrotix.air.devilfish.agentcomm.api;

public class SetPluginListVersionResult
extends ApiResult<SetPluginListVersionRequest> {
    public boolean isServerError() {
        return isServerFailureStatus(getStatus());
    }
}

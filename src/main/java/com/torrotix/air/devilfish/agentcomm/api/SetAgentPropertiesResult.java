/*
 * Result type for SetAgentPropertiesRequest; it adds nothing to ApiResult.
 */
package com.torrotix.air.devilfish.agentcomm.api;

public class SetAgentPropertiesResult
extends ApiResult<SetAgentPropertiesRequest> {

}

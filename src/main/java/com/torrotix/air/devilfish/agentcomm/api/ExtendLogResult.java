/*
 * Result of an ExtendLogRequest, adding nothing to the base status and error.
 */
package com.torrotix.air.devilfish.agentcomm.api;

public class ExtendLogResult extends ApiResult<ExtendLogRequest> {
}

/*
 * Result type bound to UploadRelayLogRequest through ApiResult's type parameter, adding no
 * members.
 */
package com.torrotix.air.devilfish.agentcomm.api;

public class UploadRelayLogResult extends ApiResult<UploadRelayLogRequest> {
}

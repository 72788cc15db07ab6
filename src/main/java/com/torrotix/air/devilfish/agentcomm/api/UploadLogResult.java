/*
 * Result type bound to UploadLogRequest through ApiResult's type parameter, adding no members.
 */
package com.torrotix.air.devilfish.agentcomm.api;

public class UploadLogResult extends ApiResult<UploadLogRequest> {
}

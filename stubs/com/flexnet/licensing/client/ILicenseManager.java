/*
 * Stand-in for the FlexNet licence-server client, which no package registry serves; it always
 * refuses. The licence manager: builds capability requests and reads licence-server responses.
 * In the stand-in no response is ever accepted and no licence is ever acquired.
 */
package com.flexnet.licensing.client;

import com.flexnet.lm.FlxException;

public interface ILicenseManager {

    void setHostName(String hostName) throws FlxException;

    void setHostType(String hostType) throws FlxException;

    ICapabilityRequestOptions createCapabilityRequestOptions();

    byte[] generateCapabilityRequest(ICapabilityRequestOptions options) throws FlxException;

    ICapabilityResponseData getResponseDetails(byte[] response) throws FlxException;

    ICapabilityResponseData processCapabilityResponse(byte[] response) throws FlxException;

    ILicense acquire(String featureName, String version, long count) throws FlxException;

    void returnLicense(ILicense license) throws FlxException;
}

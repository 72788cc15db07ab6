/*
 * Stand-in for the FlexNet licence-server client, which no package registry serves; it always
 * refuses. The data of a licence-server response; the stand-in never produces one.
 */
package com.flexnet.licensing.client;

import com.flexnet.lm.FlxException;

import java.util.List;

public interface ICapabilityResponseData {

    List<IFeature> getFeatures() throws FlxException;
}

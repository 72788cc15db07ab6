/*
 * Stand-in for the FlexNet licence-server client, which no package registry serves; it always
 * refuses. The licensing client built from the producer identity; it hands out the licence
 * manager.
 */
package com.flexnet.licensing.client;

import com.flexnet.lm.FlxException;

public interface ILicensing {

    ILicenseManager getLicenseManager() throws FlxException;
}

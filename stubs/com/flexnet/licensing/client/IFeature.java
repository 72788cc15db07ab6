/*
 * Stand-in for the FlexNet licence-server client, which no package registry serves; it always
 * refuses. One licensed feature as a licence-server response describes it; the stand-in never
 * produces one.
 */
package com.flexnet.licensing.client;

import java.util.Date;

public interface IFeature {

    String getName();

    long getCount();

    long getMaxCount();

    long getAvailableAcquisitionCount();

    String getAcquisitionStatus();

    Date getExpiration();

    boolean isMetered();
}

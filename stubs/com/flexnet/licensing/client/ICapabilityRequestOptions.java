/*
 * Stand-in for the FlexNet licence-server client, which no package registry serves; it always
 * refuses. The options of one capability request (what to preview or check out).
 */
package com.flexnet.licensing.client;

import com.flexnet.lm.SharedConstants;

public interface ICapabilityRequestOptions {

    void setRequestOperation(SharedConstants.RequestOperation operation);

    void forceResponse();

    void requestAllFeatures();

    void setBorrowInterval(int interval);

    void setBorrowUnits(SharedConstants.ExpirationUnits units);

    void addDesiredFeature(String featureName, String version, int count);
}

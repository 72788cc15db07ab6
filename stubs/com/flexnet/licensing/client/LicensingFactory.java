/*
 * Stand-in for the FlexNet licence-server client, which no package registry serves; it always
 * refuses. Builds the licensing client from the producer identity data. The client's licence
 * manager writes capability requests, but it accepts no licence-server response and grants no
 * licence: reading or processing a response and acquiring a licence all throw FlxException.
 */
package com.flexnet.licensing.client;

import com.flexnet.lm.FlxException;
import com.flexnet.lm.SharedConstants;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class LicensingFactory {

    private static final String REFUSAL =
            "No licence granted: this build has no FlexNet licensing client";

    private LicensingFactory() {
    }

    /**
     * @param identityData the producer identity data; required
     * @param storagePath where the client would keep trusted storage, may be null
     * @param activationId an activation id overriding the configured one, may be null
     * @return the licensing client
     * @throws FlxException if no identity data is given
     */
    public static ILicensing getLicensing(byte[] identityData, String storagePath,
            String activationId) throws FlxException {
        if (identityData == null || identityData.length == 0) {
            throw new FlxException("No licensing identity data given");
        }
        return new RefusingLicensing(activationId);
    }

    private static final class RefusingLicensing implements ILicensing {
        private final RefusingLicenseManager manager;

        RefusingLicensing(String activationId) {
            this.manager = new RefusingLicenseManager(activationId);
        }

        @Override
        public ILicenseManager getLicenseManager() {
            return manager;
        }
    }

    private static final class RefusingLicenseManager implements ILicenseManager {
        private final String activationId;
        private String hostName;
        private String hostType;

        RefusingLicenseManager(String activationId) {
            this.activationId = activationId;
        }

        @Override
        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        @Override
        public void setHostType(String hostType) {
            this.hostType = hostType;
        }

        @Override
        public ICapabilityRequestOptions createCapabilityRequestOptions() {
            return new RequestOptions();
        }

        /**
         * Writes the request as text; it carries no licence and no key.
         */
        @Override
        public byte[] generateCapabilityRequest(ICapabilityRequestOptions options) throws FlxException {
            if (!(options instanceof RequestOptions)) {
                throw new FlxException("Request options were not created by this licence manager");
            }
            RequestOptions opts = (RequestOptions) options;
            StringBuilder sb = new StringBuilder();
            sb.append("host=").append(hostName).append(';');
            sb.append("hostType=").append(hostType).append(';');
            sb.append("activationId=").append(activationId).append(';');
            sb.append("operation=").append(opts.operation).append(';');
            sb.append("forceResponse=").append(opts.forceResponse).append(';');
            sb.append("allFeatures=").append(opts.allFeatures).append(';');
            sb.append("borrow=").append(opts.borrowInterval).append(' ').append(opts.borrowUnits).append(';');
            for (String feature : opts.desiredFeatures) {
                sb.append("feature=").append(feature).append(';');
            }
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public ICapabilityResponseData getResponseDetails(byte[] response) throws FlxException {
            throw new FlxException(REFUSAL);
        }

        @Override
        public ICapabilityResponseData processCapabilityResponse(byte[] response) throws FlxException {
            throw new FlxException(REFUSAL);
        }

        @Override
        public ILicense acquire(String featureName, String version, long count) throws FlxException {
            throw new FlxException(REFUSAL + " (feature " + featureName + ")");
        }

        @Override
        public void returnLicense(ILicense license) throws FlxException {
            throw new FlxException("No licence was acquired, so none can be returned");
        }
    }

    private static final class RequestOptions implements ICapabilityRequestOptions {
        private SharedConstants.RequestOperation operation;
        private boolean forceResponse;
        private boolean allFeatures;
        private int borrowInterval;
        private SharedConstants.ExpirationUnits borrowUnits;
        private final List<String> desiredFeatures = new ArrayList<String>();

        @Override
        public void setRequestOperation(SharedConstants.RequestOperation operation) {
            this.operation = operation;
        }

        @Override
        public void forceResponse() {
            this.forceResponse = true;
        }

        @Override
        public void requestAllFeatures() {
            this.allFeatures = true;
        }

        @Override
        public void setBorrowInterval(int interval) {
            this.borrowInterval = interval;
        }

        @Override
        public void setBorrowUnits(SharedConstants.ExpirationUnits units) {
            this.borrowUnits = units;
        }

        @Override
        public void addDesiredFeature(String featureName, String version, int count) {
            desiredFeatures.add(featureName + ":" + version + ":" + count);
        }
    }
}

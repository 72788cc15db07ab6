/*
 * Talks to a floating license server over FlexNet in two phases. reconnect sets the server URL and
 * runs a preview request. The features in that response that match the two agent feature names
 * (standard and z/OS) are cached in previewFeaturesMap, and a non-empty cache is what marks the
 * wrapper initialized. getMaxLicenseCount reads that cache. syncLicenses previews again, caps the
 * requested counts at the available maxima, checks licenses out with a borrow interval and then
 * acquires each feature it was granted. All network traffic goes through sendRequest, which turns
 * a transport FlxException into a null reply.
 */
package com.torrotix.ds.subsys.deploy.license.hcl;

import com.flexnet.licensing.client.ICapabilityRequestOptions;
import com.flexnet.licensing.client.ICapabilityResponseData;
import com.flexnet.licensing.client.IFeature;
import com.flexnet.licensing.client.ILicense;
import com.flexnet.licensing.client.ILicenseManager;
import com.flexnet.licensing.client.ILicensing;
import com.flexnet.licensing.client.LicensingFactory;
import com.flexnet.lm.FlxException;
import com.flexnet.lm.SharedConstants;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * FlexNetWrapper wraps the FlexNet licensing client calls.
 */
public class FlexNetWrapper {
    private static final Logger log = Logger.getLogger(FlexNetWrapper.class);
    /**
     * Configured once in the constructor; it builds request options, generates requests and parses
     * responses.
     */
    private final ILicenseManager licenseManager;
    private final FlexNetCommWrapper flexnetCommWrapper;
    private final String version;
    private final int borrowInterval;
    private final SharedConstants.ExpirationUnits borrowUnits;
    /**
     * Null until reconnect is first called; while it is null or empty, previewFeatures returns an
     * empty list without contacting anything.
     */
    private String serverUrl;
    /**
     * Holds the standard and z/OS agent feature names; every server response is filtered against
     * this list.
     */
    private List<String> featureNames = new ArrayList<String>();
    /**
     * Maps a feature name to the entries the server returned for it. The field is always replaced
     * with a new map, never mutated, so a reader of this volatile field sees either the whole old
     * map or the whole new one. An empty map means not initialized.
     */
    volatile Map<String, List<IFeature>> previewFeaturesMap;

    /**
     * Fixes the request parameters, then sets the license manager's host name and type. A
     * FlxException here is rethrown unchecked, so construction either yields a fully configured
     * wrapper or fails.
     */
    private FlexNetWrapper(final ILicensing licensing, final FlexNetCommWrapper comm) {
        featureNames.add(UCDAgentLicenseType.HCL_AUTHORIZED.getFeatureString());
        // Passing true selects the z/OS variant of the feature string, the same one
        // getMaxLicenseCount(true) looks up.
        featureNames.add(UCDAgentLicenseType.HCL_AUTHORIZED.getFeatureString(true));
        previewFeaturesMap = new HashMap<String, List<IFeature>>();

        // Parameters used by ILicenseManager.generateCapabilityRequest()

        // Feature version - This should be set to 1.0
        version = "1.0";
        // borrowInterval - this is the length of time it takes for
        // the license to expire on the client machine. In this case
        // it is set to 30 min.
        borrowInterval = 1800;
        // borrowUnits - unit of borrowInterval
        borrowUnits = SharedConstants.ExpirationUnits.SECOND;
        flexnetCommWrapper = comm;
        try {
            licenseManager = licensing.getLicenseManager();
            licenseManager.setHostName("DevOps Deploy");
            licenseManager.setHostType("FLX_CLIENT");
        } catch (final FlxException e) {
            throw new RuntimeException("Error configuring licensing", e);
        }
    }

    /**
     * Builds a wrapper from IdentityClient.getIdentityData() and an optional activation ID
     * override, with a new FlexNetCommWrapper. FlexNet errors become a RuntimeException.
     */
    public static FlexNetWrapper withDefaults(final String activationIDOverride) {
        try {
            final ILicensing licensing = LicensingFactory.getLicensing(IdentityClient.getIdentityData(),
                null, activationIDOverride);
            return new FlexNetWrapper(licensing, new FlexNetCommWrapper());
        } catch (final FlxException e) {
            throw new RuntimeException("Error configuring licensing", e);
        }
    }

    /*
     * Alternate initialization of FlexNetWrapper with a given ILicensing and comm wrapper
     */
    static FlexNetWrapper withILicensing(final ILicensing licensing, final FlexNetCommWrapper ucdCom) {
        return new FlexNetWrapper(licensing, ucdCom);
    }

    public void reconnect(final String licenseServerUrl) {
        reconnect(licenseServerUrl, false);
    }

    /**
     * Clears the cache only when the URL differs from the current one or waitForLicense is true.
     * For example, reconnecting to the same URL with false keeps the old features, so
     * isInitialized stays true even if the new preview fails. The preview runs in every case, and
     * its failures, including a missing native library, are logged, not thrown. Callers learn of a
     * failure only through isInitialized.
     */
    public void reconnect(final String licenseServerUrl, boolean waitForLicense) {
        if (!StringUtils.equals(serverUrl, licenseServerUrl) || waitForLicense) {
            serverUrl = licenseServerUrl;
            previewFeaturesMap = new HashMap<String, List<IFeature>>();
        }
        try {
            previewFeatures();
        } catch (final UnsatisfiedLinkError e) {
            log.error(
                "Failed to load FlxCore library. Ensure it's in PATH (Windows) or LD_LIBRARY_PATH (other platforms).",
                e);
        } catch (final Exception e) {
            log.error("Could not establish connection to license server.", e);
        }
    }

    /**
     * True once some preview returned at least one watched feature. It goes back to false when
     * reconnect clears the map, until a later preview succeeds.
     */
    public boolean isInitialized() {
        return !previewFeaturesMap.isEmpty();
    }

    public void assertInitialized() {
        if (!isInitialized()) {
            throw new RuntimeException(
                "The connection to the license server has not been initialized");
        }
    }

    /**
     * Copies the key set, so a later replacement of the cache does not show through the returned
     * set.
     */
    public Set<String> getFeatureNames() {
        return Collections.unmodifiableSet(new HashSet<String>(previewFeaturesMap.keySet()));
    }

    /**
     * Sums maxCount over every entry the server returned under the standard or z/OS name. For
     * example, two entries with maxCount 10 and 5 give 15. Each long is cast to int before the
     * sum. Returns 0 when not initialized or when that name has no entry.
     */
    public int getMaxLicenseCount(final boolean isZos) {
        if (isInitialized()) {
            String featureName = UCDAgentLicenseType.HCL_AUTHORIZED.getFeatureString(isZos);
            if (!featureNames.contains(featureName)) {
                throw new IllegalArgumentException(
                    String.format("Feature name %s is not supported", featureName));
            }
            List<IFeature> features = previewFeaturesMap.get(featureName);
            if (features == null) {
                return 0;
            }
            return features.stream()
                .mapToLong(IFeature::getMaxCount)
                .mapToInt(n -> (int) n)
                .reduce(0, Integer::sum);
        }
        return 0;
    }

    /**
     * Sends a PREVIEW request for all features to serverUrl and returns the full, unfiltered list.
     * Throws FlxException when the response cannot be parsed or holds no features. Only the
     * watched entries are cached, and the cache is replaced only if at least one matched, so a
     * response without them leaves the previous cache in place.
     */
    List<IFeature> previewFeatures() throws FlxException {
        log.debug("Requesting feature preview");
        if (StringUtil.isEmpty(serverUrl)) {
            log.debug("Server url has not been set. Returning empty list of features.");
            return Collections.emptyList();
        }

        final ICapabilityRequestOptions optsPreview = licenseManager
            .createCapabilityRequestOptions();

        // Specifies that we want features that are currently available.
        optsPreview.setRequestOperation(SharedConstants.RequestOperation.PREVIEW);

        // We want features even if they are fully borrowed, etc.
        optsPreview.forceResponse();

        // We specifically want the list of features.
        optsPreview.requestAllFeatures();

        // Now we will generate the byte buffer containing our
        // Capability Request.
        final byte[] arbitraryBytes = licenseManager.generateCapabilityRequest(optsPreview);

        // We want to send the capability request to the floating
        // license server, so we make a connection to the server
        // and make it send the request to the License Server and
        // return the response.
        final byte[] returnedBytes = sendRequest(arbitraryBytes, serverUrl);

        // We will now create an interface to access data in the
        // response.
        final ICapabilityResponseData cap = licenseManager.getResponseDetails(returnedBytes);
        // A null parse result is turned into an exception, so callers see a failure and not an
        // empty result.
        if (cap == null) {
            throw new FlxException("Unable to get response details from license server.");
        }

        final List<IFeature> preview = cap.getFeatures();
        if (log.isDebugEnabled()) {
            log.debug(String.format("Preview returned %d features", preview.size()));
            preview.stream()
                    .forEach(this::logFeatureDetails);
        }

        if (preview.isEmpty()) {
            throw new FlxException("Server returned an empty list of features.");
        }

        // Example: three features, two with the standard agent name and one unrelated, give a map
        // with one key that holds two entries.
        final Map<String, List<IFeature>> previewFeaturesMap = preview.stream()
                .filter((feature) -> featureNames.contains(feature.getName()))
                .collect(Collectors.groupingBy(IFeature::getName, Collectors.toList()));

        if (!previewFeaturesMap.isEmpty()) {
            this.previewFeaturesMap = previewFeaturesMap;
        }

        return preview;
    }

    /**
     * Keeps only the watched features from a processed checkout response, grouped by name as in
     * previewFeatures.
     */
    private Map<String, List<IFeature>> getAgentFeatureFromResponse(final ICapabilityResponseData data)
            throws FlxException {
        return data.getFeatures().stream()
                .filter((feature) -> featureNames.contains(feature.getName()))
                .collect(Collectors.groupingBy(IFeature::getName,
                        Collectors.toList()));
    }

    /**
     * Requests hclab standard and hclzos z/OS agent licenses for the borrow interval. A count of 0
     * or less leaves that feature out of the request. A missing or empty reply gives an empty map,
     * so syncLicenses then acquires nothing; sendRequest returns null on a transport error.
     * Otherwise the license manager processes the reply, and the result is filtered to the watched
     * features.
     */
    private Map<String, List<IFeature>> checkOutLicenses(int hclab, int hclzos) throws FlxException {
        log.debug(String.format("Checking out %d agent and %d z/OS agent licenses, " +
                "this will refresh existing licenses.", hclab, hclzos));

        final ICapabilityRequestOptions opts = licenseManager.createCapabilityRequestOptions();
        opts.setBorrowInterval(borrowInterval);
        opts.setBorrowUnits(borrowUnits);
        if (hclab > 0) {
            opts.addDesiredFeature(UCDAgentLicenseType.HCL_AUTHORIZED.getFeatureString(false), version, hclab);
        }

        if (hclzos > 0) {
            opts.addDesiredFeature(UCDAgentLicenseType.HCL_AUTHORIZED.getFeatureString(true), version, hclzos);
        }

        // Now we will generate the byte buffer containing our
        // Capability Request.
        final byte[] arbitraryBytes = licenseManager.generateCapabilityRequest(opts);

        // We want to send the capability request to the floating
        // license server, so we make a connection to the server
        // and make it send the request to the License Server and
        // return the response.
        final byte[] returnedBytes = sendRequest(arbitraryBytes, serverUrl);
        if (returnedBytes == null || returnedBytes.length == 0)  {
            log.debug("Got empty response data from the server, using existing agent feature");
            return new HashMap<String, List<IFeature>>();
        }

        // We will now create an interface to access data in the
        // response.
        final ICapabilityResponseData cap = licenseManager.processCapabilityResponse(returnedBytes);
        return getAgentFeatureFromResponse(cap);
    }

    /**
     * Requires an initialized wrapper. It acquires licenseCount instances of the feature at the
     * fixed version, then hands the resulting ILicense straight back to the manager.
     */
    private void acquireLicense(final long licenseCount, final String feature) throws FlxException {
        assertInitialized();

        log.debug("Acquiring " + licenseCount + " instances of the feature: " + feature);
        ILicense acquiredLic = licenseManager.acquire(feature, version, licenseCount);
        licenseManager.returnLicense(acquiredLic);
    }
    
    /**
     * Throws unless the wrapper is initialized and at least one count is positive. It previews
     * again so the caps use current server data, then lowers each request to the available
     * maximum. For example, asking for 12 standard licenses with 10 available logs an error and
     * checks out 10. Each feature in the checkout reply is then acquired for its granted count. A
     * FlxException from previewFeatures or checkOutLicenses propagates.
     */
    public void syncLicenses(final int agentLicenseCount, final int zosLicenseCount) throws FlxException {
        log.debug(String.format("syncLicenses(%d, %d)", agentLicenseCount, zosLicenseCount));
        assertInitialized();
        if (agentLicenseCount <= 0 && zosLicenseCount <= 0) {
            throw new IllegalArgumentException("Cannot refresh 0 or fewer liceses");
        }
        previewFeatures();
        int hclabLicenseCount = agentLicenseCount;
        int availableHclabLicenses = getMaxLicenseCount(false);
        if (agentLicenseCount > availableHclabLicenses) {
            log.error(String.format("Attempted to accuire more licenses than available, %d requested, %d available",
                    agentLicenseCount, availableHclabLicenses));
            hclabLicenseCount = availableHclabLicenses;
        }

        int zosLicenseCountReq = zosLicenseCount;
        int availableZosLicenses = getMaxLicenseCount(true);
        if (zosLicenseCount > availableZosLicenses) {
            log.error(String.format("Attempted to accuire more licenses than available, %d requested, %d available",
                    zosLicenseCount, availableZosLicenses));
            zosLicenseCountReq = availableZosLicenses;
        }

        Map<String, List<IFeature>> features = checkOutLicenses(hclabLicenseCount, zosLicenseCountReq);
        // The try sits inside the loop, so a failed acquisition is logged and the remaining
        // features are still acquired.
        features.values().forEach(l -> l.forEach(f -> {
            logFeatureDetails(f);
            try {
                acquireLicense(f.getCount(), f.getName());
            } catch (FlxException e) {
                log.error(e.getMessage(), e);
            }
        }));
    }

    /**
     * Writes one debug line per feature, with a missing expiration shown as an empty string; a
     * null feature is ignored.
     */
    private void logFeatureDetails(final IFeature feature) {
        if (feature != null) {
            log.debug(
                String.format(
                    "Feature name:%s acquisitionStatus %s, availableAcquisitionCount %d, count: %d," +
                            " maxCount: %d, expiration: %s, isMetered: %b",
                    feature.getName(),
                    feature.getAcquisitionStatus(),
                    feature.getAvailableAcquisitionCount(),
                    feature.getCount(),
                    feature.getMaxCount(),
                    Objects.toString(feature.getExpiration(), ""),
                    feature.isMetered()));
        }
    }

    /**
     * Logs a FlxException from the comm layer and returns null in its place, so this method itself
     * never throws it.
     */
    private byte[] sendRequest(final byte[] request, final String uri) {
        byte[] returnedBytes = null;
        try {
            returnedBytes = flexnetCommWrapper.sendBinaryMessage(request, uri);
        } catch (final FlxException e) {
            log.error(e.getMessage(), e);
        }
        return returnedBytes;
    }
}

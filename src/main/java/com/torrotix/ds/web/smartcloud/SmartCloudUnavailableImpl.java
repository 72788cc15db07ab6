/*
 * Stands in for the cloud integration when its classes are not on the classpath. Most lookups log
 * a warning and return one JSON error entry shaped like a normal result, so list views can show it
 * in place of data. Deletes, the environment-profile IP-group lookup and getWeaver throw a
 * TranslatableException instead. errorResult is also used by the available implementation to
 * report a timeout.
 */
package com.torrotix.ds.web.smartcloud;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;

import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

class SmartCloudUnavailableImpl
        implements SmartCloud {

    private final static Logger log =
        Logger.getLogger(SmartCloudUnavailableImpl.class);

    /**
     * Builds a one-element array whose object has the same name, id and description keys as a real
     * entry, with a random UUID as the id.
     */
    static JSONArray errorResult(String name, String message) throws Exception {

        JSONObject errorJSON = new JSONObject();
        errorJSON.put("name", name);
        // A new UUID on every call, so two error entries never share an id.
        errorJSON.put("id", UUID.randomUUID());
        errorJSON.put("description", message);

        JSONArray responseArray = new JSONArray();
        responseArray.put(errorJSON);

        return responseArray;
    }

    @Override
    public void deleteIWDInstance(CloudConnection con, UUID environmentId, String id) {
        // Callers get a TranslatableException; unlike the available implementation, nothing is
        // queued in the background.
        throw createSmartCloudUnavailableException();
    }

    @Override
    public JSONArray findAvailableResources(CloudConnection cloudConnection, String term) throws Exception {
       return getSmartCloudUnavailableResult();
    }

    @Override
    public JSONArray getCloudGroup(CloudConnection cloudConnection, String term) throws Exception {
        return getSmartCloudUnavailableResult();
    }

    @Override
    public JSONArray getCloudEnvironmentProfile(CloudConnection cloudConnection) throws Exception {
        return getSmartCloudUnavailableResult();
    }

    @Override
    public JSONArray getCloudIPGroups(CloudConnection cloudConnection,
            String term) throws Exception {
        return getSmartCloudUnavailableResult();
    }

    @Override
    public JSONArray getCloudGroups(CloudConnection cloudConnection,
            String term, long environmentProfileId) throws Exception {
        return getSmartCloudUnavailableResult();
    }
        
    @Override
    public JSONArray getCloudIPGroupsForEnvironmentProfile(CloudConnection cloudConnection, String term,
            long environmentProfileId) throws Exception {
        // Unlike the other lookups, this one throws a TranslatableException instead of returning
        // the error entry.
        throw createSmartCloudUnavailableException();
    }

    @Override
    public JSONArray getFilteredIPGroupsByEnvironmentProfileAndCloudGroup(CloudConnection cloudConnection,
            String term, long environmentProfileId, long cloudGroupId) throws Exception {
        return getSmartCloudUnavailableResult();
    }

    @Override
    public Weaver getWeaver() {
        throw createSmartCloudUnavailableException();
    }


    /**
     * The helper throws the TranslatableException itself after logging, so the throw at each call
     * site is never reached.
     */
    private RuntimeException createSmartCloudUnavailableException() {
        log.warn("IPAS/IWD/SCO/ICO integration package required");
        throw new TranslatableException("IPAS/IWD/SCO/ICO integration unavailable: "
                + "integration package required");
    }

    /**
     * Logs a warning on every call, then returns the fixed error entry built by errorResult.
     */
    private JSONArray getSmartCloudUnavailableResult() throws Exception {
        log.warn("IPAS/IWD/SCO/ICO integration package required");
        return errorResult(
                "IPAS/IWD/SCO/ICO integration unavailable",
                "The IPAS/IWD/SCO/ICO integration is unavailable " +
                        "because the integration package is not installed.");
    }
}

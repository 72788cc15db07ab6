/*
 * Defines the cloud lookups the web layer calls, each taking a CloudConnection and returning a
 * JSONArray of entries keyed by name and id. SmartCloudLookup installs one of two implementations.
 * One contacts the cloud service. The other answers with a single error entry or throws, so
 * callers depend only on this interface.
 */
package com.torrotix.ds.web.smartcloud;

import com.torrotix.ds.subsys.resource.domain.CloudConnection;

import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;

public interface SmartCloud {
    void deleteIWDInstance(CloudConnection con, UUID environmentId, String id);


    JSONArray findAvailableResources(CloudConnection cloudConnection, final String term) throws Exception;
    
    JSONArray getCloudGroup(CloudConnection cloudConnection, final String term) throws Exception;
    
    JSONArray getCloudEnvironmentProfile(CloudConnection cloudConnection) throws Exception;
    
    JSONArray getCloudIPGroups(CloudConnection cloudConnection, final String term) throws Exception;
    
    JSONArray getCloudGroups(CloudConnection cloudConnection, final String term, final long environmentProfileId) throws Exception;
    
    JSONArray getCloudIPGroupsForEnvironmentProfile(CloudConnection cloudConnection, final String term, final long environmentProfileId) throws Exception;
    
    JSONArray getFilteredIPGroupsByEnvironmentProfileAndCloudGroup(CloudConnection cloudConnection, final String term, final long environmentProfileId, final long cloudGroupId) throws Exception;


    /**
     * Gives access to the template and provisioning operations; the unavailable implementation
     * throws here instead of returning a result.
     */
    Weaver getWeaver();
}

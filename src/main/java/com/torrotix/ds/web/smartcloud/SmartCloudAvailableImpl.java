/*
 * Answers cloud lookups by opening a new connection to the remote cloud service on every call. It
 * turns the patterns, environment profiles, cloud groups and IP groups it gets back into
 * JSONArrays of name, id and sometimes description and owner. Each query starts with
 * createReadyService, which decrypts the stored password and connects; the results are then sorted
 * by name and converted by the toJSON overloads. One cached pool of daemon threads runs instance
 * deletes in the background and is also handed to every Weaver. Failures reach the caller, except
 * for the timeout caught in findAvailableResources.
 */
package com.torrotix.ds.web.smartcloud;

import com.ibm.ccl.iwd.internal.IIWDService;
import com.ibm.ccl.iwd.internal.IWDServiceProvider;
import com.ibm.ccl.iwd.internal.resources.CloudGroup;
import com.ibm.ccl.iwd.internal.resources.CloudGroupReference;
import com.ibm.ccl.iwd.internal.resources.EnvironmentProfile;
import com.ibm.ccl.iwd.internal.resources.IpGroup;
import com.ibm.ccl.iwd.internal.resources.IpGroupReference;
import com.ibm.ccl.iwd.internal.resources.VirtualSystemPattern;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;

import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class SmartCloudAvailableImpl
        implements SmartCloud {
    private final static Logger log = Logger.getLogger(SmartCloudAvailableImpl.class);
    
    /**
     * Obtained once at construction; createReadyService uses it to make a new service for every
     * request.
     */
    private final IWDServiceProvider iwdServiceProvider;
    /**
     * Shared by the background deletes and by every WeaverImpl returned from getWeaver; it is
     * never shut down in this class.
     */
    private final ExecutorService pool;

    SmartCloudAvailableImpl() {
        iwdServiceProvider = IWDServiceProvider.getInstance();
        // A cached pool creates threads on demand and reuses idle ones, and the DAEMON mode means
        // pending work does not hold the JVM open.
        pool = Executors.newCachedThreadPool(
            new NamedThreadFactory("smartcloud", NamedThreadFactory.ThreadMode.DAEMON));
    }

    @Override
    public void deleteIWDInstance(CloudConnection con, UUID environmentId, String id) {
        // The delete runs on a background thread; failures are only logged.
        
        pool.execute(() -> {
            IIWDService iwdService = null;
            try {
                iwdService = IWDServiceProvider.getInstance().createService();
                
                String decryptedPassword = CryptStringUtil.decrypt(con.getPassword());
                iwdService.connect(con.getUrl(), con.getUsername(), decryptedPassword);
                // The instance id arrives as text, so a non-numeric id fails here with
                // NumberFormatException, which the catch below logs like any other failure.
                iwdService.deleteVirtualSystem(Long.parseLong(id));
            }
            catch (Exception e) {
                String msg = "Could not delete cloud environment due to " + e.getMessage();
                log.error(msg, e);
            }
        });
    }
    
    
    @Override
    public JSONArray getCloudGroup(CloudConnection con, String term) throws Exception {

        IIWDService iwd = createReadyService(con);        
        
        JSONArray cloudGroupsJSONObj = new JSONArray();

        // Lists every cloud group the connected account can see; term plays no part in the result.
        List<CloudGroup> cloudGroups = iwd.getCloudGroups();
        for (CloudGroup cGrp : cloudGroups ) {
            JSONObject cGrpJSONObj = toJSON(cGrp);
            cloudGroupsJSONObj.put(cGrpJSONObj);
        }

        return cloudGroupsJSONObj;
    }

    /**
     * Maps a cloud group to the same four keys that the reference-based overload below produces,
     * so both lookups return entries of the same shape.
     */
    protected JSONObject toJSON(CloudGroup cloudGroup) throws JSONException {
        JSONObject result = new JSONObject();

        result.put("name", cloudGroup.getName());
        result.put("id", cloudGroup.getId());
        result.put("description", cloudGroup.getDescription());
        result.put("owner", cloudGroup.getOwnerId());
        
        return result;
    }
    
    @Override
    public JSONArray findAvailableResources(CloudConnection con, String term)
        throws Exception {
        
        JSONArray result = new JSONArray();
        
        IIWDService iwd = createReadyService(con);
        
        try {
            List<VirtualSystemPattern> patterns = iwd.getVirtualSystemPatterns();
            // Sorting uses String.compareTo, which is case-sensitive: "Zeta" comes before "alpha"
            // because upper-case letters sort first.
            patterns.sort((p1,p2) -> p1.getName().compareTo(p2.getName()));
            for (VirtualSystemPattern pattern : patterns) {
                // A null, empty or "*" term keeps every pattern; any other term keeps only names
                // that contain it exactly, so "web" matches "web-tier" but not "Web-tier".
                if (term != null && term.length() != 0 && !term.equals("*") && !pattern.getName().contains(term)) {
                    continue;
                }
                
                JSONObject patternJSON = new JSONObject();
                patternJSON.put("name", pattern.getName());
                patternJSON.put("id", pattern.getId());
                patternJSON.put("description", pattern.getDescription());
                result.put(patternJSON);
            }
        }
        catch (SocketTimeoutException e) {
			result = errorResult("A problem occurred communicating with the cloud.");
			log.error(e.getMessage(), e);
		}
        return result;
    }

    /**
     * Every public query goes through here, so each request decrypts the password and connects
     * anew; any decrypt or connect failure is thrown to the caller.
     */
    protected IIWDService createReadyService(CloudConnection con) throws Exception {
        IIWDService iwd = iwdServiceProvider.createService();

        String decryptedPassword = CryptStringUtil.decrypt(con.getPassword());

        iwd.connect(con.getUrl(), con.getUsername(), decryptedPassword);
        return iwd;
    }

    protected JSONObject toJSON(IIWDService iwd, CloudGroupReference cloudGroupRef) throws Exception {

        // A reference only carries the id, so each one costs an extra service call to fetch the
        // full group with its description and owner.
        CloudGroup cloudGroup = iwd.getCloudGroup(cloudGroupRef.getId());

        JSONObject result = new JSONObject();

        result.put("name", cloudGroup.getName());
        result.put("id", cloudGroup.getId());
        result.put("description", cloudGroup.getDescription());
        result.put("owner", cloudGroup.getOwnerId());

        return result;
    }
    
    @Override
    public JSONArray getCloudEnvironmentProfile(CloudConnection con) throws Exception {
        JSONArray result = new JSONArray();
        
        IIWDService iwd = createReadyService(con);
        List<EnvironmentProfile> envProfiles = iwd.getEnvironmentProfiles();
        // Sorted by name before conversion so the JSON order is stable between calls.
        envProfiles.sort((p1, p2) -> p1.getName().compareTo(p2.getName()));

        for (EnvironmentProfile cEnvProf : envProfiles ) {
            JSONObject cEnvProfJSONObj = toJSON(cEnvProf);
            result.put(cEnvProfJSONObj);
        }
        return result;
    }

    protected JSONObject toJSON(EnvironmentProfile cEnvProf) throws Exception {
        JSONObject cloudEnvProfileJSON = new JSONObject();

        cloudEnvProfileJSON.put("name", cEnvProf.getName());
        cloudEnvProfileJSON.put("id", cEnvProf.getId());
        cloudEnvProfileJSON.put("description", cEnvProf.getDescription());

        return cloudEnvProfileJSON;
    }

    @Override
    public JSONArray getCloudIPGroups(CloudConnection cloudConnection, final String term)
            throws Exception {
        IIWDService iwd = createReadyService(cloudConnection);
        JSONArray ipGroupsJSONObj = new JSONArray();

        List<IpGroup> ipGroups = iwd.getIpGroups();
        ipGroups.sort((g1,g2) -> g1.getName().compareTo(g2.getName()));
        for (IpGroup ipGroup : ipGroups) {
            JSONObject ipGrpJSONObj = new JSONObject();
            ipGrpJSONObj.put("name", ipGroup.getName());
            ipGrpJSONObj.put("id", ipGroup.getId());
            ipGroupsJSONObj.put(ipGrpJSONObj);
        }

        return ipGroupsJSONObj;
    }
    
    @Override
    public JSONArray getCloudGroups(CloudConnection cloudConnection, String term,
            final long environmentProfileId) throws Exception {

        IIWDService iwd = createReadyService(cloudConnection);

        // Looks up the profile by id; only the cloud groups attached to it are returned, not every
        // group on the service.
        EnvironmentProfile environmentProfile = iwd.getEnvironmentProfile(environmentProfileId);

        List<CloudGroupReference> cloudGroups = environmentProfile.getCloudGroups();
        cloudGroups.sort((r1,r2) -> r1.getName().compareTo(r2.getName()));
        JSONArray cloudGroupsJSON = new JSONArray();
        
        for (CloudGroupReference cloudGroup : cloudGroups ) {
            JSONObject cloudGroupJSON = toJSON(iwd, cloudGroup);
            cloudGroupsJSON.put(cloudGroupJSON);
        }

        return cloudGroupsJSON;
    }
    
    @Override
    public JSONArray getCloudIPGroupsForEnvironmentProfile(CloudConnection cloudConnection, final String term, final long environmentProfileId)
            throws Exception {
        IIWDService iwd = createReadyService(cloudConnection);
        JSONArray ipGroupsJSONObj = new JSONArray();

        EnvironmentProfile environmentProfile = iwd.getEnvironmentProfile(environmentProfileId);
        // The cloud groups of the profile are the source of the IP groups, so IP groups outside
        // any of them are never listed.
        List<CloudGroupReference> cloudGroups = environmentProfile.getCloudGroups();

        // Get the IP Groups for the selected Environment Profile.
        List<IpGroupReference> filteredIPGroups = new LinkedList<IpGroupReference>();
		for (CloudGroupReference cGrp : cloudGroups) {
            // Concatenates the IP groups of all cloud groups without removing repeats, so an IP
            // group referenced by two cloud groups appears twice.
            filteredIPGroups.addAll(cGrp.getIpGroups());
        }
        filteredIPGroups.sort((r1,r2) -> r1.getName().compareTo(r2.getName()));
        for (IpGroupReference ipGroup : filteredIPGroups) {
            JSONObject ipGrpJSONObj = new JSONObject();
            ipGrpJSONObj.put("name", ipGroup.getName());
            ipGrpJSONObj.put("id", ipGroup.getId());
            ipGroupsJSONObj.put(ipGrpJSONObj);
        }

        return ipGroupsJSONObj;
    }

    @Override
    public JSONArray getFilteredIPGroupsByEnvironmentProfileAndCloudGroup(CloudConnection cloudConnection, final String term,
            final long environmentProfileId, final long cloudGroupId) throws Exception {
        IIWDService iwd = createReadyService(cloudConnection);
        JSONArray ipGroupsJSONObj = new JSONArray();

        EnvironmentProfile environmentProfile = iwd.getEnvironmentProfile(environmentProfileId);
        List<CloudGroupReference> cloudGroups = environmentProfile.getCloudGroups();

        // Get the IP Groups belonging to the selected cloud group.
        List<IpGroupReference> filteredIPGroups = new LinkedList<IpGroupReference>();
        
        for (CloudGroupReference cloudGroupReference : cloudGroups) {
            // Only the first cloud group whose id equals cloudGroupId contributes; if none match,
            // the result is an empty array.
            if (cloudGroupReference.getId() == cloudGroupId) {
                filteredIPGroups.addAll(cloudGroupReference.getIpGroups());
                break;
            }
        }
        Collections.sort(filteredIPGroups, (r1, r2) -> r1.getName().compareTo(r2.getName()));
        
        for (IpGroupReference ipGroup : filteredIPGroups) {
            JSONObject ipGrpJSONObj = new JSONObject();
            ipGrpJSONObj.put("name", ipGroup.getName());
            ipGrpJSONObj.put("id", ipGroup.getId());
            ipGroupsJSONObj.put(ipGrpJSONObj);
        }

        return ipGroupsJSONObj;
    }


    @Override
    public Weaver getWeaver() {
        // Each call builds a new WeaverImpl, but all of them submit work to the same pool.
        return new WeaverImpl(pool);
    }

    /**
     * Reuses the unavailable implementation's helper, with the message as both name and
     * description, so callers get an error in the normal entry shape.
     */
    private JSONArray errorResult(String message) throws Exception {
    	return SmartCloudUnavailableImpl.errorResult(message, message);
    }
}

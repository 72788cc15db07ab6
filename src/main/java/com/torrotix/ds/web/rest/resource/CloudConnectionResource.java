/*
 * Serves REST endpoints under /resource/cloud/connection that create, update, read, list and
 * delete stored cloud connections, and that query the remote cloud through a stored connection for
 * resources, patterns, environment profiles, cloud groups and IP groups. Almost every endpoint
 * first turns the connection id string into a CloudConnection through getCloudConnectionForId. It
 * then either serializes the connection with the inherited toJSON, which calls getBasicJSON and
 * getExtendedJSON, or hands it to the shared SmartCloud or to a VsysHelper that issues the HTTP
 * calls. Factories come from FactoryLookup on each call. A bad id is reported by throwing a
 * WebApplicationException whose 200 response carries a one-element error array from errorResult.
 */
package com.torrotix.ds.web.rest.resource;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.subsys.resource.domain.VirtualResourceFactory;
import com.torrotix.ds.web.rest.integration.vsys.VsysHelper;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.smartcloud.SmartCloud;
import com.torrotix.ds.web.smartcloud.SmartCloudLookup;
import com.torrotix.security.SecurityResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Web service for {@link CloudConnection} objects.
 */
@Path("/resource/cloud/connection")
public class CloudConnectionResource extends SecuredResource<CloudConnection> {
    /** Logging Object */
    private static final Logger log = Logger.getLogger(CloudConnectionResource.class);
    /**
     * Remote-query back end used by every SmartCloud-backed endpoint. It is fixed at construction,
     * either looked up or passed in, and never reassigned.
     */
    private final SmartCloud smartCloud;
    /**
     * A profile's "currentstatus" must equal this exact string for
     * getCloudEnvironmentProfileForVsysNext to list it.
     */
    private static final String ACTIVE_ENV_PROFILE_STATUS = "RM01001";

    /** Constructs the object. */
    public CloudConnectionResource() {
        // The no-argument constructor gets its SmartCloud from SmartCloudLookup.
        this.smartCloud = new SmartCloudLookup().getSmartCloud();
    }
    
    /** Constructs the object. */
    public CloudConnectionResource(SmartCloud smartCloud) {
        // Lets a caller supply the SmartCloud instead of the lookup, for example with a prebuilt
        // instance.
        this.smartCloud = smartCloud;
    }

    @Override
    protected JSONObject getBasicJSON(CloudConnection target) throws Exception {
        // The stored password is never written out. The literal "****" goes in its place, and
        // saveCloudConnection reads that exact string back as "keep the stored password", so a UI
        // round trip leaves the password unchanged.
        JSONObject result = new JSONObject();
        
        result.put("id", target.getId());
        result.put("securityResourceId", target.getSecurityResourceId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("url", target.getUrl());
        result.put("username", target.getUsername());
        result.put("password", "****");

        return result;
    }
    
    @Override
    protected JSONObject getExtendedJSON(CloudConnection target) throws Exception {
        JSONObject result = new JSONObject();
        
        // Extended output adds the property sheet, its definition and the extended security JSON.
        // Callers here always request it together with BASIC.
        PropSheetResource propSheetResource = PropSheetResource.getInstance();
        PropSheet propSheet = target.getPropSheet();
        result.put("propSheet", propSheetResource.toJSON(propSheet));
        
        PropSheetDefResource propSheetDefResource = PropSheetDefResource.getInstance();
        PropSheetDef propSheetDef = target.getPropSheetDef();
        result.put("propSheetDef", propSheetDefResource.toJSON(propSheetDef));
        
        result.put("extendedSecurity", getExtendedSecurityJSON(target));
        
        return result;
    }
    
    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Lets the SecuredResource base load the secured object for a UUID from the same factory
        // the endpoints use.
        return getVirtualResourceFactory().getCloudConnectionForId(id);
    }
    
    @PUT
    @Produces( "application/json" )
    public JSONObject saveCloudConnection(
            String input) throws Exception {
        // The PUT body is one JSON object. When "existingId" is present, the matching connection
        // is updated in place. When it is absent, a security resource and a new connection are
        // created.
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String url = JSONUtilities.getStringFromJsonObject(submittedJson, "url");
        String username = JSONUtilities.getStringFromJsonObject(submittedJson, "username");
        String password = JSONUtilities.getStringFromJsonObject(submittedJson, "password");
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        CloudConnection cloudConnection = null;
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        if (existingId != null) { 
            cloudConnection = getVirtualResourceFactory().getCloudConnectionForId(existingId);
            
            // Rejects the update when a different connection already has this url and username. A
            // match on the connection being edited is allowed, so saving without changing url or
            // username passes.
            CloudConnection duplicateCheck = 
                    getVirtualResourceFactory().getCloudConnectionForUrlAndUsername(url, username);
            
            if (duplicateCheck != null && !duplicateCheck.equals(cloudConnection)) {
                throw new TranslatableException(
                        "A cloud connection with the username %s and url %s already exists.",
                            username, url);
            }
            
            // The name is resolved before it is stored, so a blank name becomes username@url.
            name = checkName(name, url, username);
            cloudConnection.setName(name);
            cloudConnection.setDescription(description);
            cloudConnection.setUrl(url);
            cloudConnection.setUsername(username);
            // Only a value other than the "****" mask from getBasicJSON replaces the stored
            // password. Resubmitting the mask keeps the old one.
            if (password != null && !password.equals("****")){
                cloudConnection.setPassword(password, true);
            }

            // On update, the team mappings are applied to the existing connection. On create, the
            // same "teamMappings" key is read by createSecurityResource instead.
            saveTeamMappings(cloudConnection, teamMappings);
        }
        else {
            name = checkName(name, url, username);
            // On create, the name is resolved first because it also names the new security
            // resource. That resource must exist before createCloudConnection, which takes it as
            // an argument.
            SecurityResource resource = 
                    createSecurityResource(CloudConnection.class, getVirtualResourceFactory(), 
                                submittedJson, "teamMappings", name);
            
            cloudConnection = 
                    getVirtualResourceFactory().createCloudConnection(name, url, username, password, resource);
            
            cloudConnection.setDescription(description);
        }
        
        // The response holds both the basic and the extended form of the saved connection.
        return toJSON(cloudConnection, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }
    
    @DELETE
    @Path("{connectionId}")
    public void deleteCloudConnection(@PathParam("connectionId") String connectionId) throws Exception {
        // A null id deletes nothing and returns silently.
        if (connectionId != null) {
            CloudConnection connection = getCloudConnectionForId(connectionId);
            getVirtualResourceFactory().deleteCloudConnection(connection);
        }
    }

    /** Get list of SmartCloud resources selected in the creation UI 
     * @param request HttpServletRequest
     * @param name Resource Name pattern
     * @param connectionId CloudConnection Id
     * @return List of available SmartCloud resources (JSONObject) for selection
     * @throws Exception
     */
    @GET
    @Path("/resources")
    @Produces( "application/json" )
    public JSONArray getAvailableCloudResourcesByQuery(
            @Context HttpServletRequest request,
            @QueryParam("name") String name, 
            @QueryParam("connectionId") String connectionId) throws Exception {
        // This variant takes the connection id from the query string rather than the path, and
        // always uses the SmartCloud listing.
        return findAvailableResources(connectionId, name);
    }

    /** Gets information for a SmartCloud Connection with a given id
     * @param request HttpServletRequest
     * @param connectionId CloudConnection Id
     * @return CloudConnection (JSONObject)
     * @throws Exception
     */
    @GET
    @Path("{connectionId}")
    @Produces( "application/json" )
    public JSONObject getCloudConnection(
            @Context HttpServletRequest request,
            @PathParam("connectionId") String connectionId) throws Exception {

        JSONObject result = null;
        // With a null id the method returns null and does no lookup.
        if (connectionId != null) {
            CloudConnection connection = getCloudConnectionForId(connectionId);
            result = toJSON(connection, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
        }
        
        return result;
    }

    /** Get list of SmartCloud resources selected in the creation UI or within a blueprint 
     * @param request HttpServletRequest
     * @param connectionId CloudConnection Id
     * @param name Resource Name pattern
     * @param isVsysNext whether to list virtual system patterns
     * @return List of available SmartCloud resources (JSONObject) for selection
     * @throws Exception
     */
    @GET
    @Path("{connectionId}/resources")
    @Produces("application/json")
    public JSONArray getAvailableCloudResources(@Context HttpServletRequest request,
            @PathParam("connectionId") String connectionId, @QueryParam("name") String name,
            @QueryParam("vsys") boolean isVsysNext) throws Exception {
        JSONArray result;
        // The "vsys" query flag selects the virtual system pattern listing through VsysHelper.
        // When the flag is absent or false, the SmartCloud resource query is used.
        if (isVsysNext) {
            result = findAvailableVsysResources(connectionId, name, null);
        } else {
            result = findAvailableResources(connectionId, name);
        }

        return result;
    }

    /**
     * Fetches the virtual system patterns through the helper and reduces each one to id (from
     * app_id), name and an optional description. The helper parameter lets a caller supply one;
     * null builds it from the connection. The list is returned sorted by name, ignoring case.
     */
    protected JSONArray findAvailableVsysResources(String connectionId, String name, VsysHelper helper)
            throws Exception {
        JSONArray result = new JSONArray(); 
        ArrayList<JSONObject> patternList = new ArrayList<JSONObject>();

        //Get a list of virtual system patterns and convert into patternList
        CloudConnection connection = getCloudConnectionForId(connectionId);
        if (helper == null) {
            helper = new VsysHelper(connection);
        }
        String patternsResponse = helper.getBody(helper.get("/resources/virtualSystemPatterns"));
        JSONArray patterns = new JSONArray(patternsResponse);
        for (int i = 0; i < patterns.length(); i++) {
            JSONObject pattern = patterns.getJSONObject(i);
            JSONObject patternResult = new JSONObject();
            patternResult.put("id", JSONUtilities.getStringFromJsonObject(pattern, "app_id"));
            String patternName = JSONUtilities.getStringFromJsonObject(pattern, "app_name");
            String patternVersion = JSONUtilities.getStringFromJsonObject(pattern, "patternversion");
            // The pattern version is appended after a space only when it is non-empty. For
            // example, app_name "Web" with patternversion "2.0" gives "Web 2.0", and with no
            // version it stays "Web".
            if (StringUtils.isNotEmpty(patternVersion)) {
                patternName += " " + patternVersion; 
            }
            patternResult.put("name", patternName);
            String description = JSONUtilities.getStringFromJsonObject(pattern, "description");
            // The description key is added only for a non-empty description, so the entry never
            // carries an empty one.
            if (!StringUtils.isEmpty(description)) {
                patternResult.put("description", description);
            }
            patternList.add(patternResult);
        }

        //Sort patternList so our Jsonarray result is in alphabetical order
        Collections.sort(
                patternList, new Comparator<JSONObject>() {
                    // If either object has no "name" key, getString throws and the pair compares
                    // as equal, so such entries stay where the sort happens to leave them.
                    public int compare(JSONObject o1, JSONObject o2) {
                        try {
                            return o1.getString("name").compareToIgnoreCase(o2.getString("name"));
                        }
                        catch (JSONException e) {
                            return 0;
                        }
                    }
                });

        // The sorted list is copied into the result array in order, because the sort runs on the
        // ArrayList and not on the JSONArray.
        for(JSONObject pattern : patternList) {
            result.put(pattern);
        }
        
        return result;
    }

    protected JSONArray findAvailableResources(String connectionId, String name)
            throws Exception {
        CloudConnection connection = getCloudConnectionForId(connectionId);
        // Forwards the name pattern unchanged to SmartCloud along with the resolved connection.
        return smartCloud.findAvailableResources(connection, name);
    }

    /**
     * With filter_type "blueprint", the result is narrowed to connections that share a URL with
     * the connection named by that blueprint's "cloudId" property. same_host_as carries the
     * blueprint id. Any other filter, or a blueprint that is not found, returns every connection.
     * Each entry carries BASIC and SECURITY output.
     */
    @GET
    @Produces( "application/json" )
    public JSONArray getAllCloudConnections(
                  @Context HttpServletRequest request,
                  @QueryParam("filter_type") String filterType,
                  @QueryParam("same_host_as") String filterTypeId) throws Exception {
        List<CloudConnection> cloudConnections = Collections.emptyList();

        // The comparison lowercases the filter type, so "Blueprint" or "BLUEPRINT" also selects
        // this branch.
        if((filterType != null) && ("blueprint".equals(filterType.toLowerCase()))) {
            // we know filter type is blueprint, check if the blueprint exists
            UUID blueprintId = UUIDUtil.fromString(filterTypeId);
            ResourceTemplate template = getResourceTemplateFactory().
                      getResourceTemplateForId(blueprintId);

            if(template == null){
                //get all cloudConnections if blueprint no longer exists
                cloudConnections = getVirtualResourceFactory().getAllCloudConnections();
            }
            else{
                PropSheet templateProperties = template.getPropSheet();
                // The blueprint stores its connection id as a string property, which goes through
                // the same resolver as the path parameters.
                String cloudId = templateProperties.getPropValue("cloudId");

                CloudConnection connection = getCloudConnectionForId(cloudId);
                // This list includes the blueprint's own connection and any others at the same
                // URL, for example ones with other usernames.
                cloudConnections =
                      getVirtualResourceFactory()
                            .getCloudConnectionsForUrl(connection.getUrl());
            }
        }
        else {
            cloudConnections = getVirtualResourceFactory().getAllCloudConnections();
        }

        return toJSON(cloudConnections, new JSONOutputFormatter[] {JSONOutputType.BASIC, JSONOutputType.SECURITY});
    }
    
    /** Gets all Cloud Group from Cloud Connection on SmartCloud with a given name
     * @param name CloudGroup Name
     * @param connectionId CloudConnection Id
     * @return List a available CloudGroups (JSONArray)
     * @throws Exception
     */
    @GET
    @Path("{connectionId}/cloudGroup")
    @Produces("application/json")
    public JSONArray getCloudGroup(
            @QueryParam("name") String name,
            @PathParam("connectionId") String connectionId)
            throws Exception {
        CloudConnection connection = getCloudConnectionForId(connectionId);
        // Delegates the group search for the resolved connection to SmartCloud.
        return smartCloud.getCloudGroup(connection, name);
    }
    
    /** Gets all Cloud Environment Profile from Cloud Connection on SmartCloud
     * @param vsys whether to use the virtual system API
     * @param connectionId CloudConnection Id
     * @return List of available Environment Profiles (JSONArray)
     * @throws Exception
     */
    @GET
    @Path("{connectionId}/environmentProfile")
    @Produces("application/json")
    public JSONArray getCloudEnvironmentProfile(@QueryParam("vsys") String vsys, 
            @PathParam("connectionId") String connectionId) throws Exception {
        // The REST entry point passes a null helper, so the overload below builds one from the
        // connection.
        return getCloudEnvironmentProfile(vsys, connectionId, null);
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case. Null or any other text means
     * false, which selects the IPAS probe or the SmartCloud path.
     */
    public JSONArray getCloudEnvironmentProfile(String vsys, String connectionId, VsysHelper helper)
            throws Exception {
        Boolean isVsys = Boolean.valueOf(vsys);
        CloudConnection connection = getCloudConnectionForId(connectionId);
        JSONArray result;

        // The helper is built even when vsys is false, because the non-vsys branch asks it for the
        // product.
        if (helper == null) {
            helper = new VsysHelper(connection);
        }

        if (isVsys) {
            result = getCloudEnvironmentProfileForVsysNext(helper);
        } else {
            // Try IPAS first - will work if we're actually talking to IPAS.
            if (helper.getProduct() != null && helper.getProduct().equals(VsysHelper.CloudProduct.IPAS)) {
                // When the helper reports the IPAS product, the newer profile API is tried first.
                // Any exception from it, such as a failing status, falls back to SmartCloud's
                // older profile query.
                try {
                    result = getCloudEnvironmentProfileForVsysNext(helper);
                }
                catch (Exception e) {
                    log.debug("IPAS 2.0 not detected. Using IPAS 1.0 API to retrieve environment profile.");
                    result = smartCloud.getCloudEnvironmentProfile(connection);
                }
            } else {
                result = smartCloud.getCloudEnvironmentProfile(connection);
            }
        }
        return result;
    }

    /**
     * Issues one GET for environment profiles and keeps only those whose status equals
     * ACTIVE_ENV_PROFILE_STATUS, reducing each to id and name. The body is read before the status
     * is checked, so it can go into the error message.
     */
    private JSONArray getCloudEnvironmentProfileForVsysNext(VsysHelper helper) {
        JSONArray result = new JSONArray();

        HttpResponse response = helper.get("/resources/environmentProfiles");
        int code = response.getStatusLine().getStatusCode();
        String body = helper.getBody(response);

        // Any code up to 299 counts as success. For example, 200 parses the body, while 404 throws
        // a TranslatableException that carries 404 and the response body.
        if (code <= 299) {
            try {
                JSONArray profileArray = new JSONArray(body);
                for (int i = 0; i < profileArray.length(); i++) {
                    JSONObject envProfile = profileArray.getJSONObject(i);
                    String currentStatus = JSONUtilities.getStringFromJsonObject(envProfile, "currentstatus");
                    if (currentStatus != null && currentStatus.equals(ACTIVE_ENV_PROFILE_STATUS)) {
                        JSONObject newProfile = new JSONObject();
                        newProfile.put("id", JSONUtilities.getStringFromJsonObject(envProfile, "id"));
                        newProfile.put("name", JSONUtilities.getStringFromJsonObject(envProfile, "name"));
                        result.put(newProfile);
                    }
                }
            }
            catch (JSONException e) {
                // A body that is not a JSON array of objects becomes an unchecked exception, so
                // callers need not declare JSONException.
                throw new RuntimeException("Unable to parse environment profile JSON.", e);
            }
        }
        else {
            throw new TranslatableException("Environment profiles could not be retrieved. Response code: %d Reason: %s", code,
                    body);
        }
        return result;
    }

    /**
     * Searches the active profiles from getCloudEnvironmentProfileForVsysNext for the first exact,
     * case-sensitive name match, and returns null when none matches. StringUtils.equals is
     * null-safe and treats two nulls as equal.
     */
    public JSONObject getCloudEnvironmentProfileForVsysNextByName(VsysHelper helper, String name) {
        JSONObject result = null;
        JSONArray allProfiles = getCloudEnvironmentProfileForVsysNext(helper);
        for (int i = 0; i < allProfiles.length(); i++) {
            try {
                JSONObject envProfile = allProfiles.getJSONObject(i);
                if (StringUtils.equals(JSONUtilities.getStringFromJsonObject(envProfile, "name"), name)) {
                    result = envProfile;
                    break;
                }
            }
            catch (JSONException e) {
                throw new RuntimeException(e);
            }

        }
        return result;
    }
    
    /** Gets all Cloud IP Groups defined on SmartCloud associated with CloudConnection
     * with the given name.
     * @param name CloudGroup Name
     * @param connectionId CloudConnection Id 
     * @return List available of IPGroup (JSONArray) defined on SmartCloud
     * @throws Exception
     */
    @GET
    @Path("{connectionId}/ipGroup")
    @Produces("application/json")
    public JSONArray getCloudIPGroups(
            @QueryParam("name") String name,
            @PathParam("connectionId") String connectionId) throws Exception {
       CloudConnection connection = getCloudConnectionForId(connectionId);
       // Delegates the IP group search for the resolved connection to SmartCloud.
       return smartCloud.getCloudIPGroups(connection, name);
    }

    /** Gets all Cloud Groups (Server Groups) on SmartCloud for a given Environment Profile
     * @param name CloudGroup Name
     * @param connectionId CloudConnection Id 
     * @param environmentProfileIdParam Environment Profile Id 
     * @return List available of CloudGroups (JSONArray) defined on SmartCloud
     * @throws Exception
     */
    @GET
    @Path("{connectionId}/environmentProfile/{environmentProfileId}/cloudGroup")
    @Produces("application/json")
    public JSONArray getCloudGroups(
            @QueryParam("name") String name,
            @PathParam("connectionId") String connectionId,
            @PathParam("environmentProfileId") String environmentProfileIdParam) throws Exception {

        CloudConnection connection = getCloudConnectionForId(connectionId);
        // The profile id must parse as a long. Otherwise the request ends in the error response
        // from getEnvironmentProfileId before SmartCloud is called.
        long environmentProfileId = getEnvironmentProfileId(environmentProfileIdParam);
        
        return smartCloud.getCloudGroups(connection, name, environmentProfileId);
    }

    /** Gets all Cloud IP Groups on SmartCloud for a given Environment Profile
     * @param name IPGroup Name
     * @param connectionId CloudConnection Id 
     * @param environmentProfileIdParam Environment Profile Id 
     * @return List available of IPGroups (JSONArray) defined on SmartCloud
     * @throws Exception
     */
    @GET
    @Path("{connectionId}/environmentProfile/{environmentProfileId}/ipGroup")
    @Produces("application/json")
    public JSONArray getCloudIPGroupsForEnvironmentProfile(
           @QueryParam("name") String name,
           @PathParam("connectionId") String connectionId,
           @PathParam("environmentProfileId") String environmentProfileIdParam) throws Exception {

        CloudConnection connection = getCloudConnectionForId(connectionId);
        long environmentProfileId = getEnvironmentProfileId(environmentProfileIdParam);
        
        return smartCloud.getCloudIPGroupsForEnvironmentProfile(connection, name, environmentProfileId);
    }

    /** Gets all Cloud IP Groups on SmartCloud for a given Environment Profile and Cloud Group
     * @param name IPGroup Name
     * @param connectionId CloudConnection Id 
     * @param environmentProfileIdParam Environment Profile Id 
     * @param cloudGroupIdParam Cloud Group Id
     * @return List available of IPGroups (JSONArray) defined on SmartCloud
     * @throws Exception
     */
    @GET
    @Path("{connectionId}/environmentProfile/{environmentProfileId}/cloudGroup/{cloudGroupId}/ipGroup")
    @Produces("application/json")
    public JSONArray getFilteredIPGroupsByEnvironmentProfileAndCloudGroup(
           @QueryParam("name") String name,
           @PathParam("connectionId") String connectionId,
           @PathParam("environmentProfileId") String environmentProfileIdParam,
           @PathParam("cloudGroupId") String cloudGroupIdParam) throws Exception {

        CloudConnection connection = getCloudConnectionForId(connectionId);
        long environmentProfileId = getEnvironmentProfileId(environmentProfileIdParam);
        // The cloud group id is parsed the same way. For example, "12" gives 12, while "x" ends
        // the request with the cloudGroup error message.
        long cloudGroupId = getCloudGroupId(cloudGroupIdParam);
        
        return smartCloud.getFilteredIPGroupsByEnvironmentProfileAndCloudGroup(connection, name, environmentProfileId, cloudGroupId);
    }

    /**
     * Falls back to "username@url" when no name is given.
     */
    protected String checkName(String name, String url, String username) {
        // A null, empty or whitespace-only name becomes username@url. For example, username
        // "deploy" and url "h" give "deploy@h". Any other name is returned untrimmed.
        if (name == null || name.trim().length() == 0) {
            name = username + "@" + url;
        }

        return name;
    }
    
    /**
     * The factory is looked up on every call rather than cached in a field.
     */
    private ResourceTemplateFactory getResourceTemplateFactory() {
        return FactoryLookup.getResourceTemplateFactory();
    }

    /**
     * Every persistence call in this class goes through this lookup, which is also made on each
     * call.
     */
    private VirtualResourceFactory getVirtualResourceFactory() {
        return FactoryLookup.getVirtualResourceFactory();
    }
    
    protected CloudConnection getCloudConnectionForId(String connectionId)
            throws JSONException {
        // A null id aborts the request with a WebApplicationException. Response.ok gives it status
        // 200, and its entity is the error array naming the id. A non-null id must parse as a
        // UUID, and the factory result is returned as is.
        if(connectionId == null) {
            throw new WebApplicationException(Response.ok(
                    errorResultForConnectionId(connectionId)).build());
        }
        return getVirtualResourceFactory().getCloudConnectionForId(UUIDUtil.fromString(connectionId));
    }
    
    protected long getEnvironmentProfileId(String param) throws JSONException {
        try {
            // Any failure, including a null or non-numeric value, becomes a 200 response whose
            // body is the error array. For example, "abc" gives "Could not find associated
            // environmentProfile with id: abc".
            return Long.parseLong(param);
        } catch (Exception e) {
            throw new WebApplicationException(Response.ok
                    (errorResult("Could not find associated environmentProfile with id: " + param)).build());
        }
    }

    protected long getCloudGroupId(String param) throws JSONException {
        try {
            // Any parse failure, including null, becomes a 200 response carrying the cloudGroup
            // error array.
            return Long.parseLong(param);
        } catch (Exception e) {
            throw new WebApplicationException(Response.ok
                    (errorResult("Could not find associated cloudGroup with id: " + param)).build());
        }
    }

    
    /**
     * Builds the message with the id in quotes, logs it only at debug level, and wraps it in the
     * standard error array.
     */
    protected JSONArray errorResultForConnectionId(String connectionId)
            throws JSONException {
        String message = "Problem finding cloud connection with id \"" + 
               connectionId + "\"";

        if(log.isDebugEnabled()) {
            log.debug(message);
        }
        
        return errorResult(message);
    }
    
    /**
     * The error is shaped like the id/name/description entries that the listing endpoints return.
     * It uses a fresh random UUID as its id and repeats the message in both name and description.
     */
    protected JSONArray errorResult(String message) throws JSONException {
        JSONObject errorJSON = new JSONObject();
        errorJSON.put("name", message);
        errorJSON.put("id", UUID.randomUUID());
        errorJSON.put("description", message);

        JSONArray responseArray = new JSONArray();
        responseArray.put(errorJSON);
        
        return responseArray;
    }
}

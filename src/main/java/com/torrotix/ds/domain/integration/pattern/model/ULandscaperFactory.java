/*
 * Talks to a remote pattern (blueprint) server through a rester built once in the constructor.
 * Each query becomes a URL suffix, plus optional location, region and cloud-project headers, and
 * the JSON replies are parsed into ULBlueprint and ULConfiguration objects or returned as raw
 * Jettison values. The rester signs in either with the provider's admin credentials or with the
 * current user's auth token, sent as a JSON password under the fixed user name
 * PasswordIsAuthToken. Provisioning, applying and validating build a JSON body and, when the
 * blueprint document declares them, put the server URL and token credentials into its parameters.
 * Tokens come from a static per-user cache, so calls within one token lifetime reuse a single
 * persisted token. Most queries first assert the Create Environments action, and several read
 * methods log failures and return empty results instead of throwing.
 */
package com.torrotix.ds.domain.integration.pattern.model;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.web.util.PercentCodec;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironment;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironmentFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ULandscaperFactory {
    /**
     * Path prefixes for the rester; every request suffix built below starts with one of these, and
     * IDs or names placed after them go through encode.
     */
    private static final String UL_BLUEPRINT_URL = "rest/blueprint";
    private static final String UL_CLOUD_URL = "rest/cloud";
    private static final String UL_USER_URL = "security/user";
    private static final String UL_ENVIRONMENT_URL = "rest/environment";
    private static final String UL_CLOUD_PROJECT_URL = "security/cloudproject";
    /**
     * Request header names. The location, configuration-location and region headers are only added
     * when their value is non-null. Provisioning, applying and parameter lookup always add the
     * cloud project header.
     */
    private final static String CLOUD_PROJECT_HEADER_KEY = "X-Cloud-Project";
    
    /**
     * Parameter names that setUCDCredentials looks up in a blueprint document's parameters object
     * and then overwrites in the outgoing parameters; PATTERN_TOKEN is the label given to every
     * token created here.
     */
    public static final String UCD_SERVER_URL = "ucd_server_url";
    public static final String PATTERN_TOKEN = "Pattern Token";
    public static final String UCD_PASSWORD = "ucd_password";
    public static final String UCD_USER = "ucd_user";
    private static final String BLUEPRINT_LOCATION = "Location";
    private static final String CONFIGURATION_LOCATION = "ConfigurationLocation";
    private static final String REGION = "X-Region-Name";
    private static final Logger log = Logger.getLogger(ULandscaperFactory.class);

    /**
     * Static, so every instance shares it: maps a user id to the last token chosen for that user.
     * ConcurrentHashMap.compute runs the keep-or-replace decision atomically per key, so two
     * threads for the same user cannot both install a token.
     */
    private static Map<String, AuthToken> tokenCache = new ConcurrentHashMap<>();
    /**
     * Milliseconds added to the current time to set a new token's expiry: 1,200,000 ms is 20
     * minutes.
     */
    private static final long TOKEN_LIFE = 1200000L;

    /**
     * Fixed at construction together with its credentials; in token mode the factory keeps sending
     * the token of the user who created it for every later call.
     */
    private Rester rester;
    private PatternIntegrationProvider landscaperIntegrationProvider;
    private final ExternalEnvironmentFactory externalEnvironmentFactory;

    /**
     * Outside admin mode this needs a current user from UserLookup, because getUserAuthToken reads
     * that user's id; constructing may then create, persist and commit a token as a side effect.
     */
    public ULandscaperFactory(PatternIntegrationProvider landscaperIntegrationProvider) {
        this.landscaperIntegrationProvider = landscaperIntegrationProvider;
        externalEnvironmentFactory = FactoryLookup.getExternalEnvironmentFactory();

        if(landscaperIntegrationProvider.useAdminCredentials()) {
            rester = getResterFactory().createRester(landscaperIntegrationProvider.getUrl(),
                    landscaperIntegrationProvider.getUsername(), landscaperIntegrationProvider.getPassword());
        }
        else {
            // The password is a JSON object whose token field holds the user's token string,
            // paired with the literal user name PasswordIsAuthToken instead of a real account.
            String ucdPassword = getTokenAsPassword(getUserAuthToken());
            rester = getResterFactory().createRester(landscaperIntegrationProvider.getUrl(),
                    "PasswordIsAuthToken", ucdPassword);
        }
    }

    /**
     * Fetches the blueprint list and discards it, so the only signal of a working URL and
     * credentials is that the call returns without throwing.
     */
    public void checkConnection() throws IOException {
        rester.getOnUrl(UL_BLUEPRINT_URL);
    }

    /**
     * Converts elements in order; a null array yields an empty list, and any element that is not a
     * JSON object makes getJSONObject throw JSONException.
     */
    private List<ULBlueprint> jsonToBlueprints(JSONArray jsonArray) throws JSONException {
        List<ULBlueprint> result = new ArrayList<ULBlueprint>();
        if(jsonArray != null) {
            for(int i=0; i<jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                result.add(jsonToBlueprint(json));
            }
        }
        return result;
    }

    /**
     * Every field is read as a string through JSONUtilities. The provider id comes from this
     * factory, not from the JSON, so each blueprint records which integration produced it.
     */
    private ULBlueprint jsonToBlueprint(JSONObject json) {
        String name = JSONUtilities.getStringFromJsonObject(json, "name");
        String desc = JSONUtilities.getStringFromJsonObject(json, "description");
        String id = JSONUtilities.getStringFromJsonObject(json, "id");
        String version = JSONUtilities.getStringFromJsonObject(json, "version");
        String url = JSONUtilities.getStringFromJsonObject(json, "url");
        String location = JSONUtilities.getStringFromJsonObject(json, "location");

        ULBlueprint result = new ULBlueprint(id, name, desc, version, url, landscaperIntegrationProvider.getId(), location);
        return result;
    }

    /**
     * For bpname bp1 and project p1 the suffix is
     * rest/blueprint/bp1/cloudproject/p1/configuration. The Location header is sent only when
     * blueprintLocation is non-null.
     */
    public List<ULConfiguration> getConfigurationsForBlueprint(String bpname,
            String blueprintLocation, String cloudProjectId) throws IOException, JSONException {
        assertUserHasEnvironmentCreate();
        List<ULConfiguration> result = null;
        String suffix = UL_BLUEPRINT_URL + "/" + encode(bpname) + "/cloudproject/" + encode(cloudProjectId) + "/configuration";

        Map<String, String> headers = new HashMap<>();
        if(blueprintLocation != null) {
            headers.put(BLUEPRINT_LOCATION, blueprintLocation);
        }

        // The reply must be a JSON array text; the JSONArray constructor throws JSONException on
        // anything else, and that propagates to the caller.
        String confListAsJson = rester.getOnUrl(suffix, headers);

        JSONArray compArray = new JSONArray(confListAsJson);
        result = jsonToConfigs(compArray);

        return result;
    }

    /**
     * Reads the version strings of one blueprint, e.g. rest/blueprint/bp1/version for bp1, with no
     * location header, unlike the configuration lookup.
     */
    public List<String> getVersionsforBlueprint(String bpname) throws IOException, JSONException {
        assertUserHasEnvironmentCreate();
        List<String> result = null;
        String suffix = UL_BLUEPRINT_URL + "/" + encode(bpname) + "/version";
        String versionAsJson = rester.getOnUrl(suffix);

        JSONArray versionArray = new JSONArray(versionAsJson);
        result = jsonToVersions(versionArray);

        return result;
    }

    /**
     * Same as the blueprint version lookup but one level deeper:
     * rest/blueprint/bp1/configuration/c1/version for blueprint bp1 and configuration c1.
     */
    public List<String> getVersionsForConfigurations(String blueprintId, String configId) throws IOException, JSONException {
        assertUserHasEnvironmentCreate();
        List<String> result = null;
        String suffix = UL_BLUEPRINT_URL + "/" + encode(blueprintId) + "/configuration/" + encode(configId) + "/version";
        String versionAsJson = rester.getOnUrl(suffix);

        JSONArray versionArray = new JSONArray(versionAsJson);
        result = jsonToVersions(versionArray);

        return result;
    }

    /**
     * Each element is read with getString, so the versions keep the server's order; a null array
     * gives an empty list.
     */
    private List<String> jsonToVersions(JSONArray versionArray) throws JSONException {
        List<String> result = new ArrayList<String>();
        if(versionArray != null) {
            for(int i=0; i<versionArray.length(); i++) {
                result.add(versionArray.getString(i));
            }
        }
        return result;
    }

    private List<ULConfiguration> jsonToConfigs(JSONArray jsonArray) throws JSONException {
        List<ULConfiguration> result = new ArrayList<ULConfiguration>();
        if(jsonArray != null) {
            for(int i=0; i<jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                result.add(jsonToConfig(json));
            }
        }
        return result;
    }

    /**
     * Same field mapping as jsonToBlueprint, without a URL or provider id.
     */
    private ULConfiguration jsonToConfig(JSONObject json) {
        String name = JSONUtilities.getStringFromJsonObject(json, "name");
        String desc = JSONUtilities.getStringFromJsonObject(json, "description");
        String id = JSONUtilities.getStringFromJsonObject(json, "id");
        String version = JSONUtilities.getStringFromJsonObject(json, "version");
        String location = JSONUtilities.getStringFromJsonObject(json, "location");

        ULConfiguration result = new ULConfiguration(id, name, desc, version, location);
        return result;
    }

    /**
     * Unlike most queries there is no permission assertion here. The numeric application id goes
     * into the path as is while the name is encoded. A TranslatableException is logged and yields
     * an empty list; IOException and JSONException still reach the caller.
     */
    public List<ULBlueprint> getActiveBlueprints(Application application) throws IOException, JSONException {
        List<ULBlueprint> result = new ArrayList<ULBlueprint>();
        try {
            String url = UL_BLUEPRINT_URL + "/applicationId/" + application.getId() + "/applicationName/" +
                    encode(application.getName());

            String bpsAsJson = rester.getOnUrl(url);
            Check.nonNull(bpsAsJson);
            JSONArray bpArray = new JSONArray(bpsAsJson);
            result = jsonToBlueprints(bpArray);
        }
        catch(TranslatableException e) {
            log.error("Error retrieving application process from Patterns server", e);
        }
        return result;
    }

    /**
     * Fetches one blueprint version's full document, e.g. rest/blueprint/bp1/version/2/document.
     * setUCDCredentials reads its parameters section to decide which credentials to inject.
     */
    public JSONObject getBlueprintDocument(String bpId, String bpVersion, String blueprintLocation)
            throws JSONException, IOException {
        String suffix = UL_BLUEPRINT_URL + "/" + encode(bpId) + "/version/" + encode(bpVersion) + "/document";
        Map<String, String> headers = new HashMap<>();
        if(blueprintLocation != null) {
            headers.put(BLUEPRINT_LOCATION, blueprintLocation);
        }
        String blueprintString = rester.getOnUrl(suffix, headers);
        return new JSONObject(blueprintString);
    }

    /**
     * Path example: blueprint bp1, configuration c1, version 3 gives
     * rest/blueprint/bp1/configuration/c1/version/3/document; no location headers are sent.
     */
    public JSONObject getConfigurationDocument(String blueprintId, String configId, String configurationVersion) throws IOException, JSONException {
        String suffix = UL_BLUEPRINT_URL + "/" + encode(blueprintId) + "/configuration/" + encode(configId) + "/version/" + encode(configurationVersion) + "/document";
        String configString = rester.getOnUrl(suffix);
        return new JSONObject(configString);
    }

    /**
     * For resource r the path is rest/cloud/resources/r. The blueprint and configuration filter is
     * appended only when both are non-null; with just one given, the unfiltered list is requested.
     */
    public JSONArray getCloudResource(String blueprint, String config, String resource) throws JSONException, IOException {
        String suffix = UL_CLOUD_URL + "/resources/" + encode(resource);

        if(blueprint != null && config != null){
            suffix += "/blueprint/" + encode(blueprint) + "/configuration/" + encode(config);
        }
        String docString = rester.getOnUrl(suffix);

        return new JSONArray(docString);
    }

    /**
     * Builds a deploy request for a new environment named name. Because no external environment id
     * is passed on, setUCDCredentials always uses the current user's cached token here.
     */
    public JSONObject provisionEnvironment(String name, String cloudBlueprintId, String cloudBlueprintVersion, String cloudBlueprintLocation,
                                           String cloudConfigurationId, String cloudConfigurationVersion, String cloudConfigurationLocation,
                                           JSONObject parameters,  Application application, JSONArray teamMappings, boolean validate, String cloudProjectId, String region,
                                           ApplicationProcessRequest applicationProcessRequest)
            throws JSONException, IOException {

        // The ucd_deployment=true query flag is part of every provisioning request.
        String suffix = UL_BLUEPRINT_URL + "/" + encode(cloudBlueprintId) + "/deploy?ucd_deployment=true";

        JSONObject jsonPost = new JSONObject();
        jsonPost.put ("environmentName", name);
        // A null parameters object is replaced with an empty one so that setUCDCredentials has an
        // object to put the server URL and credentials into.
        if(parameters == null) {
            parameters = new JSONObject();
        }
        populateDeploymentJSONObject(cloudBlueprintId, cloudBlueprintVersion, cloudBlueprintLocation,
                                     cloudConfigurationId, cloudConfigurationVersion, cloudConfigurationLocation,
                                     parameters, teamMappings, validate, cloudProjectId, jsonPost, null, applicationProcessRequest);

        // The cloud project header is added even when cloudProjectId is null, since HashMap
        // accepts null values; the other headers are only added when set.
        Map<String, String> headers = new HashMap<>();
        headers.put(CLOUD_PROJECT_HEADER_KEY, cloudProjectId);
        if(cloudBlueprintLocation != null) {
            headers.put(BLUEPRINT_LOCATION, cloudBlueprintLocation);
        }

       if(cloudConfigurationLocation != null) {
            headers.put(CONFIGURATION_LOCATION, cloudConfigurationLocation);
        }

        if(region != null) {
            headers.put(REGION, region);
        }
        String ret = rester.putOnUrl(suffix, jsonPost.toString(), headers);

        return new JSONObject(ret);
    }

    /**
     * Mutates parameters in place and returns the same object. It fetches the blueprint document,
     * a remote call, and only fills what the document declares. The server URL is set when
     * ucd_server_url is declared. User and password are set only when both are declared, and then
     * replace any caller-supplied values.
     */
    private JSONObject setUCDCredentials(String cloudBlueprintId, String cloudBlueprintVersion, String cloudBlueprintLocation, JSONObject parameters, String externalEnvironmentId) throws JSONException, IOException {
        JSONObject blueprintDocument = getBlueprintDocument(cloudBlueprintId, cloudBlueprintVersion, cloudBlueprintLocation);
        JSONObject docParameters = JSONUtilities.getJsonObjectFromJsonObject(blueprintDocument, "parameters");
        if(docParameters != null) {
            JSONObject ucdServerUrlParamObj = JSONUtilities.getJsonObjectFromJsonObject(docParameters, UCD_SERVER_URL);
            if (ucdServerUrlParamObj != null) {
                // The externally visible server URL from system configuration is used, so the
                // remote side is given an address it can reach back on.
                String ucdUrl = SystemConfiguration.getInstance().getExternalUserURL();
                parameters.put(UCD_SERVER_URL, ucdUrl);
            }

            JSONObject ucdUserParamObj = JSONUtilities.getJsonObjectFromJsonObject(docParameters, UCD_USER);
            JSONObject ucdPasswordParamObj = JSONUtilities.getJsonObjectFromJsonObject(docParameters, UCD_PASSWORD);

            if(ucdUserParamObj != null && ucdPasswordParamObj != null) {
                AuthToken token = null;

                // When applying to an existing environment, the token recorded for that
                // environment is preferred; an expired one is dropped so a fresh user token is
                // used instead.
                if(externalEnvironmentId != null) {
                    token = externalEnvironmentFactory.getAuthenticationTokenUsed(externalEnvironmentId);
                    if(token != null && token.isExpired()) {
                        token = null;
                    }
                }

                if(token == null) {
                    token = getUserAuthToken();
                }

                String ucdPassword = getTokenAsPassword(token);

                // Mirrors the constructor's scheme: a literal user name plus the token wrapped as
                // a JSON password.
                parameters.put(UCD_USER, "PasswordIsAuthToken");
                parameters.put(UCD_PASSWORD, ucdPassword);
            }
        }

        return parameters;
    }

    /**
     * Wraps the token string as a JSON object with a single token field. If put fails the error is
     * logged and the empty object's text is returned, so callers never see the exception.
     */
    private String getTokenAsPassword(AuthToken token) {
        JSONObject tokenJson = new JSONObject();
        try {
            tokenJson.put("token", token.getToken());
        }
        catch(JSONException e) {
            log.error(e);
        }
        return tokenJson.toString();
    }

    /**
     * Always builds a new transient token first, then lets the cache decide whether it is used.
     * Example: no cached entry, so the new token is stored, persisted and returned. Or a cached
     * token still valid at lookup, so the cached one is returned and the new one is dropped
     * without ever being persisted.
     */
    private AuthToken getUserAuthToken() {
        SecurityUser user = UserLookup.getUser();

        AuthToken newToken = FactoryLookup.getAuthTokenFactory().createTransientAuthToken(user,
                System.currentTimeMillis() + TOKEN_LIFE,
                PATTERN_TOKEN,
                null, null, null);

        // The remapping function runs inside compute, so the database lookup in doTokenRemap
        // happens while the map holds that user's entry.
        AuthToken tokenToUse = tokenCache.compute(user.getId(), (key, value) -> doTokenRemap(value, newToken));

        // Identity with newToken means the cache took the fresh token. Only then is it persisted
        // and the transaction committed and restarted, so the stored token is committed before it
        // is sent anywhere.
        if(tokenToUse.equals(newToken)) {
            FactoryLookup.getAuthTokenFactory().persistTransientAuthToken(newToken);
            UDTxManagerLookup.get().commitAndBegin();
        }

        return tokenToUse;
    }

    /**
     * Re-reads the cached token by id instead of trusting the cached object, so a token that was
     * removed from storage or has passed its expiry is replaced. Example: cached token expired 5
     * minutes ago, so newToken is returned and becomes the cached entry.
     */
    private AuthToken doTokenRemap(AuthToken currentToken, AuthToken newToken) {
        if(currentToken != null) {
            AuthToken at = FactoryLookup.getAuthTokenFactory().getAuthTokenById(currentToken.getId());
            if(at == null || at.isExpired()) {
                return newToken;
            }
            else {
                return currentToken;
            }
        }
        else {
            return newToken;
        }
    }

    /**
     * Updates an existing external environment. The body carries environmentId rather than
     * environmentName. The id is also passed down so setUCDCredentials can reuse the token already
     * recorded for that environment.
     */
    public JSONObject applyEnvironment(String externalEnvironmentId, String cloudBlueprint, String cloudBlueprintVersion, String cloudBlueprintLocation,
                                    String cloudConfiguration, String cloudConfigurationVersion, String cloudConfigurationLocation,
                                    JSONObject parameters, Application application, JSONArray teamMappings, boolean validate, String cloudProjectId, String region,
                                    ApplicationProcessRequest applicationProcessRequest)
            throws JSONException, IOException {

        // Path example: blueprint bp1 and environment e1 give rest/blueprint/bp1/environment/e1.
        String suffix = UL_BLUEPRINT_URL + "/" + encode(cloudBlueprint) + "/environment" + "/" + encode(externalEnvironmentId);

        JSONObject jsonPost = new JSONObject();
        jsonPost.put("environmentId", externalEnvironmentId);
        // Defaulted for the same reason as in provisionEnvironment: setUCDCredentials writes into
        // this object.
        if(parameters == null) {
            parameters = new JSONObject();
        }

        populateDeploymentJSONObject(cloudBlueprint, cloudBlueprintVersion, cloudBlueprintLocation,
                                     cloudConfiguration, cloudConfigurationVersion, cloudConfigurationLocation,
                                     parameters, teamMappings, validate, cloudProjectId, jsonPost, externalEnvironmentId,
                                     applicationProcessRequest);

        Map<String, String> headers = new HashMap<>();
        if(cloudBlueprintLocation != null) {
            headers.put(BLUEPRINT_LOCATION, cloudBlueprintLocation);
        }

        headers.put(CLOUD_PROJECT_HEADER_KEY, cloudProjectId);
        if(region != null) {
            headers.put(REGION, region);
        }

        String ret = rester.putOnUrl(suffix, jsonPost.toString(), headers);
        return new JSONObject(ret);
    }

    /**
     * Shared by provisioning and applying. It fills the common body fields and then calls
     * setUCDCredentials, which fetches the blueprint document, so this step can throw IOException.
     * Finally it reduces teamMappings to plain team id strings.
     */
    private void populateDeploymentJSONObject(String cloudBlueprintId, String cloudBlueprintVersion, String cloudBlueprintLocation,
                                String cloudConfigurationId, String cloudConfigurationVersion, String cloudConfigurationLocation,
                                JSONObject parameters, JSONArray teamMappings, boolean validate, String cloudProjectId,
                                JSONObject jsonPost, String externalEnvironmentId, ApplicationProcessRequest applicationProcessRequest)
            throws JSONException, IOException {

        jsonPost.put("configuration", cloudConfigurationId);
        jsonPost.put("configurationVersion", cloudConfigurationVersion);
        jsonPost.put("blueprintVersion", cloudBlueprintVersion);
        jsonPost.put("validate", validate);
        jsonPost.put("cloudProjectId", cloudProjectId);
        jsonPost.put("configurationLocation", cloudConfigurationLocation);

        if(applicationProcessRequest != null) {
            // The request id is sent as a string, and only when a request is given.
            jsonPost.put("applicationProcessRequestId", applicationProcessRequest.getId().toString());
        }

        JSONObject setupParameters = setUCDCredentials(cloudBlueprintId, cloudBlueprintVersion, cloudBlueprintLocation, parameters, externalEnvironmentId);
        jsonPost.put("parameters", setupParameters);

        JSONArray teamIDs = new JSONArray();

        // Each element must be a JSON object, because of the cast; only its teamId string is kept.
        // A null mappings array results in an empty teamMappings list, never an absent key.
        if(teamMappings != null) {
            for (int x = 0; x < teamMappings.length(); x++) {
                JSONObject teamObject = (JSONObject) teamMappings.get(x);
                teamIDs.put(JSONUtilities.getStringFromJsonObject(teamObject, "teamId"));
            }
        }

        jsonPost.put("teamMappings", teamIDs);
    }

    /**
     * The permission assertion sits outside the try, so its outcome propagates. Any failure inside
     * the try, from the network, the reply or parsing, is logged and turned into an empty array,
     * which callers cannot tell apart from a user with no projects.
     */
    public JSONArray getCloudProjects() throws IOException, JSONException {
        assertUserHasEnvironmentCreate();
        JSONArray cpArray;

        try {
            String username = null;

            // The name in the path must match the account the rester signs in with: the admin user
            // in admin mode, otherwise the current user.
            if(landscaperIntegrationProvider.useAdminCredentials()){
                username = landscaperIntegrationProvider.getUsername();
            }
            else {
                username = UserLookup.getUser().getName();
            }

            String url = UL_USER_URL + "/" + encode(username) + "/projects";
            String cpsAsJson = rester.getOnUrl(url);
            Check.nonNull(cpsAsJson);
            cpArray = new JSONArray(cpsAsJson);
        }
        catch(Exception ex) {
            log.error(ex);
            cpArray = new JSONArray();
        }

        return cpArray;
    }

    /**
     * Requests the parameter list of a blueprint version, optionally narrowed by a configuration
     * version. Like getCloudProjects, every failure after the permission check is logged and
     * returned as an empty array.
     */
    public JSONArray getConfigurationParameters(String blueprintId, String blueprintVersion,
                                                String blueprintLocation,
                                                String cloudProjectId,
                                                String configId, String configVersion, String configurationLocation,
                                                String region) throws JSONException, IOException {
        assertUserHasEnvironmentCreate();
        JSONArray jsonArray;

        try {
            String suffix = UL_BLUEPRINT_URL + "/" + encode(blueprintId) + "/version/" + encode(blueprintVersion);

            // With blueprint bp1 version 2 and configuration c1 version 3 the path is
            // rest/blueprint/bp1/version/2/configuration/c1/version/3/parameters. Without configId
            // it is rest/blueprint/bp1/version/2/parameters, and configVersion is ignored.
            if (configId != null) {
                suffix += "/configuration/" + encode(configId) + "/version/" + encode(configVersion);
            }
            suffix += "/parameters";

            Map<String, String> headers = new HashMap<>();
            headers.put(CLOUD_PROJECT_HEADER_KEY, cloudProjectId);
            if(blueprintLocation != null) {
                headers.put(BLUEPRINT_LOCATION, blueprintLocation);
            }

            if(configurationLocation != null) {
                headers.put(CONFIGURATION_LOCATION, configurationLocation);
            }

            if(region != null) {
                headers.put(REGION, region);
            }

            String paramAsJson = rester.getOnUrl(suffix, headers);
            Check.nonNull(paramAsJson);
            jsonArray = new JSONArray(paramAsJson);
        }
        catch(Exception ex) {
            log.error(ex);
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    /**
     * Deletes by environment name plus external id, e.g. rest/environment/env1/x1. Nothing here
     * checks permissions or reads the reply.
     */
    public void delete(ExternalEnvironment extEnvironment) throws IllegalStateException, IOException {

        String suffix = UL_ENVIRONMENT_URL +"/"+ encode(extEnvironment.getName()) + "/" +
                    encode(extEnvironment.getExternalId());

        rester.deleteOnUrl(suffix);
    }

    /**
     * Declares no checked exceptions because every failure after the permission check is logged
     * and becomes an empty array.
     */
    public JSONArray getRegions(String cloudProjectId) {
        assertUserHasEnvironmentCreate();
        JSONArray jsonArray;

        try {
            String suffix = UL_CLOUD_PROJECT_URL+ "/" + encode(cloudProjectId) + "/regions";

            String paramAsJson = rester.getOnUrl(suffix);
            Check.nonNull(paramAsJson);
            jsonArray = new JSONArray(paramAsJson);
        }
        catch(Exception ex) {
            log.error(ex);
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }

    /**
     * Has no permission assertion or error handling, so network and parse errors go straight to
     * the caller.
     */
    public JSONArray getEnvironmentResources(String envid) throws IOException, JSONException {
        String suffix = UL_ENVIRONMENT_URL+ "/" + encode(envid) + "/resources";

        String paramAsJson = rester.getOnUrl(suffix);
        Check.nonNull(paramAsJson);
        return new JSONArray(paramAsJson);
    }

    /**
     * Asks the server to cost a deployment. Blueprint id, location and region come from the
     * arguments; everything else is read from the submitted JSON. Unlike deployment and
     * validation, no credentials are injected and a missing parameters object is not replaced with
     * an empty one.
     */
    public JSONObject estimateCost(String blueprintId, String blueprintLocation, String region, JSONObject submittedJson) throws IOException, JSONException {
        assertUserHasEnvironmentCreate();
        String suffix = UL_BLUEPRINT_URL + "/" + encode(blueprintId) + "/cost";

        Map<String, String> headers = new HashMap<>();
        if(blueprintLocation != null) {
            headers.put(BLUEPRINT_LOCATION, blueprintLocation);
        }
        if(region != null) {
            headers.put(REGION, region);
        }

        // submittedJson keys use the cloud-prefixed names the caller sends, while the outgoing
        // body uses the server's shorter names, e.g. cloudConfigurationId becomes configuration.
        JSONObject parameters = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "parameters");

        String configuration = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudConfigurationId");
        String configurationLocation = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudConfigurationLocation");
        String configurationVersion= JSONUtilities.getStringFromJsonObject(submittedJson, "cloudConfigurationVersion");
        String cloudProjectId = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudProjectId");
        String blueprintVersion = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudBlueprintVersion");

        
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("parameters", parameters);
        jsonObject.put("configuration", configuration);
        jsonObject.put("configurationVersion", configurationVersion);
        jsonObject.put("blueprintVersion", blueprintVersion);
        jsonObject.put("cloudProjectId", cloudProjectId);
        jsonObject.put("configurationLocation", configurationLocation);

        String ret = rester.putOnUrl(suffix, jsonObject.toString(), headers);
        return new JSONObject(ret);
    }

    /**
     * Builds the same body shape as a deployment from the submitted JSON and sends it to the
     * validate path. environmentId is included only when the submission names an existing
     * environment.
     */
    public JSONObject validateBlueprint(String blueprintId, String blueprintLocation, String region, JSONObject submittedJson)
            throws IOException, JSONException {
        assertUserHasEnvironmentCreate();
        String suffix = UL_BLUEPRINT_URL + "/" + encode(blueprintId) + "/validate";

        Map<String, String> headers = new HashMap<>();
        if(blueprintLocation != null) {
            headers.put(BLUEPRINT_LOCATION, blueprintLocation);
        }
        if(region != null) {
            headers.put(REGION, region);
        }

        JSONObject parameters = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "parameters");

        String configuration = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudConfigurationId");
        String configurationLocation = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudConfigurationLocation");
        String configurationVersion= JSONUtilities.getStringFromJsonObject(submittedJson, "cloudConfigurationVersion");
        String cloudProjectId = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudProjectId");
        String blueprintVersion = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudBlueprintVersion");
        String environmentName = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String environmentId = JSONUtilities.getStringFromJsonObject(submittedJson, "externalEnvironmentId");

        
        JSONObject jsonObject = new JSONObject();
        if(environmentId != null) {
            jsonObject.put("environmentId", environmentId);
        }

        if(parameters == null) {
            parameters = new JSONObject();
        }

        jsonObject.put("environmentName", environmentName);
        jsonObject.put("parameters", parameters);
        jsonObject.put("configuration", configuration);
        jsonObject.put("configurationVersion", configurationVersion);
        jsonObject.put("blueprintVersion", blueprintVersion);
        jsonObject.put("cloudProjectId", cloudProjectId);
        jsonObject.put("configurationLocation", configurationLocation);

        // Called after parameters was already placed in the body; it writes into that same
        // parameters object, and its return value, the same object, is not needed.
        setUCDCredentials(blueprintId, blueprintVersion, blueprintLocation, parameters, environmentId);

        String ret = rester.putOnUrl(suffix, jsonObject.toString(), headers);

        // An empty or null reply counts as a valid result and becomes an empty object, since
        // parsing empty text would throw.
        if(ret != null && ret.length() > 0) {
            return new JSONObject(ret);
        }

        return new JSONObject();
    }

    /**
     * Returns the reply text as is, without JSON parsing, e.g. for
     * rest/environment/e1/instance/i1/consoleOutput.
     */
    public String getServerConsoleOutput(String environmentId, String instanceId) throws IOException {
        assertUserHasEnvironmentCreate();
        String suffix = UL_ENVIRONMENT_URL + "/" + encode(environmentId) + "/instance/" + encode(instanceId) +
                "/consoleOutput";

        return rester.getOnUrl(suffix);
    }

    /**
     * Empty and null segments are returned unchanged, and a null then appears as the text null in
     * the concatenated path. Any other segment goes through PercentCodec, and if encoding fails
     * the raw segment is used, logged only at debug level.
     */
    private String encode(String pathSegment) {
        if (StringUtils.isEmpty(pathSegment)) {
            return pathSegment;
        }

        PercentCodec codec = new PercentCodec();
        try {
            return codec.encode(pathSegment);
        } catch (EncoderException e) {
            log.debug("Failed encoding " + pathSegment, e);
            return pathSegment;
        }
    }

    /**
     * Resters come from the shared factory lookup, which the constructor calls once.
     */
    private ResterFactory getResterFactory() {
        return FactoryLookup.getResterFactory();
    }

    /**
     * Every query that needs the Create Environments action calls this first, before any request
     * is sent.
     */
    private void assertUserHasEnvironmentCreate() {
        SecuritySchemaHelper.getInstance().assertAction("Create Environments");
    }
}

/*
 * Exposes authentication realms over REST: listing, fetching, creating, updating, ghosting,
 * reordering, listing their users, importing LDAP users and discovering OpenID provider settings.
 * Every endpoint checks that the caller can manage security, and create, update and delete write a
 * failure audit entry when that check fails. Create and update both go through
 * saveOrCreateFromJson, which copies the submitted JSON onto a new or existing realm and then runs
 * the common, LDAP and OpenID validators, answering 400 with plain text on bad input. JSON output
 * comes from getBasicJSON and getLinkedJSON through the inherited toJSON and toResponse helpers.
 */
package com.torrotix.security.rest.authenticationrealm;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderConfigurationRequest;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.web.cli.rest.deploy.PropAPIHelper;
import com.torrotix.ds.web.cli.rest.security.AuthenticationRealmCLIResource;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthenticationRealmOrderComparator;
import com.torrotix.security.AuthenticationRealmProperty;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.ldap.LdapConnectionProperties;
import com.torrotix.security.authentication.ldap.LdapLoginModule;
import com.torrotix.security.authentication.ldap.LdapUserCreator;
import com.torrotix.security.authentication.openid.OpenIDLoginModule;
import com.torrotix.security.persistence.AuthenticationRealmFactory;
import com.torrotix.security.rest.authorizationrealm.AuthorizationRealmParam;
import com.torrotix.security.rest.authorizationrealm.AuthorizationRealmResource;
import com.torrotix.security.rest.user.UserResource;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.naming.InvalidNameException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("authenticationRealm")
public class AuthenticationRealmResource extends AbstractResource<AuthenticationRealm> {

    /**
     * Used three ways: as the stored name that getBasicJSON swaps for its translation, as the
     * translation key, and as the name of the authorization realm given to new OpenID realms that
     * submit no authorization realms.
     */
    public static final String INTERNAL_SECURITY = "Internal Security";
    /**
     * Source of all realm queries, creation and ghosting; set once in the constructor.
     */
    private final AuthenticationRealmFactory authRealmFactory;
    /**
     * Builds the discovery request for an issuer in discoverOpenIDConfiguration; a different
     * function can be passed to the two-argument constructor.
     */
    final Function<Issuer, OIDCProviderConfigurationRequest> configRequestFactory;

    /**
     * Injected by JAX-RS and passed to WebextTableFilter so the paged list can read the query
     * parameters.
     */
    @Context
    UriInfo uriInfo;
    
    /**
     * Uses the factory from FactoryLookup and the plain OIDCProviderConfigurationRequest
     * constructor for discovery requests.
     */
    public AuthenticationRealmResource() {
        this(FactoryLookup.getAuthenticationRealmFactory(), OIDCProviderConfigurationRequest::new);
    }

    public AuthenticationRealmResource(AuthenticationRealmFactory authenticationRealmFactory, Function<Issuer, OIDCProviderConfigurationRequest> configRequestFactory) {
        authRealmFactory = authenticationRealmFactory;
        this.configRequestFactory = configRequestFactory;
    } 

    /**
     * Builds the flat view of a realm: scalar fields, authorization realms as IDs only, and
     * properties as name to display value. The built-in realm's name is shown translated, so
     * clients see a localized name rather than the stored one.
     */
    @Override
    protected JSONObject getBasicJSON(AuthenticationRealm realm) throws Exception {
        String name = realm.getName();
        if (name.equals(INTERNAL_SECURITY)) {
            name = TranslateUtil.getInstance().getValue(INTERNAL_SECURITY);
        }

        JSONObject result = new JSONObject();
        result.put("id", realm.getId());
        result.put("name", name);
        result.put("description", realm.getDescription());
        result.put("enabled", realm.isLoginEnabled());
        result.put("readOnly", realm.isReadOnly());
        result.put("requiresPassword", realm.requiresPassword());
        result.put("ghosted", realm.isGhosted());
        result.put("allowedAttempts", realm.getAllowedAttempts());
        result.put("sortOrder", realm.getSortOrder());
        result.put("allowsUpdateUsers", realm.allowsUpdateUsers());
        result.put("loginModuleClassName", realm.getLoginModuleClassName());
        
        JSONArray authorizationRealmJson = new JSONArray();
        // Only IDs go out here; getLinkedJSON carries the full authorization realm objects.
        for (AuthorizationRealm authorizationRealm : realm.getAuthorizationRealms()) {
            authorizationRealmJson.put(authorizationRealm.getId());
        }
        result.put("authorizationRealmIds", authorizationRealmJson);
        
        JSONObject jsonProps = new JSONObject();
        for (AuthenticationRealmProperty property : realm.getProperties()) {
            // getDisplayValue is used rather than the raw value, so what is shown may differ from
            // what was stored.
            jsonProps.put(property.getName(), property.getDisplayValue());
        }
        result.put("properties", jsonProps);
        
        return result;
    }

    /**
     * Adds the linked view: each authorization realm rendered as BASIC JSON by a fresh
     * AuthorizationRealmResource, in the order getAuthorizationRealms returns them.
     */
    @Override
    protected JSONObject getLinkedJSON(AuthenticationRealm realm) throws Exception {
        JSONObject result = new JSONObject();
        
        JSONArray authorizationRealmJson = new JSONArray();
        for (AuthorizationRealm authorizationRealm : realm.getAuthorizationRealms()) {
            JSONObject entryJson = new AuthorizationRealmResource().toJSON(authorizationRealm, JSONOutputType.BASIC); 
            authorizationRealmJson.put(entryJson);
        }
        result.put("authorizationRealms", authorizationRealmJson);

        return result;
    }

    /**
     * Paged, filtered and sorted list built from the request's query parameters; toResponse
     * renders each realm in the output types the filter reports were requested.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAuthenticationRealms(@Context HttpServletRequest request) 
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        WebextTableFilter<AuthenticationRealm> filter = new WebextTableFilter<>(uriInfo, request, AuthenticationRealm.class);
        
        // we don't show ghosted authentication realms
        filter.addFilter("ghostedDate", QueryFilter.FilterType.EQUALS, 0L);
        // Falls back to sortOrder, the same order the moveUp and moveDown endpoints maintain, when
        // the request names no order field.
        if (filter.getOrderField() == null) {
            filter.setOrderField("sortOrder");
        }

        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }
    
    /**
     * A non-paged version of the get operation.
     * 
     * @see #getAuthenticationRealms(HttpServletRequest) 
     */
    @Deprecated
    public Response getAuthenticationRealms() throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        JSONArray array = new JSONArray();
        List<AuthenticationRealm> realms = authRealmFactory.getAllAuthenticationRealms();
        array = toJSON(realms);

        return Response.ok().entity(array).build();
    }

    /**
     * The realm is resolved from the path by AuthenticationRealmParam before the body runs; the
     * permission check then runs before it is rendered.
     */
    @GET
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAuthenticationRealm(@PathParam("realm") AuthenticationRealmParam authenticationRealmParam) 
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        AuthenticationRealm realm = authenticationRealmParam.getValue();        

        JSONObject json = toJSON(realm);
        return Response.ok().entity(json).build();
    }

    /**
     * Parses the body before the permission check so that, on failure, the submitted name can be
     * written to the audit entry with no ID, since no realm exists yet.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createAuthenticationRealm(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);

        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException ex) {
            String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
            SecurityAuditHelper.saveCreateAuditEntry("Failure", AuthenticationRealm.class, name, null);
            // The audit entry is written and the original exception is rethrown, so the caller
            // still gets the security failure.
            throw ex;
        }

        AuthenticationRealm realm = saveOrCreateFromJson(null, submittedJson);

        return toJSON(realm);
    }

    /**
     * Resolves the realm first so its name and ID are known for the failure audit entry, then
     * checks permissions, applies the body and audits success.
     */
    @PUT
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateAuthenticationRealm(@PathParam("realm") AuthenticationRealmParam authenticationRealmParam, String input) throws Exception {
        AuthenticationRealm realm;
        SecurityUser user = UserLookup.getUser();

        try {
            // The realm is resolved with the system user as current user, and the finally block
            // restores the caller even if the lookup throws, so the permission check below runs as
            // the real caller.
            UserLookup.setUser(UserLookup.getSystemUser());
            realm = authenticationRealmParam.getValue();
        }
        finally {
            UserLookup.setUser(user);
        }

        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException ex) {
            SecurityAuditHelper.saveUpdateAuditEntry("Failure", AuthenticationRealm.class, realm.getName(), realm.getId());
            throw ex;
        }

        JSONObject submittedJson = new JSONObject(input);
        saveOrCreateFromJson(realm, submittedJson);

        // Logs the name as it stands after the update, since saveOrCreateFromJson has already set
        // the submitted name.
        SecurityAuditHelper.saveUpdateAuditEntry("Success", AuthenticationRealm.class, realm.getName(), realm.getId());

        return toJSON(realm);
    }

    /**
     * Fetches an OpenID provider's configuration for the given issuer and returns it as JSON,
     * after checking that the issuer is a valid identifier and that the response names the same
     * issuer.
     */
    @GET
    @Path("/openid/discover")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject  discoverOpenIDConfiguration(@QueryParam("issuer") String issuerString) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        Issuer issuer = new Issuer(issuerString);
        if(!issuer.isValid()) {
            throw new WebApplicationException(
                Response.status(Response.Status.BAD_REQUEST)
                    .entity(TranslateUtil.i18n("Invalid issuer %s", issuerString))
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build()
            );
        }

        OIDCProviderConfigurationRequest configurationRequest = configRequestFactory.apply(issuer);
        JSONObject response;
        try {
            // Sends the discovery HTTP request and parses its body; a body that is not JSON lands
            // in the catch below and becomes a 400.
            response = new JSONObject(configurationRequest.toHTTPRequest().send().getContent());
        }
        catch (JSONException jsonException) {
            throw new WebApplicationException(
                Response.status(Response.Status.BAD_REQUEST)
                    .entity(
                            TranslateUtil.i18n(
                                    "Issuer %s returned invalid response JSON: %s",
                                    issuerString,
                                    StringUtils.substringBefore(
                                            jsonException.getMessage(),
                                            " of "
                                    )
                                )
                    )
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build()
            );
        }
        // getString throws JSONException if the provider's JSON has no issuer field, and that
        // exception is not caught here.
        String responseIssuerString = response.getString("issuer");

        // Both sides are compared as Issuer objects. A response naming a different issuer than the
        // one requested is rejected with 400 instead of being returned.
        if (!issuer.equals(new Issuer(responseIssuerString))) {
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST)
                            .entity(TranslateUtil.i18n(
                                    "Invalid configuration response: request issuer %s does not match "
                                            + "the issuer provided in the response %s",
                                    issuerString, responseIssuerString
                            ))
                            .type(MediaType.TEXT_PLAIN_TYPE)
                            .build()
            );
        }

        return response;
    }

    /**
     * With a null realm, a new one is created and placed last in sort order; otherwise the given
     * realm's name, login module and authorization realms are overwritten. Either way,
     * description, read-only flag and allowed attempts are set, the properties are validated and
     * applied, and the result goes through the LDAP and OpenID checks. Any validator can end the
     * request with a WebApplicationException after fields have already been set on the realm.
     */
    private AuthenticationRealm saveOrCreateFromJson(AuthenticationRealm realm, JSONObject submittedJson) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");        
        String loginClassName = JSONUtilities.getStringFromJsonObject(submittedJson, "loginClassName");
        // An LDAP login module makes the realm read-only further down and turns on LDAP property
        // checks.
        boolean isLdap = LdapLoginModule.class.getName().equals(loginClassName);
        
        Integer allowedAttempts = JSONUtilities.getIntegerFromJsonObject(submittedJson, "allowedAttempts");
        // A missing allowedAttempts is stored as 0.
        if (allowedAttempts == null) {
            allowedAttempts = 0;
        }

        JSONArray authorizationRealmJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "authorizationRealms"); 
        Set<AuthorizationRealm> authorizationRealms = new HashSet<>();
        if (authorizationRealmJson != null) {
            for (int i = 0; i < authorizationRealmJson.length(); i++) {
                String authorizationRealmString = authorizationRealmJson.getString(i);
                // Each entry is resolved through AuthorizationRealmParam, the same lookup used for
                // path parameters, and gathered in a set, so duplicates in the array collapse into
                // one.
                AuthorizationRealm authorizationRealm = new AuthorizationRealmParam(authorizationRealmString).getValue();
                authorizationRealms.add(authorizationRealm);
            }
        }
        else if (OpenIDLoginModule.class.getName().equals(loginClassName)) {
            authorizationRealms.add(FactoryLookup.getAuthorizationRealmFactory()
                    .getAuthorizationRealmByName(AuthenticationRealmResource.INTERNAL_SECURITY));
        }
        
        JSONObject propertiesJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");
        if (propertiesJson == null) {
            propertiesJson = new JSONObject();
        }

        if (realm == null) {
            // defaulting the sort order to add to the end of the list
            AuthenticationRealmFactory factory = authRealmFactory;
            // The new realm takes the last returned realm's sortOrder plus one. If the last realm
            // has sortOrder 4, the new one gets 5; with no realms it gets 0.
            int sortOrder = 0;
            List<AuthenticationRealm> allRealms = factory.getAllAuthenticationRealms();
            if (allRealms.size() > 0) {
                sortOrder = allRealms.get(allRealms.size() - 1).getSortOrder() + 1;
            }

            // On this path the name, login module and authorization realms are given at creation,
            // so only the fields below need setting afterwards.
            realm = factory.createAuthenticationRealm(name, loginClassName, authorizationRealms);
            realm.setSortOrder(sortOrder);
        }
        else {
            realm.setName(name);
            realm.setLoginModuleClassName(loginClassName);
            realm.setAuthorizationRealms(authorizationRealms);
        }
        realm.setDescription(description);
        realm.setReadOnly(isLdap);
        realm.setAllowedAttempts(allowedAttempts);
        
        PropAPIHelper propHelper = PropAPIHelper.getInstance();
        // Runs before any submitted property is written, so it compares the stored values from
        // getPropertyValueMap with the submitted JSON for the url and connection-password pair.
        propHelper.validateDependentPropertyChanges("url", "connection-password", realm.getPropertyValueMap(), propertiesJson); 
        
        // Also runs before properties are applied, so it reads login-disabled from the submitted
        // JSON, not from the realm.
        validateCommonProperties(propertiesJson, realm);

        // Every submitted key is written as a property, so keys left out of the JSON keep their
        // stored values.
        Iterator<?> propertyNames = propertiesJson.keys();
        while (propertyNames.hasNext()) {
            String propertyName = (String) propertyNames.next();
            String value = JSONUtilities.getStringFromJsonObject(propertiesJson, propertyName);
            realm.setProperty(propertyName, value);
        }
        
        // LdapConnectionProperties is built from the realm after the properties above are set, so
        // the check sees the submitted values.
        if (isLdap) {
            validateLdapProperties(new LdapConnectionProperties(realm));
        }
        // Runs for every realm, LDAP ones too; it only looks at token-endpoint and jwks-uri and
        // ignores them when empty.
        validateOpenIdProperties(realm);
        
        return realm;
    }

    /**
     * Exactly one of user search and user DN pattern must be set. Both empty or both set gives
     * 400, and anything the properties' own validate rejects becomes 400 carrying its message.
     */
    protected void validateLdapProperties(LdapConnectionProperties ldapProperties) {
        String pattern = ldapProperties.getUserPattern();
        String search = ldapProperties.getUserSearch();
        
        if (StringUtils.isEmpty(search) && StringUtils.isEmpty(pattern)) {
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST)
                        .entity("LDAP Search or DN Pattern must be defined.")
                        .type(MediaType.TEXT_PLAIN_TYPE)
                        .build()
                    );
        }
        
        if (StringUtils.isNotEmpty(search) && StringUtils.isNotEmpty(pattern)) {
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST)
                        .entity("Only one of LDAP Search or DN Pattern must be defined.")
                        .type(MediaType.TEXT_PLAIN_TYPE)
                        .build()
                    );
        }
        
        try {
            ldapProperties.validate();
        }
        catch (IllegalArgumentException | InvalidNameException e) {
            // The original exception is kept as the cause while the client gets only its message
            // as plain text.
            throw new WebApplicationException(
                    e,
                    Response.status(Response.Status.BAD_REQUEST)
                        .entity(e.getMessage())
                        .type(MediaType.TEXT_PLAIN_TYPE)
                        .build()
                    );
        }
    }

    /**
     * Checks syntax only: token-endpoint must parse as a URI and jwks-uri as a URL. Nothing is
     * contacted, and either being empty or absent passes.
     */
    protected void validateOpenIdProperties(AuthenticationRealm realm) {
        String endpointProp = realm.getProperty("token-endpoint");
        if (StringUtils.isNotEmpty(endpointProp)) {
            try {
                new URI(endpointProp);
            }
            catch (URISyntaxException e) {
                throw new WebApplicationException(
                        e,
                        Response.status(Response.Status.BAD_REQUEST)
                                .entity("Error parsing ID Token endpoint property")
                                .type(MediaType.TEXT_PLAIN_TYPE)
                                .build()
                );
            }
        }
        String jwkSetProp = realm.getProperty("jwks-uri");
        if (StringUtils.isNotEmpty(jwkSetProp)) {
            try {
                // Constructing the URL is enough to reject malformed values such as an unknown
                // protocol; the object itself is not kept.
                new URL(jwkSetProp);
            }
            catch (MalformedURLException e) {
                throw new WebApplicationException(
                        e,
                        Response.status(Response.Status.BAD_REQUEST)
                                .entity("Error parsing JWKS property")
                                .type(MediaType.TEXT_PLAIN_TYPE)
                                .build()
                );
            }
        }
    }

    /**
     * Stops a request from disabling login on the only realm that still has it enabled. If
     * login-disabled is "true" and the factory reports exactly one enabled realm equal to this
     * one, the result is 400; with two enabled realms, disabling either is allowed. Values other
     * than "true", or a missing key, parse as false and skip the check.
     */
    protected void validateCommonProperties(JSONObject properties, AuthenticationRealm realm) {
        boolean disabled = Boolean.parseBoolean(properties.optString("login-disabled"));
        if (disabled) {
            List<AuthenticationRealm> realms = authRealmFactory.getAuthenticationRealmsWithLoginEnabled();
            if (realms.size() == 1 && realms.get(0).equals(realm)) {
                throw new WebApplicationException(
                        Response.status(Response.Status.BAD_REQUEST)
                            .entity("At least one authentication realm must be enabled.")
                            .type(MediaType.TEXT_PLAIN_TYPE)
                            .build()
                        );
            }
        }
    }

    @DELETE
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAuthenticationRealm(@PathParam("realm") AuthenticationRealmParam authenticationRealmParam) 
    throws Exception {
        // Same order as update: resolve the realm as the system user, restore the caller, then
        // check permissions so a failure can be audited with the realm's name and ID.
        AuthenticationRealm realm;
        SecurityUser user = UserLookup.getUser();

        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            realm = authenticationRealmParam.getValue();
        }
        finally {
            UserLookup.setUser(user);
        }

        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException ex) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", AuthenticationRealm.class, realm.getName(), realm.getId());
            throw ex;
        }
        
        // Ghosts the realm through the factory instead of removing it. The paged list only shows
        // realms whose ghostedDate is 0.
        authRealmFactory.ghostAuthenticationRealm(realm);
        
        return Response.ok().build();
    }
    
    @GET
    @Path("/{realm}/users")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getUsers(@PathParam("realm") AuthenticationRealmParam authenticationRealmParam) 
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        AuthenticationRealm realm = authenticationRealmParam.getValue(); 
        // Every user the user factory finds in this realm, rendered by UserResource's default JSON
        // conversion.
        List<SecurityUser> users = FactoryLookup.getUserFactory().getAllUsersInRealm(realm);
        
        return new UserResource().toJSON(users);
    }

    /**
     * Moves a realm one place earlier in the order and renumbers all realms.
     */
    @PUT
    @Path("/{realm}/moveUp")
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveAuthenticationRealmUp(@PathParam("realm") AuthenticationRealmParam authenticationRealmParam) 
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        List<AuthenticationRealm> realmList = authRealmFactory.getAllAuthenticationRealms();
        // Sorts by the order comparator so list positions match the current order before the swap.
        Collections.sort(realmList, new AuthenticationRealmOrderComparator());

        AuthenticationRealm realm = authenticationRealmParam.getValue();
        int index = realmList.indexOf(realm);
        // At index 0 the realm is already first, so nothing changes and the call still returns
        // 200.
        if (index > 0) {
            AuthenticationRealm otherRealm = realmList.get(index - 1);
            realmList.set(index - 1, realm);
            realmList.set(index, otherRealm);
            
            // Renumbers every realm by position, removing gaps and ties in one pass. Orders 0, 2,
            // 5 with the third realm moved up become 0, 1, 2 for the new list a, c, b; only realms
            // whose order changed are written.
            for (int i = 0; i < realmList.size(); i++) {
                AuthenticationRealm r = realmList.get(i);
                if (r.getSortOrder() != i) {
                    r.setSortOrder(i);
                }
            }
        }
        return Response.ok().build();
    }

    /**
     * Mirror of moveAuthenticationRealmUp: swaps the realm with the next one in comparator order
     * and renumbers all realms 0 to n-1.
     */
    @PUT
    @Path("/{realm}/moveDown")
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveAuthenticationRealmDown(@PathParam("realm") AuthenticationRealmParam authenticationRealmParam) 
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        List<AuthenticationRealm> realmList = authRealmFactory.getAllAuthenticationRealms();
        Collections.sort(realmList, new AuthenticationRealmOrderComparator());

        AuthenticationRealm realm = authenticationRealmParam.getValue();
        int index = realmList.indexOf(realm);
        // The last realm fails this test, so moving it down leaves every order unchanged.
        if (index < realmList.size() - 1) {
            AuthenticationRealm otherRealm = realmList.get(index + 1);
            realmList.set(index + 1, realm);
            realmList.set(index, otherRealm);
            for (int i = 0; i < realmList.size(); i++) {
                AuthenticationRealm r = realmList.get(i);
                if (r.getSortOrder() != i) {
                    r.setSortOrder(i);
                }
            }
        }

        return Response.ok().build();
    }
    
    /**
     * Updates the users in the given realm through the CLI resource.
     */
    @PUT
    @Path("/{realm}/updateUsers")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateUsers(@PathParam("realm") AuthenticationRealmParam authenticationRealmParam) 
    throws Exception {
        // Permission checks and the response both come from the CLI resource.
        return new AuthenticationRealmCLIResource().updateUsersInAuthRealm(authenticationRealmParam);
    }
    
    /**
     * Imports the LDAP users matching the given name pattern into the given authentication realm.
     */
    @PUT
    @Path("/{realm}/importUsers/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateUsers(@PathParam("realm") AuthenticationRealmParam authenticationRealmParam, 
                                @PathParam("name") String name) throws Exception {
        // Only LDAP realms import anything; for any other login module the response still returns
        // 200 with an empty importedUsers array and the echoed name pattern.
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        AuthenticationRealm realm = authenticationRealmParam.getValue();
        JSONObject returnJSON = new JSONObject();
        List<SecurityUser> usersAdded = new ArrayList<>();
        
        if (realm.getLoginModuleClassName().equals(LdapLoginModule.class.getName())) {
            LdapUserCreator creator = new LdapUserCreator(realm);
            try {
                // Creates users for the entries matching the name pattern and returns those users.
                usersAdded = creator.createUsers(name);
            }
            catch (Exception e) {
                // Any failure from the LDAP user creator, whatever its type, is rethrown as a
                // translatable error whose text includes the original message, with the original
                // as cause.
                throw new TranslatableException("LDAP Access Failed: %s", e, e.getMessage());
            }
        }
        
        UserResource userResource = new UserResource();
        // Only users created by this call appear, in BASIC form.
        JSONArray userJSONArray = userResource.toJSON(usersAdded, JSONOutputType.BASIC);

        returnJSON.put("importedUsers", userJSONArray);
        returnJSON.put("namePattern", name);
        
        return Response.ok().entity(returnJSON).build();
    }
}

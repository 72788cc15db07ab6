/*
 * Serves REST endpoints that list, fetch, create, update and delete authorization realms, each
 * gated by the manage-security permission. Requests resolve a realm through
 * AuthorizationRealmParam, change it in saveOrCreateFromJson, and render it through getBasicJSON
 * via the inherited toJSON and toResponse. Update and delete first load the realm while UserLookup
 * briefly holds the system user, so a denied caller can still be audited with the realm's name and
 * id. Create, update and delete write a failure audit entry when the caller is denied, and update
 * also records success. Deleting a realm also deletes each group the group factory lists for it.
 */
package com.torrotix.security.rest.authorizationrealm;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.web.cli.rest.deploy.PropAPIHelper;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.AuthorizationRealmProperty;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.GroupFactory;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("authorizationRealm")
public class AuthorizationRealmResource extends AbstractResource<AuthorizationRealm> {
    /**
     * Injected by JAX-RS for the current request and handed to WebextTableFilter in the filtered
     * list endpoint.
     */
    @Context
    UriInfo uriInfo;
    
    
    @Override
    protected JSONObject getBasicJSON(AuthorizationRealm realm) throws Exception {
        String name = realm.getName();
        // Only the built-in realm's stored name is swapped for the TranslateUtil value of that
        // key; every other name is returned exactly as stored.
        if (name.equals("Internal Security")) {
            name = TranslateUtil.getInstance().getValue(
                "Internal Security"
            );
        }
        
        JSONObject result = new JSONObject();
        result.put("id", realm.getId());
        result.put("name", name);
        result.put("description", realm.getDescription());
        result.put("authorizationModuleClassName", realm.getAuthorizationModuleClassName());
        
        JSONObject jsonProps = new JSONObject();
        // Each property becomes one key of a nested object, named by the property and holding
        // getDisplayValue rather than the stored value.
        for(AuthorizationRealmProperty property : realm.getProperties()) {
            jsonProps.put(property.getName(),  property.getDisplayValue());
        }
        result.put("properties",  jsonProps);
        
        return result;
    }
    
    /**
     * Get a list of all shared authorization realms that the current user can view in JSON format.
     * The list may be filtered.
     * 
     * @param request - the HttpServletRequest built up for us by jax-rs.
     * @return a Response wrapping a JSONArray of basic JSONObjects representing shared authorization realms
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAuthorizationRealms(@Context HttpServletRequest request) throws Exception {
        // The permission check comes before the filter is built, so a denied caller runs no query.
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        WebextTableFilter<AuthorizationRealm> filter = new WebextTableFilter<AuthorizationRealm>(
            uriInfo,
            request,
            AuthorizationRealm.class
        );
        // Only realms whose ghostedDate equals 0 are listed, whatever other filters the request
        // adds.
        filter.addFilter("ghostedDate", QueryFilter.FilterType.EQUALS, 0l);
        
        
        // Results sort by name unless the request named its own order field.
        if(filter.getOrderField() == null) {
            filter.setOrderField("name");
        }
        
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    /**
     * Get a list of all shared authorization realms viewable to the current user in JSON format.
     * 
     * @throws Exception
     */
    @Deprecated
    public JSONArray getAuthorizationRealms() throws Exception {
        // Unlike the REST listing, this returns every realm the factory holds, with no ghostedDate
        // filter and no default ordering.
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        return this.toJSON(FactoryLookup.getAuthorizationRealmFactory().getAllAuthorizationRealms());
    }
    
    /**
     * Get the JSON representation of a single authorization realm identified by id or name.
     * 
     * @param authorizationRealmParam  The authorization realm
     * @return A JSONObject representing the authorization realm
     */
    @GET
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getAuthorizationRealm(@PathParam("realm") AuthorizationRealmParam authorizationRealmParam) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        // getValue yields the realm resolved from the path segment by id or name.
        return toJSON(authorizationRealmParam.getValue());
    }
    
    /**
     * Create a shared authorization realm from the JSON representation.
     * 
     * @param input The String with the JSON representation of the new authorization realm
     * @return A JSONObject representing the new authorization realm
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createAuthorizationRealm(String input) throws Exception {
        // The body is parsed before the permission check so a denied request can be audited with
        // its submitted name; malformed JSON therefore fails here, ahead of the check.
        JSONObject submittedJson = new JSONObject(input);
        
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch(AirSecurityException e) {
            // the realm has no id yet, so audit with the submitted name only
            String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");  
            SecurityAuditHelper.saveCreateAuditEntry("Failure", AuthorizationRealm.class, name, null);
            throw e;
        }

        // Passing null makes saveOrCreateFromJson create a new realm instead of changing an
        // existing one.
        AuthorizationRealm realm = saveOrCreateFromJson(null, submittedJson);
        
        return toJSON(realm);
    }
    
    /**
     * Update a shared authorization realm from the JSON representation.
     * 
     * @param input the String with the JSON representation of the updated authorization realm
     * @return A JSONObject representing the updated authorization realm
     */
    @PUT
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateAuthorizationRealm(
        @PathParam("realm") AuthorizationRealmParam authorizationRealmParam,
        String input)
        throws Exception
    {
        // load the realm as the system user, then restore the calling user
        SecurityUser previousUser = UserLookup.getUser();
        AuthorizationRealm realm;
        try {
            // The lookup runs as the system user so the realm loads even when the caller lacks
            // permission, giving the failure audit below a name and id; the finally block restores
            // the caller before the check is made against them.
            UserLookup.setUser(UserLookup.getSystemUser());
            realm = authorizationRealmParam.getValue();
        }
        finally {
            UserLookup.setUser(previousUser);
        }
        
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch(AirSecurityException e) {
            SecurityAuditHelper.saveUpdateAuditEntry("Failure", AuthorizationRealm.class, realm.getName(), realm.getId());
            throw e;
        }
        
        
        JSONObject submittedJson = new JSONObject(input);
        saveOrCreateFromJson(realm, submittedJson);
        // Written after the changes are applied, so the entry carries the new name if the body
        // renamed the realm.
        SecurityAuditHelper.saveUpdateAuditEntry("Success", AuthorizationRealm.class, realm.getName(), realm.getId());
        
        return toJSON(realm);
    }
    
    /**
     * With a null realm, creates one through the factory from name and module class; otherwise
     * rewrites module class and name in place. Description is set in both cases. Each key under
     * properties is then written as a string value, and stored properties absent from the JSON are
     * left untouched, so a body whose properties hold only url changes url alone.
     */
    private AuthorizationRealm saveOrCreateFromJson(
        AuthorizationRealm realm,
        JSONObject submittedJson)
        throws Exception
    {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String moduleClassName = JSONUtilities.getStringFromJsonObject(submittedJson, "authorizationModuleClassName");
        JSONObject propertiesJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");
        if (propertiesJson == null) {
            propertiesJson = new JSONObject();
        }
        
        if(realm == null) {
            realm = FactoryLookup.getAuthorizationRealmFactory().createAuthorizationRealm(name, moduleClassName);
        }
        else {
            realm.setAuthorizationModuleClassName(moduleClassName);
            realm.setName(name);
        }
        
        realm.setDescription(description);
        
        PropAPIHelper propHelper = PropAPIHelper.getInstance();
        // Runs before any property is written, so it sees the realm's stored value map next to the
        // submitted properties for the url and connection-password pair.
        propHelper.validateDependentPropertyChanges("url", "connection-password", realm.getPropertyValueMap(), propertiesJson);
        
        // do properties
        Iterator<?> propertyNames = propertiesJson.keys();
        while(propertyNames.hasNext()) {
            String propertyName = (String)propertyNames.next();
            String value = JSONUtilities.getStringFromJsonObject(propertiesJson, propertyName);
            realm.setProperty(propertyName, value);
        }
        
        
        return realm;
    }
    
    /**
     * Delete a shared authorization realm and its groups.
     * 
     * @param authorizationRealmParam The authorization realm to be deleted
     */
    @DELETE
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAuthorizationRealm(
        @PathParam("realm") AuthorizationRealmParam authorizationRealmParam)
        throws Exception
    {
        // load the realm as the system user, then restore the calling user
        SecurityUser previousUser = UserLookup.getUser();
        AuthorizationRealm realm;
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            realm = authorizationRealmParam.getValue();
        }
        finally {
            UserLookup.setUser(previousUser);
        }
        
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch(AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", AuthorizationRealm.class, realm.getName(), realm.getId());
            throw e;
        }
        
        
        // The realm is deleted first, then each group the group factory returns for that realm is
        // deleted one by one.
        FactoryLookup.getAuthorizationRealmFactory().deleteAuthorizationRealm(realm);
        GroupFactory groupFactory = FactoryLookup.getGroupFactory();
        for (Group group : groupFactory.getAllGroupsForAuthorizationRealm(realm)) {
            groupFactory.deleteGroup(group);
        }
        // Success returns an empty 200 response, and no success audit entry is written on this
        // path.
        return Response.ok().build();
    }
}

/*
 * Serves REST endpoints for groups: listing, fetching, creating, renaming, deleting, and adding or
 * removing members. Groups and users arrive as GroupParam and UserParam path values, and the realm
 * for a new group resolves through AuthorizationRealmParam. Reads need the view-users-or-groups
 * permission or the per-group view permission, while every change needs manage-security, and most
 * change endpoints write a failure audit entry when denied. JSON output nests the group's realm
 * through AuthorizationRealmResource and renders users through UserResource.
 */
package com.torrotix.security.rest.group;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.UserLookup;
import com.torrotix.security.authorization.internal.InternalAuthorizationModule;
import com.torrotix.security.authorization.ldap.LdapAuthorizationModule;
import com.torrotix.security.rest.authorizationrealm.AuthorizationRealmParam;
import com.torrotix.security.rest.authorizationrealm.AuthorizationRealmResource;
import com.torrotix.security.rest.user.UserParam;
import com.torrotix.security.rest.user.UserResource;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("group")
public class GroupResource extends AbstractResource<Group> {
    
    /**
     * Basic output always marks a group enabled. isUserInGroup is added only when the security
     * configuration reports a current user, so without one the key is absent.
     */
    @Override
    protected JSONObject getBasicJSON(Group group) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id",  group.getId());
        result.put("name", group.getName());
        result.put("enabled", true);
        
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        SecurityUser currentUser = userLookup.getCurrentUser(); 
        if (currentUser != null) {
            result.put("isUserInGroup", group.containsUser(currentUser));
        }
        
        return result;
    }
    
    /**
     * Linked output nests the group's realm in the realm resource's own JSON form.
     */
    @Override
    protected JSONObject getLinkedJSON(Group group) throws Exception {
        JSONObject result = new JSONObject();
        result.put("authorizationRealm",  new AuthorizationRealmResource().toJSON(group.getAuthorizationRealm()));
        return result;
    }

    /**
     * Get a list of all groups that the current user can view in JSON format.
     * The list may be filtered.
     * 
     * @param request - the HttpServletRequest built up for us by jax-rs.
     * @param uriInfo - the UriInfo for the current request
     * @return a Response wrapping a JSONArray of JSONObjects representing groups
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGroups(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        new SecurityHelper().assertCurrentUserCanViewUsersOrGroups();
        
        WebextTableFilter<Group> filter = new WebextTableFilter<>(uriInfo, request, Group.class);
        
        if(filter.getOrderField() == null) {
            filter.setOrderField("name");
        }
        
        // With no outputType query parameter both basic and linked output are returned, so each
        // group carries its realm by default; any outputType values replace that default with the
        // filter's choice.
        JSONOutputFormatter<?>[] outputTypes = {JSONOutputType.BASIC, JSONOutputType.LINKED};
        List<String> requestedOutputTypes = uriInfo.getQueryParameters().get("outputType");
        if(requestedOutputTypes != null && !requestedOutputTypes.isEmpty()) {
            outputTypes = filter.getRequestedOutputTypes();
        }
        
        
        return toResponse(filter.getResult(), outputTypes);
    }

    /**
     * Get a list of all groups in JSON format.
     * 
     * @throws Exception
     */
    @Deprecated
    public JSONArray getGroups() throws Exception {
        // Unlike the REST listing, this returns every group the factory holds in basic and linked
        // form, with no filter or default ordering.
        return toJSON(
            FactoryLookup.getGroupFactory().getAllGroups(),
            JSONOutputType.BASIC, JSONOutputType.LINKED
        );
    }
    
    @GET
    @Path("/{group}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getGroup(@PathParam("group") GroupParam groupParam) throws Exception {
        // The group is resolved first because the view check is made against that particular
        // group.
        Group group = groupParam.getValue();
        
        new SecurityHelper().assertCurrentUserCanViewUsersInAGroup(group);
        return toJSON(groupParam.getValue());
    }
    
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createGroup(String input) throws Exception {
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch(AirSecurityException e) {
            // Denial is audited before the body is parsed, so the entry carries neither a name nor
            // an id.
            SecurityAuditHelper.saveCreateAuditEntry("Failure", Group.class, null, null);
            throw e;
        }
        JSONObject submittedJson = new JSONObject(input);
        // Passing null selects creation, which needs an authorizationRealm value in the body.
        Group group = saveOrCreateFromJson(null, submittedJson);

        return toJSON(group);
    }
    
    @PUT
    @Path("/{group}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateGroup(@PathParam("group") GroupParam groupParam, String input) throws Exception {
        // Only the name and added members change for an existing group; an authorizationRealm
        // value in the body is ignored.
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        JSONObject submittedJson = new JSONObject(input);
        Group group = groupParam.getValue();
        saveOrCreateFromJson(group, submittedJson);

        return toJSON(group);
    }
    
    /**
     * For a new group, resolves the authorizationRealm value by id or name and creates the group
     * in that realm; for an existing group only the name is replaced. Either way each entry in
     * users is resolved through UserParam and added, so members are only ever added here: users
     * ["u1","u2"] sent to a group holding u3 leaves u1, u2 and u3. A missing users array leaves
     * membership unchanged.
     */
    private Group saveOrCreateFromJson(Group group, JSONObject submittedJson) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        JSONArray userIds = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "users");
        
        if (group == null) {
            String authorizationRealmString = JSONUtilities.getStringFromJsonObject(submittedJson, "authorizationRealm");
            AuthorizationRealm realm = new AuthorizationRealmParam(authorizationRealmString).getValue();
            String authModuleClassName = realm.getAuthorizationModuleClassName();
            String internalAuthModuleName = InternalAuthorizationModule.class.getName();
            String ldapAuthModuleName = LdapAuthorizationModule.class.getName();

            // Only realms backed by the internal module or the LDAP module accept new groups; any
            // other module class is rejected with a RuntimeException. For LDAP the name must
            // already exist as a group in the directory, checked through ldapGroupExists before
            // anything is created.
            if (authModuleClassName.equals(internalAuthModuleName)) {
                group = FactoryLookup.getGroupFactory().createGroup(realm, name);
            }
            else {
                if (authModuleClassName.equals(ldapAuthModuleName)) {
                    LdapAuthorizationModule module = new LdapAuthorizationModule();
                    
                    if(!module.ldapGroupExists(name, realm)) {
                        throw new RuntimeException("The selected group could not be found in the LDAP authorization realm.");
                    }
                    group = FactoryLookup.getGroupFactory().createGroup(realm, name);
                }
                else {
                    throw new RuntimeException("You can only add Internal Security Authorization Realms or LDAP/Active Directories to groups");
                }
            }
        }
        else {
            group.setName(name);
        }
        
        if (userIds != null) {
            for (int i=0; i < userIds.length(); i++) {
                group.addUser(new UserParam(userIds.getString(i)).getValue());
            }
        }
        
        return group;
    }
    
    @DELETE
    @Path("/{group}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteGroup(@PathParam("group") GroupParam groupParam) throws Exception {
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch(AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", SecurityUser.class, groupParam);
            throw e;
        }
        
        // The group is resolved only after the permission check has passed.
        Group group = groupParam.getValue();
        FactoryLookup.getGroupFactory().deleteGroup(group);
        
        return Response.ok().build();
    }

    public JSONArray getAllUsersAvailableToGroups() throws Exception {
        // Delegates with a null name filter to the REST endpoint below, so the view permission
        // check still applies.
        return getAllUsersAvailableToGroups(null);
    }
    
    @GET
    @Path("/allAvailableUsers")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllUsersAvailableToGroups(@QueryParam("name") String filterString) throws Exception {
        new SecurityHelper().assertCurrentUserCanViewUsersOrGroups();
        // The filter string goes straight to the user factory, and the users come back in
        // UserResource's JSON form.
        return new UserResource().toJSON(FactoryLookup.getUserFactory().getAllUsersAvailableToGroups(filterString));
    }
    
    @GET
    @Path("/{group}/members")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getGroupMembers(@PathParam("group") GroupParam groupParam) throws Exception {
        Group group = groupParam.getValue();
        // Membership is shown to anyone who passes the view check for this particular group.
        new SecurityHelper().assertCurrentUserCanViewUsersInAGroup(group);
        return new UserResource().toJSON(group.getUsers());
    }
    
    @PUT
    @Path("/{group}/members/{user}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addGroupMember(@PathParam("group") GroupParam groupParam, @PathParam("user") UserParam userParam) {
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch(AirSecurityException e) {
            // The failure entry records the user and group params as given, since neither value
            // has been fetched yet.
            SecurityAuditHelper.saveAddUserToGroupAuditEntry("Failure", SecurityUser.class, userParam, groupParam);
            throw e;
        }
        
        Group group = groupParam.getValue();
        SecurityUser user = userParam.getValue();
        group.addUser(user);
        
        return Response.ok().build();
    }
    
    @DELETE
    @Path("/{group}/members/{user}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeGroupMember(@PathParam("group") GroupParam groupParam, @PathParam("user") UserParam userParam) {
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch(AirSecurityException e) {
            // As with adding, denial is audited with the params before either the group or the
            // user is looked up.
            SecurityAuditHelper.saveRemoveUserFromGroupAuditEntry("Failure", SecurityUser.class, userParam, groupParam);
            throw e;
        }
        
        Group group = groupParam.getValue();
        SecurityUser user = userParam.getValue();
        group.removeUser(user);
        
        return Response.ok().build();
    }

}

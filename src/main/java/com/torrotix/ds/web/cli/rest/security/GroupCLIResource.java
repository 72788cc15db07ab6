/*
 * Handles group administration for a command-line client: exporting a group's member names or
 * member details, importing a group from JSON, creating, deleting, and adding or removing members.
 * Handlers that take a GroupParam get the Group from its getValue. Create and import look up the
 * authorization realm by name and accept it only when its authorization module is
 * InternalAuthorizationModule. Delete, add and remove are handed to GroupResource, and import and
 * create return GroupResource's JSON for the resulting group. The import handler's Template
 * annotation names GROUP_IMPORT_JSON_TEMPLATE as the shape of its input.
 */
package com.torrotix.ds.web.cli.rest.security;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.internal.InternalAuthorizationModule;
import com.torrotix.security.rest.group.GroupParam;
import com.torrotix.security.rest.group.GroupResource;
import com.torrotix.security.rest.user.UserParam;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/group")
@Summary("Resources for creating groups and adding and removing users from groups.")
public class GroupCLIResource {
    /**
     * Sample import document with the keys importGroup reads: name, authorizationRealm, and a
     * users array. Its values are descriptive placeholder text.
     */
    public static final JSONObject GROUP_IMPORT_JSON_TEMPLATE;
    static {
        try {
            JSONArray array = new JSONArray();
            array.put("User names");
            GROUP_IMPORT_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Group name")
                    .put("authorizationRealm", "Authorization realm name")
                    .put("users", array);
        }
        catch (JSONException e) {
            // JSONObject.put declares the checked JSONException, and a static final field cannot
            // propagate it. Any failure is wrapped unchecked, which makes class initialization
            // fail.
            throw new RuntimeException(e);
        }
    }
    
    @GET
    @Path("/export")
    @Produces("application/json")
    @Summary("List the members of a group")
    public JSONObject exportGroup(@Required
                                  @Description("Name of the group")
                                  @QueryParam("group")GroupParam groupParam) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Manage Security");
        
        Group group = groupParam.getValue();
        // The users array is attached before the loop fills it, and names added later still show
        // up because the result holds that same array object. An empty group gives an empty users
        // array.
        JSONObject result = new JSONObject();
        result.put("name", group.getName());
        JSONArray userArray = new JSONArray();
        result.put("users", userArray);
        for (SecurityUser user : group.getUsers()) {
            userArray.put(user.getName());
        }
        
        return result;
    }
    
    @GET
    @Path("/exportDetailed")
    @Produces("application/json")
    @Summary("List the members of a group (detailed)")
    @Description("This command lists the members of a group, including IDs and e-mail addresses.")
    public JSONArray exportDetailedGroup(@Required
                                         @Description("Name of the group")
                                         @QueryParam("group")GroupParam groupParam) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Manage Security");
        
        Group group = groupParam.getValue();
        
        // Each member becomes one object with name, id and e-mail. The reply is a bare array with
        // no group name, and an empty group yields an empty array.
        JSONArray userArray = new JSONArray();
        for (SecurityUser user : group.getUsers()) {
            JSONObject userObj = new JSONObject();
            userObj.put("userName", user.getName());
            userObj.put("userId", user.getId());
            userObj.put("userEmail", user.getEmail());
            userArray.put(userObj);
        }
        return userArray;
    }
    
    @PUT
    @Path("/import")
    @Produces("application/json")
    @Summary("Import a group")
    @Description("Specify the details about the group in the JSON file. You can list one or more members of the new group in the 'users' array, or you can leave the array blank to create an empty group. "
            + "Groups can be created only in Internal Storage authorization realms.")
    @Template("GROUP_IMPORT_JSON_TEMPLATE")
    public JSONObject importGroup(String input) throws Exception {
        String text = IO.readText(IO.reader(input));
        
        // Throws JSONException if the body text is not a JSON object. The name and realm are then
        // read through JSONUtilities.
        JSONObject json = new JSONObject(text);
        String name = JSONUtilities.getStringFromJsonObject(json, "name");
        String authorizationRealmName = JSONUtilities.getStringFromJsonObject(json, "authorizationRealm");
        
        AuthorizationRealm authorizationRealm = FactoryLookup.getAuthorizationRealmFactory().getAuthorizationRealmByName(authorizationRealmName);
        
        // A realm name that matches nothing comes back null and is rejected before any group
        // lookup.
        if (authorizationRealm == null) {
            throw new IllegalArgumentException("Missing or Invalid Authorization Realm");
        }
        
        // Only realms whose module class name equals InternalAuthorizationModule's fully qualified
        // name may receive imported groups. Any other module is refused.
        if (!authorizationRealm.getAuthorizationModuleClassName().equals(InternalAuthorizationModule.class.getName())) {
            throw new IllegalArgumentException("You can only create groups in Internal Storage Authorization Realms.");
        }
        
        // Import adds to an existing group rather than replacing it. A group of that name in the
        // realm is reused, so re-importing a file adds its users and keeps current members that
        // the file does not list.
        Group group = FactoryLookup.getGroupFactory().getGroupByName(authorizationRealm, name);
        if (group == null) {
            group = FactoryLookup.getGroupFactory().createGroup(authorizationRealm, name);
        }
        
        JSONArray userArray = JSONUtilities.getJsonArrayFromJsonObject(json, "users");
        // Each name goes through UserParam, the same conversion a user query parameter gets, and
        // is then added to the group. For example, users ["a","b"] makes two addUser calls in file
        // order.
        for (int i = 0; i < userArray.length(); i++) {
            String userName = userArray.getString(i);
            SecurityUser user = new UserParam(userName).getValue();
            group.addUser(user);
        }
        
        return new GroupResource().toJSON(group);
    }
    
    @PUT
    @Path("/create")
    @Produces("application/json")
    @Summary("Create an empty group")
    @Description("Groups can only be created in Internal Storage authorization realms.")
    public JSONObject createGroup(@Required
                                  @Description("Name of the group")
                                  @QueryParam("group")String groupName,
                                  @Required
                                  @Description("Name of the Internal Storage authorization realm")
                                  @QueryParam("authorizationRealm")String authorizationRealmName)
            throws Exception {
        AuthorizationRealm authorizationRealm = FactoryLookup.getAuthorizationRealmFactory().getAuthorizationRealmByName(authorizationRealmName);
        if (authorizationRealm == null) {
            throw new IllegalArgumentException("Missing or Invalid Authorization Realm");
        }
        if (!authorizationRealm.getAuthorizationModuleClassName().equals(InternalAuthorizationModule.class.getName())) {
            throw new IllegalArgumentException("You can only create groups in Internal Storage Authorization Realms.");
        }
        // Unlike import, this calls createGroup directly, with no lookup for an existing group of
        // that name. The realm checks above are the same ones import makes.
        Group group = FactoryLookup.getGroupFactory().createGroup(authorizationRealm, groupName);
        return new GroupResource().toJSON(group);
    }
    
    @PUT
    @Path("/delete")
    @Produces("application/json")
    @Summary("Delete a group")
    public void deleteGroup(@Required
                            @Description("Name of the group")
                            @QueryParam("group")GroupParam groupParam) throws Exception {
        // This handler and the two membership handlers below pass their resolved parameters
        // straight to GroupResource and do no checks of their own.
        new GroupResource().deleteGroup(groupParam);
    }
    
    @PUT
    @Path("/addUser")
    @Produces("application/json")
    @Summary("Add a user to a group")
    public void addUserToGroup(@Required
                               @Description("Name of the user")
                               @QueryParam("user")UserParam userParam,
                               @Required
                               @Description("Name of the group")
                               @QueryParam("group")GroupParam groupParam) {
        new GroupResource().addGroupMember(groupParam, userParam);
    }
    
    
    @PUT
    @Path("/removeUser")
    @Produces("application/json")
    @Summary("Remove a user from a group")
    public void removeUserFromGroup(@Required
                                    @Description("Name of the user")
                                    @QueryParam("user")UserParam userParam,
                                    @Required
                                    @Description("Name of the group")
                                    @QueryParam("group")GroupParam groupParam) throws Exception {
        new GroupResource().removeGroupMember(groupParam, userParam);
    }
}

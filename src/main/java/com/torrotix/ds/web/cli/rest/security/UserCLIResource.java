package com.torrotix.ds.web.cli.rest.security;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.authenticationrealm.AuthenticationRealmParam;
import com.torrotix.security.rest.authenticationrealm.AuthenticationRealmResource;
import com.torrotix.security.rest.role.RoleParam;
import com.torrotix.security.rest.team.TeamParam;
import com.torrotix.security.rest.user.UserParam;
import com.torrotix.security.rest.user.UserResource;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * CLI API to add, change, or delete users.
 */
@Path("/user")
@Summary("Resources for creating, editing, and deleting users.")
public class UserCLIResource {
    public static final JSONObject USER_JSON_TEMPLATE;
    static {
        try {
            USER_JSON_TEMPLATE = new JSONObject()
                .put("name", "User name")
                .put("password", "Password")
                .put("email", "Email address")
                .put("authenticationRealm", "Authentication realm ID");
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    public static final JSONObject USER_UPDATE_JSON_TEMPLATE;
    static {
        try {
            USER_UPDATE_JSON_TEMPLATE = new JSONObject()
                .put("actualName", "User real name (optional)")
                .put("email", "Email address (optional)");
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get a user
     *
     * @param userParam user name
     *
     * @return user JSON
     *
     * @throws Exception exception
     */
    @GET
    @Path("/info")
    @Produces("application/json")
    @Summary("List information about a user")
    public JSONObject getUser(@Required @Description("Name of the user") @QueryParam("user") UserParam userParam)
                    throws Exception {
        // authorization
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        SecurityUser user = userParam.getValue();

        UserResource resource = new UserResource();
        return resource.toJSON(user, JSONOutputType.ALL);
    }

    /**
     * Get the user or users with a given e-mail address
     * @param email e-mail of the user to get
     * @param allUsers specify true to retrieve all users with the e-mail address. Specify false to return
     *                 just the first user with the e-mail address. Default: false
     * @return response with the matching user or users
     * @throws Exception for generic exceptions or 404 WebApplicationException for a user that cannot be found
     */
    @GET
    @Path("/byEmail")
    @Produces("application/json")
    @Summary("Get the user or users with a given e-mail address")
    public Response getUserByEmail(@Required @Description("E-mail address of the user") @QueryParam("email") String email,
                                   @Description("Specify true to retrieve all users with the e-mail address or false to return only the first user that matches the address") @QueryParam("allUsers") @DefaultValue("false") boolean allUsers)
                    throws Exception {
        // authorization
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        if (allUsers) {
            return Response.ok(getAllUsersWithEmail(email)).build();
        }

        return Response.ok(getFirstUserWithEmail(email)).build();
    }

    /**
     * Get the first user with a given e-mail address
     * @param email e-mail of the user to get
     * @return id and name of the user
     * @throws Exception for generic exceptions or 404 WebApplicationException for a user that cannot be found
     */
    @GET
    @Path("/firstUserWithEmail")
    @Produces("application/json")
    @Summary("Get the first user with a given e-mail address")
    public JSONObject getFirstUserWithEmail(@Required @Description("E-mail address of the user") @QueryParam("email") String email)
            throws Exception {
        // authorization
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        SecurityUser user = FactoryLookup.getUserFactory().getUserByEmail(email);

        if (user == null) {
            throw new WebApplicationException(new RuntimeException("No user was found with this email address"), 404);
        }

        JSONObject result = new JSONObject();
        result.put("id", user.getId());
        result.put("name", user.getName());

        return result;
    }

    /**
     * Get all users with a given e-mail address
     * @param email e-mail to search for
     * @return ids and names of the users
     * @throws Exception for generic exceptions or 404 WebApplicationException for no users that match the e-mail address.
     */
    @GET
    @Path("/allUsersWithEmail")
    @Produces("application/json")
    @Summary("Get all users with a given e-mail address")
    public JSONArray getAllUsersWithEmail(@Required @Description("E-mail address of the user") @QueryParam("email") String email)
            throws Exception {
        // authorization
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        List<SecurityUser> users = FactoryLookup.getUserFactory().getAllUsersWithEmail(email);

        if (users.size() == 0) {
            throw new WebApplicationException(new RuntimeException("No user was found with this email address"), 404);
        }

        JSONArray result = new JSONArray();

        for (SecurityUser user : users) {
            final JSONObject userObject = new JSONObject();

            userObject.put("id", user.getId());
            userObject.put("name", user.getName());

            result.put(userObject);
        }

        return result;
    }

    /**
     * Get all users for a role
     * @param roleParam role
     * @param teamParam team
     * @return array of users
     * @throws Exception on error
     */
    @GET
    @Path("/inRoleOnTeam")
    @Produces("application/json")
    @Summary("List all users with a given role on a team")
    @com.torrotix.ds.web.wadl.annotation.Description("This command returns all users in a role for a given team, including users that are associated via a group membership")
    public JSONArray getAllUsersInRoleForTeam(@Required @com.torrotix.ds.web.wadl.annotation.Description("Name or id of the role") @QueryParam("role") RoleParam roleParam,
                                              @Required @com.torrotix.ds.web.wadl.annotation.Description("Name or id of the team") @QueryParam("team") TeamParam teamParam)
            throws Exception {
        List<SecurityUser> users = FactoryLookup.getUserFactory().getAllUsersInRoleOnTeam(teamParam.getValue(), roleParam.getValue());

        UserResource resource = new UserResource();
        return resource.toJSON(users, JSONOutputType.ALL);
    }

    /**
     * Create a user
     *
     * @param input JSON string
     *
     * @throws Exception on error
     */
    @PUT
    @Path("/create")
    @Produces("application/json")
    @Summary("Create a user")
    @Template("USER_JSON_TEMPLATE")
    public JSONObject createUser(String input)
            throws Exception {

        UserResource resource = new UserResource();
        return resource.createUser(input);
    }


    /**
     * Import a user from LDAP
     * @param name name or wild card pattern
     * @param authenticationRealm authentication realm ID or name
     * @return response
     * @throws Exception on error
     */
    @PUT
    @Path("/import")
    @Produces("application/json")
    @Summary("Import a user from LDAP")
    @com.torrotix.ds.web.wadl.annotation.Description("This command adds one or more users from an LDAP realm to the server.")
    public Response importLdapUser(@Required @com.torrotix.ds.web.wadl.annotation.Description("Name or pattern of the users to be imported. Supports wildcard character *.") @QueryParam("user") String name,
                                   @Required @com.torrotix.ds.web.wadl.annotation.Description("Authentication realm name or ID") @QueryParam("authenticationRealm") String authenticationRealm)
            throws Exception {

        AuthenticationRealmResource resource = new AuthenticationRealmResource();
        AuthenticationRealmParam authenticationRealmParam = new AuthenticationRealmParam(authenticationRealm);

        return resource.updateUsers(authenticationRealmParam, name);
    }

    /**
     * Update a user
     *
     * @param userParam user param
     * @param input JSON string
     * @throws Exception on error
     */
    @PUT
    @Path("/update")
    @Produces("application/json")
    @Summary("Update a user")
    @com.torrotix.ds.web.wadl.annotation.Description("Specify the user name in the 'user' parameter and use the JSON string to specify new information about the user. This command can update the name and email address of the user, but not the password.")
    @Template("USER_UPDATE_JSON_TEMPLATE")
    public void updateUser(@Required @com.torrotix.ds.web.wadl.annotation.Description("Name of the user") @QueryParam("user") UserParam userParam,
                           String input)
            throws Exception {

        UserResource resource = new UserResource();
        resource.updateUser(userParam, input);
    }

    /**
     * Delete a user
     *
     * @param userParam user param
     * @throws Exception on error
     */
    @PUT
    @Path("/delete")
    @Produces("application/json")
    @Summary("Delete a user")
    public void deleteUser(@Required @com.torrotix.ds.web.wadl.annotation.Description("Name of the user") @QueryParam("user") UserParam userParam)
            throws Exception {
        UserResource resource = new UserResource();
        resource.deleteUser(userParam);
    }
}

/*
 * Exposes roles over REST under "role": listing, reading, creating, updating, copying and deleting
 * roles, and reading, adding and removing a role's action mappings. Path values are turned into
 * Role objects by RoleParam before any method body runs, and output goes through the inherited
 * toJSON, which draws on getBasicJSON and getExtendedJSON. createRole and updateRole share
 * saveOrCreateFromJson, passing null to mean create. updateRole, copyRole, addActionMapping and
 * removeActionMapping first call assertCurrentUserCanManageSecurity. The mapping endpoints read an
 * optional resourceRole and then either an "actions" array or a single "action".
 */
package com.torrotix.security.rest.role;

import com.torrotix.air.i18n.I18nMessage;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.Action;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.rest.action.ActionParam;
import com.torrotix.security.rest.action.ActionResource;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.resourcerole.ResourceRoleResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("role")
public class RoleResource extends AbstractResource<Role> {

    /**
     * Injected per request by JAX-RS, and read by getRoles to build the table filter from the
     * query parameters.
     */
    @Context
    UriInfo uriInfo;

    @Override
    protected JSONObject getBasicJSON(Role target) throws Exception {
        JSONObject result = new JSONObject();
        // Wrapping the stored name lets the response carry both the raw name and its translated
        // form.
        I18nMessage name = new I18nMessage(target.getName());
        result.put("id", target.getId());
        result.put("name", name.getMessage());
        result.put("translatedName", name.getTranslatedMessage());
        result.put("description", target.getDescription());
        // Looks up by role id whether SecurityConfiguration lets this role be deleted, so a client
        // can know before trying.
        result.put("isDeletable", SecurityConfiguration.getInstance().isDeletable(target.getId()));
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(Role target) throws Exception {
        JSONObject result = new JSONObject();
        // Mappings are only added for users who can manage security, and anyone else gets an empty
        // extended object.
        if(new SecurityHelper().canUserManageSecurity()) {
            // Wrapping the target in a RoleParam lets the public actionMappings endpoint method be
            // reused directly.
            result.put("actionMappings", getRoleActionMappings(new RoleParam(target)));
        }
        return result;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRoles(@Context HttpServletRequest request) throws Exception {
        WebextTableFilter<Role> filter = new WebextTableFilter<Role>(uriInfo, request, Role.class);
        // Falls back to sorting by name when the request names no order field.
        if (filter.getOrderField() == null) {
            filter.setOrderField("name");
        }
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    @GET
    @Path("/{role}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getRole(@PathParam("role") RoleParam roleParam) throws Exception {
        // Asks toJSON for JSONOutputType.ALL, whereas create, update and copy use the one-argument
        // toJSON.
        return toJSON(roleParam.getValue(), JSONOutputType.ALL);
    }

    @DELETE
    @Path("/{role}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response deleteRole(@PathParam("role") RoleParam roleParam) throws Exception {
        Role role = roleParam.getValue();
        // Deletion is left entirely to the role factory, and success answers 200 with an empty
        // body.
        FactoryLookup.getRoleFactory().deleteRole(role);
        return Response.ok().build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createRole(String input) throws Exception {
        final JSONObject submittedJson = new JSONObject(input);
        Role role = saveOrCreateFromJson(null, submittedJson);
        return toJSON(role);
    }

    @PUT
    @Path("/{role}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateRole(@PathParam("role") RoleParam roleParam, String input) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        final JSONObject submittedJson = new JSONObject(input);
        final Role role = roleParam.getValue();
        saveOrCreateFromJson(role, submittedJson);
        return toJSON(role);
    }

    /**
     * The create branch hands the name straight to the factory's createRole with no length or
     * duplicate check here. The update branch checks the length and that no other living role
     * already has the name. Both branches overwrite the description with whatever JSONUtilities
     * returns for "description".
     */
    private Role saveOrCreateFromJson(Role role, JSONObject submittedJson) throws Exception {
        final String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        final String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        if(role == null) {
            role = FactoryLookup.getRoleFactory().createRole(name);
        }
        else {
            // A name of "" (length 0) or one of 256 characters is rejected, while lengths 1
            // through 255 pass.
            if (name == null || name.length() < 1 || name.length() > 255) {
                throw new TranslatableException("Role names must be between 1 and 255 characters in length");
            }
            // Comparing with the current name first means a role that keeps its own name, for
            // example "Admin" to "Admin", never clashes with itself in roleIsLiving.
            if (!role.getName().equals(name) && FactoryLookup.getRoleFactory().roleIsLiving(name)) {
                throw new TranslatableException("A role with this name already exists");
            }
            role.setName(name);
        }
        role.setDescription(description);
        return role;
    }

    @PUT
    @Path("/{role}/copy")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject copyRole(@PathParam("role") RoleParam roleParam, String input) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        final Role role = roleParam.getValue();
        // Answers 404 through the TranslatableException status when the role could not be
        // resolved.
        if(role == null) {
            throw new TranslatableException("Cannot find role").setStatus(404);
        }
        final JSONObject submittedJson = new JSONObject(input);
        final String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        final String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        // The factory builds the copy from the source role and the submitted name and description,
        // and no name validation happens in this method.
        final Role newRole = FactoryLookup.getRoleFactory().copyRole(role, name, description);
        return toJSON(newRole);
    }

    @GET
    @Path("/{role}/actionMappings")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getRoleActionMappings(@PathParam("role") RoleParam roleParam) throws Exception {
        final Role role = roleParam.getValue();
        final JSONArray result = new JSONArray();
        // Each RoleAction becomes one object holding the action's JSON and the resource role's
        // JSON, built by new ActionResource and ResourceRoleResource instances.
        for(RoleAction roleAction : role.getActions()) {
            JSONObject actionJson = new JSONObject();
            actionJson.put("action", new ActionResource().toJSON(roleAction.getAction()));
            actionJson.put("resourceRole", new ResourceRoleResource().toJSON(roleAction.getResourceRole()));
            result.put(actionJson);
        }
        return result;
    }

    /**
     * Conditions:
     *
     * {
     *   "resourceRole" : <resourceRole>
     *   "resourceType" : <resourceType>
     *   "action"           : <action>(String)  // Use this for adding a single action
     *   OR
     *   "actions"            : [<action>, <action>] // Use this for adding many actions
     * }
     */
    @POST
    @Path("/{role}/actionMappings")
    @Produces(MediaType.TEXT_PLAIN)
    public Response addActionMapping(@PathParam("role") RoleParam roleParam, String input) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        Role role = roleParam.getValue();
        final JSONObject submittedJson = new JSONObject(input);

        String resourceRoleString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRole");
        // Stays null when the body has no "resourceRole", and that null is then passed through to
        // hasAction and addAction.
        SecurityResourceRole resourceRole = null;
        if(resourceRoleString != null) {
            resourceRole = new ResourceRoleParam(resourceRoleString).getValue();
        }

        JSONArray actionStrings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "actions");
        String actionString = JSONUtilities.getStringFromJsonObject(submittedJson, "action");
        String resourceTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceType");

        // When an "actions" array is present, any single "action" in the same body is ignored.
        if(actionStrings != null) {
            addManyActions(role, actionStrings, resourceRole, resourceTypeString);
        }
        else {
            // A single action is resolved together with the resourceType string.
            Action action = new ActionParam(actionString, resourceTypeString).getValue();
            addAction(role, action, resourceRole);
        }
        return Response.ok().build();
    }

    private void addAction(Role role, Action action, SecurityResourceRole resourceRole) {
        // The hasAction check keeps the mapping from being added twice, so re-adding an existing
        // mapping does nothing and still answers 200.
        if(!role.hasAction(action, resourceRole)) {
            role.addAction(action, resourceRole);
        }
    }

    private void addManyActions(Role role, JSONArray actionNames, SecurityResourceRole resourceRole, String resourceTypeString)
    throws WebApplicationException, JSONException {
        // If any name fails to resolve, the exception ends the loop, and the names before it have
        // already been passed to addAction.
        for(int i=0; i<actionNames.length(); i++) {
            // Each array element is cast to String, and the same resourceType is applied to every
            // name.
            Action action = new ActionParam((String) actionNames.get(i), resourceTypeString).getValue();
            addAction(role, action, resourceRole);
        }
    }

    /**
     * conditions
     *
     * option 1
     * {
     *   "action" : <action name>
     * }
     *
     * option 2
     * {
     *   "actions" : [<action name>, <action name>]
     * }
     *
     * option 3
     * {
     *   "resourceRole" : <resourceRole>
     *   "actions" : [<action name>, <action name>]
     * }
     */
    @DELETE
    @Path("/{role}/actionMappings")
    @Produces(MediaType.TEXT_PLAIN)
    public Response removeActionMapping(@PathParam("role") RoleParam roleParam, String input) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        Role role = roleParam.getValue();
        final JSONObject submittedJson = new JSONObject(input);

        String resourceRoleString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRole");
        // As in addActionMapping, stays null unless the body names a resource role.
        SecurityResourceRole resourceRole = null;
        if(resourceRoleString != null) {
            resourceRole = new ResourceRoleParam(resourceRoleString).getValue();
        }

        JSONArray actionStrings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "actions");
        String actionString = JSONUtilities.getStringFromJsonObject(submittedJson, "action");
        String resourceTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceType");

        // When an "actions" array is present, the single "action" key is ignored.
        if(actionStrings != null) {
            removeManyActions(role, actionStrings, resourceRole);
        }
        else {
            // A single action is resolved with the resourceType string, just as when one is added.
            Action action = new ActionParam(actionString, resourceTypeString).getValue();
            removeAction(role, action, resourceRole);
        }
        return Response.ok().build();
    }

    private void removeAction(Role role, Action action, SecurityResourceRole resourceRole) {
        // Removing a mapping the role lacks does nothing, and the endpoint still answers 200.
        if(role.hasAction(action, resourceRole)) {
            role.removeAction(action, resourceRole);
        }
    }

    private void removeManyActions(Role role, JSONArray actionNames, SecurityResourceRole resourceRole)
    throws WebApplicationException, JSONException {
        for(int i=0; i<actionNames.length(); i++) {
            // Names are resolved with the one-argument ActionParam constructor, so the body's
            // resourceType plays no part in the array form of removal.
            Action action = new ActionParam(actionNames.getString(i)).getValue();
            removeAction(role, action, resourceRole);
        }
    }

}

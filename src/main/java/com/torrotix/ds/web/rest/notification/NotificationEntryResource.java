/*
 * REST endpoints under /notification/notificationEntry that list template names, save a
 * notification entry and delete one. Saving checks the "Settings Tab" action and resolves the
 * resource type, optional resource role and role through the param classes. It then either edits
 * the entry named by existingId or creates one in the scheme named by notificationSchemeId, sets
 * its template and returns it through toJSON. The static toJSON is also used by
 * NotificationSchemeResource, and it looks up role and resource role names so the client receives
 * display names alongside ids. Persistence goes through the NotificationFactory from
 * FactoryLookup, fetched anew on each call.
 */
package com.torrotix.ds.web.rest.notification;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.resourcetype.ResourceTypeParam;
import com.torrotix.security.rest.role.RoleParam;

import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/notification/notificationEntry")
public class NotificationEntryResource {

    
    @Context
    UriInfo uriInfo;
    
    /**
     * Used only for template names; the no-arg constructor takes the shared instance, while the
     * other constructor lets a caller pass a different config.
     */
    private final NotificationConfig notificationConfig;
    
    
    public static JSONObject toJSON(NotificationEntry notificationEntry) throws Exception {
        JSONObject notificationEntryJsonObject = new JSONObject();
        notificationEntryJsonObject.put("id", notificationEntry.getId());
        SecurityResourceType resourceType = notificationEntry.getResourceType();
        // Declared outside the if so the Standard-role fallback further down can tell whether the
        // entry has a resource type.
        String resourceTypeName = null;
        if (resourceType != null) {
            resourceTypeName = resourceType.getName();
            notificationEntryJsonObject.put("resourceTypeName", resourceTypeName);
        }
        notificationEntryJsonObject.put("roleId", notificationEntry.getRoleId());
        notificationEntryJsonObject.put("type", notificationEntry.getType());
        notificationEntryJsonObject.put("resourceRoleId", notificationEntry.getResourceRoleId());
        notificationEntryJsonObject.put("templateName", notificationEntry.getTemplateName());
        
        // extra pieces of info like role name need to be looked up.
        Role role = FactoryLookup.getRoleFactory().getRoleById(notificationEntry.getRoleId());
        // An unknown role id leaves roleName out of the output instead of failing.
        if (role != null) {
            notificationEntryJsonObject.put("roleName", role.getName());
        }

        ResourceRoleFactory resourceRoleFactory = FactoryLookup.getResourceRoleFactory();
        String resRoleId = notificationEntry.getResourceRoleId();
        SecurityResourceRole resourceRole = null;
        if (resRoleId != null) {
            
            resourceRole = resourceRoleFactory.getResourceRoleById(resRoleId);
            if (resourceRole != null) {
                notificationEntryJsonObject.put("resourceRoleName", resourceRole.getName());
            }
        }
        // If there is a resource type, and no resourceRoleId, that means its the Standard resource role so add that name.
        else {
            if (resourceTypeName != null) {
                // For a type named "Foo", this produces "Standard %s" formatted with "Foo" through
                // TranslateUtil.
                notificationEntryJsonObject.put("resourceRoleName", TranslateUtil.i18n("Standard %s", resourceTypeName));
            }
        }
        
        return notificationEntryJsonObject;
    }

    
    public NotificationEntryResource() { this(NotificationConfig.getInstance()); }
    
    public NotificationEntryResource(NotificationConfig notificationConfig) {
        this.notificationConfig = notificationConfig;
    }
    
    
    @GET
    @Path("/templateNames")
    @Produces("application/json")
    public JSONArray getTemplateNames() {
        // Sorting ignores case, so "b" follows "A"; the names are collected directly into a
        // JSONArray.
        return this.notificationConfig.getTemplateLoader()
            .getTemplateNames()
            .stream()
            .sorted(String.CASE_INSENSITIVE_ORDER)
            .collect(JSONUtilities.arrayCollector());
    }
    
    @PUT
    @Produces("application/json")
    public JSONObject saveNotificationEntry(String input) throws Exception {
        // The permission check runs before the input is parsed or anything is changed.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        JSONObject submittedJson = new JSONObject(input);
        
        String resourceTypeName = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceTypeName");
        SecurityResourceType resourceType =new ResourceTypeParam(resourceTypeName).getValue();
        
        // Resource role can be blank, which means it's a standard role type.
        String resourceRoleString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRoleId");
        
        // An empty string skips the role-to-type match, and the empty value is stored on the entry
        // as it is.
        if (!resourceRoleString.equals("")) {
            SecurityResourceRole resourceRole = new ResourceRoleParam(resourceRoleString).getValue();
            
            // check to make sure that they match
            if (resourceRole.getResourceType() != resourceType) {
                throw new TranslatableException("Resource Type: %s did not contain given Resource Role: %s", 
                        resourceType.getName(), resourceRole.getName());
            }
        }
        
        String roleString = JSONUtilities.getStringFromJsonObject(submittedJson, "roleId");
        Role role = new RoleParam(roleString).getValue();
        NotificationEntry.NotificationEntryType type = JSONUtilities.getEnumFromJsonObject(submittedJson,
                NotificationEntry.NotificationEntryType.class, "type");
        String templateName = JSONUtilities.getStringFromJsonObject(submittedJson, "templateName");
        
        // When existingId is present, the entry is updated; otherwise a new entry is created in
        // the scheme given by notificationSchemeId.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        NotificationEntry notificationEntry;
        if (existingId != null) {
            // An update leaves the entry's scheme as it was; only type, resource type, resource
            // role and role are overwritten.
            notificationEntry = getNotificationFactory().getNotificationEntryForId(existingId);
            notificationEntry.setResourceTypeId(resourceType.getId());
            notificationEntry.setResourceRoleId(resourceRoleString);
            notificationEntry.setRoleId(role.getId());
            notificationEntry.setType(type);
        } else {
            UUID notificationSchemeId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "notificationSchemeId");
            if (notificationSchemeId == null) {
                // Raised before any factory call, so a request with neither id changes nothing.
                throw new TranslatableException("Either notificationSchemeId or existingId must be provided.");
            }
            NotificationScheme notificationScheme = getNotificationFactory().getNotificationSchemeForId(notificationSchemeId);
            notificationEntry = getNotificationFactory().createNotificationEntry(
                    notificationScheme,
                    type,
                    resourceType.getId(),
                    resourceRoleString,
                    role.getId());
        }
        // The template name is applied on both paths, after the entry is created or updated.
        notificationEntry.setTemplateName(templateName);
        // The reply is built from the saved entry, so it includes the looked-up role and resource
        // role names.
        return toJSON(notificationEntry);
    }
    
    @DELETE
    @Path("/{notificationEntryId}")
    @Produces("application/json")
    public JSONObject deleteNotificationEntry(@PathParam("notificationEntryId") UUID notificationEntryId) {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        // The entry is looked up first so the factory deletes the loaded object rather than a bare
        // id.
        NotificationEntry notificationEntry = getNotificationFactory().getNotificationEntryForId(notificationEntryId);
        getNotificationFactory().deleteNotificationEntry(notificationEntry);
        // An empty object is the success reply.
        return new JSONObject();
    }

    private NotificationFactory getNotificationFactory() {
        return FactoryLookup.getNotificationFactory();
    }
    
}

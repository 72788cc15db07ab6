/*
 * Serves deployment statuses as JSON under deploy/status. It lists the version, inventory and
 * snapshot kinds, fetches one by UUID, creates or updates one, and deletes one by setting its
 * ghosted date. getBasicJSON drives normal rendering through the inherited toJSON, adding the
 * resolved role name and a shouldLocalize flag. getExportJSON is leaner, with no id or flag and
 * with trimmed names. A fixed set of UUIDs marks statuses whose description is translated, and
 * saveStatus consults it so that an unchanged translated description is not stored as new text.
 */
package com.torrotix.ds.web.rest.status;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.security.Role;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("deploy/status")
public class StatusResource extends AbstractResource<Status> {
    
    // Statuses whose descriptions are translated before comparison and display
    static private Set<UUID> localizedStatuses = new HashSet<UUID>(Arrays.asList(
        UUIDUtil.fromString("061056cc-9433-4036-ac11-b3c0b84e7018")));
    
    /**
     * Builds a fresh resource on each call. The GET endpoints render through such an instance
     * instead of the one serving the request.
     */
    public static StatusResource getInstance() {
        return new StatusResource();
    }
    
    @Override
    protected JSONObject getBasicJSON(Status status) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", status.getId());
        result.put("type", status.getType());
        result.put("name", status.getName());
        result.put("description", status.getDescription());
        result.put("deleted", status.isDeleted());
        result.put("color", status.getColor());
        result.put("unique", status.isUnique());
        result.put("roleId", status.getRoleId());
        // Tells the client whether to translate the description, using the same UUID set that
        // saveStatus checks.
        result.put("shouldLocalize", localizedStatuses.contains(status.getId()));
        
        Role role = null;
        // The role lookup is skipped for a null roleId, and roleName is left out when no role is
        // found, so clients must treat it as optional.
        if (status.getRoleId() != null) {
            role = FactoryLookup.getRoleFactory().getRoleById(status.getRoleId());
        }
        if (role != null) {
            result.put("roleName", role.getName());
        }
        
        return result;
    }
    
    @Override
    protected JSONObject getExportJSON(Status status) throws Exception {
        // Unlike the basic form, the export leaves out id and shouldLocalize. It also trims name
        // and role name, turning null into an empty string.
        JSONObject result = new JSONObject();
        result.put("type", status.getType());
        result.put("name", StringUtils.trimToEmpty(status.getName()));
        result.put("description", status.getDescription());
        result.put("deleted", status.isDeleted());
        result.put("color", status.getColor());
        result.put("unique", status.isUnique());
        result.put("roleId", status.getRoleId());
        
        Role role = null;
        if (status.getRoleId() != null) {
            role = FactoryLookup.getRoleFactory().getRoleById(status.getRoleId());
        }
        if (role != null) {
            result.put("roleName", StringUtils.trimToEmpty(role.getName()));
        }
        
        return result;
    }

    @GET
    @Path("versionStatuses")
    @Produces({ MediaType.APPLICATION_JSON })
    public JSONArray getVersionStatuses() throws Exception {
        // None of the GET endpoints asserts a permission, unlike saving and deleting.
        List<Status> versionStatusList = getStatusFactory().getVersionStatuses();

        return getInstance().toJSON(versionStatusList);
    }
    
    @GET
    @Path("inventoryStatuses")
    @Produces({ MediaType.APPLICATION_JSON })
    public JSONArray getInventoryStatuses() throws Exception {
        List<Status> inventoryStatusList = getStatusFactory().getInventoryStatuses();

        return getInstance().toJSON(inventoryStatusList);
    }
    
    @GET
    @Path("snapshotStatuses")
    @Produces({ MediaType.APPLICATION_JSON })
    public JSONArray getSnapshotStatuses() throws Exception {
        List<Status> snapshotStatusList = getStatusFactory().getSnapshotStatuses();

        return getInstance().toJSON(snapshotStatusList);
    }

    @PUT
    @Produces({ MediaType.APPLICATION_JSON })
    public JSONObject saveStatus(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);

        SecuritySchemaHelper.getInstance().assertAction(
                "Manage Statuses");
        
        String color = JSONUtilities.getStringFromJsonObject(submittedJson, "color");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        // Boolean.valueOf gives true only for the text "true" in any case, and any other text,
        // including null, gives false.
        Boolean unique = Boolean.valueOf(JSONUtilities.getStringFromJsonObject(submittedJson, "unique"));
        String roleId = JSONUtilities.getStringFromJsonObject(submittedJson, "roleId");
        
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        Status result = null;
        StatusFactory factory = getStatusFactory();
        
        // A supplied existingId selects update mode. Name and type are then never read, so an
        // update cannot change them.
        if (existingId != null) {
            result = factory.getStatus(existingId);
        } else {
            String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
            Status.StatusType type = JSONUtilities.getEnumFromJsonObject(submittedJson, Status.StatusType.class, "type");
            
            Status existingStatus = null;
            // Looks for a status of the same kind and name. One that exists but is deleted does
            // not block creating a new one.
            if (type.equals(Status.StatusType.INVENTORY)) {
                existingStatus = factory.getInventoryStatus(name);
            }
            else if (type.equals(Status.StatusType.VERSION)) {
                existingStatus = factory.getVersionStatus(name);
            }
            else if (type.equals(Status.StatusType.SNAPSHOT)) {
                existingStatus = factory.getSnapshotStatus(name);
            }
            if ((existingStatus != null) && !existingStatus.isDeleted()) {
                throw new TranslatableException("Status already exists with name: %s", name);
            }

            // A new status gets the submitted type and name here. The remaining fields are applied
            // below in both create and update modes.
            result = factory.createStatus(type, name);
        }
        
        result.setColor(color);
        // For a localized status, the stored description is translated before comparing. So if the
        // stored text translates to X and the client sends X back, setDescription is skipped and
        // the stored text stays as it was.
        boolean shouldLocalize = localizedStatuses.contains(result.getId());
        String existingDescription = result.getDescription();
        if (shouldLocalize) {
            existingDescription = TranslateUtil.i18n(existingDescription);
        }
        if (!StringUtils.equals(existingDescription, description)) {
            result.setDescription(description);
        }
        // Unique and roleId are set every time, unlike the description, which is written only when
        // it differs.
        result.setUnique(unique);
        result.setRoleId(roleId);

        return toJSON(result);
    }
    
    @GET
    @Path("{status}")
    @Produces({ MediaType.APPLICATION_JSON })
    public JSONObject getStatus(@PathParam(value="status") UUID statusId) throws Exception {
        Status status = getStatusFactory().getStatus(statusId);
        
        return getInstance().toJSON(status);
    }
    
    @DELETE
    @Path("{status}")
    public void deleteStatus(@PathParam(value="status") UUID statusId) {
        SecuritySchemaHelper.getInstance().assertAction(
                "Manage Statuses");
        Status status = getStatusFactory().getStatus(statusId);
        
        // Deletion only stamps the current time as the ghosted date, and the record itself is not
        // removed here.
        status.setGhostedDate(System.currentTimeMillis());
    }
    
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
}

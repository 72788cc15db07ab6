/*
 * Provides CLI endpoints to list, view, create and delete statuses of three types: inventory,
 * version and snapshot. Listing, JSON conversion of one status, and creation are delegated to a
 * fresh StatusResource each time. Lookup of one status by name or ID goes through resolveStatus
 * and the global StatusFactory. Creation rebuilds the query parameters into a JSON body for
 * saveStatus. Deletion sets a ghosted date on the resolved status and does not remove the object.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;

import java.util.Date;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/status")
@Summary("Resources for creating and retrieving statuses.")
public class StatusCLIResource {
    
	@Context
	UriInfo uriInfo;

	public static StatusCLIResource getInstance() {
		return new StatusCLIResource();
	}
	
	@GET
    @Path("/getStatuses")
    @Produces(MediaType.APPLICATION_JSON)
	@Summary("List statuses")
	@Description("This command lists all the statuses that are associated with a specified status type.")
	public JSONArray getStatuses(@Required @Description("Status type (inventory, version, or snapshot)") @QueryParam("type") String type) throws Exception {
		// Type matching ignores case, so "Version" and "VERSION" both select version statuses. Any
		// other value throws IllegalArgumentException.
		if (type.equalsIgnoreCase("inventory")) {
			return StatusResource.getInstance().getInventoryStatuses();
		}
		else if (type.equalsIgnoreCase("version")) {
			return StatusResource.getInstance().getVersionStatuses();
		}
		else if (type.equalsIgnoreCase("snapshot")) {
			return StatusResource.getInstance().getSnapshotStatuses();
		}
		throw new IllegalArgumentException("Unexpected status type: " + type);
	}
	
	@GET
    @Path("/getStatus")
    @Produces(MediaType.APPLICATION_JSON)
	@Summary("Get information about a status")
	public JSONObject getStatus(
			@Description("Type of status (inventory, version, or snapshot); this parameter is required you specify the name of the status instead of the ID") @QueryParam("type") String typeString,
			@Required @Description("Name or ID of the status") @QueryParam("status")  String statusString) throws Exception {
		// When an ID is given, the type may be omitted. When a name is given, the type selects
		// which factory lookup is used.
		Status status = resolveStatus(typeString, statusString);
		return StatusResource.getInstance().toJSON(status, JSONOutputType.ALL);
	}
	
	@DELETE
    @Produces(MediaType.APPLICATION_JSON)
	@Summary("Delete a status")
	public void deleteStatus(
			@Description("Type of status (inventory, version, or snapshot); this parameter is required you specify the name of the status instead of the ID") @QueryParam("type") String typeString,
			@Required @Description("Name or ID of the status") @QueryParam("status") String statusString) {
		SecuritySchemaHelper.getInstance().assertAction("Manage Statuses");
		Status status = resolveStatus(typeString, statusString);
		// Stamps the current time in epoch milliseconds as the ghosted date, and the status object
		// itself is kept.
		status.setGhostedDate(new Date().getTime());
	}
	
	@POST
	@Path("/createStatus")
    @Produces(MediaType.APPLICATION_JSON)
	@Summary("Create a status")
	public JSONObject createStatus(
			@Required @Description("Type of status (inventory, version, or snapshot)") @QueryParam("type") String typeString,
			@Required @Description("Name of the new status") @QueryParam("status") String statusString,
			@Description("Color of the new status (HTML color strings or valid color names) (Optional)") @QueryParam("color") String color, 
			@Description("Description of the new status (Optional)") @QueryParam("description") String description,
			@Description("Specify true to make this status unique (Optional)") @QueryParam("unique") String unique) throws Exception {
		
		JSONObject statusJson = new JSONObject();
		statusJson.put("name", statusString);
		statusJson.put("type", typeString);
		statusJson.put("color", color);
		statusJson.put("description", description);
		// Boolean.valueOf returns true only for "true" in any letter case. A missing value or
		// "yes" becomes false.
		statusJson.put("unique", Boolean.valueOf(unique).booleanValue());
		
		return StatusResource.getInstance().saveStatus(statusJson.toString());
	}

	protected Status resolveStatus(String typeString, String statusString) {
		// A status string that parses as a UUID is tried as an ID first. If no status has that ID,
		// the same string falls through to the lookup by name.
		UUID id = JSONUtilities.attemptUUIDConversion(statusString);
		Status status = null;
		if (id != null) {
			status = getStatusFactory().getStatus(id);
		}
		// Reached when the string was not a UUID or no status has that ID. A type other than the
		// three known ones leaves status null.
		if (status == null && typeString != null) {
			if (typeString.equalsIgnoreCase("inventory")) {
				status = getStatusFactory().getInventoryStatus(statusString);
			}
			else if (typeString.equalsIgnoreCase("version")) {
				status = getStatusFactory().getVersionStatus(statusString);
			}
			else if (typeString.equalsIgnoreCase("snapshot")) {
                status = getStatusFactory().getSnapshotStatus(statusString);
            }
		}
		// Both lookups failed, and the message names the type and the string, for example "No
		// status found for version / Approved".
		if (status == null) {
			throw new IllegalArgumentException("No status found for " + typeString + " / " + statusString);
		}
		return status;
	}
	
	
	/**
	 * Looked up on every call instead of being cached in a field.
	 */
	private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
	}
}

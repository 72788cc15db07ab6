/*
 * REST endpoints under /notification/notificationScheme that list, read, save and delete
 * notification schemes and list a scheme's entries. Schemes are serialized as id, translated name
 * and description, and entries through NotificationEntryResource.toJSON. Saving goes through
 * importNotificationScheme, which tries the id first, then the name, and only then creates a
 * scheme, so repeating an import updates rather than duplicates. All persistence uses one
 * NotificationFactory fixed at construction. Listing and reading schemes call no assertAction,
 * while listing entries, saving and deleting require "Manage Notification Schemes".
 */
package com.torrotix.ds.web.rest.notification;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;

import java.util.List;
import java.util.Objects;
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

@Path("/notification/notificationScheme")
public class NotificationSchemeResource {

    /**
     * These keys are shared by toJSON and importNotificationScheme, so the output of one uses the
     * field names the other reads.
     */
    private static final String DESCRIPTION = "description";
    private static final String NAME = "name";
    private static final String ID = "id";
    
    private final NotificationFactory notFact;
    
    @Context
    UriInfo uriInfo;
    
    public static JSONObject toJSON(NotificationScheme notificationScheme) throws Exception {
        JSONObject notificationSchemeJsonObject = new JSONObject();
        notificationSchemeJsonObject.put(ID, notificationScheme.getId());
        // The stored name is passed through TranslateUtil, so the returned name can differ from
        // the value that was saved.
        notificationSchemeJsonObject.put(NAME, TranslateUtil.getInstance().getValue(notificationScheme.getName()));
        notificationSchemeJsonObject.put(DESCRIPTION, notificationScheme.getDescription());
        return notificationSchemeJsonObject;
    }
    
    public NotificationSchemeResource() { 
        this(FactoryLookup.getNotificationFactory());
    }
    
    /**
     * Package-private so a factory can be passed in directly; a null factory fails here at
     * construction rather than on the first request.
     */
    NotificationSchemeResource(NotificationFactory notFact) {
        this.notFact = Objects.requireNonNull(notFact);
    }
    
    @GET
    @Produces("application/json")
    public JSONArray getNotificationSchemes() throws Exception {
        JSONArray notificationSchemeJsonArray = new JSONArray();
        // Schemes are converted in the order the factory returns them; no schemes yields an empty
        // array.
        List<NotificationScheme> notificationSchemes = getNotificationFactory().getAllNotificationSchemes();
        for (NotificationScheme notificationScheme : notificationSchemes) {
            notificationSchemeJsonArray.put(toJSON(notificationScheme));
        }
        return notificationSchemeJsonArray;
    }
    
    @GET
    @Path("/{notificationSchemeId}")
    @Produces("application/json")
    public JSONObject getNotificationScheme(@PathParam("notificationSchemeId") UUID notificationSchemeId) throws Exception {
        NotificationScheme notificationScheme = getNotificationFactory().getNotificationSchemeForId(notificationSchemeId);
        return toJSON(notificationScheme);
    }
    
    @GET
    @Path("/{notificationSchemeId}/entries")
    @Produces("application/json")
    public JSONArray getNotificationSchemeEntries(@PathParam("notificationSchemeId") UUID notificationSchemeId) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Manage Notification Schemes");
        NotificationScheme notificationScheme = getNotificationFactory().getNotificationSchemeForId(notificationSchemeId);
        // The entries come from the scheme object itself rather than from a separate factory
        // query.
        List<NotificationEntry> entries = notificationScheme.getNotificationEntryList();
        // convert to json
        JSONArray notificationEntryJsonArray = new JSONArray();
        for (NotificationEntry entry : entries) {
            notificationEntryJsonArray.put(NotificationEntryResource.toJSON(entry));
        }
        return notificationEntryJsonArray;
    }
    
    @PUT
    @Produces("application/json")
    public JSONObject saveNotificationScheme(String input) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Manage Notification Schemes");
        JSONObject submittedJson = new JSONObject(input);
        // The reply is built from the scheme that was found or created, with its id filled in.
        NotificationScheme notificationScheme = importNotificationScheme(submittedJson);
        return toJSON(notificationScheme);
    }
    
    @DELETE
    @Path("/{notificationSchemeId}")
    @Produces("application/json")
    public JSONObject deleteNotificationScheme(@PathParam("notificationSchemeId") UUID notificationSchemeId) {
        SecuritySchemaHelper.getInstance().assertAction("Manage Notification Schemes");
        NotificationScheme notificationScheme = getNotificationFactory().getNotificationSchemeForId(notificationSchemeId);
        getNotificationFactory().deleteNotificationScheme(notificationScheme);
        return new JSONObject();
    }

    public NotificationScheme importNotificationScheme(JSONObject submittedJson) {
        // Example: with id X and name N, if X exists that scheme is renamed to N; if X is unknown,
        // a scheme named N is looked up, and if none exists, a new scheme N is created.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, ID);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, NAME);
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, DESCRIPTION);
        
        NotificationScheme notificationScheme = null;
        if (existingId != null) {
            // Only IllegalArgumentException is caught; any other failure from the lookup or from
            // setName reaches the caller.
            try {
                notificationScheme = getNotificationFactory().getNotificationSchemeForId(existingId);
                notificationScheme.setName(name);
            }
            catch (IllegalArgumentException e) {
                // desired object not found; fall back to lookup by name.
            }
        }
        if (notificationScheme == null) {
            notificationScheme = getNotificationFactory().getNotificationSchemeForName(name);
        }
        // Creation happens only when neither the id nor the name matched, which keeps names from
        // being duplicated through import.
        if (notificationScheme == null) {
            notificationScheme = getNotificationFactory().createNotificationScheme(name);
        }
        // The description is set on all three paths; the name is set explicitly only on the id
        // path, because the other two paths already match or carry it.
        notificationScheme.setDescription(description);
        return notificationScheme;
    }
    
    private NotificationFactory getNotificationFactory() {
        // Returns the factory fixed at construction, so it can be replaced in one place.
        return this.notFact;
    }
    
}

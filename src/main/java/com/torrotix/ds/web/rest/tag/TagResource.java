/*
 * Serves a REST API under /tag for listing, looking up, creating, updating, applying and removing
 * tags on Resources, Agents, Components, ComponentTemplates, Applications and
 * ApplicationTemplates. Most object-level calls share one path: a JSON body's "ids" array goes to
 * getIds, which parses UUIDs, then to getTaggables/getTaggable, which resolve each UUID through
 * the factory for the object type in the URL. The tag set on each resolved object is then read or
 * changed. Tags themselves come from TagFactory through FactoryLookup. Wherever a tag is given by
 * name, an existing tag with that type and name is reused before a new one is created, so the pair
 * acts as the tag's natural key.
 */
package com.torrotix.ds.web.rest.tag;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.tag.Taggable;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.cli.rest.deploy.TagCLIResource;
import com.torrotix.ds.web.param.tag.TagParam;
import com.torrotix.ds.web.util.DeployTableFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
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

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Tag endpoint rooted at /tag; the class inherits response building (toJSON, toResponse) and
 * per-object security handling from AbstractResource.
 */
@Path("/tag")
public class TagResource extends AbstractResource<Tag> {
    /**
     * JSON keys shared by the request bodies, the export format and the import methods; changing
     * one changes the wire format for all of them.
     */
    static final String TAG_ID = "id"; 
    /**
     * Key of the JSON array holding the UUID strings of the objects to tag, untag or inspect.
     */
    static final String TAGGABLE_IDS = "ids";
    static final String TAG_NAME = "name";
    static final String TAG_COLOR = "color";
    static final String TAG_DESCRIPTION = "description";
    static final String OBJECT_TYPE = "objectType";
    @Context
    UriInfo uriInfo;

    @Override
    protected JSONObject getBasicJSON(final Tag target) throws Exception {
        // Basic JSON is whatever TagCLIResource builds for the tag, so this resource and that one
        // render a tag the same way; a new TagCLIResource is made on every call.
        return new TagCLIResource().getBasicJSON(target);
    }

    @Override
    protected JSONObject getExportJSON(final Tag target) throws Exception {
        // Export carries type, name, description and color but no id, because fromJSON and
        // importTag find tags again by type and name. A null name is written as an empty string,
        // and surrounding spaces are trimmed.
        JSONObject tagJSONObject = new JSONObject();
        tagJSONObject.put(OBJECT_TYPE, target.getObjectTypeName());
        tagJSONObject.put(TAG_NAME, StringUtils.trimToEmpty(target.getName()));
        tagJSONObject.put(TAG_DESCRIPTION, target.getDescription());
        tagJSONObject.put(TAG_COLOR, target.getColor());
        return tagJSONObject;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTags(
            @Context final HttpServletRequest request,
            @Context final UriInfo uriInfo) throws Exception {
        // The filter is built from the request and its URI, and both the result rows and the
        // output types for the response come from it.
        DeployTableFilter<Tag> filter =
                new DeployTableFilter<Tag>(uriInfo, request, Tag.class);
        return toResponse(filter.getResult(),filter.getRequestedOutputTypes());
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/type/{objectType}" + "/name/{tagName}")
    public JSONObject getTagForTypeAndName(
            @PathParam("objectType") final String objectType,
            @PathParam("tagName") final String tagName) throws Exception {
        // Null means no tag of that type has that exact name; the error message takes the name
        // first and then the type.
        Tag result = getTagFactory().getTagForName(objectType, tagName);
        if (result == null) {
            throw new TranslatableException(
                    "Tag with name %s of type %s does not exist!", tagName,
                    objectType);
        }

        return toJSON(result, JSONOutputType.BASIC);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/type/{objectType}")
    public JSONArray getActiveTagsForType(
            @PathParam("objectType") final String objectType,
            @QueryParam("name") String filterString) throws Exception {
        List<Tag> tags = filterTagsForTypeLikeName(objectType, filterString);
        return toJSON(tags, JSONOutputType.BASIC);
    }

    /**
     * Turns a user search into a prefix LIKE pattern, for example "web" gives "web%", "a*b" gives
     * "a%b%", and null gives "%", which matches every tag of the type.
     */
    private List<Tag> filterTagsForTypeLikeName(String objectType, String filterString) {
        if (filterString == null) {
            filterString = "";
        }
        else {
            // A backslash-star is first reduced to a plain star, so on the next line it becomes a
            // wildcard as well.
            filterString = filterString.replace("\\*", "*");
            filterString = filterString.replace('*', '%');
        }

        // A pattern that already ends in % is left alone, so "web*" stays "web%" and never becomes
        // "web%%".
        if (!filterString.endsWith("%")) {
            filterString = filterString + "%";
        }

        List<Tag> allTags = getTagFactory()
                .getTagsForTypeLikeName(objectType, filterString);
        // Gives the caller its own mutable list, which getUnappliedTagsForObject then shrinks in
        // place with removeAll.
        List<Tag> tags = new ArrayList<Tag>();
        for (Tag tag : allTags) {
            tags.add(tag);
        }
        return tags;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{tagId}")
    public JSONObject getTag(@PathParam("tagId") final TagParam tagParam) throws Exception {

        // The Tag is resolved from the path id by TagParam and returned in basic form.
        Tag result = tagParam.getValue();
        return toJSON(result, JSONOutputType.BASIC);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{objectType}/{objectId}")
    public JSONArray getTagsForObject(
            @PathParam("objectType") final String objectType,
            @PathParam("objectId") final UUID objectId) throws Exception {
        // An unrecognized objectType fails here with "Bad object type" before any tags are read.
        Taggable taggable = getTaggable(objectId, objectType);
        return toJSON(taggable.getTags(), JSONOutputType.BASIC);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{objectType}/{objectId}/unapplied")
    public JSONArray getUnappliedTagsForObject(
            @PathParam("objectType") final String objectType,
            @PathParam("objectId") final UUID objectId,
            @QueryParam("name") String filterString) throws Exception {
        Taggable taggable = getTaggable(objectId, objectType);
        Set<Tag> appliedTags = taggable.getTags();
        // Candidates are the tags of the same type whose names match the prefix pattern.
        // Subtracting the applied set relies on Tag equality, so tags of x, y, z minus applied {y}
        // returns x and z.
        List<Tag> filteredTags = filterTagsForTypeLikeName(objectType, filterString);
        filteredTags.removeAll(appliedTags);
        return toJSON(filteredTags, JSONOutputType.BASIC);
    }

    @PUT
    @Path("{objectType}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void addTag(
            @PathParam("objectType") final String objectType,
            final String input) throws JSONException {
        // Expected body: {"ids": [...], "name": ..., "color": ..., "description": ...}; color and
        // description matter only if the tag has to be created.
        JSONObject submittedJson = new JSONObject(input);
        JSONArray idsJson = JSONUtilities.getJsonArrayFromJsonObject(
            submittedJson, TAGGABLE_IDS);
        List<UUID> ids = getIds(idsJson);
        String name = JSONUtilities.getStringFromJsonObject(
            submittedJson, TAG_NAME);
        String color = JSONUtilities.getStringFromJsonObject(
            submittedJson, TAG_COLOR);
        String description = JSONUtilities.getStringFromJsonObject(
            submittedJson, TAG_DESCRIPTION);

        // The tag is found or created once, before any object is resolved, and the same instance
        // is applied to every object.
        final Tag tag = restoreOrCreateTag(name, objectType, description, color);
        List<Taggable> taggables = getTaggables(ids, objectType);
        tryAllWithSecurityException(taggables, taggable -> {
            Set<Tag> directTags = taggable.getTags();
            // Objects that already carry the tag are skipped without a permission check. Only
            // objects that would change must pass "Edit Basic Settings", and only if they are
            // UDSecured; other taggables are changed with no check here.
            if (!directTags.contains(tag)) {
                if (taggable instanceof UDSecured) {
                    final UDSecured secured = (UDSecured) taggable;
                    secured.assertAction("Edit Basic Settings");
                }
                taggable.addTag(tag);
            }
        });
    }

    @DELETE
    @Path("{objectType}/{tagId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void removeTag(
            @PathParam("objectType") final String objectType,
            @PathParam("tagId") final TagParam tagParam,
            final String input) throws JSONException {

        // The tag comes from the path id; the body only needs the "ids" array of objects to untag.
        final Tag tag = tagParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        JSONArray idsJson = JSONUtilities.getJsonArrayFromJsonObject(
            submittedJson, TAGGABLE_IDS);
        List<UUID> ids = getIds(idsJson);
        List<Taggable> taggables = getTaggables(ids, objectType);
        tryAllWithSecurityException(taggables, taggable -> {
            Set<Tag> directTags = taggable.getTags();
            // As in addTag, an object that lacks the tag is neither checked nor changed, so
            // repeating a removal has no further effect.
            if (directTags.contains(tag)) {
                if (taggable instanceof UDSecured) {
                    final UDSecured secured = (UDSecured) taggable;
                    secured.assertAction("Edit Basic Settings");
                }
                taggable.removeTag(tag);
            }
        });
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveTag(String input) throws Exception {
        // Without "existingId" a new tag is created; with it, the caller must hold "Manage Tags"
        // and that tag's name, color and description are replaced.
        JSONObject submittedJson = new JSONObject(input);
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(
            submittedJson, "existingId");
        // getString throws JSONException if objectType, name or color is missing, while optString
        // lets description be absent and default to null.
        String objectType = submittedJson.getString(OBJECT_TYPE);
        String name = submittedJson.getString(TAG_NAME);
        String color = submittedJson.getString(TAG_COLOR);
        String description = submittedJson.optString(TAG_DESCRIPTION, null);

        Tag tag;
        if (existingId == null) {
            tag = getTagFactory().createTag(
                objectType, name, color, description);
        }
        else {
            SecuritySchemaHelper.getInstance().assertAction("Manage Tags");
            tag = getTagFactory().getTagForId(existingId);
            getTagFactory().updateTag(tag, name, color, description);
        }

        // Returns the saved tag using toJSON's default output type rather than BASIC.
        return toJSON(tag);
    }

    /**
     * POST because the id list travels in the body. The result is the union of tags across all
     * given objects, for example {x,y} and {y,z} give {x,y,z}.
     */
    @POST
    @Path("/{objectType}/unique")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getUniqueTagsForTaggables(
            @PathParam("objectType") final String objectType,
            final String input
            ) throws Exception {

        JSONObject json = new JSONObject(input);
        JSONArray jsonIds = JSONUtilities.getJsonArrayFromJsonObject(
            json, TAGGABLE_IDS);
        List<UUID> ids = getIds(jsonIds);
        List<Taggable> taggables = getTaggables(ids, objectType);
        // The HashSet keeps a tag shared by several objects only once; as a result the output
        // order is not defined.
        Set<Tag> uniqueTags = new HashSet<Tag>();
        for (Taggable taggable : taggables) {
            uniqueTags.addAll(taggable.getTags());
        }
        return toJSON(uniqueTags, JSONOutputType.BASIC);
    }

    /**
     * Keeps the order of the ids; a bad objectType makes the whole call fail before any object is
     * changed.
     */
    private List<Taggable> getTaggables(List<UUID> ids, String objectType) {
        List<Taggable> result = new ArrayList<Taggable>();
        for (UUID id : ids) {
            result.add(getTaggable(id, objectType));
        }
        return result;
    }

    /**
     * objectType must match one of these names exactly, case included. Whatever the chosen factory
     * returns for the id is passed back as it is.
     */
    private Taggable getTaggable(UUID id, String objectType) {
        Taggable result = null;
        if ("Resource".equals(objectType)){
            result = getResourceFactory().getResourceForId(id);
        }
        else if("Agent".equals(objectType)){
            result = getAgentFactory().getAgentForId(id);
        }
        else if ("Component".equals(objectType)){
            result =  getComponentFactory().getComponentForId(id);
        }
        else if ("ComponentTemplate".equals(objectType)) {
            result = getComponentTemplateFactory()
                    .getComponentTemplateForId(id);
        }
        else if ("Application".equals(objectType)){
            result = getApplicationFactory().getApplicationForId(id);
        }
        else if ("ApplicationTemplate".equals(objectType)){
            result = getApplicationTemplateFactory().getApplicationTemplateById((id));
        }
        else {
            throw new TranslatableException("Bad object type");
        }
        return result;
    }

    /**
     * Each entry must be a UUID string for UUIDUtil.fromString. An empty array gives an empty
     * list, so add and remove then change nothing.
     */
    private List<UUID> getIds(JSONArray idstrings) throws JSONException {
        List<UUID> result = new ArrayList<UUID>();
        for (int i = 0; i < idstrings.length(); i++) {
            String id = idstrings.getString(i);
            result.add(UUIDUtil.fromString(id));
        }
        return result;
    }

    // restore, if it exists, or create a new tag of the supplied name.
    private Tag restoreOrCreateTag(String name, String objectType, String descr, String color) {
        Tag tag = getTagFactory().getTagForName(objectType, name);
        if (tag == null) {
            // Description and color apply only to a new tag; an existing tag is returned with its
            // stored values unchanged.
            tag = getTagFactory().createTag(objectType, name, color, descr);
        }
        return tag;
    }

    @Override
    public Tag restore(Object id) {
        // Only UUID ids are accepted; any other id type raises IllegalArgumentException naming its
        // class.
        if (id instanceof UUID) {
            Tag result = getTagFactory().getTagForId((UUID) id);
            return result;
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id
                    .getClass());
        }
    }

    /**
     * Reuses the tag with the same type and name. Color and description are read only when a new
     * tag has to be created, so they never update an existing one.
     */
    public Tag fromJSON(JSONObject json) {
        String name = JSONUtilities.getStringFromJsonObject(json, TAG_NAME);
        String objectType = JSONUtilities.getStringFromJsonObject(json,
                OBJECT_TYPE);

        Tag result = getTagFactory().getTagForName(objectType, name);
        if (result == null) {
            String color = JSONUtilities.getStringFromJsonObject(json,
                    TAG_COLOR);
            String description = JSONUtilities.getStringFromJsonObject(json,
                    TAG_DESCRIPTION);
            result = getTagFactory().createTag(
                    objectType, name, color, description);
        }
        return result;
    }

    /**
     * Unlike fromJSON, an empty name or type gives null instead of a lookup, and an existing tag
     * gets its color and description overwritten with the imported values.
     */
    public Tag importTag(JSONObject tagJson) {
        String tagType = JSONUtilities.getStringFromJsonObject(tagJson,
                OBJECT_TYPE);
        String tagName = JSONUtilities.getStringFromJsonObject(tagJson,
                TAG_NAME);
        String tagDescr = JSONUtilities.getStringFromJsonObject(tagJson,
                TAG_DESCRIPTION);
        String tagColor = JSONUtilities.getStringFromJsonObject(tagJson,
                TAG_COLOR);

        // StringUtils.isEmpty is true for null and for "", so a tag exported with a null name
        // (written as "") is skipped here.
        if (StringUtils.isEmpty(tagName) || StringUtils.isEmpty(tagType)) {
            return null;
        } else {
            Tag tag = getTagFactory().getTagForName(tagType, tagName);
            if (tag == null) {
                tag = getTagFactory().createTag(tagType, tagName, tagColor,
                        tagDescr);
            }
            else {
                tag.setColor(tagColor);
                tag.setDescription(tagDescr);
            }

            return tag;
        }
    }



    /**
     * Each helper asks FactoryLookup on every call, and no factory is kept in a field.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }

    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

}

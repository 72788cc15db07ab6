/*
 * Lists the tags defined for one object type as a JSON array for the command line client.
 * getTagsForType asks the tag factory for every tag of that type, and getBasicJSON turns each tag
 * into a flat object.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/tags")
@Summary("Resources for listing tags.")
public class TagCLIResource {

    /**
     * JSON keys used by getBasicJSON; OBJECT_TYPE also names the query parameter of
     * getTagsForType.
     */
    static final String TAG_ID = "id";

    static final String TAGGABLE_IDS = "ids";

    static final String TAG_NAME = "name";

    static final String TAG_COLOR = "color";

    static final String TAG_DESCRIPTION = "description";

    static final String OBJECT_TYPE = "objectType";

    @Context
    UriInfo uriInfo;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get the Tags for an object type.")
    @Description("This command returns a JSON array containing all active tags for the given object type.")
    public JSONArray getTagsForType(
            @Required
            @Description("Object type for the tags. e.g. Agent, Application, ApplicationTemplate, Component, ComponentTemplate, Resource")
            @QueryParam(value = OBJECT_TYPE)
            String objectType) throws Exception {
        // '%' is the SQL LIKE wildcard, so passing it alone as the name pattern matches every tag
        // name for the type.
        final List<Tag> tags = getTagFactory().getTagsForTypeLikeName(objectType, "%");
        final JSONArray result = new JSONArray();

        // The output keeps the order in which the factory returns the tags; if no tags match, the
        // array is empty.
        for (final Tag tag : tags) {
            result.put(getBasicJSON(tag));
        }

        return result;
    }

    /**
     * Looked up on each call instead of being cached in a field.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    @SuppressWarnings("boxing")
    public JSONObject getBasicJSON(Tag target) throws Exception {
        final JSONObject result = new JSONObject();
        result.put(TAG_ID, target.getId());
        result.put(TAG_NAME, target.getName());
        result.put(TAG_COLOR, target.getColor());
        result.put(TAG_DESCRIPTION, target.getDescription());
        result.put(OBJECT_TYPE, target.getObjectTypeName());
        return result;
    }
}

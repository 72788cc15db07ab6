/*
 * Exposes webhook templates over a JSON REST API for listing, reading, creating, updating and
 * deleting them, plus an import method that other code can call with an already parsed JSON
 * object. Create and update both go through saveWebhookTemplate. It takes the update path when the
 * JSON carries an "id"; otherwise it builds a security resource from the team mappings and creates
 * a new template. Output comes from the three JSON overrides, which the inherited toJSON combines
 * for the requested output type. The static templates describe the request bodies the create and
 * update endpoints expect.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplateFactory;
import com.torrotix.ds.web.param.webhooks.WebhookTemplateParam;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.SecurityResource;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/webhookTemplate")
public class WebhookTemplateCLIResource extends SecuredResource<WebhookTemplate> {
    /**
     * JSON describing one team mapping entry; every value is explanatory text rather than a
     * default, and the object is nested inside CREATE_WEBHOOK_TEMPLATE.
     */
    public static final JSONObject TEAMMAPPINGS_TEMPLATE;
    public static final JSONObject CREATE_WEBHOOK_TEMPLATE;
    /**
     * Create shape plus an "id" entry, built by merging in the static block so the two shapes stay
     * in step.
     */
    public static final JSONObject UPDATE_WEBHOOK_TEMPLATE;
    /**
     * Comma-separated list of every EventType constant, e.g. constants A and B give "A, B"; it is
     * embedded in the "type" description.
     */
    public static final String EVENT_TYPES;

    static {
        // Jettison's put declares JSONException, so the whole initialiser is wrapped; a failure is
        // rethrown unchecked and fails class initialisation rather than leaving the constants
        // null.
        try {
            // Assigned first because the create template's "type" text concatenates it;
            // TEAMMAPPINGS_TEMPLATE likewise has to exist before it is nested below.
            EVENT_TYPES = Arrays.stream(WebhookTemplate.EventType.values())
                    .map(Enum::toString).collect(Collectors.joining(", "));

            // JSON template for a single team mapping
            TEAMMAPPINGS_TEMPLATE = new JSONObject()
                    .put("teamId", "ID of a team, either this field or teamLabel are needed to specify a team")
                    .put("teamLabel",
                            "Name of the team to map the webhook template to, either this field or teamId are needed to specify a team")
                    .put("resourceRoleId",
                            "Id of Resource Type to apply to this team mapping (optional, can specify either this or resourceRoleLabel")
                    .put("resourceRoleLabel",
                            "Name of Resource Type to apply to this team mapping (optional, can specify either this or resourceRoleId");

            // JSON template to use when specifying a new webhook template
            CREATE_WEBHOOK_TEMPLATE = new JSONObject()
                    .put("name", "Name of the new webhook template")
                    .put("description", "Description (Optional)")
                    .put("body", "The webhook template body specified with Apache Velocity template syntax")
                    .put("type", "Webhook template type [" + EVENT_TYPES + "]")
                    .put("teamMappings", new JSONArray().put(TEAMMAPPINGS_TEMPLATE));

            // JSON template to use when specifying an existing webhook template that will be updated
            JSONObject id = new JSONObject().put("id", "ID of the webhook template to update");
            UPDATE_WEBHOOK_TEMPLATE = JSONUtilities.mergeJsonObjects(id, CREATE_WEBHOOK_TEMPLATE);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected JSONObject getBasicJSON(WebhookTemplate target) throws Exception {
        // Summary view: the id is written as a string, the type as the enum value itself, and the
        // security resource id is included alongside the editable fields.
        return new JSONObject()
                .put("id", target.getId().toString())
                .put("name", target.getName())
                .put("description", target.getDescription())
                .put("body", target.getBody())
                .put("type", target.getType())
                .put("securityResourceId", target.getSecurityResourceId());
    }

    @Override
    protected JSONObject getExportJSON(WebhookTemplate target) throws Exception {
        // Starts from the base export JSON and adds only the editable attributes; id and security
        // resource id are not added here, and importWebhookTemplate matches templates by name.
        return super.getExportJSON(target)
                .put("name", target.getName())
                .put("description", target.getDescription())
                .put("body", target.getBody())
                .put("type", target.getType());
    }

    @Override
    protected JSONObject getExtendedJSON(WebhookTemplate target) throws Exception {
        // Extended output carries only the security details from the inherited helper; the
        // attributes come from the basic view.
        return new JSONObject()
                .put("extendedSecurity", getExtendedSecurityJSON(target));
    }

    // ID/References

    @GET
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about a webhook template")
    public JSONObject getWebhookTemplate(
            @Required @Description("Name or ID of the webhook template to retrieve") @QueryParam("webhookTemplate")
                    WebhookTemplateParam webhookTemplate
    ) throws Exception {
        // The parameter has already resolved the name or id to a template; ALL asks the inherited
        // toJSON for every output level.
        return toJSON(webhookTemplate.getValue(), JSONOutputType.ALL);
    }


    // List

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("List the viewable webhook templates")
    @Description("This command returns a list of webhook templates represented as a JSON Array.")
    public JSONArray getWebhookTemplates() throws Exception {
        // Returns every template the factory supplies; this method applies no filtering of its
        // own.
        return toJSON(getWebhookTemplateFactory().getWebhookTemplates(), JSONOutputType.ALL);
    }


    // Add and Edit

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Create a new webhook template")
    @Template(value = "CREATE_WEBHOOK_TEMPLATE")
    public JSONObject createWebhookTemplate(
            String input
    ) throws Exception {
        // Parses the raw request body; malformed JSON throws here, before anything is saved.
        JSONObject submittedJson = new JSONObject(input);
        return createWebhookTemplate(submittedJson);
    }

    protected JSONObject createWebhookTemplate(JSONObject submittedJson) throws Exception {
        // Dropping any client-supplied id forces saveWebhookTemplate onto its create branch, so a
        // POST cannot overwrite an existing template.
        submittedJson.remove("id");

        WebhookTemplate webhookTemplate = saveWebhookTemplate(submittedJson);
        // Read permission on the new template is checked before it is serialised back to the
        // caller.
        webhookTemplate.assertRead();
        return toJSON(webhookTemplate, JSONOutputType.ALL);
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Update a webhook template")
    @Template(value = "UPDATE_WEBHOOK_TEMPLATE")
    public JSONObject updateWebhookTemplate(
            @Required @Description("Name or ID of the webhook template to update") @QueryParam("webhookTemplate")
                    WebhookTemplateParam webhookTemplateParam,
            String input
    ) throws Exception {
        JSONObject submittedJson = new JSONObject(input);

        WebhookTemplate webhookTemplate = webhookTemplateParam.getValue();
        // The id of the template named in the query parameter overwrites any "id" in the body, so
        // the query parameter alone decides which template is updated; it also makes
        // saveWebhookTemplate take its update branch.
        submittedJson.put("id", webhookTemplate.getId());

        return toJSON(saveWebhookTemplate(submittedJson), JSONOutputType.ALL);
    }


    // Delete

    @DELETE
    @Summary("Delete a webhook template")
    public void deleteWebhookTemplate(
            @Required @Description("Name or ID of the webhook template to remove") @QueryParam("webhookTemplate")
                    WebhookTemplateParam webhookTemplate
    ) {
        getWebhookTemplateFactory().deleteWebhookTemplate(webhookTemplate.getValue());
    }

    /**
     * Finds the template by name, then either creates it or merges the supplied fields into the
     * existing one; returns null when a new template would lack a body or a type.
     */
    public WebhookTemplate importWebhookTemplate(JSONObject webhookTemplateJson) throws Exception {
        String webhookTemplateName = JSONUtilities.getStringFromJsonObject(webhookTemplateJson, "name");
        String webhookTemplateDescription = JSONUtilities.getStringFromJsonObject(webhookTemplateJson, "description");
        String webhookTemplateBody = JSONUtilities.getStringFromJsonObject(webhookTemplateJson, "body");
        WebhookTemplate.EventType webhookTemplateType = JSONUtilities.getEnumFromJsonObject(webhookTemplateJson,
                WebhookTemplate.EventType.class, "type");

        WebhookTemplateFactory webhookTemplateFactory = FactoryLookup.getWebhookTemplateFactory();
        WebhookTemplate webhookTemplate = webhookTemplateFactory.getWebhookTemplateForName(webhookTemplateName);
        // A new template needs both a body and a type. Example: no template is named "t" and the
        // JSON has a body but no "type", so the method returns null and creates nothing. For an
        // existing template these fields may be absent and are filled in below.
        if (webhookTemplate == null && (StringUtils.isEmpty(webhookTemplateBody) || webhookTemplateType == null)) {
            // Either body or type was not provided, so we can't import it without it already existing
            return null;
        }

        if (webhookTemplate == null) {
            // Team mappings for an import are read from the "teams" key, while the REST create
            // path reads "teamMappings".
            SecurityResource resource = createSecurityResource(WebhookTemplate.class, webhookTemplateFactory,
                    webhookTemplateJson, "teams", webhookTemplateName);
            webhookTemplate = webhookTemplateFactory.createNewWebhookTemplate(webhookTemplateName,
                    webhookTemplateDescription, webhookTemplateBody, webhookTemplateType, resource);
        }
        else {
            // If attributes were not provided, don't change them (without this, blank fields would be interpreted as null and would
            // cause values to be lost each time the object is imported)
            if (webhookTemplateDescription == null) {
                webhookTemplateDescription = webhookTemplate.getDescription();
            }
            if (webhookTemplateType == null) {
                webhookTemplateType = webhookTemplate.getType();
            }
            if (webhookTemplateBody == null) {
                webhookTemplateBody = webhookTemplate.getBody();
            }

            // Saves only when something actually changed. Example: the existing template has
            // description "d", body "b" and type T, and the JSON holds only "description": "d".
            // Body and type are copied from the template, all three values match, and the existing
            // object is returned unsaved.
            if (!equalAttrs(webhookTemplate, webhookTemplateDescription, webhookTemplateBody, webhookTemplateType)) {
                // The name passed is the one used for the lookup, so an import never renames a
                // template.
                webhookTemplate = webhookTemplateFactory.saveWebhookTemplate(webhookTemplate.getId(), webhookTemplateName,
                        webhookTemplateDescription, webhookTemplateBody, webhookTemplateType);
            }
        }

        return webhookTemplate;
    }

    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Lets the secured base class resolve a UUID to a webhook template through the factory.
        return getWebhookTemplateFactory().getWebhookTemplateById(id);
    }

    // Helpers

    private boolean equalAttrs(WebhookTemplate template, String description, String body,
            WebhookTemplate.EventType eventType) {
        // Objects.equals treats two nulls as equal, so a description absent on both sides counts
        // as unchanged; the name is not compared because the template was found by it.
        return Objects.equals(template.getDescription(), description)
                && Objects.equals(template.getBody(), body)
                && Objects.equals(template.getType(), eventType);
    }

    private WebhookTemplate saveWebhookTemplate(JSONObject submittedJson) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String body = JSONUtilities.getStringFromJsonObject(submittedJson, "body");
        WebhookTemplate.EventType type = JSONUtilities.getEnumFromJsonObject(submittedJson,
                WebhookTemplate.EventType.class, "type");
        // A present "id" selects updating that template; an absent one selects creation.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "id");
        // Read before branching; optJSONArray yields null when the key is missing or is not an
        // array, and then neither path touches team mappings.
        JSONArray teams = submittedJson.optJSONArray("teamMappings");
        WebhookTemplate webhookTemplate;
        if (existingId != null) {
            // Whatever the JSON helpers returned is passed straight through, with no fallback to
            // the current values as importWebhookTemplate does.
            webhookTemplate = getWebhookTemplateFactory()
                    .saveWebhookTemplate(existingId, name, description, body, type);
        } else {
            // For a new template the "teamMappings" array is consumed here, when its security
            // resource is created.
            SecurityResource secRes = createSecurityResource(WebhookTemplate.class,
                    getWebhookTemplateFactory(), submittedJson, "teamMappings", name);
            webhookTemplate = getWebhookTemplateFactory().createNewWebhookTemplate(
                    name, description, body, type, secRes);
        }

        if (teams != null) {
            // Existing templates apply the mappings through the inherited saveTeamMappings; new
            // ones already received them through createSecurityResource, so only a read check
            // follows.
            if (existingId != null) {
                saveTeamMappings(webhookTemplate, teams);
            }
            else {
                webhookTemplate.assertRead();
            }
        }

        return webhookTemplate;
    }

    private WebhookTemplateFactory getWebhookTemplateFactory() {
        // Looked up on every call rather than cached.
        return FactoryLookup.getWebhookTemplateFactory();
    }
}

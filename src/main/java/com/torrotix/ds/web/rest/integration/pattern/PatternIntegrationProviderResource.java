/*
 * Creates, edits and deletes blueprint designer integrations (pattern integration providers),
 * for the CLI resource that checks the submitted JSON first. An integration is a system setting,
 * so both changes need "Edit Basic System Settings". The password is stored as a secure property
 * and never returned.
 */
package com.torrotix.ds.web.rest.integration.pattern;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.web.param.integration.pattern.PatternIntegrationProviderParam;

import java.util.UUID;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PatternIntegrationProviderResource extends AbstractResource<PatternIntegrationProvider> {
    private static final Logger log = Logger.getLogger(PatternIntegrationProviderResource.class);

    public static PatternIntegrationProviderResource getInstance() {
        return new PatternIntegrationProviderResource();
    }

    @Override
    protected JSONObject getBasicJSON(PatternIntegrationProvider provider) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", provider.getId());
        result.put("name", provider.getName());
        result.put("description", provider.getDescription());
        JSONObject properties = new JSONObject();
        properties.put(PatternIntegrationProvider.LANDSCAPER_URL, provider.getUrl());
        boolean useAdmin = Boolean.TRUE.equals(provider.useAdminCredentials());
        properties.put(PatternIntegrationProvider.LANDSCAPER_USE_ADMIN_CREDENTIALS, useAdmin);
        if (useAdmin) {
            properties.put(PatternIntegrationProvider.LANDSCAPER_USER, provider.getUsername());
        }
        result.put("properties", properties);
        return result;
    }

    /**
     * Creates the integration named in the JSON, or updates it when "existingId" or the name
     * (taken as a name or an id) finds an existing one. Keys: name, description and properties
     * with landscaperUrl, useAdminCredentials, landscaperUser and landscaperPassword. A blank
     * password on an update keeps the stored one.
     */
    public JSONObject saveIntegrationProvider(String input) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Edit Basic System Settings");

        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        JSONObject properties = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("A name is required");
        }
        if (properties == null) {
            properties = new JSONObject();
        }
        String url = JSONUtilities.getStringFromJsonObject(properties, PatternIntegrationProvider.LANDSCAPER_URL);
        Boolean useAdminValue = JSONUtilities.getBooleanFromJsonObject(properties,
                PatternIntegrationProvider.LANDSCAPER_USE_ADMIN_CREDENTIALS);
        boolean useAdmin = Boolean.TRUE.equals(useAdminValue);
        String user = JSONUtilities.getStringFromJsonObject(properties, PatternIntegrationProvider.LANDSCAPER_USER);
        String password = JSONUtilities.getStringFromJsonObject(properties, PatternIntegrationProvider.LANDSCAPER_PASSWORD);

        PatternIntegrationProvider provider = findExisting(submittedJson, name);
        if (provider == null) {
            provider = getFactory().createIntegrationProvider(name.trim());
        }
        else if (useAdmin && StringUtils.isEmpty(password) && provider.getUsername() != null) {
            // keep the stored password of an edited integration
            password = provider.getPassword();
        }
        if (description != null) {
            provider.setDescription(description);
        }
        if (StringUtils.isBlank(url)) {
            url = provider.getUrl();
        }
        provider.setRequiredProperties(
                StringUtils.defaultString(url),
                useAdmin ? StringUtils.defaultString(user) : "",
                useAdmin ? StringUtils.defaultString(password) : "",
                useAdmin);
        if (log.isDebugEnabled()) {
            log.debug("Saved pattern integration provider: id=" + provider.getId() + " name=" + provider.getName());
        }
        return toJSON(provider);
    }

    /**
     * Deletes (ghosts) the integration with the given name or id; an unknown one gives 404.
     */
    public Response deleteIntegrationProvider(String nameOrId) throws JSONException {
        SecuritySchemaHelper.getInstance().assertAction("Edit Basic System Settings");
        PatternIntegrationProvider provider = new PatternIntegrationProviderParam(nameOrId).getValue();
        getFactory().delete(provider);
        return Response.ok().build();
    }

    private PatternIntegrationProvider findExisting(JSONObject submittedJson, String name) {
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        if (existingId != null) {
            PatternIntegrationProvider byId = getFactory().getIntegrationProviderForId(existingId);
            return byId != null && byId.isDeleted() ? null : byId;
        }
        PatternIntegrationProvider result = getFactory().getIntegrationProviderForName(name.trim());
        if (result == null) {
            try {
                UUID id = UUID.fromString(name.trim());
                result = getFactory().getIntegrationProviderForId(id);
            }
            catch (IllegalArgumentException e) {
                // not an id: a new integration of that name
                result = null;
            }
        }
        if (result != null && result.isDeleted()) {
            result = null;
        }
        return result;
    }

    private PatternIntegrationProviderFactory getFactory() {
        return FactoryLookup.getPatternIntegrationProviderFactory();
    }
}

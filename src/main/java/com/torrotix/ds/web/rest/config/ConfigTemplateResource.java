/*
 * Serves REST endpoints to read, save, delete and import the named, versioned configuration
 * templates of a component, and turns templates into JSON for responses and export. Reads look up
 * a template by component and name, optionally at a given version. The lookup by request instead
 * uses the version pinned in the parent application request's snapshot. Saving creates a template
 * when none exists or the existing one is marked deleted. Otherwise it updates the template only
 * when the caller's previousVersion matches the current version count, and answers 409 Conflict
 * when it doesn't. Deleting only sets the deleted flag on the persistence data.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplate;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.ComponentProcessRequestParam;

import java.util.Objects;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

@Path("/deploy/configTemplate")
public class ConfigTemplateResource
    extends AbstractResource<ConfigTemplate> {

    @Context
    UriInfo uriInfo;

    /**
     * Returns a new instance on every call.
     */
    public static ConfigTemplateResource getInstance() {
        return new ConfigTemplateResource();
    }

    public ConfigTemplateResource() {
    }

    /**
     * Adds the persistence details: version is the relative version, versionCount the total count,
     * plus commit and path.
     */
    @Override
    protected JSONObject getBasicJSON(ConfigTemplate target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("data", target.getData());
        result.put("componentId", target.getComponentId());
        result.put("version", target.getPersistenceData().getRelativeVersion());
        result.put("versionCount", target.getPersistenceData().getVersionCount());
        result.put("commit", target.getPersistenceData().getCommit());
        result.put("path", target.getPersistenceData().getPath());

        return result;
    }

    /**
     * Adds the owning component, looked up by the template's componentId, as basic JSON with
     * security details.
     */
    @Override
    protected JSONObject getLinkedJSON(ConfigTemplate target) throws Exception {
        JSONObject result = new JSONObject();

        UUID componentId = target.getComponentId();
        Component component = getComponentFactory().getComponentForId(componentId);

        result.put("component", ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC,
                JSONOutputType.SECURITY));

        return result;
    }

    /**
     * Starts from the basic JSON and keeps only name, data and path, so an export carries no ids
     * or version numbers. A null name becomes an empty string.
     */
    @Override
    protected JSONObject getExportJSON(ConfigTemplate target) throws Exception {
        JSONObject result = getBasicJSON(target);
        result.put("name", StringUtils.trimToEmpty(target.getName()));

        result.remove("id");
        result.remove("componentId");
        result.remove("version");
        result.remove("versionCount");
        result.remove("commit");

        return result;
    }

    /**
     * Returns the template at the requested version, with every JSON output type.
     */
    @GET
    @Path("/{componentId}/{name}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getConfigTemplate(@PathParam("componentId") ComponentParam componentParam,
                                    @PathParam("name") String name,
                                    @PathParam("version") Integer version)
            throws Exception {
        Component component = componentParam.getValue();
        ConfigTemplate configTemplate = getConfigTemplateFactory().getConfigTemplate(component, name, version);

        return toJSON(configTemplate, JSONOutputType.ALL);
    }

    /**
     * Returns the raw template data as a string. When the component request belongs to an
     * application request with a snapshot, the version the snapshot records for the template's
     * path replaces the latest one. For example, a snapshot pinning that path at version 3 returns
     * version 3's data, even if the template is newer.
     */
    @GET
    @Path("/byRequest/{requestId}/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getConfigTemplateByRequest(@PathParam("requestId") ComponentProcessRequestParam requestParam,
                                    @PathParam("name") String name)
            throws Exception {
        ComponentProcessRequest request = requestParam.getValue();
        Component component = request.getComponent();
        // Read permission on the component is checked before any template lookup.
        component.assertRead();

        ConfigTemplate configTemplate = getConfigTemplateFactory().getConfigTemplate(component, name);
        ApplicationProcessRequest parentRequest = request.getParentRequest();
        if (parentRequest != null) {
            Snapshot snapshot = parentRequest.getSnapshot();
            // The current template has to be loaded first to learn its path, which is the key the
            // snapshot uses.
            if (snapshot != null && configTemplate != null) {
                String path = configTemplate.getPersistenceData().getPath();
                Integer version = snapshot.getConfigurationVersionForPath(path);
                configTemplate = getConfigTemplateFactory().getConfigTemplate(component, name, version);
            }
        }

        if (configTemplate != null) {
            return configTemplate.getData();
        }
        else {
            // Reached whenever the lookups above leave configTemplate null.
            throw new TranslatableException(
                    "No ConfigTemplate with name \"%s\" defined for component.", name);
        }
    }

    /**
     * Parses the raw request body here and hands off to the overload, which does the permission
     * check.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveConfigTemplate(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        UUID componentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "componentId");
        Integer previousVersion = JSONUtilities.getIntegerFromJsonObject(submittedJson, "previousVersion");
        String data = JSONUtilities.getStringFromJsonObject(submittedJson, "data");

        return saveConfigTemplate(name, componentId, previousVersion, data);
    }

    /**
     * Requires the Manage Configuration Templates permission on the component. previousVersion
     * works as an optimistic lock: a client that loaded the template at versionCount 4 sends 4,
     * and if another save has raised it to 5 in the meantime, the answer is 409 and the data stays
     * unchanged.
     */
    protected Response saveConfigTemplate(String name, UUID componentId, Integer previousVersion, String data)
            throws Exception  {
        Component component = getComponentFactory().getComponentForId(componentId);
        component.assertAction("Manage Configuration Templates");

        ConfigTemplate existingTemplate = getConfigTemplateFactory().getConfigTemplate(component, name);

        Response response;
        // A template marked deleted is not revived; a new one is created in its place, and no
        // version check applies.
        if (existingTemplate == null || existingTemplate.getPersistenceData().isDeleted()) {
            ConfigTemplate newConfigTemplate = getConfigTemplateFactory().createConfigTemplate(component, name, data);
            response = Response.ok(toJSON(newConfigTemplate)).build();
        }
        else {
            if (Objects.equals(existingTemplate.getPersistenceData().getVersionCount(), previousVersion)) {
                existingTemplate.setData(data);
                response = Response.ok(toJSON(existingTemplate)).build();
            }
            else {
                response = Response.status(Response.Status.CONFLICT).build();
            }
        }

        return response;
    }

    /**
     * Marks the template deleted rather than removing it, so a later saveConfigTemplate creates a
     * new one under the same name.
     */
    @DELETE
    @Path("/{componentId}/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public void deleteConfigTemplate(@PathParam("componentId") ComponentParam componentParam,
                                    @PathParam("name") String name) throws Exception  {

        Component component = componentParam.getValue();
        component.assertAction("Manage Configuration Templates");

        ConfigTemplate configTemplate = getConfigTemplateFactory().getConfigTemplate(component, name);
        if (configTemplate == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        configTemplate.getPersistenceData().setDeleted(true);
    }

    /**
     * Creates a template or overwrites it by name, with no permission or version check; the caller
     * supplies the component.
     */
    public void importConfigTemplate(JSONObject json, Component component) {
        String name = JSONUtilities.getStringFromJsonObject(json, "name");
        String data = JSONUtilities.getStringFromJsonObject(json, "data");

        // There is no deleted check here, so a deleted template returned by this lookup is updated
        // in place rather than replaced.
        ConfigTemplate configTemp = getConfigTemplateFactory().getConfigTemplate(component, name);
        if (configTemp == null) {
            configTemp = getConfigTemplateFactory().createConfigTemplate(component, name, data);
        }
        else {
            configTemp.setData(data);
        }
    }

    /**
     * The factories are fetched from FactoryLookup on each use rather than kept in fields.
     */
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private ConfigTemplateFactory getConfigTemplateFactory() {
        return FactoryLookup.getConfigTemplateFactory();
    }
}

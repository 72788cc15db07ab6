/*
 * Serves the property sheet that a given environment holds for a given component at a given sheet
 * version. Path segments are turned into Environment and Component objects by their param types,
 * and both endpoints use environment.getPropertiesForComponent to look up the sheet. One endpoint
 * returns the sheet through the inherited toJSON, built from getBasicJSON and getExtendedJSON. The
 * other returns only the property values under "properties".
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

@Path("/deploy/environmentPropSheet")
public class EnvironmentPropSheetResource extends AbstractResource<PropSheet> {

    @Context
    UriInfo uriInfo;

    /**
     * Each call returns a new instance. Because the container does not create it, the injected
     * uriInfo field is never set on it.
     */
    public static EnvironmentPropSheetResource getInstance() {
        return new EnvironmentPropSheetResource();
    }

    /**
     * Basic output is the sheet id plus the version, version count, commit and path from its
     * persistence data.
     */
    @Override
    protected JSONObject getBasicJSON(PropSheet target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", target.getId());
        result.put("version", target.getPersistenceData().getRelativeVersion());
        result.put("versionCount", target.getPersistenceData().getVersionCount());
        result.put("commit", target.getPersistenceData().getCommit());
        result.put("path", target.getPersistenceData().getPath());

        return result;
    }

    /**
     * Extended output nests the full sheet rendering from PropSheetResource, with all output
     * types, under "propSheet".
     */
    @Override
    protected JSONObject getExtendedJSON(PropSheet target) throws Exception {
        JSONObject result = new JSONObject();

        JSONObject propSheetJson = PropSheetResource.getInstance().toJSON(target, JSONOutputType.ALL);
        result.put("propSheet", propSheetJson);

        return result;
    }

    /**
     * The version path segment selects which version of the component's sheet in this environment
     * is read. The full inherited JSON is then returned.
     */
    @GET
    @Path("/{environmentId}/{componentId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getEnvironmentPropSheet(@PathParam("environmentId") EnvironmentParam environmentParam,
                                              @PathParam("componentId") ComponentParam componentParam,
                                              @PathParam("version") Integer version) throws Exception {

        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();

        PropSheet propSheet = environment.getPropertiesForComponent(component, version);
        return toJSON(propSheet, JSONOutputType.ALL);
    }

    /**
     * This endpoint uses the same lookup as the one above but returns only the property values,
     * without the metadata.
     */
    @GET
    @Path("/{environmentId}/{componentId}/{version}/properties")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getEnvironmentPropSheetProperties(@PathParam("environmentId") EnvironmentParam environmentParam,
                                                        @PathParam("componentId") ComponentParam componentParam,
                                                        @PathParam("version") Integer version) throws Exception {
        JSONObject result = new JSONObject();

        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();

        PropSheet propSheet = environment.getPropertiesForComponent(component, version);
        result.put("properties", PropSheetResource.getInstance().getPropValues(propSheet));
        return result;
    }
}

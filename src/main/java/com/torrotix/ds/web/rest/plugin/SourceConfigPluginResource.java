/*
 * Adapts the generic PluginResource to source config plugins under /plugin/sourceConfigPlugin. It
 * supplies the loader used for a staged plugin file and the factory from FactoryLookup. It also
 * shapes plugin JSON: linked output carries the component and import property sheet definitions in
 * basic form, and extended output carries their property definitions. One extra endpoint lists the
 * names of the components that use a given plugin, gated by the "Manage Plugins" action.
 */
package com.torrotix.ds.web.rest.plugin;

import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.PluginFactory;
import com.torrotix.ds.plugin.PluginLoader;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.plugin.source.SourceConfigPluginLoader;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.web.param.plugin.SourceConfigPluginParam;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/plugin/sourceConfigPlugin")
public class SourceConfigPluginResource extends PluginResource<SourceConfigPlugin, SourceConfigPluginParam> {
    

    /**
     * Wraps the staged plugin file in a SourceConfigPluginLoader so the base class reads it as a
     * source config plugin.
     */
    @Override
    protected PluginLoader<SourceConfigPlugin> buildPluginLoader(File stagePluginFile) throws IOException {
        return new SourceConfigPluginLoader(stagePluginFile);
    }

    @Override
    protected PluginFactory<SourceConfigPlugin> getPluginFactory() {
        return getSourceConfigPluginFactory();
    }

    /**
     * Each plugin has two property sheet definitions, one for component settings and one for
     * import settings, and both are rendered with BASIC output through the shared
     * PropSheetDefResource.
     */
    @Override
    protected JSONObject getLinkedJSON(SourceConfigPlugin plugin) throws Exception {
        JSONObject result = new JSONObject();

        result.put("componentPropSheetDef", PropSheetDefResource.getInstance().toJSON(plugin.getComponentPropSheetDef(), JSONOutputType.BASIC));
        result.put("importPropSheetDef", PropSheetDefResource.getInstance().toJSON(plugin.getImportPropSheetDef(), JSONOutputType.BASIC));

        return result;
    }

    /**
     * Extended output lists the property definitions of the same two sheets rather than the sheet
     * summaries.
     */
    @Override
    protected JSONObject getExtendedJSON(SourceConfigPlugin plugin) throws Exception {
        JSONObject result = new JSONObject();

        result.put("componentPropDefs", PropSheetDefResource.getInstance().getPropDefs(plugin.getComponentPropSheetDef()));
        result.put("importPropDefs", PropSheetDefResource.getInstance().getPropDefs(plugin.getImportPropSheetDef()));

        return result;
    }

    @GET
    @Path("{sourceConfigPluginParam}/components")
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public JSONArray getAllComponentsUsingPlugin(@PathParam("sourceConfigPluginParam") SourceConfigPluginParam pluginParam)
            throws Exception {
        // The path parameter is resolved to the plugin first, and the permission is asserted
        // before any component names are read.
        SourceConfigPlugin plugin = pluginParam.getValue();
        SecuritySchemaHelper.getInstance().assertAction("Manage Plugins");
        // Only the names are returned, as a plain JSON array of strings.
        List<String> componentNames = getSourceConfigPluginFactory().getAllComponentNamesForSourceConfig(plugin);
        return new JSONArray(componentNames);
    }

    private SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return FactoryLookup.getSourceConfigPluginFactory();
    }
}

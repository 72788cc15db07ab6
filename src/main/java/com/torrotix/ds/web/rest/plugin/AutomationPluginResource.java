/*
 * Serves the automation-plugin REST endpoints on top of the generic plugin resource, listing a
 * plugin version's commands and reporting which processes use them. The two abstract hooks hand
 * the base class an AutomationPluginLoader and the automation factory, so the base upload endpoint
 * ends up in this class's loadPlugin(File) override. That override also imports the plugin's
 * configuration files under the system user and then restores the caller's identity. The
 * process-usage endpoint reads optional component, process and command filters from the table
 * query. It pages the usage metadata, counts the total matches separately and turns each row into
 * nested JSON.
 */
package com.torrotix.ds.web.rest.plugin;

import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.web.util.TableFilter;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.metadata.ProcessPluginUsageMetadata;
import com.torrotix.ds.plugin.PluginFactory;
import com.torrotix.ds.plugin.PluginLoader;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.AutomationPluginLoader;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.web.param.plugin.AutomationPluginParam;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

/**
 * Handles automation plugins under /plugin/automationPlugin, with the list, get, upload and delete
 * routes coming from PluginResource.
 */
@Path("/plugin/automationPlugin")
public class AutomationPluginResource
    extends PluginResource<AutomationPlugin, AutomationPluginParam> {
    private static final Logger log = Logger.getLogger(AutomationPluginResource.class);
    /**
     * Injected request URI info, read only by getPluginCommands; getProcessesUsingPlugin takes its
     * own injected parameter instead.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Called by both loadPlugin paths to build a loader for the staged zip file.
     */
    @Override
    protected PluginLoader<AutomationPlugin> buildPluginLoader(File stagePluginFile) throws IOException {
        return new AutomationPluginLoader(stagePluginFile);
    }

    @Override
    protected PluginFactory<AutomationPlugin> getPluginFactory() {
        return getAutomationPluginFactory();
    }


    @GET
    @Path("/{pluginId}/commands")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPluginCommands(@PathParam("pluginId") AutomationPluginParam param,
                                                                  @Context HttpServletRequest request) throws Exception {
        // The path parameter is resolved to one specific plugin version, so only that version's
        // commands match the equality restriction on automationPlugin. Sorting, paging and output
        // types still come from the table filter, and CommandResource does the JSON conversion.
        AutomationPlugin plugin = param.getValue();
        DeployTableFilter<Command> filter = new DeployTableFilter<Command>(uriInfo, request, Command.class);
        Criteria criteria = filter.createCriteria();
        criteria.add(Restrictions.eq("automationPlugin", plugin));
        return CommandResource.getInstance().toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }

    @GET
    @Path("/{pluginId}/processes")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getProcessesUsingPlugin(@PathParam("pluginId") AutomationPluginParam param,
                                      @Context HttpServletRequest request,
                                      @Context UriInfo uriInfo) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray entries = new JSONArray();
        // Throws if the current user lacks the Manage Plugins action, before any query runs.
        SecuritySchemaHelper.getInstance().assertAction("Manage Plugins");

        TableFilter filter = new TableFilter(uriInfo, request);
        
        // Where clause filters
        String componentName = getFilterValue(filter, "componentName");
        // Each of these is null when the request has no such filter or the filter has no value.
        String processName = getFilterValue(filter, "processName");
        String commandName = getFilterValue(filter, "commandName");
        
        // Fetches one page of usage rows, using the filter's page number and rows per page
        // together with the three optional name filters.
        List<ProcessPluginUsageMetadata> metadata = 
            getProcessFactory().getProcessPluginUsageMetadata(param.getValue(), 
                                                              filter.getPageNumber(), 
                                                              filter.getRowsPerPage(),
                                                              componentName,
                                                              processName,
                                                              commandName);
        for (ProcessPluginUsageMetadata meta : metadata) {
            JSONObject json = new JSONObject();
            json.put("commandName", meta.getCommand().getName());
            json.put("process", getProcessJson(meta));
            json.put("component", getComponentJson(meta));
            json.put("componentTemplate", getComponentTemplateJson(meta));
            entries.put(json);
        }
        
        // Counts with the same plugin and name filters but no paging, so the client can size its
        // pager, for example 3 pages of 25 rows for 60 matches.
        Long totalRecords = getProcessFactory().getProcessPluginUsageMetadataTotalRecords(
                                    param.getValue(), componentName, processName, commandName);
        result.put("records", entries);
        result.put("totalRecords", totalRecords);
        
        return result;
    }

    @Override
    public JSONObject loadPlugin(File pluginFile) throws Exception {
        // The permission is checked here as well because this method can be called directly with a
        // file and not only through the multipart upload.
        SecuritySchemaHelper.getInstance().assertAction("Manage Plugins");
        PluginLoader<AutomationPlugin> pluginLoader = buildPluginLoader(pluginFile);
        AutomationPlugin result = pluginLoader.loadPlugin();
        SecurityUser user = UserLookup.getUser();
        try {
            //run the configuration import as the system user
            UserLookup.setUser(UserLookup.getSystemUser());
            pluginLoader.importConfigurationFiles();
        }
        catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to import configuration for " + pluginFile.getAbsolutePath(), e);
            }
        }
        finally {
            //set user back to original user
            UserLookup.setUser(user);
        }
        return toJSON(result);
    }

    private String getFilterValue(TableFilter filter, String filterName)
    {
        // Returns the first value of the named filter cast to String, or null when the filter is
        // missing or empty; any further values are ignored.
        String result = null;
        QueryFilter.Filter componentFilter = filter.getFilter(filterName);
        if (componentFilter != null) {
            List<Object> componentValues = componentFilter.getValues();
            if (componentValues.size() > 0) {
                result = (String)componentValues.get(0);
            }
        }
        
        return result;
    }

    private JSONObject getComponentJson(ProcessPluginUsageMetadata meta) throws JSONException 
    {
        JSONObject result = new JSONObject();
        // Rows with no component give null in place of an object.
        if (meta.getComponent() != null) {
            result.put("id", meta.getComponent().getId());
            result.put("name", meta.getComponent().getName());
        }
        else {
            result = null;
        }
        
        return result;
    }

    private JSONObject getProcessJson(ProcessPluginUsageMetadata meta) throws JSONException 
    {
        JSONObject result = new JSONObject();
        result.put("id", meta.getProcessId());
        result.put("name", meta.getProcessName());
        result.put("type", meta.getProcessType());
        return result;
    }

    JSONObject getComponentTemplateJson(ProcessPluginUsageMetadata meta) throws JSONException 
    {
        JSONObject result = null;
        // A template entry is produced only when the row carries a template name; otherwise the
        // result is null.
        String name = meta.getComponentTemplateName();
        if (name != null) {
            result = new JSONObject();
            UUID id = meta.getComponentTemplateId();
            // When an id is stored, the name is replaced by the template's current name looked up
            // by that id, and the stored name is used only for rows without an id.
            if (id != null) {
                result.put("id", id.toString());
                name = getComponentTemplateFactory().getComponentTemplateForId(id).getName();
            }
            result.put("name", name);
        }
        
        return result ;
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }

    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }
    
    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }

}

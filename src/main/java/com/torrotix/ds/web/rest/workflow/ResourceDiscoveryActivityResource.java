/*
 * Converts resource-discovery workflow steps to and from JSON and builds the palette entries
 * offered for them. Each step ties a plugin command and a resource string to a compare, update or
 * apply action type. Two JSON shapes are read. One names the command directly by UUID. The other
 * gives a plugin name and a command name that are looked up to find the command id, and this is
 * the shape the export JSON produces. Traces gain the compared resource when one was recorded. The
 * palette folder appears only when an apply-configuration or auto-configure command type is
 * available.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.Plugin;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.subsys.deploy.workflow.activity.ResourceDiscoveryActivity;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ResourceDiscoveryActivityResource extends AbstractActivityResource<ResourceDiscoveryActivity> {

    public static ResourceDiscoveryActivityResource getInstance() {
        return new ResourceDiscoveryActivityResource();
    }

    /**
     * Fetched once per instance and used only when a trace names a compared resource.
     */
    private final ResourceFactory resourceFactory = FactoryLookup.getResourceFactory();

    @Override
    protected ResourceDiscoveryActivity fromJSON(
                                                JSONObject activityJsonObject,
                                                ActivityGraph existingActivityGraph)
            throws Exception {
        String name =
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String resourceParamString =
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "resource");
        String commandType =
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "commandType");
        String actionType =
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "actionType");
        // The command comes as a UUID straight from the "command" key, as getBaseJSON writes it,
        // so no plugin lookup is needed; the graph argument is unused.
        UUID commandId = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "command");

        return new ResourceDiscoveryActivity(name, resourceParamString, commandId, commandType,
            actionType);
    }


    @Override
    protected ResourceDiscoveryActivity fromJSON(
                                                JSONObject activityJsonObject)
            throws Exception {
        String name =
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String resourceParamString =
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "resource");
        String commandType =
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "commandType");
        String actionType = JSONUtilities.getStringFromJsonObject(activityJsonObject, "actionType");

        // plugin related info
        String commandName =
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "commandName");
        String pluginName =
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "pluginName");

        // find the plugin
        AutomationPlugin plugin =
            getAutomationPluginFactory().getLatestPluginByNameWithCommand(
                pluginName,
                commandName);

        // find the command
        Command command = plugin.getCommandByName(commandName);
        // The activity receives only the command's UUID, not the Command object.
        UUID commandId = command.getId();

        return new ResourceDiscoveryActivity(name, resourceParamString, commandId, commandType,
                actionType);
    }

    @Override
    protected String getSimpleType() {
        return "resourceDiscovery";
    }

    @Override
    protected JSONObject getBasicJSON(ResourceDiscoveryActivity activity) throws Exception {
        // Basic JSON adds the step name and command name to the shared fields but no plugin name.
        // Only the export form carries both names that the one-argument fromJSON looks up.
        JSONObject result = getBaseJSON(activity);

        result.put("name", activity.getName());
        result.put("commandName", activity.getCommand().getName());
        return result;
    }

    @Override
    protected JSONObject getExportJSON(ResourceDiscoveryActivity activity) throws Exception {
        JSONObject result = getBaseJSON(activity);
        Command command = activity.getCommand();
        Plugin plugin = command.getPlugin();

        // Export trims names and turns nulls into empty strings, so a plugin named " MyPlugin " is
        // written as "MyPlugin".
        result.put("name", StringUtils.trimToEmpty(activity.getName()));
        result.put("pluginName", StringUtils.trimToEmpty(plugin.getName()));
        result.put("commandName", StringUtils.trimToEmpty(command.getName()));
        return result;
    }

    /**
     * Fields shared by both JSON forms. "command" is the UUID as text, which the two-argument
     * fromJSON reads back with getUUIDFromJsonObject, and commandType comes from getType().
     */
    private JSONObject getBaseJSON(ResourceDiscoveryActivity activity) throws JSONException  {
        JSONObject result = new JSONObject();
        result.put("commandType", activity.getType());
        result.put("actionType", activity.getActionType());
        result.put("command", activity.getCommandId().toString());
        result.put("resource", activity.getResourceStringParam());
        result.put("logReferenceId", activity.getLogReferenceId());

        return result;
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);

        // The resource is added only when the trace recorded "resourceCompareId". The id string is
        // parsed as a UUID, the resource is loaded and rendered in BASIC form.
        String resourceId = activityTrace.getPropertyValue("resourceCompareId");
        if (resourceId != null) {
            UUID id = UUIDUtil.fromString(resourceId);
            Resource resource = resourceFactory.getResourceForId(id);

            json.put("resource", ResourceAPIHelper.getInstance().toJSON(resource, JSONOutputType.BASIC));
        }

        // These two keys are written every time, holding whatever the trace stores for them.
        json.put("logReferenceId", activityTrace.getPropertyValue("logReferenceId"));
        json.put("actionType", activityTrace.getPropertyValue("actionType"));

        return json;
    }

    /**
     * Appends at most one folder to json, and its steps depend on which plugin command types are
     * available. With only AUTO_CONFIGURE it holds Compare and Update, with only
     * APPLY_CONFIGURATION it holds Apply, and with both it holds all three. With neither, nothing
     * is appended.
     */
    public void addResourceDiscoveryActivitiesToJSON(JSONArray json) throws JSONException {
        AutomationPluginFactory pluginFactory = getAutomationPluginFactory();
        PluginCommandType applyType = PluginCommandType.APPLY_CONFIGURATION;
        PluginCommandType configureType = PluginCommandType.AUTO_CONFIGURE;
        boolean applyAvailable = pluginFactory.isCommandOfTypeAvailable(applyType);
        boolean configureAvailable = pluginFactory.isCommandOfTypeAvailable(configureType);

        String resourceDiscoverBase = "Configuration Discovery";
        JSONArray resourceDiscoverySteps = new JSONArray();

        if (configureAvailable || applyAvailable) {
            JSONObject resourceDiscoveryFolder = new JSONObject();
            resourceDiscoveryFolder.put("name",
            		TranslateUtil.getInstance().getValue(resourceDiscoverBase));
            resourceDiscoveryFolder.put("type",
                                            "folder");
            // The children array is attached here and filled afterwards by the blocks below.
            resourceDiscoveryFolder.put("children", resourceDiscoverySteps);
            // The path uses the untranslated base text while the shown name is translated, so the
            // path is the same in every locale.
            resourceDiscoveryFolder.put("path", resourceDiscoverBase);
            json.put(resourceDiscoveryFolder);
        }

        if (configureAvailable) {
            JSONObject liveCompareTask = new JSONObject();
            liveCompareTask.put("type", getSimpleType());
            liveCompareTask.put("name",
            		TranslateUtil.getInstance().getValue("Compare with Live Configuration"));
            // Each step's path is the folder path plus its untranslated title, such as
            // "Configuration Discovery/Compare with Live Configuration".
            liveCompareTask.put("path", resourceDiscoverBase+"/"+"Compare with Live Configuration");
            liveCompareTask.put("commandType", configureType.toString());
            // Compare and Update share the AUTO_CONFIGURE command type, so actionType is the only
            // field that tells these two entries apart.
            liveCompareTask.put("actionType", ResourceDiscoveryActivity.ResourceDiscoveryActionType.COMPARE);
            resourceDiscoverySteps.put(liveCompareTask);

            JSONObject liveUpdateTask = new JSONObject();
            liveUpdateTask.put("type", getSimpleType());
            liveUpdateTask.put("name",
            		TranslateUtil.getInstance().getValue("Update from Live Configuration"));
            liveUpdateTask.put("path", resourceDiscoverBase+"/"+"Update from Live Configuration");
            liveUpdateTask.put("commandType", configureType.toString());
            liveUpdateTask.put("actionType", ResourceDiscoveryActivity.ResourceDiscoveryActionType.UPDATE);
            resourceDiscoverySteps.put(liveUpdateTask);
        }
        if (applyAvailable) {
            JSONObject liveApplyTask = new JSONObject();
            liveApplyTask.put("type", getSimpleType());
            liveApplyTask.put("name",
            		TranslateUtil.getInstance().getValue("Apply to Live Configuration"));
            liveApplyTask.put("path", resourceDiscoverBase+"/"+"Apply to Live Configuration");
            liveApplyTask.put("commandType", applyType.toString());
            liveApplyTask.put("actionType", ResourceDiscoveryActivity.ResourceDiscoveryActionType.APPLY);
            resourceDiscoverySteps.put(liveApplyTask);
        }
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
}

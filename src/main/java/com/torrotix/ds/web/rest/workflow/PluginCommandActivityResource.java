/*
 * Converts plugin-command workflow steps to and from JSON. It produces three kinds of JSON: trace
 * JSON for a step that has run or is waiting to run, editor JSON, and export JSON. It also parses
 * JSON back into a PluginCommandActivity, either when a graph is saved or when one is imported.
 * Parsing finds the plugin and command by id or name and version. If that fails, it tries the
 * latest version and the migrator's renamed-command mapping, then rebuilds the impersonation,
 * post-processing script, auth token restriction and property values. Masked values ("****") sent
 * back by the editor are swapped for the values of the matching existing step. Secure values are
 * encrypted only in export JSON and masked everywhere else.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.web.rest.PropSheetDefTreeResource;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.AutomationPluginMigrator;
import com.torrotix.ds.plugin.automation.AutomationPluginMigratorLookup;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.script.PostProcessingScript;
import com.torrotix.ds.subsys.script.PostProcessingScriptFactory;
import com.torrotix.ds.web.rest.plugin.AutomationPluginResource;
import com.torrotix.ds.web.rest.plugin.CommandResource;
import com.torrotix.ds.web.rest.script.PostProcessingScriptResource;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthTokenRestrictionFactory;
import com.torrotix.security.token.AuthTokenRestriction;
import com.torrotix.security.token.Verb;
import com.torrotix.security.token.VerbToUrl;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The nested Factory supplies the migrators, and the three persistence factories are fetched from
 * FactoryLookup on every call.
 */
public class PluginCommandActivityResource extends AbstractActivityResource<PluginCommandActivity> {
    /**
     * Supplies migrators for command-rename lookups and step migration; set once in the
     * constructor.
     */
    private Factory fact; 

    /**
     * Returns a new instance with the default Factory on each call; nothing is shared between
     * callers.
     */
    public static PluginCommandActivityResource getInstance() {
        return new PluginCommandActivityResource();
    }
    
    /**
     * Creates the plugin migrators used by PluginCommandActivityResource, so that they can be replaced.
     */
    public static class Factory {
        /**
         * Wraps the given plugin version so it can map a command name from an older version to its
         * current name.
         */
        protected AutomationPluginMigrator newAutomationPluginMigrator(AutomationPlugin newPlugin) {
            return new AutomationPluginMigrator(newPlugin);
        }
        
        /**
         * Returns the registered migrator for the plugin, or null; fromJSON treats null as "no
         * step migration".
         */
        protected AutomationPluginMigrator lookupPluginMigrator(AutomationPlugin plug) {
            return AutomationPluginMigratorLookup.getInstance().getAutomationPluginMigrator(plug);
        }
    }
    
    public PluginCommandActivityResource() {
        this(new Factory());
    }
    
    /**
     * Package-private constructor that lets a different Factory be supplied in place of the
     * default one.
     */
    PluginCommandActivityResource(Factory fact) {
        this.fact = fact;
        // Calling getClass() dereferences fact, so a null Factory fails here with a
        // NullPointerException instead of later, during parsing.
        fact.getClass(); 
    }
    
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        // Starts from the base trace JSON and adds plugin-specific fields on top of it.
        JSONObject json = super.traceToJSON(activityTrace);
        
        // Get the two sets of properties (input and output)
        JSONObject propsObject = WorkflowTraceResource.getInstance().getActivityTraceProperties(activityTrace, null);
        // Either array may be missing; the null checks below skip whichever one is.
        JSONArray propsArray = JSONUtilities.getJsonArrayFromJsonObject(propsObject, "properties");
        JSONArray outPropsArray = JSONUtilities.getJsonArrayFromJsonObject(propsObject, "outputProps");
        JSONObject propObject;
        
        // Set the detailsLink if present
        if (propsArray != null) {
            // Scans the input properties; if more than one is named detailsLink, the last one
            // wins.
            for (int i = 0; i < propsArray.length(); i++) {
                propObject = propsArray.getJSONObject(i);
                
                if ("detailsLink".equals(JSONUtilities.getStringFromJsonObject(propObject, "name"))) {
                    json.put("detailsLink", JSONUtilities.getStringFromJsonObject(propObject, "value"));
                }
            }
        }
        // Output properties are scanned after the input ones, so an output detailsLink overrides
        // an input detailsLink.
        if (outPropsArray != null) {
            for (int i = 0; i < outPropsArray.length(); i++) {
                propObject = outPropsArray.getJSONObject(i);
                
                if ("detailsLink".equals(JSONUtilities.getStringFromJsonObject(propObject, "name"))) {
                    json.put("detailsLink", JSONUtilities.getStringFromJsonObject(propObject, "value"));
                }
                // Only the first Exception output is copied, and only when error is still unset;
                // opt returns null for a missing key, so an error set by the base JSON is kept.
                if ("Exception".equals(JSONUtilities.getStringFromJsonObject(propObject, "name"))
                        && (json.opt("error") == null)) {
                    json.put("error", JSONUtilities.getStringFromJsonObject(propObject, "value"));
                }
            }
        }
        
        // Get working dir if there
        String maskedWorkDir = activityTrace.getPropertyValue("maskedWorkingDir");
        String workDir = activityTrace.getPropertyValue("working.dir");
        
        // Set Working Directory
        if (maskedWorkDir != null) {
            json.put("workingDir", maskedWorkDir);
        }
        else if (workDir != null) {
            json.put("workingDir", workDir);
        }
        
        // Set Impersonation User if there
        String impUser = activityTrace.getPropertyValue("username");
        if (impUser != null) {
        	json.put("username", impUser);
        }
    	// Set Impersonation Group if there
        String impGroup = activityTrace.getPropertyValue("group");
        if (impGroup != null) {
        	json.put("group", impGroup);
        }
        
        // Set Impersonation User Password if there
        String impPassword = activityTrace.getPropertyValue("password");
        // Only the fact that a password exists is shown; its value is replaced by the mask.
        if (impPassword != null) {
            json.put("password", "****");
        }
        
     // Set Impersonation Use Sudo if there
        String useSudo = activityTrace.getPropertyValue("useSudo");
        if (useSudo != null) {
            json.put("useSudo", useSudo);
        }
        
        // Grab the command ID
        String commandIdString = activityTrace.getPropertyValue("pluginId");
        
        // The trace property pluginId holds the command's UUID, which is then resolved to a
        // Command.
        if (commandIdString != null) {
            UUID commandId = UUIDUtil.fromString(commandIdString);
    
            Command command = getAutomationPluginFactory().getCommandForId(commandId);
            JSONObject commandJson = CommandResource.getInstance().toJSON(command);
            
            // Add the latest version of the plugin to the step JSON if trace is not yet started
            if (activityTrace.getStartedOn() == null) {
                AutomationPlugin latestPlugin = getAutomationPluginFactory().
                        getLatestPluginVersion(command.getPlugin().getPluginId());
                commandJson.put("plugin", (new AutomationPluginResource()).toJSON(latestPlugin));
            }
            
            json.put("command", commandJson);
            // Set only when a command was found, alongside the command JSON.
            json.put("specialNameType", "plugin");
        }
        
        // Find the list of files in the special logs directory
        File[] files = null;
        // Log files are read as the system user. The finally block restores the caller's user even
        // if the lookup throws.
        SecurityUser currentUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            String logReferenceId = activityTrace.getPropertyValue("activity.log.id");
            // Without activity.log.id, files stays null and extraLogs ends up as an empty array.
            if (logReferenceId != null) {
                AgentLogFileService agentLogFileService =
                        ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
                files = agentLogFileService.getLogFiles(logReferenceId);
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        
        JSONArray filesJson = new JSONArray();
        if (files != null) {
            for (File file : files) {
                String filename = file.getName();
                // stdOut.txt is skipped, log.txt only sets errorLogExists, and every other file
                // name is listed. For example, [stdOut.txt, log.txt, a.txt] gives errorLogExists
                // true and extraLogs ["a.txt"].
                if (!filename.equals("stdOut.txt")) {
                    if (filename.equals("log.txt")){
                        json.put("errorLogExists", true);
                    }
                    else {
                        filesJson.put(file.getName());
                    }
                }    
            }
        }
        
        // extraLogs is always present, even when it is empty.
        json.put("extraLogs", filesJson);
        
        return json;
    }
    
    @Override
    protected JSONObject getBasicJSON(PluginCommandActivity target)
        throws Exception {
        // Editor JSON: masked secrets, the full command JSON and the unfilled properties.
        return getPluginActivityJSON(target, false);
    }

    /**
     * With export false, secrets are masked and the command JSON and unfilled properties are
     * added. With export true, the password and secure properties are encrypted, names are trimmed
     * and the plugin id is included.
     */
    private JSONObject getPluginActivityJSON(PluginCommandActivity target, boolean export) throws Exception {
        JSONObject result = new JSONObject();
        result.put("allowFailure", target.isAllowFailure());
        result.put("useImpersonation", target.isUseImpersonation());
        result.put("impersonationUsername", target.getUsername());
        result.put("impersonationGroup", target.getGroup());
        result.put("showHidden", target.isShowHidden());
        if (export) {
            // Export carries the stored encrypted password, so an import gets the encrypted form
            // rather than the mask.
            result.put("impersonationPassword", target.getEncryptedPassword());
        }
        else {
            result.put("impersonationPassword", "****");
        }
        result.put("impersonationUseSudo", target.isUseSudo());
        result.put("workingDir", target.getWorkingDir());

        UUID postProcessingScriptId = target.getPostProcessingScriptId();
        if (postProcessingScriptId != null) {
            result.put("postProcessingScript", postProcessingScriptId);
            // Adds the script's display name next to its id for the editor; export replaces both
            // with the full script object.
            result.put("postProcessingScriptName",
                    getPostProcessingScriptFactory().getPostProcessingScriptNameWithoutSecurity(postProcessingScriptId));
        }

        JSONObject propertiesJson = new JSONObject();

        Command command = target.getPluginCommand();
        // With no command, no plugin fields are written and properties stays an empty object.
        if (command != null) {
            AutomationPlugin automationPlugin = command.getPlugin();
            
            result.put("pluginVersion", automationPlugin.getPluginVersion());
            
            if (export) {
                // trimToEmpty turns a null name into "", so exported name keys are always strings.
                result.put("commandName", StringUtils.trimToEmpty(command.getName()));
                result.put("pluginName", StringUtils.trimToEmpty(automationPlugin.getName()));
                // pluginId is written only in export; getPluginCommand prefers it over pluginName
                // when parsing.
                result.put("pluginId", StringUtils.trimToEmpty(automationPlugin.getPluginId()));
            }
            else {
                result.put("commandName", command.getName());
                result.put("pluginName", automationPlugin.getName());
                result.put("command", CommandResource.getInstance().toJSON(command, JSONOutputType.ALL));
            }

            // Only properties declared by the command's prop sheet are written; values the step
            // holds under other names are left out.
            for (PropDef propDef : command.getPropSheetDef().getPropDefList()) {
                // A secure property is written whether or not it has a value: encrypted in export,
                // the mask otherwise.
                if (propDef.isSecure()) {
                    if (export) {
                        String value = target.getPluginPropertyValue(propDef.getName());
                        propertiesJson.put(propDef.getName(), CryptStringUtil.encrypt(value));
                    }
                    else {
                        propertiesJson.put(propDef.getName(), "****");
                    }
                }
                else {
                    String value = target.getPluginPropertyValue(propDef.getName());
                    // A non-secure property with a null value is left out, and parsing then falls
                    // back to the prop default.
                    if (value != null) {
                        propertiesJson.put(propDef.getName(), value);
                    }
                }
            }
        }
        
        AuthTokenRestriction restriction = target.getAuthTokenRestriction();
        if (restriction != null) {
            // Only the restriction id is written here. Export adds a full copy under
            // cachedAuthTokenRestriction, which import reads instead of the id.
            result.put("authTokenRestriction", restriction.getId().toString());
        }

        result.put("properties", propertiesJson);

        // Unfilled properties are needed only by the editor, so export leaves them out.
        if (!export) {
            PropSheetDefTree unfilledProperties = target.getUnfilledProperties();
            result.put("unfilledProperties", PropSheetDefTreeResource.getInstance().getFlatPropDefArray(
                    unfilledProperties));
        }

        return result;
    }

    @Override
    protected JSONObject getExportJSON(PluginCommandActivity target) throws Exception {
        // Builds the export JSON first, then overwrites the postProcessingScript id with the full
        // script object; fromJSON checks whether that key holds an object.
        JSONObject result = getPluginActivityJSON(target, true);
        
        UUID ppsId = target.getPostProcessingScriptId();
        PostProcessingScript pps = null;
        if (ppsId != null) {
            pps = getPostProcessingScriptFactory().getScript(ppsId);
        }
        // If the id no longer resolves to a script, the plain id from getPluginActivityJSON stays
        // in place.
        if (pps != null) {
            result.put("postProcessingScript", PostProcessingScriptResource.getInstance().toJSON(pps, JSONOutputType.EXPORT));
        }
        
        // Copies the restriction's name, description and verb/url pairs so that import can find it
        // by name or recreate it in getCachedAuthTokenRestriction.
        AuthTokenRestriction restriction = target.getAuthTokenRestriction();
        if (restriction != null) {
            JSONObject json = new JSONObject();
            json.put("name", restriction.getName());
            json.put("description", restriction.getDescription());
            JSONArray array = new JSONArray();
            
            for (VerbToUrl vtu : restriction.getRestrictionList()) {
                JSONObject vtuJson = new JSONObject();
                // The verb is written with the enum's toString and read back with
                // getEnumFromJsonObject.
                vtuJson.put("verb", vtu.getVerb().toString());
                vtuJson.put("url", vtu.getUrl());
                array.put(vtuJson);
            }
            
            json.put("restrictions",  array);
            result.put("cachedAuthTokenRestriction", json);
        }
        
        return result;
    }

    @Override
    protected String getSimpleType() {
        // Type key that identifies plugin steps in activity JSON.
        return "plugin";
    }

    @Override
    protected PluginCommandActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {
        // Saves from the editor: the existing graph restores masked values, and the restriction is
        // looked up by id.
        return fromJSON(activityJsonObject, existingActivityGraph, false);
    }

    @Override
    protected PluginCommandActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // Import path: with no graph there is no existing step, so masked values cannot be
        // restored. The restriction comes from cachedAuthTokenRestriction.
        return fromJSON(activityJsonObject, null, true);
    }

    /**
     * Resolves the plugin first and then the command in it. Throws a TranslatableException when
     * either one cannot be found or the plugin is older than requested.
     */
    protected Command getPluginCommand(JSONObject activityJsonObject) {

        Command result = null;
        String pluginName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "pluginName");
        String pluginId = JSONUtilities.getStringFromJsonObject(activityJsonObject, "pluginId");
        String commandName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "commandName");
        Long pluginVersion = JSONUtilities.getLongFromJsonObject(activityJsonObject, "pluginVersion");

        AutomationPlugin plugin;
        // A plugin id takes priority whenever it is present; the name is used only when there is
        // no id.
        if (pluginId != null) {
            plugin = getPluginWithId(pluginId, pluginVersion, commandName);
        }
        else {
            plugin = getPluginWithName(pluginName, pluginVersion, commandName);
        }
        
        if (plugin == null) {
            throw new TranslatableException("No %s plugin with a %s step could be found.", pluginName, commandName);
        }
        
        // Rejects a plugin older than the requested version. For example, a request for version 5
        // when the newest found is 4 throws; an exact match of 5 passes.
        if (  pluginVersion != null
                && plugin.getPluginVersion() < pluginVersion) {
            throw new TranslatableException("The current version of the %s plugin (%s) is lower than the version required (%s)", 
                    pluginName, plugin.getPluginVersion(), pluginVersion);
        }

        // Tries the exact command name first.
        result = plugin.getCommandByName(commandName);
        if (result == null) {
            // The step may have been renamed in a newer plugin version
            Command oldCommand = new Command(new AutomationPlugin(plugin.getPluginId(), pluginVersion));
            oldCommand.setName(commandName);
            String upgradedName = fact.newAutomationPluginMigrator(plugin).getUpgradedCommandName(oldCommand);
            if (upgradedName != null) {
                result = plugin.getCommandByName(upgradedName);
            }
        }
        // Throws when neither the exact name nor the upgraded name matches a command.
        if (result == null) {
            throw new TranslatableException("No %s step could be found for %s plugin (%s)", commandName, pluginName, pluginVersion);
        }
        
        return result;
    }
    
    /**
     * Three steps, each tried only if the one before found nothing: the exact id and version, then
     * the latest version that has commandName, then the latest version if the migrator knows a new
     * name for commandName.
     */
    private AutomationPlugin getPluginWithId(String pluginId, Long pluginVersion, String commandName) {
        AutomationPlugin plugin = null;
        
        // With no version given, the exact lookup is skipped.
        if (pluginVersion != null) {
            plugin = getAutomationPluginFactory().getPlugin(pluginId, pluginVersion);
        }
        
        if (plugin == null) {
            plugin = getAutomationPluginFactory().getLatestPluginByIdWithCommand(pluginId, commandName);
        }
        
        if (plugin == null) {
            AutomationPlugin potentialPlugin = getAutomationPluginFactory().getLatestPluginVersion(pluginId);
            if (potentialPlugin != null) {
                plugin = getPluginFromOldCommandName(pluginVersion, commandName, potentialPlugin);
            }
        }
        
        return plugin;
    }
    
    /**
     * Same three-step fallback as getPluginWithId, but keyed by plugin name.
     */
    private AutomationPlugin getPluginWithName(String pluginName, Long pluginVersion, String commandName) {
        AutomationPlugin plugin = null;
        
        if (pluginVersion != null) {
            plugin = getAutomationPluginFactory().getPluginVersionForName(pluginName, pluginVersion);
        }
        
        if (plugin == null) {
            plugin = getAutomationPluginFactory().getLatestPluginByNameWithCommand(pluginName, commandName);
        }
        
        if (plugin == null) {
            AutomationPlugin potentialPlugin = getAutomationPluginFactory().getLatestPluginByName(pluginName);
            if (potentialPlugin != null) {
                plugin = getPluginFromOldCommandName(pluginVersion, commandName, potentialPlugin);
            }
        }
        
        return plugin;
    }
    
    /**
     * Returns newPlugin only when the migrator maps commandName to a new name. The new name itself
     * is not returned; getPluginCommand repeats the mapping to find the command.
     */
    private AutomationPlugin getPluginFromOldCommandName(Long pluginVersion, String commandName, 
                                                       AutomationPlugin newPlugin) {
        // Accounts for plugin commands that were renamed in newer plugin versions
        AutomationPlugin oldPlugin = new AutomationPlugin(newPlugin.getPluginId(), pluginVersion);
        AutomationPluginMigrator migrator = fact.newAutomationPluginMigrator(newPlugin);
        Command oldCommand = new Command(oldPlugin);
        oldCommand.setName(commandName);
        commandName = migrator.getUpgradedCommandName(oldCommand);
        
        // A null result means the migrator knows no rename for this command, so this fallback
        // fails.
        if (commandName == null) {
            return null;
        }

        return newPlugin;
    }
    
    /**
     * Shared parser for save and import. isImport chooses how the restriction is resolved, and
     * existingActivityGraph supplies the values that masked fields stand for.
     */
    private PluginCommandActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph, 
            boolean isImport) throws Exception {
        // Finds the step with the same id in the existing graph. It may be null, and every later
        // use checks for that.
        PluginCommandActivity existingActivity = 
            (PluginCommandActivity) getChildById(existingActivityGraph, activityJsonObject);

        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        // The command is resolved before anything else, so an unknown plugin or command throws
        // before any script or restriction is created.
        Command command = getPluginCommand(activityJsonObject);
        // A missing or null allowFailure becomes false.
        Boolean allowFailure = Boolean.TRUE.equals(JSONUtilities.getBooleanFromJsonObject(
            activityJsonObject, "allowFailure"));
        Boolean useImpersonation = JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "useImpersonation");

        Boolean showHidden = JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "showHidden");
        ImpersonationToken impToken = null;
        // A token is built only when useImpersonation is true; otherwise the impersonation fields
        // in the JSON are ignored and the token stays null.
        if (Boolean.TRUE.equals(useImpersonation)) {
            String impersonationUsername = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                    "impersonationUsername");
            String impersonationGroup = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                    "impersonationGroup");
            String impersonationPassword = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                    "impersonationPassword");

            // Keep the existing password when the masked value is sent
            if (StringUtils.equals(impersonationPassword, "****")) {
                if (existingActivity != null) {
                    impersonationPassword = existingActivity.getDecryptedPassword();
                }
            }

            Boolean useSudo = JSONUtilities.getBooleanFromJsonObject(activityJsonObject,
                    "impersonationUseSudo");

            impToken = new ImpersonationToken(impersonationUsername,
                    impersonationGroup, impersonationPassword,useSudo);
        }
        String workingDir = JSONUtilities.getStringFromJsonObject(activityJsonObject, "workingDir");
        // An empty string or "undefined" becomes null, meaning no working directory.
        if (workingDir != null && (workingDir.length() == 0 || workingDir.equals("undefined"))) {
            workingDir = null;
        }

        String preconditionScript = JSONUtilities.getStringFromJsonObject(activityJsonObject, "preconditionScript");
        String ppsId = null;
        
        JSONObject postProcessScript = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject,
                        "postProcessingScript");

        // Export JSON holds the script as an object; editor JSON holds just its id as a string.
        if (postProcessScript != null) {
            String ppsName = JSONUtilities.getStringFromJsonObject(postProcessScript, "name");
            String script = JSONUtilities.getStringFromJsonObject(postProcessScript, "body");
            // Reuses an existing script with the same name and sets its body to the imported body.
            for (PostProcessingScript pps : getPostProcessingScriptFactory().getAllScripts()) {
                if (pps.getName().equals(ppsName)) {
                    pps.setBody(script);
                    ppsId = pps.getId().toString();
                }
            }
            // If no script has that name, a new one is created with the description and team
            // mappings from the JSON.
            if (ppsId == null) {
                String description = JSONUtilities.getStringFromJsonObject(postProcessScript, "description");
                SecurityResource res = new PostProcessingScriptResource().createSecurityResource(
                        PostProcessingScript.class, getPostProcessingScriptFactory(),
                        postProcessScript, "teamMappings", ppsName);
                PostProcessingScript newScript =
                        getPostProcessingScriptFactory().createScript(ppsName, description, script, res);
                ppsId = newScript.getId().toString();
            }
        }
        else {
            ppsId = JSONUtilities.getStringFromJsonObject(activityJsonObject, "postProcessingScript");
        }
        
        AuthTokenRestriction restriction = null;
        // On save, the restriction comes from its id; an unknown id leaves restriction null.
        if (!isImport) {
            UUID authTokenRestrictionId = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "authTokenRestriction");
            
            if (authTokenRestrictionId != null) {
                restriction = getAuthTokenRestrictionFactory().getAuthTokenRestrictionForId(authTokenRestrictionId);
            }
        }
        else {
            // On import, the restriction is found by name, or created from the cached copy.
            restriction = getCachedAuthTokenRestriction(activityJsonObject);
        }

        // A missing or unresolved restriction falls back to the factory default.
        if (restriction == null) {
            restriction = getAuthTokenRestrictionFactory().getDefaultAuthTokenRestriction();
        }

        // Properties start empty and are then filled, first from the existing step and then from
        // the JSON.
        PropSheet properties = PropSheet.create();
        
        // Copies every property of the existing step, keeping its secure flag, so values not in
        // the command's prop sheet survive the save.
        if (existingActivity != null) {
            Map<String, String> existingProperties = existingActivity.getProperties();
            for (String key : existingProperties.keySet()) {
                if (existingActivity.isPropertySecure(key)) {
                    properties.setSecurePropValue(key, existingProperties.get(key));
                }
                else {
                    properties.setPropValue(key, existingProperties.get(key));
                }
            }
        }

        JSONObject propertiesJsonObject =
            JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "properties");

        // With no properties object, only the copied values remain; a new step then has no
        // properties.
        if (propertiesJsonObject != null) {
            for (PropDef propDef : command.getPropSheetDef().getPropDefList()) {
                String propName = propDef.getName();
                
                String propValue =
                    JSONUtilities.getStringFromJsonObject(propertiesJsonObject, propName);
                // A key missing from the JSON takes the prop's default value.
                if (propValue == null) {
                    propValue = propDef.getDefaultValue();
                }
                if (propDef.isSecure()) {
                    // The mask is replaced by the existing step's value. For example, a secure
                    // prop sent as "****" whose existing value is "abc" becomes "abc". With no
                    // existing step, "****" is kept.
                    if (StringUtils.equals(propValue, "****")) {
                        if (existingActivity != null) {
                            propValue = existingActivity.getPluginPropertyValue(propName);
                        }
                    }
                    
                    // If the existing step had no value either, the default applies again.
                    if (propValue == null) {
                        propValue = propDef.getDefaultValue();
                    }
                    
                    properties.setSecurePropValue(propName, propValue);
                }
                else {
                    properties.setPropValue(propName, propValue);
                }
            }
        }

        String showHiddenString;
        // The activity takes showHidden as a string, and a missing flag becomes "false".
        if (showHidden == null) {
            showHiddenString = "false";
        }
        else {
            showHiddenString = showHidden.toString();
        }

        PluginCommandActivity result =
            new PluginCommandActivity(name, command,
                workingDir, allowFailure, properties, impToken,
                preconditionScript, ppsId, restriction, showHiddenString);

        // Upgrade the step through the plugin's migrator, if it has one
        AutomationPluginMigrator migrator = fact.lookupPluginMigrator(command.getPlugin());

        if (migrator != null) {
            // Migration changes the newly built step in place before it is returned.
            migrator.migratePluginStep(result, command);
        }

        return result;
    }

    /**
     * Reuses a restriction with the cached name if one exists, without comparing its verb/url
     * pairs. Otherwise it creates one with the cached description and pairs.
     */
    private AuthTokenRestriction getCachedAuthTokenRestriction(JSONObject activityJsonObject)
            throws JSONException {
        AuthTokenRestriction restriction = null;
        JSONObject cachedRestrictionJson = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject,
                "cachedAuthTokenRestriction");

        if (cachedRestrictionJson != null) {
            String restrictionName = JSONUtilities.getStringFromJsonObject(cachedRestrictionJson, "name");
            restriction = getAuthTokenRestrictionFactory().getAuthTokenRestrictionForName(restrictionName);
            if (restriction == null) {
                String description = JSONUtilities.getStringFromJsonObject(cachedRestrictionJson, "description");
                restriction = getAuthTokenRestrictionFactory().createAuthTokenRestriction(restrictionName,
                        description);
                JSONArray restrictionListJSON = JSONUtilities.getJsonArrayFromJsonObject(cachedRestrictionJson,
                        "restrictions");

                // Creates one verb/url entry on the new restriction for each cached pair.
                for (int i = 0; i < restrictionListJSON.length(); i++) {
                    JSONObject vtuJson = restrictionListJSON.getJSONObject(i);
                    Verb verb = JSONUtilities.getEnumFromJsonObject(vtuJson, Verb.class, "verb");
                    String url = JSONUtilities.getStringFromJsonObject(vtuJson, "url");
                    getAuthTokenRestrictionFactory().createVerbToUrl(restriction, verb, url);
                }
            }
        }

        return restriction;
    }
    
    /**
     * Fetched from FactoryLookup on every call rather than stored in a field.
     */
    private PostProcessingScriptFactory getPostProcessingScriptFactory() {
        return FactoryLookup.getPostProcessingScriptFactory();
    }
    
    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }

    private AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        return FactoryLookup.getAuthTokenRestrictionFactory();
    }
    
}

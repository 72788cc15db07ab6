/*
 * Runs one plugin command on an agent as a step of a workflow, keeping all of its settings as
 * named activity properties: plugin inputs under the "p:" prefix, and impersonation, working
 * directory, precondition, post-processing and auth token restriction settings under plain keys.
 * execute works inside one database transaction through a buffered copy of the execution context.
 * It finds the process request and evaluates the precondition, resolves the step properties,
 * working directory, run-as token and a short-lived auth token, then hands an AgentCommand to the
 * AgentCommandService and returns EXECUTING. The workflow later resumes at activityCompleted or
 * activityFailed, and these, cancel and handleFault all delete the auth token. Collaborators come
 * from the constructors or, because the fields are transient, from getters that look them up on
 * first use.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.plugin.runtime.DefaultPluginPropertyProvider;
import com.torrotix.air.plugin.runtime.PluginPropertyProvider;
import com.torrotix.air.plugin.runtime.PluginPropertyResolver;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.AutomationPluginExecutionService;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.AutomationPluginMigrator;
import com.torrotix.ds.plugin.automation.AutomationPluginMigratorLookup;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.plugin.automation.PluginTaskRequest;
import com.torrotix.ds.plugin.automation.VFSPluginBackwardsCompatabilityHelper;
import com.torrotix.ds.secret.ExternalSecretPromptFinder;
import com.torrotix.ds.secret.ExternalSecretPropertyResolver;
import com.torrotix.ds.secret.SecretPrompt;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandService;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandType;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.BufferedExecutionContext;
import com.torrotix.ds.subsys.deploy.workflow.precondition.LazyInitMap;
import com.torrotix.ds.subsys.deploy.workflow.precondition.PreconditionRuntime;
import com.torrotix.ds.subsys.deploy.workflow.precondition.PreconditionRuntimeFactory;
import com.torrotix.ds.subsys.deploy.workflow.precondition.WithPrecondition;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.process.property_context.UnresolvedPropertyException;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.script.PostProcessingScript;
import com.torrotix.ds.subsys.script.PostProcessingScriptFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.security.persistence.AuthTokenRestrictionFactory;
import com.torrotix.security.token.AuthTokenRestriction;
import com.torrotix.security.token.Verb;
import com.torrotix.security.token.VerbToUrl;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PluginCommandActivity extends Activity implements WithPrecondition {

    /**
     * Shared class logger, also handed to the ActivityFaultHandler that the public constructors
     * create.
     */
    private static final Logger log = Logger.getLogger(PluginCommandActivity.class);
    private static final long serialVersionUID = 0L;

    /**
     * Read once when the class loads, from a JVM system property; Boolean.parseBoolean makes
     * anything other than a case-insensitive "true", including an absent property, yield false.
     */
    private static final boolean USE_SLEEP_FOR_PLUGIN_STEPS = Boolean.parseBoolean(System.getProperty(
            "com.torrotix.ds.subsys.deploy.agent.PluginTaskManager.UseSleepForPluginSteps", "false"));

    /**
     * Name of a JVM system property that isDisablePropertyFileEncryption reads again on every
     * dispatch, so a change at runtime affects later commands without a restart.
     */
    private static final String PROPERTY_FILE_ENCRYPTION_DISABLED =
            "com.torrotix.air.devilfish.apps.plugin.propertyFileEncryptionDisabled";

    /**
     * Key of a runtime property on the execution context, not an activity property, so the scans
     * over getPropertyNames for the "p:" prefix never see it even though it starts with that
     * prefix.
     */
    static final String UCD_COMMAND_ID = "p:ucdCommandId";
    
    /**
     * property key holding the ID of the plugin command
     */
    public static final String COMMAND_ID = "pluginId";
    /**
     * Only names starting with PROP_PREFIX are plugin inputs; preparePropertiesForResolution
     * copies every other activity property, such as these keys, onto the execution context as a
     * runtime property of the same name.
     */
    public static final String WORKING_DIR = "workingDir";
    /**
     * Written by getWorkingDir with the property context's secure values redacted, so it can be
     * shown where the real directory cannot.
     */
    public static final String MASKED_WORKING_DIR = "maskedWorkingDir";
    public static final String PROP_PREFIX = "p:";
    /**
     * Stored as the string "true" or "false"; isAllowFailure decides in activityFailed whether a
     * failed command fails the workflow or just closes the step.
     */
    public static final String ALLOW_FAILURE = "allowFailure";
    public static final String POST_PROCESSING_SCRIPT = "postProcessingScript";
    public static final String AUTH_TOKEN_RESTRICTION = "authTokenRestriction";

    // cached copy of the auth token restriction, used for snapshot deployments
    public static final String STASHED_AUTH_TOKEN_RESTRICTION = "cachedAuthTokenRestriction";

    /**
     * These four keys hold the run-as credentials; isUseImpersonation looks only at USERNAME, and
     * createImpersonationToken falls back to them when a resource gives no token of its own.
     */
    public static final String USERNAME  = "username";
    public static final String GROUP     = "group";
    public static final String PASSWORD  = "password";
    public static final String USE_SUDO  = "useSudo";
    public static final String SHOW_HIDDEN = "showHidden";

    /**
     * Plain string properties with a getter and a setter; nothing in execute reads them.
     */
    public static final String DELETED_COMMAND_NAME = "deletedCommandName";
    public static final String DELETED_PLUGIN_NAME = "deletedPluginName";

    /**
     * Plugin id that getSupportedVfsCommand compares against to find steps that need switching to
     * a newer version of this plugin.
     */
    public static final String VFS_PLUGIN_ID = "com.torrotix.plugin.VFS";

    // supplier that computes its value once, on first use
    private static class Lazy<T> implements Supplier<T> {
        /**
         * Holds the computed value after the first get, including a null result.
         */
        private T val;
        /**
         * Cleared after the first call, so a null supplier is the marker that the value is already
         * computed.
         */
        private Supplier<T> supplier;

        Lazy(Supplier<T> supplier) {
            this.supplier = Objects.requireNonNull(supplier);
        }

        @Override
        public T get() {
            // Example: a supplier that returns null runs once, val stays null and supplier becomes
            // null, so later calls return null without calling it again.
            if (supplier != null){
                val = supplier.get();
                supplier = null;
            }
            return val;
        }
    }
    /**
     * Earliest supported version of the VFS plugin
     */
    public static final Integer VFS_PLUGIN_MIN_VERSION = Integer.valueOf("21");
    
    /**
     * Final and not transient, unlike the collaborators below; handleFault delegates to it after
     * the auth token is deleted.
     */
    private final ActivityFaultHandler faultHandler;

    /**
     * Used only by getUnfilledSecrets to find external secret references in the plugin input
     * values.
     */
    private final transient ExternalSecretPromptFinder externalSecretPromptFinder;

    /**
     * Each transient collaborator has a private getter below that fills the field from a static
     * lookup when it is null, which is its state after Java deserialization or after the id-only
     * public constructor.
     */
    private transient ProcessRequestFactory processRequestFactory;
    private transient AutomationPluginExecutionService automationPluginExecutionService;
    private transient PropertyContextHelper propertyContextHelper;
    private transient AgentCommandService agentCommandService; 
    private transient AuthTokenFactory authTokenFactory;
    private transient UserLookupWrapper userLookupWrapper;
    private transient SystemConfiguration systemConfiguration;
    private transient DeployRuntimeFactory deployRuntimeFactory;
    private transient ResourceFactory resourceFactory;
    private transient AgentFactory agentFactory;
    private transient PostProcessingScriptFactory postProcessingScriptFactory;
    private transient AutomationPluginFactory automationPluginFactory;
    private transient AuthTokenRestrictionFactory authTokenRestrictionFactory;
    private transient VFSPluginBackwardsCompatabilityHelper vfsPluginBackwardsCompatabilityHelper;
    private transient ActivityPropertyHelperFactory activityPropertyHelperFactory;
    private transient PreconditionRuntimeFactory preconditionRuntimeFactory;
    private transient DBOperator dbOperator;

    /**
     * Builds an activity from an id and a command id only, with every collaborator required;
     * Objects.requireNonNull throws NullPointerException on any null argument before the object is
     * usable.
     */
    PluginCommandActivity(
            UUID id,
            UUID commandId,
            ActivityFaultHandler faultHandler,
            ExternalSecretPromptFinder externalSecretPromptFinder,
            ProcessRequestFactory processRequestFactory,
            AutomationPluginExecutionService automationPluginExecutionService,
            PropertyContextHelper propertyContextHelper,
            AgentCommandService agentCommandService,
            AuthTokenFactory authTokenFactory,
            UserLookupWrapper userLookupWrapper,
            SystemConfiguration systemConfiguration,
            DeployRuntimeFactory deployRuntimeFactory,
            ResourceFactory resourceFactory,
            AgentFactory agentFactory,
            PostProcessingScriptFactory postProcessingScriptFactory,
            AutomationPluginFactory automationPluginFactory,
            AuthTokenRestrictionFactory authTokenRestrictionFactory,
            VFSPluginBackwardsCompatabilityHelper vfsPluginBackwardsCompatabilityHelper,
            ActivityPropertyHelperFactory activityPropertyHelperFactory,
            PreconditionRuntimeFactory preconditionRuntimeFactory,
            DBOperator dbOperator) {
        super(id);

        this.faultHandler = Objects.requireNonNull(faultHandler);
        this.externalSecretPromptFinder = Objects.requireNonNull(externalSecretPromptFinder);
        this.processRequestFactory = Objects.requireNonNull(processRequestFactory);
        this.automationPluginExecutionService = Objects.requireNonNull(automationPluginExecutionService);
        this.propertyContextHelper = Objects.requireNonNull(propertyContextHelper);
        this.agentCommandService = Objects.requireNonNull(agentCommandService);
        this.authTokenFactory = Objects.requireNonNull(authTokenFactory);
        this.userLookupWrapper = Objects.requireNonNull(userLookupWrapper);
        this.systemConfiguration = Objects.requireNonNull(systemConfiguration);
        this.deployRuntimeFactory = Objects.requireNonNull(deployRuntimeFactory);
        this.resourceFactory = Objects.requireNonNull(resourceFactory);
        this.agentFactory = Objects.requireNonNull(agentFactory);
        this.postProcessingScriptFactory = Objects.requireNonNull(postProcessingScriptFactory);
        this.automationPluginFactory = Objects.requireNonNull(automationPluginFactory);
        this.authTokenRestrictionFactory = Objects.requireNonNull(authTokenRestrictionFactory);
        this.vfsPluginBackwardsCompatabilityHelper = Objects.requireNonNull(vfsPluginBackwardsCompatabilityHelper);
        this.activityPropertyHelperFactory = Objects.requireNonNull(activityPropertyHelperFactory);
        this.preconditionRuntimeFactory = Objects.requireNonNull(preconditionRuntimeFactory);
        this.dbOperator = Objects.requireNonNull(dbOperator);

        // The literal is the same key as COMMAND_ID, so getPluginCommandId reads this value back.
        setProperty("pluginId", commandId.toString());
    }

    /**
     * Constructor for a plugin command activity
     * @param name the name of the activity
     * @param command the command to execute
     * @param workingDir the directory in which to execute the command
     * @param allowFailure if true success of this activity doesn't have any effect
     * of the workflow. If false failure of this activity will fail the workflow
     * @param properties the property input/output to be used in execution of the
     * command
     * @param impTok the impersonation information to be used in execution of the
     * command, may be null.
     * @param preconditionScript the precondition script to be used in execution of the
     * command, may be null.
     * @param postProcessingScriptId the post-processing script to be run after the
     * execution of the command. This is an id of an external configuration object.
     * May be null.
     * @param showHidden display hidden properties on the UI
     */
    PluginCommandActivity(
            String name,
            Command command,
            String workingDir,
            boolean allowFailure,
            PropSheet properties,
            ImpersonationToken impTok,
            String preconditionScript,
            String postProcessingScriptId,
            AuthTokenRestriction restriction,
            String showHidden,
            ActivityFaultHandler faultHandler,
            ExternalSecretPromptFinder externalSecretPromptFinder,
            ProcessRequestFactory processRequestFactory,
            AutomationPluginExecutionService automationPluginExecutionService,
            PropertyContextHelper propertyContextHelper,
            AgentCommandService agentCommandService,
            AuthTokenFactory authTokenFactory,
            UserLookupWrapper userLookupWrapper,
            SystemConfiguration systemConfiguration,
            DeployRuntimeFactory deployRuntimeFactory,
            ResourceFactory resourceFactory,
            AgentFactory agentFactory,
            PostProcessingScriptFactory postProcessingScriptFactory,
            AutomationPluginFactory automationPluginFactory,
            AuthTokenRestrictionFactory authTokenRestrictionFactory,
            VFSPluginBackwardsCompatabilityHelper vfsPluginBackwardsCompatabilityHelper,
            ActivityPropertyHelperFactory activityPropertyHelperFactory,
            PreconditionRuntimeFactory preconditionRuntimeFactory,
            DBOperator dbOperator) {

        // The private constructor runs first and fills the activity properties from the command,
        // then the remaining collaborators are stored; none of the property setup in that
        // constructor uses these fields, so the order holds.
        this(name, command, workingDir, allowFailure, properties, impTok,
                preconditionScript, postProcessingScriptId, restriction, showHidden,
                faultHandler, externalSecretPromptFinder);

        this.processRequestFactory = Objects.requireNonNull(processRequestFactory);
        this.automationPluginExecutionService = Objects.requireNonNull(automationPluginExecutionService);
        this.propertyContextHelper = Objects.requireNonNull(propertyContextHelper);
        this.agentCommandService = Objects.requireNonNull(agentCommandService);
        this.authTokenFactory = Objects.requireNonNull(authTokenFactory);
        this.userLookupWrapper = Objects.requireNonNull(userLookupWrapper);
        this.systemConfiguration = Objects.requireNonNull(systemConfiguration);
        this.deployRuntimeFactory = Objects.requireNonNull(deployRuntimeFactory);
        this.resourceFactory = Objects.requireNonNull(resourceFactory);
        this.agentFactory = Objects.requireNonNull(agentFactory);
        this.postProcessingScriptFactory = Objects.requireNonNull(postProcessingScriptFactory);
        this.automationPluginFactory = Objects.requireNonNull(automationPluginFactory);
        this.authTokenRestrictionFactory = Objects.requireNonNull(authTokenRestrictionFactory);
        this.vfsPluginBackwardsCompatabilityHelper = Objects.requireNonNull(vfsPluginBackwardsCompatabilityHelper);
        this.activityPropertyHelperFactory = Objects.requireNonNull(activityPropertyHelperFactory);
        this.preconditionRuntimeFactory = Objects.requireNonNull(preconditionRuntimeFactory);
        this.dbOperator = Objects.requireNonNull(dbOperator);
    }

    /**
     * Copies each input the command defines from the given PropSheet into a "p:" activity
     * property; a definition with no value in the sheet gets no property, which is how
     * getUnfilledProperties and getFilledProperties later tell set inputs from unset ones.
     */
    private PluginCommandActivity(
            String name,
            Command command,
            String workingDir,
            boolean allowFailure,
            PropSheet properties,
            ImpersonationToken impTok,
            String preconditionScript,
            String postProcessingScriptId,
            AuthTokenRestriction restriction,
            String showHidden,
            ActivityFaultHandler faultHandler,
            ExternalSecretPromptFinder externalSecretPromptFinder) {

        super(name);

        this.faultHandler = Objects.requireNonNull(faultHandler);
        this.externalSecretPromptFinder = Objects.requireNonNull(externalSecretPromptFinder);

        // register secure properties
        registerSecureProperty(PASSWORD);

        // Iterates the command's definitions, not the sheet, so any value in the sheet that the
        // command does not define is dropped.
        for (PropDef propDef : command.getPropSheetDef().getPropDefList()) {
            PropValue propValueObj = properties.getPropValueObject(propDef.getName());
            if (propValueObj != null) {
                // Example: a definition named "timeout" with a value in the sheet becomes the
                // activity property "p:timeout".
                final String propName = PROP_PREFIX + propValueObj.getName();
                String propValue = propValueObj.getValue();
                setProperty(propName, propValue);

                // Each secure input is registered under its prefixed name, the same name the value
                // was stored under just above.
                if (propValueObj.isSecure()) {
                    // attempt to register all secure properties
                    registerSecureProperty(propName);
                }
            }
        }

        // command must be non-null here; its id is what getPluginCommand later uses to find it
        // again.
        setProperty(COMMAND_ID, command.getId().toString());
        setProperty(WORKING_DIR, workingDir);
        setProperty(ALLOW_FAILURE, Boolean.toString(allowFailure));
        setProperty(SHOW_HIDDEN, showHidden);
        // Without a token all four keys are set to null, so isUseImpersonation returns false and
        // isUseSudo reads false.
        if (impTok != null) {
            setProperty(USERNAME, impTok.getUser());
            setProperty(GROUP, impTok.getGroup());
            setProperty(PASSWORD, impTok.getPassword());
            // Stored as the strings "true" or "false", matching what isUseSudo parses.
            setProperty(USE_SUDO, impTok.isUseSudo() ? "true" : "false");
        }
        else {
            setProperty(USERNAME, null);
            setProperty(GROUP, null);
            setProperty(PASSWORD, null);
            setProperty(USE_SUDO, null);
        }
        // Literal key read back by getPreconditionScript, which trims it and treats blank as no
        // script.
        setProperty("preconditionScript", preconditionScript);
        setProperty(POST_PROCESSING_SCRIPT, postProcessingScriptId);
        // Both the id and a JSON copy of the verb and URL pairs are kept; the id is looked up live
        // for normal deployments, while snapshot deployments use the copy taken here at
        // construction.
        if (restriction != null) {
            setProperty(AUTH_TOKEN_RESTRICTION, restriction.getId().toString());
            setCachedAuthTokenRestriction(restriction);
        }
        else {
            // The cached copy is not written in this case, so getCachedAuthTokenRestriction
            // returns null.
            setProperty(AUTH_TOKEN_RESTRICTION, null);
        }
    }

    /**
     * @param id the id of the activity
     */
    public PluginCommandActivity(UUID id) {
        // Sets only the id, the fault handler and the prompt finder; properties are left empty and
        // every other collaborator is looked up lazily by its getter.
        super(id);

        this.faultHandler = new ActivityFaultHandler(log);

        this.externalSecretPromptFinder = new ExternalSecretPromptFinder();
    }

    /**
     * Public form of the private constructor that creates its own fault handler and prompt finder
     * and leaves the other collaborators to the lazy getters.
     */
    public PluginCommandActivity(
            String name,
            Command command,
            String workingDir,
            boolean allowFailure,
            PropSheet properties,
            ImpersonationToken impTok,
            String preconditionScript,
            String postProcessingScript,
            AuthTokenRestriction restriction,
            String showHidden) {

        this(name, command, workingDir, allowFailure, properties, impTok, preconditionScript,
                postProcessingScript, restriction, showHidden, new ActivityFaultHandler(log),
                new ExternalSecretPromptFinder());
    }

    /**
     * @return the plugin command ID property, falling back to the legacy step type ID.
     */
    public UUID getPluginCommandId() {
        // Falls back to the "stepTypeId" property and writes the found id back under COMMAND_ID,
        // so later calls read it directly.
        UUID commandId = getUUIDProperty(COMMAND_ID);
        if (commandId == null) {
            commandId = getUUIDProperty("stepTypeId");
            setProperty(COMMAND_ID, commandId.toString());
        }

        return commandId;
    }

    /**
     * @return the plugin command associated with this activity, may be null.
     */
    public Command getPluginCommand() {
        // Goes through getPluginCommandId, so the legacy fallback applies, and returns whatever
        // the plugin factory gives for that id, which may be null.
        UUID commandId = getPluginCommandId();
        return getAutomationPluginFactory().getCommandForId(commandId);
    }

    /**
     * @return the allowFailure setting for this activity.
     */
    public boolean isAllowFailure() {
        // Boolean.valueOf on null or any text other than a case-insensitive "true" gives false, so
        // an unset property means failure is not allowed.
        return Boolean.TRUE.equals(Boolean.valueOf(getProperty(ALLOW_FAILURE)));
    }

    /**
     * @return whether this activity has an impersonation token configured.
     */
    public boolean isUseImpersonation() {
        // Only the username decides this; a group or password without a username does not count as
        // impersonation.
        return (getProperty(USERNAME) != null);
    }

    public boolean isShowHidden() {
        // A missing property parses as false.
        return Boolean.parseBoolean(getProperty(SHOW_HIDDEN));
    }

    /**
     * @return the username of the impersonation token configured for this
     * activity, may be null.
     */
    public String getUsername() {
        return getProperty(USERNAME);
    }

    /**
     * @return the group of the impersonation token configured for this activity,
     * may be null.
     */
    public String getGroup() {
        return getProperty(GROUP);
    }

    /**
     * NOTE: If you are exposing this value through a presentation layer make sure
     * to use getSafePassword() instead. The cleartext password should only be
     * provided within the service/communication layer for use in development logic.
     * @return the decrypted password of the impersonation token for this activity,
     * null if none set
     */
    public String getDecryptedPassword() {
        // Reads through getProperty, while getEncryptedPassword reads the same key through
        // getRawProperty.
        return getProperty(PASSWORD);
    }

    /**
     * @return the password as stored, still encrypted
     */
    public String getEncryptedPassword() {
        // The literal is the same key as PASSWORD.
        return getRawProperty("password");
    }

    /**
     * see getDecryptedPassword, this method just returns the redacted password
     * @return null if no password exists otherwise redacted password
     */
    public String getSafePassword() {
        // Used by createImpersonationToken to put the password on the execution context without
        // its clear text.
        return getSafeProperty(PASSWORD);
    }

    /**
     * @return the useSudo setting of the impersonation token for this activity.
     */
    public boolean isUseSudo() {
        return Boolean.TRUE.equals(Boolean.valueOf(getProperty(USE_SUDO)));
    }

    /**
     * @return the working directory for this activity, may be null.
     */
    public String getWorkingDir() {
        return getProperty(WORKING_DIR);
    }

    /**
     * @param command the plugin command to set for this activity, may be null.
     */
    public void setPluginCommand(Command command) {
        // A null command stores a null id, clearing the link to any command.
        String id = null;
        if (command != null) {
            id = command.getId().toString();
        }

        setPluginCommandId(id);
    }

    public void setPluginCommandId(String id) {
        setProperty(COMMAND_ID, id);
    }

    public String getDeletedCommandName() {
        return getProperty(DELETED_COMMAND_NAME);
    }

    public void setDeletedCommandName(String commandName) {
        setProperty(DELETED_COMMAND_NAME, commandName);
    }

    public String getDeletedPluginName() {
        return getProperty(DELETED_PLUGIN_NAME);
    }

    public void setDeletedPluginName(String pluginName) {
        setProperty(DELETED_PLUGIN_NAME, pluginName);
    }

    /**
     * @return the preconditionScript text for this activity
     */
    @Override
    public String getPreconditionScript() {
        // Whitespace-only text counts as no script. Example: "  \n" trims to "" and returns null,
        // so isNeeded hands the precondition runtime null rather than blank text.
        String result = getProperty("preconditionScript");
        if (result != null) {
            result = result.trim();
            if (result.length() == 0) {
                result = null;
            }
        }
        return result;
    }

    /**
     * @return the post processing script id, may be null.
     */
    public UUID getPostProcessingScriptId() {
        // Parsed from the stored string each call; null when no post-processing script was
        // configured.
        return getUUIDProperty(POST_PROCESSING_SCRIPT);
    }

    /**
     * @return the authTokenRestriction for this activity. May be null
     */
    public AuthTokenRestriction getAuthTokenRestriction() {
        // Looks the restriction up by id every call, so it reflects the restriction as it is
        // stored now rather than when the step was built.
        UUID restrictionId = getUUIDProperty(AUTH_TOKEN_RESTRICTION);
        if (restrictionId != null) {
            return getAuthTokenRestrictionFactory().getAuthTokenRestrictionForId(restrictionId);
        }

        return null;
    }

    /**
     * @return a cached authTokenRestriction for this activity. May be null
     */
    public AuthTokenRestriction getCachedAuthTokenRestriction() {

        // Null when no restriction was given at construction and the setter was never called.
        String restrictionString = getProperty(STASHED_AUTH_TOKEN_RESTRICTION);
        if (restrictionString == null) {
            return null;
        }

        // A transient instance built only from the JSON copy; it carries the verb and URL pairs
        // and nothing looked up from storage.
        AuthTokenRestriction restriction = AuthTokenRestriction.createTransientInstance();

        try {
            JSONObject json = new JSONObject(restrictionString);

            // Expects the shape written by setCachedAuthTokenRestriction, an object with a
            // "verbToUrls" array of entries holding "verb" and "url"; a missing key raises
            // JSONException, rethrown as TranslatableException.
            JSONArray array = json.getJSONArray("verbToUrls");
            for (int i=0; i<array.length(); i++) {
                JSONObject verbToUrlJson = array.getJSONObject(i);
                // The verb is read back from the "verb" string that the setter wrote with the
                // enum's toString.
                Verb verb = JSONUtilities.getEnumFromJsonObject(verbToUrlJson, Verb.class, "verb");
                String url = verbToUrlJson.getString("url");
                restriction.addRestriction(new VerbToUrl(verb, url));
            }

            return restriction;
        }
        catch (JSONException e) {
            throw new TranslatableException("Cannot read cached auth token restriction", e);
        }
    }

    /**
     * @param restriction a cache of authTokenRestriction for this activity
     */
    public void setCachedAuthTokenRestriction(AuthTokenRestriction restriction) {
        // restriction must be non-null. An empty restriction list still writes {"verbToUrls":[]},
        // which reads back as a restriction with no entries rather than null.
        try {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();

            for (VerbToUrl vtu : restriction.getRestrictionList()) {
                JSONObject entry = new JSONObject();
                entry.put("verb", vtu.getVerb().toString());
                entry.put("url", vtu.getUrl());
                array.put(entry);
            }

            json.put("verbToUrls", array);

            setProperty(STASHED_AUTH_TOKEN_RESTRICTION, json.toString());
        }
        catch (JSONException e) {
            throw new TranslatableException("Error saving auth token restriction", e);
        }
    }

    /**
     * @return a filtered PropSheetDefTree of only those properties which don't have a
     * value set in this activity. Returns an empty PropSheetDefTree if all are set,
     * the command is null, or the config property ENABLE_PROMPT_ON_USE is false.
     */
    public PropSheetDefTree getUnfilledProperties() {
        // Hides every input that already has a "p:" property. Example: a command defining a, b and
        // c, with p:a and p:c set, yields a tree showing only b.
        Command command = getPluginCommand();
        PropSheetDefTree result;

        // Both a found command and the prompt-on-use setting are needed; otherwise the result is
        // an empty tree.
        if ((command != null) && getSystemConfiguration().isEnablePromptOnUse()) {
            PropSheetDef group = command.getPropSheetDef();
            result = new PropSheetDefTree(getName(), group);

            for (String propValueName : getPropertyNames()) {
                if (propValueName.startsWith(PROP_PREFIX)) {
                    result.ignoreProperty(propValueName.substring(PROP_PREFIX.length()));
                }
            }
        }
        else {
            // A null definition group gives a tree with nothing to prompt for.
            result = new PropSheetDefTree(getName(), null);
        }

        return result;
    }

    /**
     * @return the external secret prompts referenced by the plugin properties of this activity.
     */
    public Set<SecretPrompt> getUnfilledSecrets() {
        // Checks the value of every "p:" property with the prompt finder; collecting into a set
        // merges a prompt referenced by several inputs.
        return Arrays.stream(getPropertyNames())
                .filter(it -> it.startsWith(PROP_PREFIX))
                .map(this::getProperty)
                .flatMap(externalSecretPromptFinder::getSecretPrompts)
                .collect(Collectors.toSet());
    }

    /**
     * @return the filled properties
     */
    public Map<String, String> getFilledProperties() {
        // Keys are input names without the prefix. A configured value wins over the definition's
        // default, and an empty default is left out. Example: "port" default "80" with p:port
        // "8080" gives port=8080; "host" with no value and default "" is absent.
        Map<String, String> result = new HashMap<String, String>();
        Command command = getPluginCommand();

        if (command != null) {
            PropSheetDef group = command.getPropSheetDef();
            List<PropDef> properties = group.getPropDefList();

            for (PropDef property : properties) {
                String propertyName = property.getName();
                String propertyDefault = property.getDefaultValue();

                // A configured value is used even if it is the empty string, since only null falls
                // through to the default.
                String configuredValue = getProperty(PROP_PREFIX + propertyName);
                if (configuredValue != null) {
                    result.put(propertyName, configuredValue);
                }
                else if ((propertyDefault != null) && (propertyDefault.length() > 0)) {
                    result.put(propertyName, propertyDefault);
                }
            }
        }

        return result;
    }

    /**
     * Sets a plugin property value
     * @param name the plugin step property name. Should not include the prefix <code>p:</code>
     * @param value the property value
     */
    public void setPluginPropertyValue(String name, String value) {
        // Callers pass the bare input name; the prefix is added here, so passing "p:x" would store
        // "p:p:x".
        setProperty(PROP_PREFIX + name, value);
    }

    /**
     * Returns a plugin property value
     * @param name the plugin step property name. Should not include the prefix <code>p:</code>
     * @return the property value
     */
    public String getPluginPropertyValue(String name) {
        return getProperty(PROP_PREFIX + name);
    }

    /**
     * Returns a map of the plugin properties set on this activity.
     * Note that this does not include any property defaults.
     * @return map of plugin properties
     */
    public Map<String, String> getPluginProperties() {
        // Includes every stored "p:" property, even ones the current command no longer defines,
        // and no defaults.
        Map<String, String> result = new HashMap<String, String>();
        String[] propNames = getPropertyNames();
        for (String propName : propNames) {
            if (propName.startsWith(PROP_PREFIX)) {
                String realName = propName.substring(PROP_PREFIX.length());
                result.put(realName, getPluginPropertyValue(realName));
            }
        }
        return result;
    }

    /**
     * This method is used for upgrading an old plugin step object to a new one.  It will get an
     * AutomationPluginMigrator appropriate for the plugin used in this step activity and use the
     * migrator to update this plugin step activity to accommodate the newly upgraded plugin.
     * @param oldCommand Old plugin command to upgrade
     * @return Upgraded (migrated) plugin command
     */
    public Command getUpgradedCommand(Command oldCommand) {
        // The migrator may change this activity's own properties, including the command id, so the
        // command is read again afterwards; with no migrator the result is the same command
        // getPluginCommand already returns.
        AutomationPluginMigrator migrator = getAutomationPluginMigrator(oldCommand.getPlugin());
        if (migrator != null) {
            migrator.migratePluginStep(this, oldCommand);
        }
        return getPluginCommand();
    }

    // INTERFACE: Activity

    @Override
    public synchronized ExecutionStatus execute(final ExecutionContext realExecutionContext)
            throws Exception {
        // execute is synchronized, so cancel, activityCompleted and activityFailed cannot run on
        // this object at the same time; the database work below runs to completion through
        // syncUninterruptibly before the status set inside it is returned.
        if (log.isDebugEnabled()) {
            log.debug("Beginning execution of AutomationPlugin " + toString());
        }

        // allow us to return an execution state value from the execute lambda below
        final ExecutionStatus outputStatus[] = new ExecutionStatus[1];

        // when told to resume from the command in the transaction, resume from these points
        final Continuation success = realExecutionContext.continueAt("activityCompleted");
        // The strings are the names of the activityCompleted and activityFailed methods of this
        // class; both continuations are passed to createPluginTaskRequest below.
        final Continuation failure = realExecutionContext.continueAt("activityFailed");

        // perform all of the transaction-tied work in a context that will only save
        // changes into the execution context if the transaction succeeds.

        getDbOperator().runSync(null, (DBOperation.TxContext txContext) -> {

            // All runtime properties below go to this buffered copy, including working.dir, which
            // getWorkingDir writes to the context it is handed.
            BufferedExecutionContext bufferedExecutionContext = createBufferedExecutionContext(
                    txContext, realExecutionContext);

            // ensure the context has a "process request id" or a "comp process request id"
            ComponentProcessRequest compProcRequest = getCompProcRequest(bufferedExecutionContext);
            // Both requests are looked up; the component request's user is preferred when both
            // exist.
            ProcessRequest procRequest = getProcRequest(bufferedExecutionContext);
            // This local copy shadows the field and is the instance the finally block resets.
            UserLookupWrapper userLookupWrapper = getUserLookupWrapper();

            // set the context user to that of the process request
            if (compProcRequest != null) {
                userLookupWrapper.setUser(compProcRequest.getUser());
            }
            else if (procRequest != null) {
                userLookupWrapper.setUser(procRequest.getUser());
            }
            else {
                // Thrown before the try, so the finally below does not run; no user has been set
                // on this path.
                throw new RuntimeException("ExecutionContext "
                        + bufferedExecutionContext.getId() + " contains no process requests.");
            }

            // The finally resets the thread's user to null on every exit from here, including the
            // precondition early return.
            try {
                // AuthToken is deleted if anything below fails
                AuthToken authToken = null;

                try {
                    // get the command
                    Command command = getPluginCommand();
                    // Uses the literal "pluginId" key, the same one as COMMAND_ID.
                    if (command == null) {
                        throw new RuntimeException("Could not find a plugin step by ID " +
                                getProperty("pluginId"));
                    }

                    // Migration runs before anything reads the command's property definitions, so
                    // everything below works with the upgraded definitions.
                    command = getUpgradedCommand(command);

                    // save the old user
                    SecurityUser oldUser = userLookupWrapper.getUser();

                    // set the system user
                    userLookupWrapper.setUser(userLookupWrapper.getSystemUser());

                    // Both wrappers compute at most once, so the precondition map and the later
                    // property resolution share a single property context and helper.
                    Lazy<PropertyContext> lazyActivityPropertyContext = new Lazy<>(
                            () -> getPropertyContextHelper().getPropertyContext(
                                    bufferedExecutionContext));
                    Lazy<ActivityPropertyHelper> lazyPropertyHelper = new Lazy<>(
                            () -> getActivityPropertyHelperFactory().create(
                                    lazyActivityPropertyContext.get(), bufferedExecutionContext));

                    // The map is built from a supplier that reads only the insecure part of the
                    // resolution map, so secure values are not handed to the precondition.
                    Map<String, String> preconditionProperties = new LazyInitMap<>(() -> {
                        PropertyContext propContext = lazyActivityPropertyContext.get();
                        SecurePropMap propResolutionMap = propContext.getPropertyResolutionMap();
                        return (lazyPropertyHelper.get().getResolvedPreconditionProperties(
                                propResolutionMap.getUnmodifiableInsecureInnerMap()));
                    });

                    // A false precondition closes the step with no agent lookup, no auth token and
                    // no command; the return leaves the transaction normally, so the
                    // "activity.not.needed" marker is kept.
                    if (!isNeeded(preconditionProperties)) {
                        // precondition says the activity is not needed: close it
                        bufferedExecutionContext.setRuntimeProperty("activity.not.needed",
                                "precondition");
                        outputStatus[0] = ExecutionStatus.CLOSED;
                        return;
                    }

                    // get the agent to execute on
                    Agent agent = getAgent(bufferedExecutionContext);

                    // Step inputs keyed by bare name; filled by preparePropertiesForResolution and
                    // adjusted for old VFS steps before resolution.
                    Map<String, String> properties = new HashMap<>();
                    // Collects the clear text of every secret met below, used both to redact
                    // runtime properties and as the command's secure values.
                    SecurePropSet secureValues = new SecurePropSet();

                    // prepare the properties for resolution
                    preparePropertiesForResolution(command, bufferedExecutionContext, properties,
                            secureValues);

                    // resolve the properties
                    ActivityPropertyHelper propHelper = lazyPropertyHelper.get();
                    // The same context the precondition used, if it was already computed.
                    PropertyContext activityPropContext = lazyActivityPropertyContext.get();

                    // check - do we need to convert a vfs command?
                    command = getSupportedVfsCommand(command, propHelper, properties);

                    // associate the plugin with the process request
                    associatePluginWithApplicationProcessRequest(compProcRequest, command);

                    // Runs after the VFS switch, so the resolved map follows the definitions of
                    // the command actually sent.
                    Map<String, String> resolvedProperties = resolveProperties(command,
                            bufferedExecutionContext, propHelper, activityPropContext, properties,
                            secureValues);

                    // determine the working directory
                    String workingDir = getWorkingDir(bufferedExecutionContext, propHelper,
                            activityPropContext);

                    // determines the post processing script to run

                    String postProcessBody = getPostProcessingScript(propHelper, resolvedProperties);

                    // create the impersonation token
                    ImpersonationToken impTok = createImpersonationToken(agent,
                            bufferedExecutionContext, propHelper);

                    // AH_AUTH_TOKEN carries only a mask here; the real token value goes in as
                    // AUTH_TOKEN and DS_AUTH_TOKEN inside createAuthToken.
                    String webUrl = getSystemConfiguration().getExternalURL();
                    Map<String, String> environment = new HashMap<>();
                    environment.put("AH_WEB_URL", webUrl);
                    environment.put("AH_AUTH_TOKEN", "****");
                    // The activity id sent is the id of the buffered context.
                    environment.put("WE_ACTIVITY_ID",
                            String.valueOf(bufferedExecutionContext.getId()));

                    // create the auth-token that goes to the agent
                    authToken = createAuthToken(compProcRequest, oldUser, propHelper,
                            activityPropContext, environment, bufferedExecutionContext,
                            secureValues);

                    // The task request ties the agent, the context and the two continuations
                    // together; its dialogue id becomes the agent command id below.
                    AutomationPluginExecutionService plugins = getAutomationPluginExecutionService();
                    PluginTaskRequest pluginTaskRequest = plugins.createPluginTaskRequest(agent,
                            bufferedExecutionContext, success, failure);

                    // resolve external secret references as the original user
                    userLookupWrapper.doAsUser(oldUser, () -> {
                        // External secret references are resolved as the request's user saved
                        // earlier, not the system user set above; the resolver works on the same
                        // resolvedProperties and secureValues objects that are then put on the
                        // command, and try-with-resources closes it.
                        SecurePropMap map = (SecurePropMap)bufferedExecutionContext
                                .getRuntimeDataEntry("UCD_EXTERNAL_SECRETS");
                        try (ExternalSecretPropertyResolver resolver = new ExternalSecretPropertyResolver(
                                resolvedProperties, secureValues, map)) {
                            resolver.resolveAllValues();
                        }
                    });

                    // create an agent command object

                    AgentCommand cmd = new AgentCommand();
                    // The dialogue id serves as the command id, which is also stored under
                    // UCD_COMMAND_ID and activity.log.id so cancel can find the command.
                    cmd.setId(pluginTaskRequest.getDialogueId());
                    cmd.setOutcome(CommandOutcome.INCOMPLETE);
                    cmd.setState(CommandState.NEW);
                    cmd.setType(AgentCommandType.AUTOMATION);
                    cmd.setAgentId(agent.getAgentId());
                    cmd.setStepName(command.getName());
                    cmd.setPluginId(command.getPlugin().getPluginId());
                    // The plugin version is sent as its string form.
                    cmd.setPluginVer(command.getPlugin().getPluginVersion().toString());
                    cmd.setImpersonationToken(impTok);
                    cmd.setWorkDirName(workingDir);
                    cmd.setEnvProps(environment);
                    cmd.setPostProcBody(postProcessBody);
                    // The secure set and property map are the same objects filled by resolution,
                    // the auth token step and the external secret resolver.
                    cmd.setSecureValues(secureValues);
                    cmd.setProps(resolvedProperties);
                    // Reads the JVM system property at this dispatch.
                    cmd.setDisablePropertyFileEncryption(isDisablePropertyFileEncryption());
                    cmd.setPluginHash(command.getPlugin().getPluginHash());

                    // run the command, and wake up when it is complete
                    if (USE_SLEEP_FOR_PLUGIN_STEPS) {
                        throw new RuntimeException("NOT IMPLEMENTED");
                    }

                    // stash the command ID within the context, in order to support cancel events

                    String cmdId = cmd.getId().toString();
                    // The three runtime properties set here are what cancel reads:
                    // "activity.comm2017" selects cancelComm2017Command and "activity.log.id" is
                    // parsed back as the command's UUID.
                    bufferedExecutionContext.setRuntimeProperty(UCD_COMMAND_ID, cmdId);
                    bufferedExecutionContext.setRuntimeProperty("activity.log.id", cmdId);
                    bufferedExecutionContext.setRuntimeProperty("activity.comm2017",
                            String.valueOf(true));

                    AgentCommandService agentCommandService = getAgentCommandService();
                    // runCommand receives a callback that queues work on the real context's
                    // post-commit queue rather than the buffered one.
                    agentCommandService.runCommand(cmd,
                            r -> realExecutionContext.queuePostCommitWork(r));

                    // Marks the task request as acknowledged and stamps it with the current time
                    // in milliseconds.
                    pluginTaskRequest.setAcked(true);
                    pluginTaskRequest.setRequestTime(System.currentTimeMillis());

                    // mark this activity as executing, and return to the caller
                    outputStatus[0] = ExecutionStatus.EXECUTING;
                }
                catch (RuntimeException re) {
                    // Only RuntimeException reaches this handler; a token created earlier in this
                    // attempt is deleted before the exception is rethrown.
                    if (authToken != null) {
                        getAuthTokenFactory().deleteAuthToken(authToken);
                    }

                    // For unresolved properties the message is also stored as the "error" runtime
                    // property before rethrowing.
                    if (re instanceof UnresolvedPropertyException) {
                        log.debug("Caught Unresolved Property.");
                        String message = re.getMessage();
                        bufferedExecutionContext.setRuntimeProperty("error", message);
                    }

                    throw re;
                }
            }
            finally {
                // Runs even after the precondition early return, so no user is left on the thread
                // from this step.
                userLookupWrapper.setUser(null);
            }
        }).syncUninterruptibly();

        // Holds CLOSED when the precondition skipped the step or EXECUTING after dispatch.
        return outputStatus[0];
    }

    private ComponentProcessRequest getCompProcRequest(ExecutionContextState executionContext) {
        // Reads the id from the "activity.comp.request.id" runtime property; returns null when the
        // context has none.
        final UUID compRequestId = getCompRequestId(executionContext);
        if (compRequestId != null) {
            final ComponentProcessRequest compProcRequest = getDeployRuntimeFactory()
                    .getComponentProcessRequestWithoutSecurity(compRequestId);
            return compProcRequest;
        }
        return null;
    }

    private ProcessRequest getProcRequest(ExecutionContextState executionContext) {
        // Reads the id from the "process.request.id" runtime property; returns null when the
        // context has none.
        final UUID procRequestId = getProcRequestId(executionContext);
        if (procRequestId != null) {
            final ProcessRequest procRequest = getProcessRequestFactory()
                    .getProcessRequestWithoutSecurity(procRequestId);
            return procRequest;
        }
        return null;
    }

    private Agent getAgent(ExecutionContextState executionContext) {
        // The agent is fetched with the CRYPTO_SETTINGS fetch hint.
        final UUID agentId = getAgentId(executionContext);

        return getAgentFactory().byId(agentId)
                .fetch(AgentFactory.AgentFetchHint.CRYPTO_SETTINGS)
                .get();
    }

    private void preparePropertiesForResolution(
            Command command, ExecutionContextState executionContext, Map<String, String> properties,
            SecurePropSet secureValues)
                    throws GeneralSecurityException {

        // Hidden defaults are put first, so a "p:" value for the same input put later replaces
        // them. Example: hidden "x" with default "1" and p:x = "2" gives x=2.
        PropSheetDef propSheetDef = command.getPropSheetDef();
        // always include hidden props with their defaults even if not in activity props
        for (PropDef propDef : propSheetDef.getPropDefList()) {
            if (propDef.isHidden()) {
                properties.put(propDef.getName(), propDef.getDefaultValue());
            }
        }

        // properties prefixed with p: are step inputs (decrypted if needed),
        // all others are set as runtime properties
        for (final String activityPropName : getPropertyNames()) {
            String propValue = getProperty(activityPropName);
            if (activityPropName.startsWith(PROP_PREFIX)) {
                final String propName = activityPropName.substring(PROP_PREFIX.length());
                // Encrypted values are decrypted here and the clear text is added to secureValues,
                // so it is redacted wherever runtime properties are later written.
                if (CryptStringUtil.isEncrypted(propValue)) {
                    propValue = CryptStringUtil.decrypt(propValue);
                    secureValues.add(propValue);
                }
                // import props in the version of the plugin step.
                // skip property imports that may exist in the
                // activity property sheet but are no longer in the version
                // of the plugin step.
                if (propSheetDef.getPropDef(propName) != null) {
                    properties.put(propName, propValue);
                }
            }
            else {
                // Every non-prefixed activity property, such as workingDir or allowFailure, is
                // copied onto the context as a runtime property of the same name.
                executionContext.setRuntimeProperty(activityPropName, propValue);
            }
        }
    }


    private Map<String, String> resolveProperties(Command command,
        ExecutionContextState executionContext, ActivityPropertyHelper propHelper,
        PropertyContext activityPropContext, Map<String, String> properties,
        SecurePropSet secureValues) {

        Map<String, String> resolvedProperties = propHelper.getResolvedProperties(properties, true);
        // Secure values known to the property context and to the current iteration are merged into
        // the same set.
        secureValues.addAll(activityPropContext.getSecureValues().getUnmodifiableUnencryptedSet());
        secureValues.addAll(propHelper.getIterationSecureValues().getUnmodifiableUnencryptedSet());

        PropSheetDef propSheetDef = command.getPropSheetDef();
        // Add Secure Properties to Secure Values Set
        for (PropDef propDef : propSheetDef.getPropDefList()) {
            // Only secure definitions count; values are trimmed and blank ones skipped. Example: "
            // s3cret " is added as "s3cret", while "   " adds nothing.
            if (propDef.isSecure()) {
                String value = resolvedProperties.get(propDef.getName());
                if (value != null) {
                    value = value.trim();
                    if (!value.isEmpty()) {
                        secureValues.add(value);
                    }
                }
            }
        }
        // set all properties as runtime properties, get default values if not resolved
        for (PropDef propDef : propSheetDef.getPropDefList()) {
            // Fallback chain for each defined input: the resolved map, then the context property
            // named "<activity name>/<input>" resolved again, then the definition default.
            // Example: activity "Deploy" with unresolved input "port" looks up "Deploy/port".
            final String name = propDef.getName();
            String value = resolvedProperties.get(name);
            if (value == null) {
                final String contextPropName = getName() + "/" + name;
                value = activityPropContext.getPropSheet().getPropValue(contextPropName);
                value = propHelper.getResolvedProperty(value, true);
                if (value == null) {
                    value = propDef.getDefaultValue();
                }
            }
            // The returned map keeps the clear value, while the runtime property "p:<input>" gets
            // the redacted form; inputs with no value anywhere are left out of both.
            if (value != null) {
                resolvedProperties.put(propDef.getName(), value);
                value = secureValues.redactSecureValues(value);
                executionContext.setRuntimeProperty(PROP_PREFIX + name, value);
            }
        }
        return resolvedProperties;
    }


    String getWorkingDir(ExecutionContextState executionContext, ActivityPropertyHelper propHelper,
        PropertyContext activityPropContext) {
        // The activity's own setting wins; it is resolved and sanitized first, and only if that
        // leaves it empty is the "working.dir" runtime property used instead.
        String workingDir = getProperty(WORKING_DIR);
        if (StringUtils.isNotEmpty(workingDir)) {
            workingDir = propHelper.getResolvedProperty(workingDir, true);
            workingDir = workingDirSanitizer(workingDir);
        }

        if (StringUtils.isEmpty(workingDir)) {
            workingDir = executionContext.getRuntimeProperty("working.dir");
            workingDir = propHelper.getResolvedProperty(workingDir, true);
            workingDir = workingDirSanitizer(workingDir);
        }

        // Masks using only the property context's secure values; the result is stored as an
        // activity property.
        setProperty(MASKED_WORKING_DIR,
                activityPropContext.getSecureValues().redactSecureValues(workingDir));

        // Written back to the context passed in, which execute gives as the buffered context.
        executionContext.setRuntimeProperty("working.dir", workingDir);
        return workingDir;
    }

    private Command getVfsCommandByName(String name) {
        // Takes the latest installed version of the VFS plugin and throws TranslatableException
        // when none exists.
        AutomationPlugin newPlugin = getAutomationPluginFactory().
                getLatestPluginVersion(VFS_PLUGIN_ID);
        if (newPlugin == null) {
            throw new TranslatableException("Could not find a VFS plugin of at "
                    + "least version 21.");
        }
        return newPlugin.getCommandByName(name);
    }

    /**
     * Example: a VFS step from plugin version 20 is switched to the same-named command of the
     * latest VFS plugin and its properties are adjusted; a step from version 21 or from any other
     * plugin is returned unchanged.
     */
    private Command getSupportedVfsCommand(
        Command command,
        ActivityPropertyHelper propHelper,
        Map<String, String> properties) {
        // steps of VFS plugin versions older than the minimum are switched
        // to the same-named command of the latest VFS plugin
        if (VFS_PLUGIN_ID.equals(command.getPlugin().getPluginId())
                && (command.getPlugin().getPluginVersion() <
                VFS_PLUGIN_MIN_VERSION)) {

                command = getVfsCommandByName(command.getName());
            // Adjusts the properties map in place for the replaced command before it is resolved.
            getVFSPluginBackwardsCompatabilityHelper().
                adjustPropertiesForOldVFSSteps(
                        command, properties, propHelper);
        }
        return command;
    }


    private void associatePluginWithApplicationProcessRequest(ComponentProcessRequest compRequest,
                                                              Command command) {
        // Only component requests with a parent application request are linked; any exception is
        // logged as a warning and the step carries on.
        if (compRequest != null) {
            ApplicationProcessRequest appRequest = compRequest.getParentRequest();
            if (appRequest != null) {
                 String pluginName = command.getPlugin().getName();
                try {
                    getDeployRuntimeFactory()
                            .associatePluginWithApplicationProcessRequest(appRequest, pluginName);
                } catch (Exception e) {
                    log.warn("Error occurred while associating plugin with process request", e);
                }
            }
        }
    }

    /**
     * The token belongs to the request's user, not the system user. Expiry is now plus the
     * configured seconds times 1000: 3600 gives now plus 3,600,000 ms. Snapshot detection picks
     * whether the live or the cached restriction applies.
     */
    private  AuthToken createAuthToken(
            ComponentProcessRequest compRequest,
            SecurityUser oldUser,
            ActivityPropertyHelper propHelper,
            PropertyContext activityPropContext,
            Map<String, String> environment,
            ExecutionContextState executionContext,
            SecurePropSet secureValues)
            throws JSONException {
        boolean isUsingSnapshot = false;
        if (compRequest != null) {
            ApplicationProcessRequest appRequest = compRequest.getParentRequest();
            if (appRequest != null) {
                isUsingSnapshot = appRequest.getSnapshot() != null;
            }
        }
        List<VerbToUrl> restrictions = getRestrictionsForDeployment(
                isUsingSnapshot, propHelper, activityPropContext);
        AuthToken authToken = getAuthTokenFactory().createAuthToken(
                oldUser, System.currentTimeMillis() +
                getSystemConfiguration().getPluginStepTokenExpiry() * 1000L,
                "Plugin command Token", null, null, restrictions);
        authToken.enableOverrideMaintenanceMode();
        String authTokenValue = authToken.getToken();
        // The value is added to secureValues below, so it is redacted from runtime properties
        // written later.
        environment.put("AUTH_TOKEN", authTokenValue);
        environment.put("DS_AUTH_TOKEN", authTokenValue);
        // Only the token's id is stored as a runtime property; deleteAuthTokenInsideTransaction
        // reads it back to find and delete the token.
        executionContext.setRuntimeProperty("AUTH_TOKEN", authToken.getId());
        secureValues.add(authTokenValue);
        return authToken;
    }

    private String getPostProcessingScript(ActivityPropertyHelper propertyHelper,
            Map<String, String> resolvedProperties) {

        // Returns null when no script id is set or the factory finds no script for it.
        String postProcessBody = null;
        UUID postProcId = getPostProcessingScriptId();
        if (postProcId != null) {
            PostProcessingScript script = getPostProcessingScriptFactory().getScript(postProcId);
            if (script != null) {
                postProcessBody = script.getBody();

                // resolve property references in the script body, first against the
                // activity properties and then against the resolved step properties
                postProcessBody = propertyHelper.getResolvedProperty(postProcessBody, true);
                // The second pass sees only the resolved step inputs; the other two sources are
                // passed as null.
                PluginPropertyProvider provider = new DefaultPluginPropertyProvider(
                        resolvedProperties, null, null);
                PluginPropertyResolver resolver = new PluginPropertyResolver(provider);
                postProcessBody = resolver.resolve(postProcessBody);
            }
        }
        return postProcessBody;
    }

    private boolean isDisablePropertyFileEncryption() {

        // Read from the JVM system property on every call; absent means false.
        return Boolean.parseBoolean(System.getProperty(PROPERTY_FILE_ENCRYPTION_DISABLED,
                "false"));
    }

    private BufferedExecutionContext createBufferedExecutionContext(
            final DBOperation.TxContext txContext, final ExecutionContext realExecutionContext) {
        // Looked up from the static factory each call rather than cached in a field.
        return FactoryLookup.getBufferedExecutionContextFactory().create(txContext,
                realExecutionContext);
    }

    private UUID getCompRequestId(final ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.comp.request.id");
    }

    private UUID getProcRequestId(final ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("process.request.id");
    }

    private UUID getAgentId(final ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("agent.id");
    }

    private UUID getPropertyContextId(final ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("property.context.id");
    }

    private UUID getResourceId(final ExecutionContextState executionContext) {
        // Prefers "resource.id" and falls back to "activity.resource.id".
        UUID resourceId = executionContext.getUUIDRuntimeProperty("resource.id");
        if (resourceId == null) {
            resourceId = executionContext.getUUIDRuntimeProperty("activity.resource.id");
        }

        return resourceId;
    }

    private String workingDirSanitizer(String workingDir) {
        // Trims, then replaces each ':' or ';' matched by the pattern with '_', except a drive
        // prefix in the first two characters. Examples: "C:\work;dir" gives "C:\work_dir", "C:dir"
        // gives "C_dir", and "a:b" gives "a_b".
        workingDir = workingDir.trim();

        // keep a leading drive prefix such as "C:" intact
        String specialChars = ":|;";
        // A drive prefix is recognized only when ":\" or ":/" starts at index 1, such as "C:/" or
        // "D:\".
        if (workingDir.indexOf(":\\") != 1 && workingDir.indexOf(":/") != 1) {
            workingDir = workingDir.replaceAll(specialChars, "_");
        } else {
            String prefix = workingDir.substring(0, 2);
            workingDir = workingDir.substring(2);
            workingDir = prefix + workingDir.replaceAll(specialChars, "_");
        }
        return workingDir;
    }

    private ImpersonationToken createImpersonationToken(final Agent agent,
            final BufferedExecutionContext bufferedExecutionContext,
            ActivityPropertyHelper propertyHelper) {
        ImpersonationToken result = null;
        // The activity's own username, used both to choose the resource default and for the
        // USERNAME runtime property.
        final String username = getUsername();
         // establish the resolved run-as
        final UUID resourceId = getResourceId(bufferedExecutionContext);
        if (resourceId != null) {
                final Resource resource = getResourceFactory().getResourceForId(resourceId);
                // With no username on the activity the resource's default token is requested
                // instead.
                final boolean useResourceDefault = (username == null);

            result = resource.getImpersonationToken(agent, useResourceDefault);

            // Activity credentials are used only when the activity has a username and the resource
            // returned nothing.
            if (result == null && !useResourceDefault) {
                // the resource gave no token, so use the credentials set on this activity
                result = new ImpersonationToken(username, getGroup(),
                        getDecryptedPassword(),
                        isUseSudo());
            }
        }
        else {
            // Without a resource the agent is read again from the context and gives a token only
            // if it has an impersonation user.
            final Agent agentFromContext = getAgent(bufferedExecutionContext);
            if (agentFromContext.getImpersonationUser() != null) {
                result = agentFromContext.createImpersonationToken();
            }
        }

        // Each field is resolved and trimmed to null; the resolved token replaces the original
        // only when the username resolves to something non-blank, otherwise the unresolved token
        // is kept.
        if (result != null) {
            String resolvedUsername = StringUtil
                    .trimToNull(propertyHelper.getResolvedProperty(result.getUser(), true));

            String resolvedGroup = StringUtil
                    .trimToNull(propertyHelper.getResolvedProperty(result.getGroup(), true));

            String resolvedPassword = StringUtil
                    .trimToNull(propertyHelper.getResolvedProperty(result.getPassword(), true));

            if (resolvedUsername != null) {
                result = new ImpersonationToken(resolvedUsername, resolvedGroup,
                        resolvedPassword, result.isUseSudo());
            }

            // The runtime properties come from the activity's own values, masked, not from the
            // resolved token; the password is written only in its redacted form.
            setRuntimePropertyMaskingSecureValues(bufferedExecutionContext,
                    propertyHelper, USERNAME, username);

            if (!StringUtils.isEmpty(resolvedPassword)) {
                bufferedExecutionContext.setRuntimeProperty(PASSWORD, getSafePassword());
            }

            if (!StringUtils.isEmpty(resolvedGroup)) {
                setRuntimePropertyMaskingSecureValues(bufferedExecutionContext, propertyHelper,
                    GROUP, getGroup());
            }

            bufferedExecutionContext.setRuntimeProperty(USE_SUDO,
                    String.valueOf(result.isUseSudo()));
        }
        return result;
    }

    // from WithPrecondition
    @Override
    public boolean isNeeded(Map<String, String> properties) {
        // A null script from getPreconditionScript is passed through as is; the properties map may
        // be the lazily built one from execute.
        PreconditionRuntime preconditionRuntime = getPreconditionRuntimeFactory()
                .create(getPreconditionScript(), properties);
        return preconditionRuntime.evaluate();
    }

    @Override
    public synchronized ExecutionStatus cancel(final ExecutionContext executionContext) {
        if (log.isDebugEnabled()) {
            log.debug("Activity cancel requested: activityId=" + getId());
        }

        // A context without "activity.comm2017" parses as false and goes through the plugin
        // execution service path instead.
        final boolean ac2017step = Boolean
                .parseBoolean(executionContext.getRuntimeProperty("activity.comm2017"));
        // Read only for the debug message; cancelComm2017Command reads the same property again
        // itself.
        final String cmd = executionContext.getRuntimeProperty("activity.log.id");

        if (log.isDebugEnabled()) {
            log.debug(String.format("Cancel mode flags: ac2017step=%s cmd=%s", ac2017step, cmd));
        }

        // The first path deletes the token and cancels the agent command in one transaction; the
        // second cancels by trace id and deletes the token in a separate transaction.
        if (ac2017step) {
            cancelComm2017Command(executionContext);
        }
        else {
            // cancel the plugin task through the plugin execution service
            getAutomationPluginExecutionService().cancelPluginTask(executionContext.getTraceId());
            deleteAuthToken(executionContext);
        }


        // Either way the base class decides the status returned.
        return super.cancel(executionContext);
    }

    public synchronized ExecutionStatus activityCompleted(ExecutionContext executionContext) {
        return activityCompleted(executionContext, null);
    }

    public synchronized ExecutionStatus activityCompleted(
            ExecutionContext executionContext, Object warningMessage) {
        if (log.isDebugEnabled()) {
            log.debug("Closing activity " + this + "...");
        }

        // The cast accepts null or a String; any other object throws ClassCastException.
        executionContext.setWarningMessage((String)warningMessage);
        // Runs in its own transaction, so the token is gone before the step is closed.
        deleteAuthToken(executionContext);

        return ExecutionStatus.CLOSED;
    }

    public synchronized ExecutionStatus activityFailed(ExecutionContext executionContext)
            throws Exception {
        return activityFailed(executionContext, null);
    }

    public synchronized ExecutionStatus activityFailed(ExecutionContext executionContext,
            Object warningMessage) throws Exception {
        // The order matters: the failure flag and token deletion happen before the exception
        // below, so both still happen when failure is not allowed.
        executionContext.setWarningMessage((String) warningMessage);
        setFailureProperty(executionContext);
        deleteAuthToken(executionContext);

        if (!isAllowFailure()) {
            throw new Exception("Plugin step activity failed. Check the output log and "
                    + "output properties for additional information. If using a custom "
                    + "post-processing script, keep in mind that plugin steps will always "
                    + "be marked as failed unless the output property \"Status\" is set to "
                    + "\"Success\".");
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("Activity " + this + " failed, but failure was allowed. Closing.");
            }

            // When failure is allowed the step closes and this runtime property records that a
            // failure was caught.
            executionContext.setRuntimeProperty("_SYS_FAILURE_CAUGHT", "true");
            return ExecutionStatus.CLOSED;
        }
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        // The token is removed before the fault handler decides the outcome.
        deleteAuthToken(executionContext);
        return faultHandler.handleFault(executionContext, fault);
    }

    private void setFailureProperty(ExecutionContext executionContext) {
        final UserLookupWrapper userLookupWrapper = getUserLookupWrapper();
        // Runs in its own transaction as the system user and sets "hasFailures" on the locked
        // property context of this run.
        getDbOperator().runSync(null, (DBOperation.TxContext context) -> {
            userLookupWrapper.setUser(userLookupWrapper.getSystemUser());
            try {
                final UUID contextId = getPropertyContextId(executionContext);
                final PropertyContext propContext = getDeployRuntimeFactory()
                        .getLockedPropertyContextForId(contextId);
                propContext.getPropSheet().setPropValue("hasFailures", "true");
            }
            finally {
                userLookupWrapper.setUser(null);
            }
        });
    }

    private void deleteAuthToken(final ExecutionContext executionContext) {
        UserLookupWrapper userLookupWrapper = getUserLookupWrapper();
        // Separate transaction as the system user; the user is reset to null afterwards even if
        // deletion throws.
        getDbOperator().runSync(null, (DBOperation.TxContext context) -> {
            userLookupWrapper.setUser(userLookupWrapper.getSystemUser());
            try {
                deleteAuthTokenInsideTransaction(executionContext);
            }
            finally {
                userLookupWrapper.setUser(null);
            }
        });
    }

    private void deleteAuthTokenInsideTransaction(ExecutionContext executionContext) {

        // The runtime property holds the token id written by createAuthToken; a missing id or a
        // token already deleted makes this do nothing, so calls from several exit paths do no
        // harm.
        String token = executionContext.getRuntimeProperty("AUTH_TOKEN");
        if (token != null) {
            AuthTokenFactory fact = getAuthTokenFactory();
            AuthToken at = fact.getAuthTokenById(token);
            if (at != null) {
                fact.deleteAuthToken(at);
            }
        }
    }

    private UUID getAgentCommandId(final ExecutionContext executionContext) {
        // Parses the "activity.log.id" runtime property, which execute set from the agent command
        // id.
        return executionContext.getUUIDRuntimeProperty("activity.log.id");
    }

    private void cancelComm2017Command(final ExecutionContext executionContext) {
        final UserLookupWrapper userLookupWrapper = getUserLookupWrapper();
        getDbOperator().runSync(null, (DBOperation.TxContext context) -> {
            userLookupWrapper.setUser(userLookupWrapper.getSystemUser());
            try {
                deleteAuthTokenInsideTransaction(executionContext);

                // No stored command id means only the token is deleted.
                final UUID cmdId = getAgentCommandId(executionContext);
                if (cmdId != null) {
                    getAgentCommandService().cancelCommand(cmdId);
                }
            }
            finally {
                userLookupWrapper.setUser(null);
            }
        });
    }

    private AuthTokenRestriction getAuthTokenRestrictionForDeployment(boolean isUsingSnapshot) {
        AuthTokenRestriction restriction = null;

        // Snapshot deployments use the copy cached at construction; others look up the live
        // restriction by id.
        if (!isUsingSnapshot) {
            restriction = getAuthTokenRestriction();
        }
        else {
            restriction = getCachedAuthTokenRestriction();
        }

        // check to see if we should use the default
        if (restriction == null && getSystemConfiguration().isUseDefaultATRIfNotSpecified()) {
            restriction = getAuthTokenRestrictionFactory().getDefaultAuthTokenRestriction();
        }

        return restriction;
    }

    private List<VerbToUrl> getRestrictionsForDeployment(boolean isUsingSnapshot,
            ActivityPropertyHelper propertyHelper,
            PropertyContext context) {

        // Stays empty when no restriction applies, and that empty list is what createAuthToken
        // receives.
        List<VerbToUrl> restrictions = new ArrayList<VerbToUrl>();

        // validate, and create the auth-token restrictions
        AuthTokenRestriction restriction = getAuthTokenRestrictionForDeployment(isUsingSnapshot);

        if (restriction != null) {
            for (VerbToUrl vtu : restriction.getRestrictionList()) {
                Verb verb = vtu.getVerb();
                String url = "";
                try {
                    // Resolves only insecure properties; the catch below treats
                    // IllegalArgumentException as a secure property reference in the URL.
                    url = propertyHelper.getInsecureOnlyResolvedProperty(vtu.getUrl());

                    List<String> unresolvedProps =
                            context.findUnresolvedPropertyExpressions(url);

                    // Unresolved expressions fail the step only when the system configuration says
                    // so; otherwise the URL keeps them as written.
                    if (!unresolvedProps.isEmpty()
                            && getSystemConfiguration().isFailProcessesWithUnresolvedProperties()) {
                        String errorMessage = "The following properties were left unresolved: ";
                        errorMessage += StringUtils.join(unresolvedProps, ", ") + ". ";
                        errorMessage += "Please ensure their values have been given and "
                                      + "that the property names are spelled correctly";

                        throw new UnresolvedPropertyException(errorMessage);
                    }
                }
                catch (IllegalArgumentException e) {
                    throw new TranslatableException(
                            "Cannot resolve a secure property in an auth token restriction.", e);
                }

                restrictions.add(new VerbToUrl(verb, url));
            }
        }

        return restrictions;
    }

    protected void setRuntimePropertyMaskingSecureValues(ExecutionContextState executionContext,
                                                         ActivityPropertyHelper propertyHelper,
                                                         String key,
                                                         String value) {
        try {
            // Stores the trimmed resolved value, or null when it trims to empty.
            executionContext.setRuntimeProperty(key, StringUtil.trimToNull(
                    propertyHelper.getInsecureOnlyResolvedProperty(value)));
        }
        catch (IllegalArgumentException e) {
            // If resolving needs a secure property, the runtime property gets a fixed mask
            // instead.
            executionContext.setRuntimeProperty(key, "****");
        }
    }

    /**
     * Protected, so a subclass can supply a different migrator lookup.
     */
    protected AutomationPluginMigrator getAutomationPluginMigrator(AutomationPlugin plugin) {
        return AutomationPluginMigratorLookup.getInstance().getAutomationPluginMigrator(plugin);
    }

    private ProcessRequestFactory getProcessRequestFactory() {
        // Same pattern in every getter below: a null field, as after deserialization or the
        // id-only constructor, is filled from a static lookup and kept for later calls.
        if (processRequestFactory == null) {
            processRequestFactory = FactoryLookup.getProcessRequestFactory();
        }

        return processRequestFactory;
    }

    private AutomationPluginExecutionService getAutomationPluginExecutionService() {
        if (automationPluginExecutionService == null) {
            automationPluginExecutionService = AutomationPluginExecutionService.getInstance();
        }

        return automationPluginExecutionService;
    }

    private PropertyContextHelper getPropertyContextHelper() {
        if (propertyContextHelper == null) {
            propertyContextHelper = PropertyContextHelper.getInstance();
        }

        return propertyContextHelper;
    }

    private AgentCommandService getAgentCommandService() {
        if (agentCommandService == null) {
            agentCommandService = ServiceRegistry.getInstance()
                    .getInstance(AgentCommandService.class);
        }

        return agentCommandService;
    }

    private AuthTokenFactory getAuthTokenFactory() {
        if (authTokenFactory == null) {
            authTokenFactory = FactoryLookup.getAuthTokenFactory();
        }

        return authTokenFactory;
    }

    private UserLookupWrapper getUserLookupWrapper() {
        if (userLookupWrapper == null) {
            // Uses the shared singleton, the same instance on which execute and the transaction
            // helpers set and clear the user.
            userLookupWrapper = UserLookupWrapper.INSTANCE;
        }

        return userLookupWrapper;
    }

    private SystemConfiguration getSystemConfiguration() {
        if (systemConfiguration == null) {
            systemConfiguration = SystemConfiguration.getInstance();
        }

        return systemConfiguration;
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        if (deployRuntimeFactory == null) {
            deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        }

        return deployRuntimeFactory;
    }

    private ResourceFactory getResourceFactory() {
        if (resourceFactory == null) {
            resourceFactory = FactoryLookup.getResourceFactory();
        }

        return resourceFactory;
    }

    private AgentFactory getAgentFactory() {
        if (agentFactory == null) {
            agentFactory = FactoryLookup.getAgentFactory();
        }

        return agentFactory;
    }

    private PostProcessingScriptFactory getPostProcessingScriptFactory() {
        if (postProcessingScriptFactory == null) {
            postProcessingScriptFactory = FactoryLookup.getPostProcessingScriptFactory();
        }

        return postProcessingScriptFactory;
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        if (automationPluginFactory == null) {
            automationPluginFactory = FactoryLookup.getAutomationPluginFactory();
        }

        return automationPluginFactory;
    }

    private AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        if (authTokenRestrictionFactory == null) {
            authTokenRestrictionFactory = FactoryLookup.getAuthTokenRestrictionFactory();
        }

        return authTokenRestrictionFactory;
    }

    private VFSPluginBackwardsCompatabilityHelper getVFSPluginBackwardsCompatabilityHelper() {
        if (vfsPluginBackwardsCompatabilityHelper == null) {
            // Unlike most getters this one creates a new helper rather than looking one up.
            vfsPluginBackwardsCompatabilityHelper = new VFSPluginBackwardsCompatabilityHelper();
        }

        return vfsPluginBackwardsCompatabilityHelper;
    }

    private ActivityPropertyHelperFactory getActivityPropertyHelperFactory() {
        if (activityPropertyHelperFactory == null) {
            activityPropertyHelperFactory = new ActivityPropertyHelperFactory();
        }

        return activityPropertyHelperFactory;
    }

    private PreconditionRuntimeFactory getPreconditionRuntimeFactory() {
        if (preconditionRuntimeFactory == null) {
            // Creates a new factory rather than looking one up.
            preconditionRuntimeFactory = new PreconditionRuntimeFactory();
        }

        return preconditionRuntimeFactory;
    }

    private DBOperator getDbOperator() {
        if (dbOperator == null) {
            // Every transaction in this class goes through this operator.
            dbOperator = DBOperatorLookup.getDBOperator();
        }

        return dbOperator;
    }

}

/*
 * Exposes system-wide server settings to the command line client as JAX-RS endpoints under
 * /systemConfiguration. It covers three areas: individual system properties, the bulk system
 * configuration, and the logging configuration. Every endpoint first checks a named permission
 * through the security helper, then delegates to a factory or to the shared system configuration
 * resource and returns its result. The three static JSON templates describe request bodies field
 * by field, and each is matched by field name to the @Template annotation on a PUT method. All
 * collaborators are fixed at construction and shared by every request, and the class keeps no
 * mutable state of its own.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.logging.LoggingConfig;
import com.torrotix.ds.subsys.deploy.logging.LoggingConfigException;
import com.torrotix.ds.subsys.deploy.logging.LoggingConfigFactory;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.ds.web.cli.CLIUtilitiesWrapper;
import com.torrotix.ds.web.rest.system.SystemConfigurationResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/systemConfiguration")
@Summary("Resources for changing system properties and for updating system configuration " +
         "settings.")
public class SystemConfigurationCLIResource {
    public static final JSONObject SYSTEM_CONFIGURATION_TEMPLATE;
    /**
     * Describes the request body of setSystemProperty. Only name is enforced in code; the other
     * fields say in their text that they are optional.
     */
    public static final JSONObject SET_SYSTEM_PROP_JSON_TEMPLATE;
    /**
     * Describes the request body of setLoggingConfig, including a nested logs object and a single
     * sample logger inside an array.
     */
    public static final JSONObject LOGGING_CONFIG_TEMPLATE;

    static {
        // Jettison's put declares the checked JSONException, so building the templates must sit
        // inside a try even though every key and value is constant.
        try {
            // Each put returns the same object, so the whole chain builds one JSONObject. A
            // repeated key would silently replace the earlier description, so each key must appear
            // only once.
            SYSTEM_CONFIGURATION_TEMPLATE = new JSONObject().put("externalApprovalAgent",
                "Specify a default agent to use for running External Approval Processes. " +
                "Superseded by approvalAgentPool.")
                
                .put("externalApprovalAgentPool", "Specify a default agent pool to use for " +
                    "running External Approval Processes. Supersedes approvalAgent.")
                
                .put("artifactAgent",
                        "Specify a default agent for component version imports.")
                
                .put("cleanupArchivePath", "The path for archived component versions")
                
                .put("cleanupCountToKeep", "The number of component versions to keep")
                
                .put("cleanupDaysToKeep", "The number of days component versions are kept")
                
                .put("cleanupHourOfDay", "The time when versions are cleaned; the value " +
                     "must be an integer from 0 (midnight) to 23 (11 pm)")
                     
                .put("defaultLocale", "The default locale to use for the system " +
                     "(determines language and date formats.)")
                     
                .put("deployMailHost", "The host name of the mail server that is used for " +
                     "notifications")
                     
                .put("deployMailPassword", "The user password for sending email notifications")
                
                .put("deployMailPort", "The SMTP port that is used by the notifications " +
                     "mail server")
                
                .put("deployMailSecure", "Specifies whether the SMTP connection is secure")
                
                .put("deployMailSender", "The sender address for email notifications")
                
                .put("deployMailUsername", "The user name for sending email notifications")
                
                .put("enableInactiveLinks", "Specify true to show links to inactive objects")
                
                .put("enablePromptOnUse", "Controls whether user-entered values can be " +
                     "specified at process run time")
                
                .put("enableAllowFailure", "Controls whether the 'allow failure' option can " +
                     "be used on the steps in a workflow.")
                
                .put("enableUIDebugging", "Changes how the UI resources are loaded so it is " +
                     "easier to debug problems in the UI if set. Enabling reduces UI performance.")
                
                .put("externalURL", "The URL that agents use to connect to the server")
                
                .put("externalUserURL", "The URL that users enter to connect to the server")
                
                .put("failProcessesWithUnresolvedProperties", "Determines whether or not " +
                     "a process will fail when it encounters a property that cannot be resolved.")
                     
                .put("envCompPropsOverrideEnvProps", "Determines whether or not environment " +
                     "component properties will override environment properties.")
                     
                .put("deleteEnvResources", "Enable deleting resources globally from an " +
                     "environment's resource tree or when deleting an environment.")
                     
                .put("showCompliancyOnLoad", "Load visible environment compliancies when " +
                     "viewing the application page, rather than on demand.")
                     
                .put("integrationTag",
                        "Specify an agent tag to use any agent with the given tag for " +
                        "version imports.")
                
                .put("minimumPasswordLength", "Determines the minimum length for passwords")
                
                .put("repoAutoIntegrationPeriod", "The number of seconds between the times " +
                     "that the server polls components for new versions")
                     
                .put("requireCommentForProcessChanges", "When enabled, the user must " +
                     "provide a comment when saving changes to any process design.")
                    
                .put("requireUppercase",
                     "Require new passwords to contain at least one uppercase character.")
                     
                .put("requireLowercase",
                     "Require new passwords to contain at least one lowercase character.")
                     
                .put("requireDigits",
                     "Require new passwords to contain at least one number character.")
                     
                .put("requireSpecials",
                     "Require new passwords to contain at least one special character.")
                     
                .put("requireDuplicate", "Require new passwords to not match the username, " +
                     "actual name, or configured email.")
                
                .put("snapshotDaysToKeep", "The number of days to retain snapshots. " +
                    "Snapshots are always kept if they are the most recently deployed snapshot " +
                    "in an environment. Each environment  can override this setting and " +
                    "retain snapshots longer. In this case a snapshot will only be deleted if " +
                    "it is not retained by an environment. If no environment is retaining the " +
                    "snapshot and the snapshot is older than the number of days in this setting, " +
                    "the server deletes the snapshot. " +
                    "To retain all snapshots indefinitely, enter -1.")
                    
                .put("environmentDaysToKeep", "The number of days since deployment to retain " +
                    "component versions which have been deployed to this environment. " +
                    "If an archive path is set, the versions that are cleaned up will be " +
                    "archived. If no archive path is set, the versions will be deleted. " +
                    "To retain component versions indefinitely, enter -1.")
                    
                .put("environmentCountToKeep", "The number of versions to retain for " +
                    "this environment. Lists the versions in order of the time of deployment to " +
                    "this environment, and exempts the first N from artifact cleanup. " +
                    "If an archive path is set, the versions that are cleaned up will be " +
                    "archived. If no archive path is set, the versions will be deleted. " +
                    "To retain all versions of a component, enter -1.")
                    
                .put("maintenanceModeEnabled", "When this option is enabled, " +
                     "the server will be in maintenance mode.")
                
                .put("licenseServerUrl", "The host name and port of the license server")
                
                .put("skipCollectPropertiesForExistingAgents", "Controls whether or not " +
                     "agent properties will be updated when an existing agent reconnects " +
                     "to the server.")
                     
                .put("agentAutoLicense", "Specify true to automatically " +
                     "assign licenses to agents")
                
                .put("validateAgentIp", "Controls validation of agent IPs and hostnames. " +
                     "The first time the agent connects, its IP and hostname will be saved. " +
                     "In subsequent connections, if either has changed, the agent will be " +
                     "prevented from coming online.")
                     
                .put("historyCleanupDaysToKeep", "The number of days application process " +
                     "history is to be kept. -1 will disable application process history " +
                     "cleanup.")
                     
                .put("historyCleanupDuration", "The maxiumum number of hours per day the " +
                     "history cleanup process can take; the value must be an integer from " +
                     "1 to 23.")
                     
                .put("historyCleanupHour", "The time when application process history " +
                     "is cleaned; the value must be an integer from 0 (midnight) to 23 (11pm).")
                     
                .put("historyCleanupMinute", "The minute when process history is cleaned; " +
                     "the value must be an integer from 0 to 59.")
                     
                .put("historyCleanupEnabled", "The system will not delete any process " +
                     "history unless this is enabled.")
                     
                .put("auditLogReadEntriesEnabled", "Controls whether READ events are " +
                     "captured in the audit log.")
                     
                .put("auditLogCleanupEnabled", "Whether the audit logs will be deleted " +
                     "after a given number of days.")
                     
                .put("auditLogCleanupHour", "The hour when audit logs are cleaned; " +
                     "the value must be an integer from 0 (midnight) to 23 (11pm).")
                     
                .put("auditLogCleanupMinute", "The minute when audit logs are cleaned; " +
                     "the value must be an integer from 0 to 59.")
                     
                .put("auditLogRetentionLength", "The number of days to retain audit " +
                     "log entries.")
                     
                .put("use.default.atr.if.not.specified",
                     "Use the Default Auth Token Restriction for plugin steps that do not have " +
                     "an auth token restriction set. If false this will not restrict auth " +
                     "token usage at all. Any new version will have an auth token restriction.");
                
            // name is the key that checkRequiredJsonProperties enforces in setSystemProperty; a
            // body built from this template without it is rejected before anything is written.
            SET_SYSTEM_PROP_JSON_TEMPLATE = new JSONObject()
                .put("name", "Name of the property")
                .put("value", "Value of the property (optional)")
                .put("label", "The label of the property (optional)")
                .put("description", "The description of the property (optional)")
                .put("isSecure", "Whether the property is secure; "
                                + "the default is the current state of the property, "
                                + "or false if the property is not yet specified (optional)");

            // Built as a local first so it can be nested under the logs key. The loggers array
            // holds one example entry to show the shape of each element; it does not limit how
            // many loggers may be sent.
            final JSONObject log = new JSONObject()
                .put("name", "Name of the log; must be unique; up to 64 characters from [-_0-9a-z]")
                .put("rotation", "Rotation strategy: one of SIZE|HOURLY|DAILY|WEEKLY|MONTHLY")
                .put("fileCount", "Number of rotated logs; must be at least 1")
                .put("fileMegabytes",
                        "Maximum log file size; ignored and optional if rotation is not SIZE")
                .put("enabled",
                        "Reports if log is enabled; the main log cannot be disabled")
                .put("deletable",
                        "Reports if log can be deleted; ignored and optional")
                .put("enabledMutable",
                        "Reports if 'enabled' can be changed; ignored and optional")
                .put("rotationMutable",
                        "Reports if 'rotation' can be changed; ignored and optional")
                .put("createdDate",
                        "Timestamp when the object was created; ignored and optional")
                .put("modifiedDate",
                        "Timestamp when the object last modified; ignored and optional")
                .put("main",
                        "Reports if this log is the main log; ignored and optional")
                .put("loggers", new JSONArray()
                    .put(new JSONObject()
                        .put("name", "Name of the logger; must be unique across all logs; '*' is "
                                + "the name of the root logger which must only be in the main "
                                + "log; up to 255 printable ASCII characters (no whitespace or "
                                + "control codes)")
                        .put("level", "The logging level; one of OFF|FATAL|ERROR|WARN|INFO|DEBUG"
                                + "|TRACE|ALL")
                        .put("deletable",
                                "Reports if the logger can be deleted; ignored and optional")
                        .put("logMutable",
                                "Reports if the log assoctation can be changed; ignored and optional")
                        .put("createdDate",
                                "Timestamp when the object was created; ignored and optional")
                        .put("modifiedDate",
                                "Timestamp when the object last modified; ignored and optional")
                        .put("root",
                                "Reports if this logger is the root logger; ignored and optional")
                    )
                );

            // Wraps the log description with top-level timestamp fields, both marked in their text
            // as ignored on input.
            LOGGING_CONFIG_TEMPLATE = new JSONObject()
                .put("logs", log)
                .put("createdDate",
                        "Timestamp when the object was created; ignored and optional")
                .put("modifiedDate",
                        "Timestamp when the object last modified; ignored and optional");
        }
        catch (JSONException e) {
            // Rethrown unchecked because a static initializer cannot throw a checked exception.
            // The JVM then wraps it in ExceptionInInitializerError and the class fails to load, so
            // a failure here disables every endpoint in this resource.
            throw new RuntimeException(e);
        }
    }

    /**
     * Source of the system property sheet that the property endpoints read and write.
     */
    private final SystemPropertyFactory systemPropertyFactory;

    /**
     * Converts property values to JSON for setSystemProperty and getSystemProperties.
     */
    private final PropValueResource propValueResource;

    /**
     * Performs every permission check; each endpoint calls it before touching any data.
     */
    private final SecuritySchemaHelper securitySchemaHelper;

    /**
     * Handles reading and saving the bulk configuration; this class only adds a permission check
     * in front of it.
     */
    private final SystemConfigurationResource systemConfigurationResource;

    /**
     * Loads and persists the logging configuration.
     */
    private final LoggingConfigFactory loggingConfigFactory;

    /**
     * Converts between LoggingConfig and JSON in both directions.
     */
    private final LoggingConfigJsonSerializer loggingConfigJsonSerializer;

    /**
     * Supplies the input checks and the property-setting helper used by setSystemProperty.
     */
    private final CLIUtilitiesWrapper cliUtilities;

    /**
     * Builds the bad-request exception that is thrown when logging input is rejected.
     */
    private final ResponseFactory responseFactory;

    /**
     * Public no-argument constructor, which the JAX-RS runtime needs to create the resource; it
     * wires in the shared singletons and factory lookups.
     */
    public SystemConfigurationCLIResource() {
    	this(
            FactoryLookup.getSystemPropertyFactory(),
            PropValueResource.getInstance(),
            SecuritySchemaHelper.getInstance(),
            SystemConfigurationResource.getInstance(),
            FactoryLookup.getLoggingConfigFactory(),
            LoggingConfigJsonSerializer.INSTANCE,
            CLIUtilitiesWrapper.INSTANCE,
            ResponseFactory.INSTANCE
        );
    }

    /**
     * Package-private, so code in this package can supply its own collaborators. requireNonNull
     * makes a missing collaborator fail here with a NullPointerException rather than on the first
     * request.
     */
    SystemConfigurationCLIResource(
            final SystemPropertyFactory systemPropertyFactory,
            final PropValueResource propValueResource,
            final SecuritySchemaHelper securitySchemaHelper,
            final SystemConfigurationResource systemConfigurationResource,
            final LoggingConfigFactory loggingConfigFactory,
            final LoggingConfigJsonSerializer loggingConfigJsonSerializer,
            final CLIUtilitiesWrapper cliUtilities,
            final ResponseFactory responseFactory) {
        this.systemPropertyFactory = requireNonNull(systemPropertyFactory);
        this.propValueResource = requireNonNull(propValueResource);
        this.securitySchemaHelper = requireNonNull(securitySchemaHelper);
        this.systemConfigurationResource = requireNonNull(systemConfigurationResource);
        this.loggingConfigFactory = requireNonNull(loggingConfigFactory);
        this.loggingConfigJsonSerializer = requireNonNull(loggingConfigJsonSerializer);
        this.cliUtilities = requireNonNull(cliUtilities);
        this.responseFactory = requireNonNull(responseFactory);
    }

    /**
     * Set a system property
     * @param input must be a non-empty String representation of a JSONObject.
     */
    @PUT
    @Path("/propValue")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Set a system property")
    @Description("System properties behave like global variables for the server.")
    @Template("SET_SYSTEM_PROP_JSON_TEMPLATE")
    public JSONObject setSystemProperty(String input) throws Exception {
        // Empty input is rejected before parsing. Malformed JSON then fails in the JSONObject
        // constructor with a JSONException.
        cliUtilities.assertNonEmptyInput(input);
        JSONObject inputJson = new JSONObject(input);
        // Input is validated before the permission check, so even a caller without rights sees
        // format errors first. A missing name stops the request here, before any property sheet is
        // loaded.
        cliUtilities.checkRequiredJsonProperties(inputJson, "name");
        // Writing requires the Manage System Properties action, whereas the read endpoints only
        // require Settings Tab.
        securitySchemaHelper.assertAction("Manage System Properties");
        PropSheet propSheet = systemPropertyFactory.getSystemPropSheet();

        // Sets the named property on the system sheet from the request fields. The stored value it
        // returns is then rendered in the BASIC JSON form.
        PropValue propValueObject = cliUtilities.setPropValueFromJson(propSheet, null, inputJson);
        return propValueResource.toJSON(propValueObject, JSONOutputType.BASIC);
    }

    @GET
    @Path("/getProperty")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get the value of a system property")
    public String getSystemProperty(
            @Required
            @Description("Name of the property")
            @QueryParam("name")
            String propName) throws Exception {

        // Reading a single property needs only the Settings Tab action.
        securitySchemaHelper.assertAction("Settings Tab");
        PropSheet sysPropSheet = systemPropertyFactory.getSystemPropSheet();
        // Looks the property up by its exact name; null means the system sheet has no such
        // property.
        PropValue propValue = sysPropSheet.getPropValueObject(propName);

        // A missing property becomes a 404 whose body gives the name as plain text. Throwing
        // WebApplicationException makes the runtime send this prepared Response instead of a
        // generic error.
        if (propValue == null) {
            Response response = Response.status(Response.Status.NOT_FOUND).entity(
                    "Property, '" + propName + "', not found").build();
            throw new WebApplicationException(response);
        }

        // Returns the safe form of the value as a bare string rather than a JSON object, even
        // though the method declares application/json.
        return propValue.getSafeValue();
    }

    @GET
    @Path("/getProperties")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("List system properties")
    @Description("This command returns a JSONArray representation of the system properties, " +
        "which behave like global variables for the server.")
    public JSONArray getSystemProperties() throws Exception {
        securitySchemaHelper.assertAction("Settings Tab");
        PropSheet sysPropSheet = systemPropertyFactory.getSystemPropSheet();
        // The whole list is converted in one call, so the array holds every system property with
        // no paging or filtering.
        List<PropValue> propValues = sysPropSheet.getPropValueList();
        return propValueResource.toJSON(propValues);
    }

    @PUT
    @Template("SYSTEM_CONFIGURATION_TEMPLATE")
    @Summary("Update the system configuration")
    @Description("Use this command to set any of the properties on the " +
        "System Settings page of the server. The JSON template for this " +
        "command lists all of the properties that you can change, but you " +
        "can omit properties that you are not changing.")
    public void setSystemConfiguration(String input) throws Exception {
        // The permission check comes first, so nothing is parsed or saved for a caller without the
        // action.
        securitySchemaHelper.assertAction("Edit Basic System Settings");
        systemConfigurationResource.saveSystemConfiguration(input);
    }

    /**
     * A GET on /systemConfiguration itself and the read counterpart of setSystemConfiguration,
     * guarded by the matching View action.
     */
    @GET
    @Summary("List system configuration properties")
    @Description("These properties are available on the " +
        "System Settings page of the server.")
    @Produces( { MediaType.APPLICATION_JSON })
    public JSONObject getSystemConfiguration() throws Exception {
        securitySchemaHelper.assertAction("View Basic System Settings");
        return systemConfigurationResource.getSystemConfiguration();
    }

    @GET
    @Path("/loggingConfig")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get logging configuration")
    @Description("Returns the current logging configuration. "
            + "The output is suitable for input to the setLoggingConfig command.")
    public JSONObject getLoggingConfig() {
        // Fails with an unchecked SecurityException rather than a declared checked exception,
        // which is why this method has no throws clause.
        requireManageLogging();
        final LoggingConfig config = loggingConfigFactory.getLoggingConfig();
        return loggingConfigJsonSerializer.serializeLoggingConfig(config);
    }

    /**
     * The permission check runs before the body is read. Deserialization and saving share one try
     * block, so a rejected document never reaches the factory's save.
     */
    @PUT
    @Path("/loggingConfig")
    @Template("LOGGING_CONFIG_TEMPLATE")
    @Consumes(MediaType.APPLICATION_JSON)
    @Summary("Get logging configuration")
    @Description("Sets the current logging configuration. "
            + "The output of the getLoggingConfig command is acceptable input. "
            + "To support this, several elements of the input template are optional and ignored, "
            + "but must be valid if supplied. Regardless, the input is still subject to the "
            + "constraints reported by these ignored elements. For example, objects for which "
            + "'deletable' is false must be present in the input as their absense is interpreted "
            + "as a request for deletion.")
    public void setLoggingConfig(final String input) {
        requireManageLogging();
        try {
            // Deserialization finishes before save is called. If the serializer rejects the input,
            // the stored configuration is left untouched.
            final LoggingConfig config = loggingConfigJsonSerializer.deserializeLoggingConfig(
                    input);
            loggingConfigFactory.saveLoggingConfig(config);
        }
        catch (JsonDeserializationException | LoggingConfigException e) {
            // Both kinds of input error become a bad request carrying their message. The factory
            // returns the exception rather than throwing it, so this throw is what ends the
            // request. Any other exception propagates unchanged.
            throw responseFactory.createBadRequestException(e.getMessage(), e);
        }
    }

    /**
     * Shared guard for the two logging endpoints. It turns the TranslatableException from
     * assertAction into an unchecked SecurityException that keeps the translated message and the
     * original cause, so those endpoints need no throws clause.
     */
    private void requireManageLogging() {
        try {
            securitySchemaHelper.assertAction("Manage Logging Settings");
        }
        catch (TranslatableException e) {
            throw new SecurityException(e.getTranslatedMessage(), e);
        }
    }
}

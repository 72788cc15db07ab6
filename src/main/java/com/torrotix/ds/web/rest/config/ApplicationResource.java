/*
 * Serves the REST endpoints under /deploy/application, covering applications and their components,
 * environments, processes, snapshots and blueprints. It also validates, previews and submits
 * application process requests. The class extends SecuredResource and overrides its hooks that
 * build the basic, linked, extended and export JSON views of an application. Export returns that
 * JSON, or a zip written by the inner ApplicationZipStreamingOutput with plugins and version
 * artifacts. Import and upgrade accept JSON, YAML or such a zip, and all of them end in
 * importApplicationFromJSON, which rebuilds the template, components, processes, environments,
 * tags and webhooks in a fixed order. Several lookups swap the thread's current user for the
 * system user and restore it in a finally block, and domain objects come from protected factory
 * getters that delegate to FactoryLookup.
 */
package com.torrotix.ds.web.rest.config;

import static com.torrotix.commons.webext.util.JSONUtilities.getBooleanFromJsonObject;
import static com.torrotix.commons.webext.util.JSONUtilities.getIntegerFromJsonObject;
import static com.torrotix.commons.webext.util.JSONUtilities.getJsonArrayFromJsonObject;
import static com.torrotix.commons.webext.util.JSONUtilities.getJsonObjectFromJsonObject;
import static com.torrotix.commons.webext.util.JSONUtilities.getLongFromJsonObject;
import static com.torrotix.commons.webext.util.JSONUtilities.getStringFromJsonObject;
import static com.torrotix.commons.webext.util.JSONUtilities.getUUIDFromJsonObject;
import static com.torrotix.commons.webext.util.JSONUtilities.jsonArrayToResponse;

import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.web.filter.yaml.YamlTranslationHelper;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.pattern.config.PatternApplicationProcess;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.Plugin;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.security.UsernameAwareTableFilter;
import com.torrotix.ds.subsys.calendar.entity.Blackout;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.calendar.entity.MaintenanceBlackout;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.SnapshotStatus;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.VersionMapping;
import com.torrotix.ds.subsys.deploy.config.VersionMappingImpl;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseException;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.Status.StatusType;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.process.ExternalApprovalProcess;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceSyncService;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.subsys.webhooks.domain.ApplicationWebhook;
import com.torrotix.ds.subsys.webhooks.domain.ApplicationWebhookFactory;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.util.server.ServerLayoutService;
import com.torrotix.ds.web.cli.rest.deploy.ApplicationCLIResource;
import com.torrotix.ds.web.cli.rest.deploy.CalendarCLIResource;
import com.torrotix.ds.web.cli.rest.deploy.WebhookTemplateCLIResource;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ApplicationProcessRequestParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.SnapshotParam;
import com.torrotix.ds.web.param.deploy.StatusParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.rest.ImportExportHelper;
import com.torrotix.ds.web.rest.calendar.CalendarResource;
import com.torrotix.ds.web.rest.config.ComponentResource.ComponentTemplateUpgradeType;
import com.torrotix.ds.web.rest.plugin.AutomationPluginResource;
import com.torrotix.ds.web.rest.plugin.SourceConfigPluginResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.process.ProcessResource.ProcessUpgradeType;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource.ResourceTemplateUpgradeType;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.security.Action;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.RoleFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

@Path("/deploy/application")
public class ApplicationResource
    extends SecuredResource<Application> {
    
    private static final Logger log = Logger.getLogger(ApplicationResource.class);
    
    /**
     * Separator used in zip entry names. Version folder paths are built ending with it so the
     * entry reads as a folder, and addVersionArtifactFiles strips it again before passing the
     * prefix on.
     */
    private static final String ZIP_ENTRY_FILE_SEPARATOR = "/";
    
    /**
     * Injected request URI info. The list endpoints below take their own UriInfo parameter of the
     * same name, which shadows this field inside those methods.
     */
    @Context
    UriInfo uriInfo;
    
    /**
     * Helper that import and upgrade use to recognise YAML uploads, by header or by part media
     * type, and translate them to JSON before any parsing happens.
     */
    private final YamlTranslationHelper yaml;
    
    /**
     * Returns a fresh instance on every call rather than a shared one, so callers never share the
     * injected uriInfo or any other instance state.
     */
    public static ApplicationResource getInstance() {
        return new ApplicationResource();
    }
    
    /**
     * Strategy for a component whose name already exists when an application is imported or
     * upgraded. It arrives as the "upgradeType" query parameter and is acted on in
     * importComponentForApplication.
     */
    public static enum ComponentUpgradeType {
        FAIL_IF_EXISTS,
        FAIL_IF_DOESNT_EXIST,
        UPGRADE_IF_EXISTS,
        USE_EXISTING_IF_EXISTS,
        CREATE_NEW_IF_EXISTS
    }
    
    /**
     * The same five strategies for the application template named in the imported JSON. The switch
     * in importApplicationFromJSON applies them when the JSON carries an "applicationTemplate"
     * object.
     */
    public static enum ApplicationTemplateUpgradeType {
        FAIL_IF_EXISTS,
        FAIL_IF_DOESNT_EXIST,
        UPGRADE_IF_EXISTS,
        USE_EXISTING_IF_EXISTS,
        CREATE_NEW_IF_EXISTS
    }
    
    public ApplicationResource() {
        this(new YamlTranslationHelper());
    }
    
    /**
     * Package-private constructor through which a different YAML helper can be supplied. The
     * public constructor passes a new default helper.
     */
    ApplicationResource(YamlTranslationHelper yaml) {
        this.yaml = yaml;
        // getClass() on a null reference throws NullPointerException, so a missing helper fails
        // here at construction instead of on the first YAML import.
        yaml.getClass();
    }
    
    /**
     * Basic view: identity, flags, tags and template reference. The "active" value is always the
     * negation of "deleted", and both are written so that clients can read either key.
     */
    @Override
    protected JSONObject getBasicJSON(Application application) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("id", application.getId());
        result.put("securityResourceId", application.getSecurityResourceId());
        result.put("name", application.getName());
        result.put("description", application.getDescription());
        result.put("created", application.getDateCreated());
        result.put("enforceCompleteSnapshots", application.isEnforceCompleteSnapshots());
        result.put("active", !application.isDeleted());
        result.put("tags", 
            new TagResource().toJSON(
                application.getTags(), 
                JSONOutputType.BASIC)
        );
        result.put("deleted", application.isDeleted());
        result.put("templateVersion", application.getApplicationTemplateVersion());
        result.put("templateId", application.getApplicationTemplateId());
        result.put("onlyChangedVersions", application.getOnlyChangedVersions());
        result.put("useWizard", application.isUseWizard());
        // The "user" key is written only when the application has a user, so clients must treat
        // the key as optional.
        SecurityUser user = application.getUser();
        if (user != null) {
            result.put("user", user.getDisplayName());
        }
        return result;
    }

    /**
     * Linked view with both property sheets in BASIC form, the notification scheme id when one is
     * set, and the application template in BASIC plus SECURITY form.
     */
    @Override
    protected JSONObject getLinkedJSON(Application application) throws Exception {
        JSONObject result = new JSONObject();
        PropSheet propSheet = application.getPropSheet();
        result.put("propSheet", PropSheetResource.getInstance().toJSON(propSheet, JSONOutputType.BASIC));
        PropSheet appTempPropSheet = application.getTemplatePropSheet();
        result.put("templatePropSheet", PropSheetResource.getInstance().toJSON(appTempPropSheet, JSONOutputType.BASIC));
        NotificationScheme notificationScheme = application.getNotificationScheme();
        if (notificationScheme != null) {
            result.put("notificationSchemeId", notificationScheme.getId());
        }
        result.put("template", new ApplicationTemplateResource().toJSON(application.getApplicationTemplate(),
                                                                        JSONOutputType.BASIC,
                                                                        JSONOutputType.SECURITY));
        return result;
    }
    
    /**
     * Supplies extra secured objects whose permissions are loaded together with the applications.
     * This matters when many applications are serialized at once.
     */
    @Override
    protected Collection<? extends UDSecured> collectExtraObjectsForPermissionBulkLoad(
        Collection<Application> targets, JSONOutputFormatter<?>... types) {
        // Only the LINKED view serializes the template with its security data, so for any other
        // request no extra objects are collected. With LINKED, each non-null template is added
        // once per application that references it.
        if (!containsOutputType(types, JSONOutputType.LINKED)) {
            return Collections.emptyList();
        }
        List<ApplicationTemplate> templates = new ArrayList<>();
        for (Application target : targets) {
            ApplicationTemplate template = target.getApplicationTemplate();
            if (template != null) {
                templates.add(template);
            }
        }
        return templates;
    }

    /**
     * Extended view: component count, a z/OS-component flag, extended security, both property
     * sheets, the template's direct property values and the application's webhooks.
     */
    @Override
    protected JSONObject getExtendedJSON(Application application) throws Exception {
        JSONObject result = new JSONObject();
        result.put("componentCount", application.getComponentList().size());
        result.put("hasZosComponent", application.hasZosComponent());
        result.put("extendedSecurity", getExtendedSecurityJSON(application));
        PropSheet propSheet = application.getPropSheet();
        result.put("propSheet", PropSheetResource.getInstance().toJSON(propSheet, JSONOutputType.BASIC));
        
        PropSheet templatePropSheet = application.getTemplatePropSheet();
        result.put("templatePropSheet", PropSheetResource.getInstance().toJSON(templatePropSheet, JSONOutputType.BASIC));
        
        // Each direct value of the template property sheet is listed under its name with a
        // "template/" prefix. A value named "port" appears as "template/port".
        JSONArray propArray = new JSONArray();
        for (PropValue propValue : templatePropSheet.getDirectPropValueList()) {
            JSONObject propValueObject = PropValueResource.getInstance().toJSON(propValue, JSONOutputType.BASIC);
            propValueObject.put("name", "template/" + propValue.getName());
            propArray.put(propValueObject);
        }
        result.put("properties", propArray);
        // Webhooks here reference environments by id, through getWebhookJSON. The export view uses
        // names instead.
        JSONArray webhooks = new JSONArray();
        ApplicationWebhookFactory webhookFactory = FactoryLookup.getApplicationWebhookFactory();
        for (ApplicationWebhook webhook : webhookFactory.getWebhooksForApplication(application)) {
            webhooks.put(getWebhookJSON(webhook));
        }
        result.put("webhooks", webhooks);
        return result;
    }
    
    /**
     * Export view, which import reads back. Permission checks come first, so a caller without them
     * gets an exception before any JSON is built.
     */
    @Override
    protected JSONObject getExportJSON(Application application) throws Exception {
        JSONObject result = new JSONObject();
        
        // Exporting needs read access to the template and to every component, because the export
        // embeds their full definitions.
        ApplicationTemplate template = application.getApplicationTemplate();
        if (template != null) {
            template.assertRead();
        }
        
        for (Component component : application.getComponentList()) {
            component.assertRead();
        }
        
        // An application with any process, including inactive ones, also needs "Manage Processes",
        // since the process definitions are exported.
        if (!application.getApplicationProcessList().isEmpty()) {
            application.assertAction("Manage Processes");
        }
        
        // trimToEmpty turns a null name into "" and strips the ends: " Shop " becomes "Shop".
        // exportApplication later builds the download file name from this value.
        result.put("name", StringUtils.trimToEmpty(application.getName()));
        result.put("description", application.getDescription());
        result.put("enforceCompleteSnapshots", application.isEnforceCompleteSnapshots());
        result.put("onlyChangedVersions", application.getOnlyChangedVersions());
        result.put("useWizard", application.isUseWizard());
        
        PropSheet propSheet = application.getPropSheet();
        result.put("propSheet",
                   PropSheetResource.getInstance().toJSON(propSheet, JSONOutputType.EXPORT));
        
        PropSheet templatePropSheet = application.getTemplatePropSheet();
        result.put("templatePropSheet",
                   PropSheetResource.getInstance().toJSON(templatePropSheet, JSONOutputType.EXPORT));
        
        // The scheme goes out by name, not id, because importApplicationFromJSON resolves it by
        // name and fails when no scheme has that name.
        NotificationScheme notificationScheme = application.getNotificationScheme();
        if (notificationScheme != null) {
            result.put("notificationSchemeName", notificationScheme.getName());
        }
        
        JSONArray componentsJson =
            ComponentResource.getInstance()
            .toJSON(application.getComponentList(), JSONOutputType.EXPORT);
        result.put("components", componentsJson);
        
        JSONArray environmentsJson =
            EnvironmentResource.getInstance()
            .toJSON(application.getEnvironmentList(), JSONOutputType.EXPORT);
        result.put("environments", environmentsJson);
        
        JSONArray processesJson =
            ApplicationProcessResource.getInstance()
            .toJSON(application.getDirectApplicationProcessList(), JSONOutputType.EXPORT);
        result.put("processes", processesJson);

        // Linked generic processes are exported through exportGenericProcesses, which first
        // asserts read access on each of them.
        JSONArray genericProcessesJson = exportGenericProcesses(application);
        result.put("genericProcesses", genericProcessesJson);
        
        result.put("teamMappings", getTeamMappings(application));
        
        result.put("tags", 
            new TagResource().toJSON(
                application.getTags(), JSONOutputType.BASIC));
        
        result.put("applicationTemplate", 
            new ApplicationTemplateResource().toJSON(
                application.getApplicationTemplate(), JSONOutputType.EXPORT));
        
        // Export webhooks carry environment names and the full template definition, so the
        // importing server can match environments and recreate templates.
        JSONArray webhooks = new JSONArray();
        ApplicationWebhookFactory webhookFactory = FactoryLookup.getApplicationWebhookFactory();
        for (ApplicationWebhook webhook : webhookFactory.getWebhooksForApplication(application)) {
            webhooks.put(getExportWebhookJSON(webhook));
        }
        result.put("webhooks", webhooks);
        
        return result;
    }
    
    /**
     * Webhook JSON with ids: the webhook, its template and each of its environments by id.
     * getExtendedJSON uses it.
     */
    public JSONObject getWebhookJSON(ApplicationWebhook target) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("webhookTemplateId", target.getWebhookTemplate().getId());
        result.put("url", target.getUrl());
        JSONArray envs = new JSONArray();
        for (Environment env : target.getEnvironments()) {
            envs.put(env.getId());
        }
        result.put("environments", envs);
    
        return result;
    }
    
    /**
     * Export form of a webhook. importWebhooks reads the "url", "environments" (names) and
     * "webhookTemplate" keys written here.
     */
    private JSONObject getExportWebhookJSON(ApplicationWebhook target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("url", target.getUrl());
        JSONArray envs = new JSONArray();
        // Environment names rather than ids, because importWebhooks looks them up in a map keyed
        // by environment name.
        for (Environment env : target.getEnvironments()) {
            envs.put(env.getName());
        }
        result.put("environments", envs);
        WebhookTemplate template = target.getWebhookTemplate();
        // Embeds the webhook template's export JSON so that import can recreate the template when
        // it is missing.
        JSONObject webhookTemplateJson = new WebhookTemplateCLIResource().toJSON(template, JSONOutputType.EXPORT);
        result.put("webhookTemplate", webhookTemplateJson);
        return result;
    }

    /**
     * Returns the EXPORT JSON of every generic process linked to the application. Any unreadable
     * process aborts the whole export.
     */
    private JSONArray exportGenericProcesses(Application application) throws Exception {
        Set<SecuredPersistentProcess> processes = application.getLinkedGenericProcesses();
        // every linked process must be readable to be exported with the application
        for (SecuredPersistentProcess proc : processes) { 
            proc.assertRead();
        }
        return ProcessResource.getInstance().toJSON(processes, JSONOutputType.EXPORT);
    }
    
    /**
     * Collects every automation plugin used by a command step in any component process of the
     * application or in any linked generic process. The zip export bundles these plugins.
     */
    private Set<AutomationPlugin> getAutomationPluginsUsedForApplication(Application app) {
        Set<AutomationPlugin> result = new HashSet<>();
        for (Component comp : app.getComponentList()) {
            for (ComponentProcess compProc : comp.getComponentProcessList()) {
                result.addAll(getAutomationPluginsUsedForProcess(compProc));
            }
        }
        // Generic processes are walked after the component processes. The Set keeps each plugin
        // once even when several processes use it.
        for (SecuredPersistentProcess genericProcess : app.getLinkedGenericProcesses()) {
            for (AutomationPlugin plugin : getAutomationPluginsUsedForProcess(genericProcess)) {                
                if (!result.contains(plugin)) {
                    result.add(plugin);
                }
            }
        }
        return result;
    }
    
    /**
     * Finds the plugins behind every PluginCommandActivity under the process graph's root
     * activity.
     */
    private Set<AutomationPlugin> getAutomationPluginsUsedForProcess(PersistentProcess process) {
        Set<AutomationPlugin> result = new HashSet<>();
        ActivityGraph activityGraph = process.getActivityGraph();
        Activity activity = activityGraph.getRootActivity();
        // A graph with no root activity has no steps, so the result is then an empty set.
        if (activity != null) {
            for (PluginCommandActivity pluginChild : activity.getDescendantsWithClass(PluginCommandActivity.class)) {
                Command command = pluginChild.getPluginCommand();
                if (!result.contains(command.getPlugin())) {
                    result.add(command.getPlugin());
                }
            }
        }
        return result;
    }
    
    /**
     * Collects the distinct source-config plugins set on the application's components. Components
     * without one, where the plugin is null, are skipped.
     */
    private Set<SourceConfigPlugin> getSourceConfigPluginsUsedForApplication(Application app) {
        Set<SourceConfigPlugin> result = new HashSet<>();
        for (Component comp : app.getComponentList()) {
            SourceConfigPlugin sourceConfigPlugin = comp.getSourceConfigPlugin();
            if (sourceConfigPlugin != null && !result.contains(sourceConfigPlugin)) {
                result.add(sourceConfigPlugin);
            }
        }
        return result;
    }

    /**
     * Resolves an application from a UUID id. Any other id type raises IllegalArgumentException
     * naming that type.
     */
    @Override
    public Application restore(Object id) {
        if (id instanceof UUID) {
            Application result = getApplicationFactory().getApplicationForId((UUID)id);
            
            return result;
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }
    
    /**
     * Table listing of applications. The filter reads paging, sorting and output types from the
     * request, and getAllApplications below does the same at /all.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getApplications(@Context HttpServletRequest request, @Context UriInfo uriInfo)
        throws Exception {
        DeployTableFilter<Application> filter = new UsernameAwareTableFilter<>(uriInfo, request,
                                                                               Application.class);
        // Sorting by "user", in any case, is mapped to the property path "user.name", so the sort
        // uses the user's name.
        if ("user".equalsIgnoreCase(filter.getOrderField())) {
            filter.setOrderField("user.name");
        }
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }
    
    /**
     * Same listing as getApplications, reached at /all.
     */
    @GET
    @Path("/all")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllApplications(@Context HttpServletRequest request, @Context UriInfo uriInfo)
        throws Exception {
        DeployTableFilter<Application> filter = new UsernameAwareTableFilter<>(uriInfo, request,
                                                                               Application.class);
        if ("user".equalsIgnoreCase(filter.getOrderField())) {
            filter.setOrderField("user.name");
        }
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }
    
    /**
     * Returns the root nodes for a grouped view. "team" yields one node per team and "tag" yields
     * one per application tag; any other value is rejected.
     */
    @GET
    @Path("/all/sort")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllApplicationsSort(@QueryParam("sort") String sort) throws Exception {
        JSONArray result = new JSONArray();
        if (sort.equals("team")) {
            JSONObject teamJson = new JSONObject();
            SecurityUser user = UserLookup.getUser();
            List<TeamSpace> teams;
            // Admins get every team. Other users get only teams where they hold the read action
            // for applications.
            if (UserLookup.isAdmin(user)) {
                teams = getTeamFactory().getAllTeams();
            }
            else {
                Action action = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(Application.class);
                teams = getTeamFactory().getAllTeamsWhereUserHasAction(user, action);
            }
            for (TeamSpace team : teams) {
                teamJson.put("name", team.getName())
                    .put("id", team.getId())
                    .put("description", team.getDescription())
                    .put("isRoot", true)
                    .put("type", "team");
                result.put(teamJson);
                // A new object is started after each put, because the array keeps the object that
                // was added and refilling it would change entries already added.
                teamJson = new JSONObject();
            }
            return result;
        }

        if (sort.equals("tag")) {
            JSONObject tagJson = new JSONObject();
            List<Tag> tags = getTagFactory().getAllApplicationTags();
            for (Tag tag : tags) {
                // Tag nodes carry the tag color in upper case, so a stored "#ff0000" is sent as
                // "#FF0000".
                tagJson.put("name", tag.getName()).put("id", tag.getId()).put("description", tag.getDescription())
                    .put("isRoot", true)
                    .put("color", tag.getColor().toUpperCase())
                    .put("type", "tag");
                result.put(tagJson);
                tagJson = new JSONObject();
            }
            return result;
        }
        // Reached for any sort value other than exactly "team" or "tag".
        throw new TranslatableException("Improper sort query");
    }
    
    /**
     * Lists the applications of one team with basic, linked and security data, leaving out those
     * the caller cannot read.
     */
    @GET
    @Path("all/team/{teamId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationsByTeam(
        @PathParam("teamId") String teamId) throws Exception {
        JSONArray applicationJson = new JSONArray();
        List<Application> applications = 
            getApplicationFactory()
                .getApplicationsForTeam(getTeamFactory().getTeamById(teamId));
        JSONOutputFormatter<?>[] format = new JSONOutputFormatter[] {
            JSONOutputType.BASIC,
            JSONOutputType.LINKED,
            JSONOutputType.SECURITY
        };
        // Permissions for the whole list are loaded before the loop. The per-item hasRead checks
        // and SECURITY output then read them.
        bulkLoadPermissionsBeforeToJSON(applications, format);
        
        for (Application application : applications) {
            // Applications without read access are left out silently, with no error.
            if (application.hasRead()) {
                applicationJson.put(toJSON(application, format));
            }
        }
        return applicationJson;
    }
    
    /**
     * Lists the applications carrying one tag. The id must parse as a UUID, and filtering and
     * output work as in getApplicationsByTeam.
     */
    @GET
    @Path("all/tag/{tagId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationsByTag(
        @PathParam("tagId") String tagId) throws Exception {
        JSONArray applicationJson = new JSONArray();
        // The tag id must parse as a UUID, or UUIDUtil.fromString fails the request.
        Tag tag = getTagFactory().getTagForId(UUIDUtil.fromString(tagId));
        List<Application> applications = 
            getApplicationFactory()
                .getApplicationsForTag(tag);
        JSONOutputFormatter<?>[] format = new JSONOutputFormatter[] {
            JSONOutputType.BASIC,
            JSONOutputType.LINKED,
            JSONOutputType.SECURITY
        };
        bulkLoadPermissionsBeforeToJSON(applications, format);
        
        for (Application application : applications) {
            if (application.hasRead()) {
                applicationJson.put(toJSON(application, format));
            }
        }
        return applicationJson;
    }

    /**
     * A single application with every output type.
     */
    @GET
    @Path("/{applicationId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplication(@PathParam("applicationId")ApplicationParam applicationParam)  
        throws Exception {
        Application application = applicationParam.getValue();
        return toJSON(application, JSONOutputType.ALL);
    }

    /**
     * Table listing of the application's components, filtered and paged by the request.
     */
    @GET
    @Path("/{applicationId}/components")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getApplicationComponents(
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo,
            @PathParam("applicationId")ApplicationParam applicationParam) 
        throws Exception {
        DeployTableFilter<Component> filter = new UsernameAwareTableFilter<>(uriInfo, request,
                                                                             Component.class);
        Application application = applicationParam.getValue();
        // The caller's read access on the application is checked while the caller is still the
        // current user, before the switch below.
        application.assertRead();
        SecurityUser user = UserLookup.getUser();
        Response resp;
        try {
            // The query runs as the system user. The finally block restores the caller even when
            // building or running the query throws.
            UserLookup.setUser(UserLookup.getSystemUser());
            Criteria criteria = filter.createCriteria();
            DetachedCriteria subquery = DetachedCriteria.forClass(Component.class);
            subquery.createCriteria("applications")
                .add(Restrictions.idEq(application.getId()));
            subquery.setProjection(Projections.property("id"));
            // The subquery selects ids of components linked to this application, and the main
            // query keeps only those ids.
            criteria.add(Subqueries.propertyIn("id", subquery));
            resp = new ComponentResource().toResponse(filter.getResult(criteria));
        }
        finally {
            // Restoring here, not after the try, keeps the system user from staying on the thread
            // after an exception.
            UserLookup.setUser(user);
        }
        return resp;
    }
    
    /**
     * Table listing of components not linked to this application, found with a NOT IN subquery on
     * the component id.
     */
    @GET
    @Path("/{applicationId}/unusedComponents")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getApplicationUnusedComponents(
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo,
            @PathParam("applicationId")ApplicationParam applicationParam) 
        throws Exception {
        DeployTableFilter<Component> filter = new UsernameAwareTableFilter<>(uriInfo, request,
                                                                             Component.class);
        Application application = applicationParam.getValue();
        
        Criteria criteria = filter.createCriteria();
        DetachedCriteria subquery = DetachedCriteria.forClass(Component.class);
        subquery.createCriteria("applications")
            .add(Restrictions.idEq(application.getId()));
        subquery.setProjection(Projections.property("id"));
        // Same subquery as in getApplicationComponents, negated. This query runs as the caller.
        criteria.add(Subqueries.propertyNotIn("id", subquery));
        return new ComponentResource().toResponse(filter.getResult(criteria));
    }

    /**
     * Environments of the application in their configured order, as basic plus security JSON.
     */
    @GET
    @Path("/{applicationId}/environments/{inactive}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEnvironments(
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo,
            @PathParam("applicationId")ApplicationParam applicationParam) 
        throws Exception {
        DeployTableFilter<Environment> filter = new DeployTableFilter<>(uriInfo, request, Environment.class);
        // Sorting on the environment's "order" field follows the sequence saved by
        // orderEnvironments.
        filter.setOrderField("order"); 
        Application application = applicationParam.getValue();
        filter.addFilter("application", QueryFilter.FilterType.EQUALS, application);
        // Only environments whose ghostedDate equals 0 are returned.
        filter.addFilter("ghostedDate", QueryFilter.FilterType.EQUALS, 0l);
        
        return EnvironmentResource.getInstance().toResponse(filter.getResult(), JSONOutputType.BASIC, JSONOutputType.SECURITY);
    }
    
    /**
     * Environments of every application that contains the component and that the caller can read.
     */
    @GET
    @Path("/environments/forComponent/{componentParam}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getEnvironmentsForComponent(@PathParam("componentParam") ComponentParam componentParam) 
        throws Exception {
        // "undefined" as the component yields no environments
        if (componentParam.getOriginalParam().equals("undefined")) {
            return new JSONArray();
        }
        // Resolves the component from the path parameter once the "undefined" case has returned.
        Component component = componentParam.getValue();
        List<Application> appsWithComponent = getApplicationFactory().getApplicationsWithReadPermissionForComponent(component);
        List<Environment> environments = new ArrayList<>();
        // Environments are concatenated in application order, with each application's environments
        // in its own list order.
        for (Application application : appsWithComponent) {
            environments.addAll(application.getEnvironmentList());
        }
        return EnvironmentResource.getInstance().toJSON(
            environments, 
            JSONOutputType.BASIC, 
            JSONOutputType.SECURITY, 
            JSONOutputType.LINKED
        );
    }
    
    /**
     * Property definitions that environments must supply: one entry per component's environment
     * property sheet, then one per environment template of the application template.
     */
    @GET
    @Path("/{applicationId}/environmentPropDefs")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllEnvironmentPropertyDefinitions(@PathParam("applicationId") ApplicationParam applicationParam)
        throws Exception {
        Application application = applicationParam.getValue(); 
        // Each component entry carries componentId and componentName. Each template entry carries
        // environmentTemplateId and environmentTemplateName instead, which tells the two kinds
        // apart.
        Collection<Component> applicationComponents = application.getComponentList(true);
        
        JSONArray result = new JSONArray();
        for (Component component : applicationComponents) {
            PropSheetDef componentEnvironmentPropSheet = component.getEnvironmentPropSheetDef();
            JSONObject propSheetDefJSON = PropSheetDefResource.getInstance().toJSON(componentEnvironmentPropSheet, JSONOutputType.BASIC);
            propSheetDefJSON.put("propDefs", PropSheetDefResource.getInstance().getPropDefs(componentEnvironmentPropSheet));
            propSheetDefJSON.put("componentId", component.getId().toString());
            propSheetDefJSON.put("componentName", component.getName());
            result.put(propSheetDefJSON);
        }
        
        // Template entries are added only when the application has a template. They are serialized
        // with toJSON's default types rather than BASIC.
        ApplicationTemplate appTemplate = application.getApplicationTemplate();
        if (appTemplate != null) {
            for (EnvironmentTemplate environmentTemplate : appTemplate.getEnvironmentTemplateList()) {
                PropSheetDef environmentTemplatePropSheetDef = environmentTemplate.getPropSheetDef();
                JSONObject propSheetDefJSON = PropSheetDefResource.getInstance().toJSON(environmentTemplatePropSheetDef);
                propSheetDefJSON.put("propDefs", PropSheetDefResource.getInstance().getPropDefs(environmentTemplatePropSheetDef));
                propSheetDefJSON.put("environmentTemplateId", environmentTemplate.getId().toString());
                propSheetDefJSON.put("environmentTemplateName", environmentTemplate.getName());
                result.put(propSheetDefJSON);
            }
        }
        return result;
    }
    
    /**
     * Streams a CSV comparing properties across the chosen environments as a download.
     */
    @GET
    @Path("/{applicationId}/environmentComparisonCSV")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getMultiEnvironmentComparisonCSV(
        @Required @PathParam("applicationId") ApplicationParam applicationParam,
        @Required @Description("List of environment ids that the user wants to get "
            + "the properties of") @QueryParam("id") List<EnvironmentParam> environmentParams
    ) throws Exception {
        int maxPropertyComparisonSize = 40;
        // At most 40 environments: a request with 41 ids is rejected before any output is
        // produced.
        if (environmentParams.size() > maxPropertyComparisonSize) {
            throw new TranslatableException(String.format("You can only compare %d environments at a time",
                maxPropertyComparisonSize));
        }
        Application application = applicationParam.getValue();
        
        MultiEnvironmentComparisonCSVStreamingOutput csv;
        // The CSV is written when the response body is streamed, not here.
        csv = new MultiEnvironmentComparisonCSVStreamingOutput(applicationParam, environmentParams);
        
        // The file name is the application id followed directly by "multiEnvironment.csv", with no
        // separator between them.
        return Response.ok(csv, "text/csv")
            .header("Content-Disposition",
                "attachment; filename=\"" + application.getId() + "multiEnvironment.csv\"")
            .build();
    }
    
    /**
     * @deprecated Conditions are saved per environment.
     */
    @Deprecated
    @PUT
    @Path("/{applicationId}/environmentConditions")
    public void saveEnvironmentConditions(@PathParam("applicationId")ApplicationParam applicationParam,
            String input) throws Exception {
        // Each element must carry an "environmentId" and a "conditions" array. Each element is
        // saved through EnvironmentResource as a separate call.
        JSONArray submittedJson = new JSONArray(input);
        Application application = applicationParam.getValue();
        // "Manage Environments" on the application is checked once, before any environment is
        // touched.
        application.assertAction("Manage Environments"); 
        // save the updated conditions
        for (int i = 0; i < submittedJson.length(); i++) {
            JSONObject environmentData = submittedJson.getJSONObject(i);
            
            UUID environmentId = getUUIDFromJsonObject(environmentData, "environmentId");
            
            JSONArray conditions = getJsonArrayFromJsonObject(environmentData, "conditions");
            
            // The id is turned back into a string so that EnvironmentParam can resolve it as a
            // path parameter would.
            EnvironmentResource.getInstance().saveEnvironmentConditions(
                new EnvironmentParam(environmentId.toString()), 
                conditions.toString());
        }
    }
    
    /**
     * For each environment, lists every application component with the distinct versions that the
     * environment's desired inventory holds for it.
     */
    @GET
    @Path("/{applicationId}/fullEnvironments")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getFullEnvironments(@PathParam("applicationId")ApplicationParam applicationParam)
    throws Exception{
        Application application = applicationParam.getValue();
        JSONArray environmentJsonArray = new JSONArray();
        
        List<Environment> environmentList = application.getEnvironmentList();
        for (Environment environment : environmentList) {
            // The desired inventory map is read once per environment and reused for every
            // component.
            Map<Component, List<DesiredInventoryEntry>> entryMap = environment.getDesiredInventoryMap();
            JSONObject environmentJsonObject = EnvironmentResource.getInstance().toJSON(environment, JSONOutputType.BASIC);
            JSONArray componentJsonArray = new JSONArray();
            for (Component component : application.getComponentList()) {
                JSONObject componentJsonObject = ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC);
                JSONArray versionJsonArray = new JSONArray();
                // A component with no inventory entries maps to null and ends up with an empty
                // versions array.
                List<DesiredInventoryEntry> entries = entryMap.get(component);
                List<Version> versions = new ArrayList<>();
                if (entries != null) {
                    for (DesiredInventoryEntry entry : entries) {
                        Version version = getVersionFactory().getVersionForId(entry.getVersionUuid());
                        // List.contains removes repeats. Two inventory entries for version "1.0",
                        // for example on two resources, produce one listed version.
                        if (!versions.contains(version)) {
                            versions.add(version);
                        }
                    }
                }
                versionJsonArray = VersionResource.getInstance().toJSON(versions);
                componentJsonObject.put("versions", versionJsonArray);
                componentJsonArray.put(componentJsonObject);
            }
            environmentJsonObject.put("components", componentJsonArray);
            environmentJsonArray.put(environmentJsonObject);
        }
        return environmentJsonArray;
    }
    
    /**
     * Saves a display order: the body is a JSON array of environment ids in the wanted sequence.
     */
    @PUT
    @Path("/{applicationId}/orderEnvironments")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject orderEnvironments(@PathParam("applicationId")ApplicationParam applicationParam,
            String input) throws Exception {
        
        JSONArray environmentIds = new JSONArray(input);
        
        Application application = applicationParam.getValue();
        application.assertAction("Manage Environments");
        
        for (int i = 0; i < environmentIds.length(); i++) {
            String environmentIdString = environmentIds.getString(i);
            UUID environmentId = UUIDUtil.fromString(environmentIdString);
            Environment environment = getEnvironmentFactory().getEnvironmentForId(environmentId);
            // The order is the array index: ["e2","e1"] gives e2 order 0 and e1 order 1.
            // Environments not listed keep their previous order.
            environment.setOrder(i);
        }
        
        return new JSONObject();
    }
    
    /**
     * Active processes of every readable application containing the component. Each process JSON
     * embeds its application's JSON under "application".
     */
    @GET
    @Path("/processes/forComponent/{componentParam}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationProccessesForComponent(@PathParam("componentParam") ComponentParam componentParam) 
        throws Exception {
        // "undefined" as the component yields no processes
        if (componentParam.getOriginalParam().equals("undefined")) {
            return new JSONArray();
        }
        Component component = componentParam.getValue();
        List<Application> appsWithComponent = getApplicationFactory().getApplicationsWithReadPermissionForComponent(component);
        
        JSONArray result = new JSONArray();
        ApplicationProcessResource appProcResource = ApplicationProcessResource.getInstance();
        // A separate instance serializes the applications, each with toJSON's default types.
        ApplicationResource appResource = ApplicationResource.getInstance();
        for (Application application : appsWithComponent) {
            JSONObject appJson = appResource.toJSON(application);
            // Only active processes are listed for each application.
            for (ApplicationProcess process : application.getActiveApplicationProcessList()) {
                JSONObject processJson = appProcResource.toJSON(process, JSONOutputType.BASIC, JSONOutputType.SECURITY);
                processJson.put("application", appJson);
                result.put(processJson);
            }
        }
        return result;
    }
    
    /**
     * Processes of one application. The "inactive" path value chooses between all processes and
     * active ones, and an optional wildcard name filter can narrow them.
     */
    @GET
    @Path("/{applicationId}/processes/{inactive}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationProcesses(
        @PathParam("applicationId") ApplicationParam applicationParam,
        @PathParam("inactive") Boolean inactive,
        @QueryParam("name") String nameFilter
    ) throws Exception {
        Application application = applicationParam.getValue();
        List<ApplicationProcess> processes;
        // true lists every process including inactive ones, and false lists only active ones.
        if (inactive) {
            processes = application.getApplicationProcessList();
        }
        else {
            processes = application.getActiveApplicationProcessList();
        }
        if (StringUtils.isNotEmpty(nameFilter)) {
            ApplicationProcessFactory applProcFactory = getApplicationProcessFactory();
            // The wildcard expression becomes a case-insensitive regex that must match the whole
            // name.
            Pattern namePattern = 
                applProcFactory.getRegexPatternForWildcardExpression(nameFilter, false, Pattern.CASE_INSENSITIVE);
            // Filtered results are sorted by ApplicationProcess's natural order. Without a filter,
            // the factory's order is kept.
            processes = 
                processes.stream()
                    .filter(p -> namePattern.matcher(p.getName()).matches())
                    .sorted()
                    .collect(Collectors.toList());
        }
        return ApplicationProcessResource.getInstance().toJSON(processes, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }
    
    /**
     * Processes the caller may run in the environment: those both active and passing
     * userCanExecute for it.
     */
    @GET
    @Path("/{applicationId}/{environmentId}/executableProcesses")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getExecutableApplicationProcesses(
            @PathParam("applicationId") ApplicationParam applicationParam,
            @PathParam("environmentId") EnvironmentParam environmentParam) 
        throws Exception {
        Application application = applicationParam.getValue();
        Environment environment = environmentParam.getValue();
        
        JSONArray applicationProcessJsonArray = new JSONArray();
        for (ApplicationProcess applicationProcess : getApplicationProcessFactory().getApplicationProcesses(application)) {
            // Both conditions must hold. An active process whose required role the caller lacks is
            // left out.
            if (applicationProcess.isActive() && applicationProcess.userCanExecute(environment)) {
                ApplicationProcessResource resource = ApplicationProcessResource.getInstance();
                JSONObject json = resource.toJSON(applicationProcess);
                applicationProcessJsonArray.put(json);
            }
        }
        return jsonArrayToResponse(applicationProcessJsonArray);
    }
    
    /**
     * Every process of the application with all output types, active or not.
     */
    @GET
    @Path("/{applicationId}/fullProcesses")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFullApplicationProcesses(@PathParam("applicationId") ApplicationParam applicationParam)
        throws Exception {
        Application application = applicationParam.getValue();
        
        JSONArray applicationProcessJsonArray = new JSONArray();
        for (ApplicationProcess applicationProcess 
            : getApplicationProcessFactory().getApplicationProcesses(application)) {
            ApplicationProcessResource resource = ApplicationProcessResource.getInstance();
            JSONObject json = resource.toJSON(applicationProcess, JSONOutputType.ALL); 
            applicationProcessJsonArray.put(json);
        }
        return jsonArrayToResponse(applicationProcessJsonArray);
    }
    
    /**
     * Copies the given process into the application through the factory's createDuplicateProcess,
     * then replies 200 with an empty body.
     */
    @GET
    @Path("/{applicationId}/pasteProcess/{copyApplicationProcessId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response pasteApplicationProcess(@PathParam("applicationId") ApplicationParam applicationParam,
            @PathParam("copyApplicationProcessId") UUID processId)  {
        Application application = applicationParam.getValue();
        ApplicationProcess process = getApplicationProcessFactory().getApplicationProcessForId(processId);
        getApplicationProcessFactory().createDuplicateProcess(application, process);
        return Response.ok().build();        
    }
    
    /**
     * Creates an application, or updates the one given by "existingId", from the JSON
     * string and returns the application as JSON.
     * 
     * @return JSON representation of the application.
     * @throws Exception For numerous reasons relating to error cases.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveApplication(String input) throws Exception {
        // The body is parsed once, and all fields are read up front before anything is looked up
        // or changed.
        JSONObject submittedJson = new JSONObject(input);
        String name = getStringFromJsonObject(submittedJson, "name");
        String description = getStringFromJsonObject(submittedJson, "description");
        UUID notificationSchemeId = getUUIDFromJsonObject(submittedJson, "notificationSchemeId");
        NotificationScheme notificationScheme = null;
        if (notificationSchemeId != null) {
            NotificationFactory factory = getNotificationFactory();
            notificationScheme = factory.getNotificationSchemeForId(notificationSchemeId);
        }
        // Both flags become true only for an explicit true. An absent or null value becomes false.
        Boolean enforceCompleteSnapshots = Boolean.TRUE.equals(
            getBooleanFromJsonObject(submittedJson, "enforceCompleteSnapshots"));
        Boolean useWizard = Boolean.TRUE.equals(
            getBooleanFromJsonObject(submittedJson, "useWizard"));
        
        // The default is the reverse: only an explicit false turns "onlyChangedVersions" off, and
        // an absent value means true.
        Boolean onlyChangedVersions = !Boolean.FALSE.equals(
            getBooleanFromJsonObject(submittedJson, "onlyChangedVersions"));
        JSONArray teamMappings = getJsonArrayFromJsonObject(submittedJson, "teamMappings");

        UUID templateId = getUUIDFromJsonObject(submittedJson, "templateId");
        String templateName = getStringFromJsonObject(submittedJson, "templateName");
        Integer templateVersion = getIntegerFromJsonObject(submittedJson, "templateVersion");
        // -1 stands for "no version given". It is used both for the template lookup and as the
        // version stored on the application.
        if (templateVersion == null) {
            templateVersion = -1;
        }
        
        Application application = null;
        SecurityUser user = UserLookup.getUser();
        // The name lookup runs as the system user, so an application the caller cannot read still
        // blocks reuse of its name.
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            application = getApplicationFactory().getApplicationForName(name);
        }
        finally {
            UserLookup.setUser(user);
        }
        ApplicationTemplate template = null;
        // A template id takes precedence over a template name. When neither is given, template
        // stays null.
        if (templateId != null) {
            template = getApplicationTemplateFactory()
                .getApplicationTemplateByIdAndVersion(templateId, templateVersion); 
        } else {
            if (templateName != null) {
                template = getApplicationTemplateFactory()
                    .getApplicationTemplateByNameAndVersion(
                        templateName, templateVersion);
            }
        }
        
        UUID existingId = getUUIDFromJsonObject(submittedJson, "existingId");

        // Without "existingId" this is a create, and the name must be free. With "existingId" it
        // is an update of that application.
        if (existingId == null) {
            if (application != null) {
                throw new TranslatableException("Application already exists with name: %s", name);
            }

            // The security resource is told whether the application comes from a template, and
            // takes its team mappings from "teamMappings" in the body.
            boolean fromTemplate = template != null;
            SecurityResource resource = createSecurityResource(
                Application.class, getApplicationFactory(), submittedJson,
                "teamMappings", name, fromTemplate);

            if (template != null) {
                application = getApplicationFactory().createApplicationFromTemplate(
                    name, template, 
                    resource);
                // The requested version, or -1, is recorded on the new template-based application.
                application.setApplicationTemplateVersion(templateVersion);
            }
            else {
                application = getApplicationFactory().createApplication(name, resource);
            }
            
            // The new application must be readable by the caller, or the request fails here.
            application.assertRead();
        }
        else {
            // On update the name is overwritten with whatever was submitted.
            application = getApplicationFactory().getApplicationForId(existingId);
            application.setName(name);

            // An application that already has a template keeps it, and only its version is
            // updated. A submitted template is attached only when there was none.
            if (application.getApplicationTemplate() != null) {
                application.setApplicationTemplateVersion(templateVersion);
                template = application.getApplicationTemplate();
            }
            else if (template != null) {
                application.setApplicationTemplate(template);
                application.setApplicationTemplateVersion(templateVersion);
            }
        }
        
        application.setDescription(description);
        application.setNotificationScheme(notificationScheme);
        application.setEnforceCompleteSnapshots(enforceCompleteSnapshots);
        application.setUseWizard(useWizard);
        
        application.setOnlyChangedVersions(onlyChangedVersions);
        // Team mappings are saved on both the create and the update path.
        saveTeamMappings(application, teamMappings);
        
        // When a template applies, values for the template's property definitions are read from
        // the same submitted body.
        if (template != null) {
            PropSheet templatePropSheet = application.getTemplatePropSheet();
            PropSheetDef templatePropSheetDef = template.getPropSheetDef();
            
            if (templatePropSheetDef != null) {
                PropSheetResource.getInstance().setTemplateBasedPropSheetValuesFromJson(
                    templatePropSheet, templatePropSheetDef, submittedJson);
            }
        }
        
        // The reply carries the basic and extended views of the saved application.
        return toJSON(application, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }
    
    /**
     * Deletes a list of applications given as JSON data in the request body.
     * Each application needs the "Delete" permission.
     * 
     * An example JSON string input is below:
     * 
     * {
     *  "applicationIds": [ // an array of the UUID ids for the applications 
     *      "11111111-1111-1111-1111-111111111111",
     *      "22222222-2222-2222-2222-222222222222",
     *      "33333333-3333-3333-3333-333333333333",
     *      "44444444-4444-4444-4444-444444444444"
     *  ]
     * }
     * 
     * @param input The JSON data as a string.
     * @throws Exception
     */
    @DELETE
    @Path("/delete")
    @Consumes(MediaType.APPLICATION_JSON)
    public void deleteApplications(String input) throws Exception {
        // The body must hold an "applicationIds" array of id strings.
        JSONObject submittedJson = new JSONObject(input);
        JSONArray applicationArray = submittedJson.getJSONArray("applicationIds");
        if (applicationArray == null) {
            throw new TranslatableException("No applications specified to delete");
        }
        
        List<String> applicationIds = convertJSONArrayToStringList(applicationArray);
        // Each id is resolved and must have "Delete" before deleteApplication runs for it. The ids
        // are handed to the inherited tryAllWithSecurityException.
        tryAllWithSecurityException(applicationIds, (id) -> {
            ApplicationParam param = new ApplicationParam(id);
            Application application = param.getValue();
            application.assertAction("Delete");
            deleteApplication(param);
        });
    }
    
    /**
     * Deletes the application's webhooks first, then hands the application to the CLI resource's
     * deleteApplication.
     */
    @DELETE
    @Path("/{applicationId}")
    @Produces(MediaType.APPLICATION_JSON)
    public void deleteApplication(
            @PathParam("applicationId") ApplicationParam applicationParam) {
                
        // The webhooks are copied into a new list, so deleting them does not iterate over the
        // collection the factory returned.
        final List<ApplicationWebhook> existingApplicationWebhooks =
            new ArrayList<>(FactoryLookup.getApplicationWebhookFactory()
                .getWebhooksForApplication(applicationParam.getValue()));
        
        existingApplicationWebhooks.stream()
            .forEach((applicationWebhook -> {
                FactoryLookup.getApplicationWebhookFactory()
                    .deleteApplicationWebhook(applicationWebhook);
            }));
            
            // The application itself is deleted only after all its webhooks are gone.
            ApplicationCLIResource.getInstance().deleteApplication(applicationParam);
    }
    
    /**
     * Saves the input components to the application. First, the JSON string
     * is translated into a JSON object. Then the "components" string in the
     * JSON object is translated into a JSON array.
     * 
     * @param applicationParam
     *                         The ApplicationParam rest annotation type that
     *                         gets converted to a PathParam and pulled out of
     *                         the URL (and then translated back to an application).
     * @param input
     *                         The JSON string data: {"components":[]}
     * @return An empty JSON object if successful.
     * @throws JSONException
     */
    @PUT
    @Path("/{applicationId}/addComponents")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject addComponentsToApplication(
            @PathParam("applicationId") ApplicationParam applicationParam,
            String input) throws JSONException {
        // Entries must be component UUID strings. A missing "components" key changes nothing and
        // still returns an empty object.
        Application application = applicationParam.getValue();
        
        JSONObject json = new JSONObject(input);
        JSONArray array = getJsonArrayFromJsonObject(json, "components");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String componentIdString = array.getString(i);
                
                // A string that is not a UUID fails the request, and components added before it
                // stay added.
                UUID componentId = UUIDUtil.fromString(componentIdString);
                Component component = getComponentFactory().getComponentForId(componentId);
                // Components are added without checking whether they are already linked.
                application.addComponent(component);
            }
        }
        
        return new JSONObject();
    }
    
    /**
     * Takes the input raw JSON string and translates it into JSON. Then it
     * takes the "components" portion as a JSON array. It iterates through
     * the JSON array to remove components from the application.
     * 
     * @param applicationParam
     *                         The ApplicationParam rest annotation type that
     *                         gets converted to a PathParam and pulled out of
     *                         the URL (and then translated back to an application).
     * @param input
     *                         The JSON string data: {"components":[]}
     * @return An empty JSON object if successful.
     * @throws JSONException
     */
    @PUT
    @Path("/{applicationId}/removeComponents")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject removeComponentFromApplication(
            @PathParam("applicationId") ApplicationParam applicationParam,
            String input) throws JSONException {
        Application application = applicationParam.getValue();
        
        JSONObject json = new JSONObject(input);
        JSONArray array = getJsonArrayFromJsonObject(json, "components");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String componentIdString = array.getString(i);
                
                UUID componentId = UUIDUtil.fromString(componentIdString);
                Component component = getComponentFactory().getComponentForId(componentId);
                // Only components currently linked are removed. Ids of components not in the
                // application are skipped.
                if (application.getComponentList().contains(component)) {
                    application.removeComponent(component);
                }
            }
        }
        
        return new JSONObject();
    }

    /**
     * Table listing of the application's snapshots. The request's filter settings apply, limited
     * to this application.
     */
    @GET
    @Path("/{applicationId}/snapshots/{inactive}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSnapshots(
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo,
            @PathParam("applicationId") ApplicationParam applicationParam)
        throws Exception {

        DeployTableFilter<Snapshot> filter = new UsernameAwareTableFilter<>(uriInfo, request,
                                                                            Snapshot.class);
        // Without an explicit sort, the newest snapshots come first.
        if (filter.getOrderField() == null) {
            filter.setOrderField("dateCreated");
            filter.setDescending(true);
        }
        
        Application application = applicationParam.getValue();
        
        // The application filter is added after the default order is set, so it applies whatever
        // sort the request asks for.
        filter.addFilter("application", QueryFilter.FilterType.EQUALS, application);

        if ("user".equalsIgnoreCase(filter.getOrderField())) {
            filter.setOrderField("user.name");
        }

        return SnapshotResource.getInstance().toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    /**
     * One snapshot with all output types. The snapshot is resolved from its own path parameter
     * alone.
     */
    @GET
    @Path("/{applicationId}/snapshots/{inactive}/{snapshotId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSnapshot(
            @PathParam("applicationId") UUID applicationId,
            @PathParam("snapshotId") SnapshotParam snapshotParam)
        throws Exception {

        // The snapshot comes from SnapshotParam; the application id path segment plays no part in
        // the lookup.
        Snapshot snapshot = snapshotParam.getValue();
        
        return SnapshotResource.getInstance().toJSON(snapshot, JSONOutputType.ALL);
    }

    /**
     * Returns the newest snapshot that carries every requested status name, or an empty object
     * when none does.
     */
    @GET
    @Path("/{application}/snapshots/snapshotbystatus")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getRecentSnapshotVersionByStatuses(@PathParam("application") ApplicationParam application,
                                                         @QueryParam("statuses") List<String> desiredStatusNames)
    throws Exception {
        JSONObject result = new JSONObject();
        Application app = application.getValue();
        List<Snapshot> snapshotList = new ArrayList<>();
        snapshotList.addAll(app.getSnapshotList());
        // The comparator orders by creation date, newest first, using explicit comparisons rather
        // than subtracting the long dates.
        Collections.sort(snapshotList, new Comparator<Snapshot>() {
            @Override
            public int compare(Snapshot o1, Snapshot o2) {
                if (o1.getDateCreated() < o2.getDateCreated()) {
                    return 1;
                }
                if (o1.getDateCreated() > o2.getDateCreated()) {
                    return -1;
                }
                return 0;
            }
        });
        // The first match in newest-first order wins. With ["QA","Prod"], a snapshot with QA, Prod
        // and Sec matches, while one with only QA does not.
        for (Snapshot snap : snapshotList) {
            List<String> statusesForSnapshot = new ArrayList<>();
            for (SnapshotStatus status : snap.getStatusList()) {
                statusesForSnapshot.add(status.getStatus().getName());
            }
            // An empty status list is contained in any list, so the newest snapshot is returned.
            if (statusesForSnapshot.containsAll(desiredStatusNames)) {
                result = SnapshotResource.getInstance().toJSON(snap, JSONOutputType.BASIC, JSONOutputType.LINKED);
                return result;
            }
        }
        // Reached when no snapshot has all the statuses. The result is then an empty JSON object.
        return result;
    }

    /**
     * All blueprints of the application, serialized with no read filtering.
     */
    @GET
    @Path("/{applicationId}/blueprints")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationBlueprints(@PathParam("applicationId") ApplicationParam applicationParam) throws Exception {
        Application application = applicationParam.getValue();
        return new ResourceTemplateResource().toJSON(application.getBlueprintList());
    }
    
    /**
     * "external" returns only blueprints of pattern application processes. "all" returns readable
     * application blueprints followed by those. Any other value returns only the readable
     * application blueprints.
     */
    @GET
    @Path("/{applicationId}/blueprints/{type}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLandscaperBlueprints(@PathParam("applicationId") ApplicationParam applicationParam,
                                                    @PathParam("type") String type) throws Exception {
        Application application = applicationParam.getValue();
        JSONArray result = new JSONArray();

        // Application blueprints are filtered to those the caller can read.
        if (!"external".equalsIgnoreCase(type)) {
            List<ResourceTemplate> finalBlueprints = new ArrayList<>();
            for (ResourceTemplate blueprint : application.getBlueprintList()) {
                if (blueprint.hasRead()) {
                    finalBlueprints.add(blueprint);
                }
            }
            result = new ResourceTemplateResource().toJSON(finalBlueprints);
        }

        // Pattern processes come from the factory call with the flag set to true, and other
        // process types contribute nothing.
        if ("all".equalsIgnoreCase(type) || "external".equalsIgnoreCase(type)) {
            List<ApplicationProcess> applicationProcesses
                = FactoryLookup.getApplicationProcessFactory().getApplicationProcesses(application, true);
            for (ApplicationProcess applicationProcess : applicationProcesses) {
                // Only PatternApplicationProcess instances have a blueprint whose JSON is
                // appended.
                if (applicationProcess instanceof PatternApplicationProcess) {
                    PatternApplicationProcess patternApplicationProcess = (PatternApplicationProcess) applicationProcess;
                    result.put(patternApplicationProcess.getBlueprint().getJSON());
                }
            }
        }

        return jsonArrayToResponse(result);
    }
    
    /**
     * Submits an application process request built from the JSON attached to the request.
     * 
     * Below is an example of what the JSON string looks like (minus comments in JSON):
     * 
     * {
     *     "properties" : {
     *         "a_property" : "some value", // key-value pairs of the property
     *         "another property" : "some other value"
     *     },
     *     
     *     "description" : "The description or name of the application process request.",
     *     
     *     "onlyChanged" : true, // false for force deploy - reinstalls even if
     *                           // versions have already been deployed
     *     
     *     "environmentId" : "db6999a0-0f00-1000-8000-0a6ab01cd1b9", // the ID for the 
     *                                                               // environment to run the
     *                                                               // process on
     *     "applicationProcessId" : "db699cd0-ad00-1000-8000-0a6ab01cd1b9", // process ID
     *     "snapshotId" : "db69a320-03f0-1000-8000-0a6ab01cd1b9",
     *     
     *     // component id or name, mapped to a version selector or to an array of
     *     // version ids or names
     *     "versions": { 
     *         "dd" : ["dd_version_55",
     *                 "b43ecc90-5500-1000-8000-0a6ab01cd1b9",
     *                 "986968f1-530d-10a0-841a-da31ca29e9aa"
     *                ]
     *     }
     * }
     * 
     * "versions" may also be an array of objects with "componentId" and "versionSelector".
     * 
     * @param applicationParam The REST Application object, converted from a path param.
     * @param input The raw JSON string data to process.
     * @return The response of the process request.
     * @throws Exception For any number of reasons including failure to get proper data.
     */
    @POST
    @Path("/{applicationId}/runProcess")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject submitProcessRequest(
            @PathParam("applicationId") ApplicationParam applicationParam, String input)
            throws Exception {
        // The submission time is taken before parsing, so it reflects when the request arrived.
        Date submittedDate = new Date();
        
        JSONObject json = new JSONObject(input);

        UUID environmentId = getUUIDFromJsonObject(json, "environmentId");
        // Environment presence and deletion are checked here, before any builder work, so those
        // two errors come back without side effects.
        if (environmentId == null) {
            throw new TranslatableException("Cannot run process without an environment");
        }

        Environment environment = getEnvironmentFactory().getEnvironmentForId(environmentId);
        // A deleted environment is rejected even when it can still be loaded by id.
        if (environment.isDeleted()) {
            throw new TranslatableException("Can not run process on a deleted environment");
        }

        try {
            JSONObject result = submitProcessRequest(applicationParam, json, submittedDate);
            return result;
        }
        catch (UCDLicenseException e) {
            // License failures during submission are reported as a translatable error that keeps
            // the cause.
            throw new TranslatableException("Error licensing agent for process.", e);
        }
    }
    
    /**
     * Builds the request with the current user's maintenance-override flag and submits it. The
     * result holds "requestId" on success, or "blackouts" when the time falls in one.
     */
    public JSONObject submitProcessRequest(ApplicationParam applicationParam,
        JSONObject json, Date submittedDate) throws Exception {
        JSONObject result;
        try {
            // The override flag is read from the user submitting the request.
            ApplicationProcessRequestBuilder builder =
                createProcessBuilderFromJSON(applicationParam, json, submittedDate,
                    UserLookup.getUser().getOverrideMaintenanceMode());
            
            result = submitApplicationProcessRequest(builder);
        } catch (CalendarEntryOnBlackoutException e) {
            // When blackouts stop the request, the reply lists them instead of throwing. Callers
            // must check which key is present.
            result = new JSONObject();
            List<Blackout> blackoutList = e.getBlackoutList();
            JSONArray blackoutJsonArray = new JSONArray();
            for (Blackout blackout : blackoutList) {
                blackoutJsonArray.put(CalendarResource.blackoutToJSON(blackout));
            }
            // Maintenance blackouts are appended to the same array after the calendar blackouts.
            for (MaintenanceBlackout maintenanceBlackout : e.getMaintenanceBlackoutList()) {
                blackoutJsonArray.put(CalendarCLIResource.maintenanceBlackoutToJSON(maintenanceBlackout));
            }
            result.put("blackouts", blackoutJsonArray);
        }
        // Either shape of result is returned through the same variable.
        return result;
    }
    
    /**
     * Will return an array of changes that will occur if a given process request is started.
     * The input has the same form as for {@link #submitProcessRequest(ApplicationParam, String)}.
     * 
     * @param applicationParam The REST Application object, converted from a path param.
     * @param input The raw JSON string data to process.
     * @return The array of changes that would occur to property sheets should a process be
     *         run with the given parameters. Will be empty if no changes were detected.
     * @throws Exception For any number of reasons including failure to get proper data.
     */
    @PUT
    @Path("/{applicationId}/previewProcessPropertyChanges")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray previewProcessRequestPropertyChanges(
        @PathParam("applicationId") ApplicationParam applicationParam, String input)
            throws Exception {
        // Uses the same body format as runProcess, but nothing is submitted or scheduled.
        JSONObject submittedJson = new JSONObject(input);
        
        // The preview builder never overrides maintenance mode.
        ApplicationProcessRequestBuilder builder = createProcessBuilderFromJSON(applicationParam,
                                                                                submittedJson,
                                                                                new Date());
        // A placeholder calendar entry at the current time, with empty strings, stands in for
        // scheduling.
        builder.setCalendarEntry(new CalendarEntry("", new Date(), ""));
        // The request exists only in memory, so that ApplicationProcessRequestResource can compute
        // the property changes it would make.
        ApplicationProcessRequest request = 
            new ApplicationProcessRequest(builder, null, PropertyContextHelper.getInstance());
        
        return new ApplicationProcessRequestResource().getProcessConfigurationChanges(
            new ApplicationProcessRequestParam(request));
    }
    
    /**
     * Returns a builder with all the data filled out from the parameters in the given
     * JSON data.
     * 
     * @param applicationParam The REST Application parameter from process endpoint.
     * @param json The JSON data given with the endpoint (see {@link #submitProcessRequest(
     *             ApplicationParam, String)} documentation for example of JSON data).
     * @param submittedDate The date that the request was submitted.
     * @return The application request builder with all the values set from the JSON data.
     * @throws Exception For any number of reasons ranging from bad data format to missing data.
     */
    protected ApplicationProcessRequestBuilder createProcessBuilderFromJSON(
            ApplicationParam applicationParam, JSONObject json, Date submittedDate) throws Exception {
        // Delegates with maintenance override off.
        return createProcessBuilderFromJSON(applicationParam, json, submittedDate, false);
    }

    /**
     * Turns the process JSON into a builder: it checks the process, resolves versions and
     * selectors, locks prop sheet definitions and validates properties. When a date is given it
     * also schedules a calendar entry.
     */
    protected ApplicationProcessRequestBuilder createProcessBuilderFromJSON(
            ApplicationParam applicationParam, JSONObject json, Date submittedDate, boolean overrideMaintenanceMode) throws Exception {
        Application application = applicationParam.getValue();

        String description = getStringFromJsonObject(json, "description");
        
        // onlyChanged: an absent key means true, true means true, and false or null means false.
        Boolean onlyChanged = getBooleanFromJsonObject(json, "onlyChanged");
        onlyChanged = Boolean.TRUE.equals(onlyChanged);
        // json.has separates a missing key from an explicit false or null, which the previous line
        // has already turned into false.
        if (!json.has("onlyChanged")) {
            onlyChanged = true;
        }
        
        // load environment
        UUID environmentId = getUUIDFromJsonObject(json, "environmentId");
        // Check.nonNull rejects a missing environment id even for callers that skipped
        // submitProcessRequest's own check.
        Check.nonNull(environmentId, "environmentId");

        Environment environment = getEnvironmentFactory().getEnvironmentForId(environmentId);
        
        // Load application process
        UUID applicationProcessId = getUUIDFromJsonObject(json, "applicationProcessId");
        Check.nonNull(applicationProcessId, "applicationProcessId");
        
        // The process is looked up for this application and its template by id.
        ApplicationProcess applicationProcess =
            getApplicationProcessFactory().getApplicationProcessForIdAndTemplate(application, applicationProcessId);
            
        // A missing process and a process without an activity graph each get their own error.
        if (applicationProcess == null) {
            throw new TranslatableException(
                "Application process is null and cannot be run.  Try pressing create again.");
        }
        else if (applicationProcess.getActivityGraph() == null) {
            throw new TranslatableException(
                "Application process %s has no activity graph, and cannot be run.",
                    applicationProcess.getName());
        }
        
        // Load snapshot if it was passed into the JSON object
        UUID snapshotId = getUUIDFromJsonObject(json, "snapshotId");
        // The snapshot is optional. When present, it is passed to every version selector and to
        // the builder.
        Snapshot snapshot = null;
        if (snapshotId != null) {
            snapshot = 
                getSnapshotFactory().getSnapshotForId(snapshotId);
        }
        
        // Explicit versions become mappings and selector strings become selectors. Which list is
        // kept depends on whether the request is scheduled.
        List<VersionMapping> versionMappingList = new ArrayList<>();
        List<VersionSelector> versionSelectorList = new ArrayList<>();
        
        // "versions" may be an object keyed by component id or name, or an array of selector
        // entries. Both are read so the branches below can tell the two apart.
        JSONObject submittedVersionsObject = getJsonObjectFromJsonObject(json, "versions");
        JSONArray submittedVersionsArray = getJsonArrayFromJsonObject(json, "versions");
        // Only one form can be processed per request.
        if (submittedVersionsObject != null && submittedVersionsArray != null) {
                throw new RuntimeException("Attempting to build an application process"
                + " request failed because the submitted versions JSON claims to be both a"
                + " JSONArray and a JSONObject.");
        }
        // use this to trigger property locking for only the components that are going to have properties set
        Set<Version> fullVersionSet = new HashSet<>();

        // Object form. A string value is a selector for that component, and an array value lists
        // version ids or names.
        if (submittedVersionsObject != null) {
            Iterator<String> keys = submittedVersionsObject.keys();
            while (keys.hasNext()) {
                String componentIdOrName = keys.next(); // component id or name
                JSONArray versions = submittedVersionsObject.optJSONArray(componentIdOrName);
                if (versions == null) { // if we don't get an array then map through versionSelector
                    String selectorString = submittedVersionsObject.getString(componentIdOrName);
                    // ComponentParam accepts the key as either a component id or a component name.
                    Component component = (new ComponentParam(componentIdOrName)).getValue();
                    VersionSelector selector =
                        createSelector(environment, snapshot, component, selectorString);
                    // The versions the selector resolves to now are gathered for locking below.
                    Collection<Version> localVersions =
                        addVersionSelectorToMappings(selector, versionMappingList, versionSelectorList);
                    fullVersionSet.addAll(localVersions);
                } else { // we got an array - map through getting each version
                    // Array form: every entry must resolve to a version of the keyed component.
                    List<Version> versionList = new ArrayList<>();
                    for (int j = 0; j < versions.length(); j++) {
                        String versionIdOrName = versions.getString(j);
                        // The version is resolved by id or name within the keyed component.
                        VersionParam vp = new VersionParam(versionIdOrName);
                        vp.setComponentParam(new ComponentParam(componentIdOrName));
                        Version version = vp.getValue();
                        // A version still importing or archived fails the whole request, and the
                        // version name is put into the message.
                        if (version.isImporting()) {
                            throw new TranslatableException(
                                "Cannot use version %1 in a process because it is still importing",
                                version.getName());
                        }
                        if (version.isArchived()) {
                            throw new TranslatableException(
                                "Cannot use version %1 in a process because it is archved",
                                version.getName());
                        }
                        versionList.add(version);
                    }
                    fullVersionSet.addAll(versionList);
                    for (Version version : versionList) {
                        // Each explicit version gets a mapping now. The selector added with it is
                        // what a scheduled run keeps.
                        versionMappingList.add(new VersionMappingImpl(version));
                        
                        // each version also gets a selector for its exact id
                        VersionSelector selector =
                            new VersionSelector(environment, snapshot, version.getComponent(),
                                    "version/" + version.getId().toString(), null);
                        versionSelectorList.add(selector);
                    }
                }
            }
        }
        else if (submittedVersionsArray != null) {
            // Array form: each entry needs a "componentId" UUID and a "versionSelector" string.
            for (int i = 0; i < submittedVersionsArray.length(); i++) {
                JSONObject versionEntry = submittedVersionsArray.getJSONObject(i);
                String selectorString =
                    getStringFromJsonObject(versionEntry, "versionSelector");
                // Only ids are accepted here; names are not.
                UUID componentId = getUUIDFromJsonObject(versionEntry, "componentId");
                Component component = getComponentFactory().getComponentForId(componentId);
                
                VersionSelector selector =
                    createSelector(environment, snapshot, component, selectorString);
                // Resolved versions are added to the lock set, just as in the object form.
                Collection<Version> versions = addVersionSelectorToMappings(selector, versionMappingList, versionSelectorList);
                fullVersionSet.addAll(versions);
            }
        }
        
        // lock property sheet definitions for the versions submitted
        getVersionFactory().lockVersionPropSheetDefsForDeployment(fullVersionSet);
        
        // a date means the request is scheduled, possibly as a recurring calendar entry
        Long dateMilliseconds = getLongFromJsonObject(json, "date");
        // A present "date" (milliseconds) makes the request scheduled. When it is absent, date and
        // recurrencePattern stay null.
        Date date = null;
        String recurrencePattern = null;
        if (dateMilliseconds != null) {
            date = new Date(dateMilliseconds);
            
            // Only an explicit true makes the schedule recurring.
            Boolean recurring = getBooleanFromJsonObject(json, "recurring");
            recurring = Boolean.TRUE.equals(recurring);
            if (recurring) {
                recurrencePattern = getStringFromJsonObject(json, "recurrencePattern");
                
                // The copy is made by reparsing json's text, so changes to the copy leave the
                // original json unchanged.
                JSONObject recurringEventJson = new JSONObject(json.toString());
                recurringEventJson.put("applicationId", application.getId());
                recurringEventJson.put("userId", UserLookup.getUser().getId());
                // The stored payload is marked non-recurring and tagged with the application, user
                // and "Deployment" event type.
                recurringEventJson.put("recurring", false);
                recurringEventJson.put("event_type_name", "Deployment");
                
                // The recurring entry is created on both the application's calendar and the
                // environment's calendar.
                Calendar[] calendarArray = { application.getCalendar(), environment.getCalendar() };
                
                // The entry is named after the description, or after the process name when the
                // description is blank.
                String entryName = description;
                if (StringUtils.isBlank(entryName)) {
                    entryName = applicationProcess.getName();
                }
                // The recurring entry is created here while the builder is being assembled, before
                // any validation of properties below.
                getCalendarFactory().createRecurringEntry(entryName, date, 
                    recurringEventJson.toString(), recurrencePattern, calendarArray);
            }
            
            // scheduled requests keep only the version selectors
            versionMappingList.clear();
        } else {
            // An immediate request keeps only the mappings: {"web":["1.0","1.1"]} gives two
            // mappings and no selectors.
            versionSelectorList.clear();
        }

        // Both property objects may be absent and are then passed on as null.
        JSONObject properties = getJsonObjectFromJsonObject(json, "properties");
        JSONObject secretStoreProperties = getJsonObjectFromJsonObject(json, "externalSecretStoreProperties");
        // Required properties are checked before the builder exists, so nothing is built for an
        // incomplete request.
        assertRequiredPropertiesFilled(applicationProcess, snapshot, environment, properties);
        // Tag-typed properties are checked by the process itself.
        applicationProcess.assertTagPropertiesValid(properties);
        // The process builds the builder from all parsed inputs; the submission time is set on it
        // afterwards.
        ApplicationProcessRequestBuilder builder = applicationProcess
            .createApplicationProcessRequestBuilder(properties,
                                                    secretStoreProperties,
                                                    snapshot,
                                                    environment,
                                                    versionMappingList,
                                                    versionSelectorList,
                                                    onlyChanged,
                                                    date,
                                                    recurrencePattern,
                                                    description,
                                                    overrideMaintenanceMode);
        // Stamps the time taken when the request arrived.
        builder.setSubmittedDate(submittedDate);
        
        return builder;
    }

    /**
     * Fails when the process still needs properties that none of the snapshot, the environment or
     * the given properties supply.
     */
    void assertRequiredPropertiesFilled(ApplicationProcess applicationProcess, Snapshot snap,
                                       Environment env, JSONObject givenProperties) throws Exception {
        List<String> missingProperties =
            getApplicationProcessFactory().getMissingRequiredProcessProperties(applicationProcess, 
                                                                               snap, env, 
                                                                               givenProperties);
        // Missing names are joined with ", ": ["a","b"] appears as "a, b" in the message.
        if (!missingProperties.isEmpty()) {
            throw new TranslatableException(
                "Application process %s is missing required fields: %s", 
                    applicationProcess.getName(), StringUtils.join(missingProperties, ", "));
        }
    }
    
    /**
     * Every selector built here has null as its last argument.
     */
    private VersionSelector createSelector(Environment env, Snapshot snap, Component comp, String selectorString) {
        return new VersionSelector(env, snap, comp, selectorString, null);
    }
    
    // each version found by the selector gets its own mapping
    private Collection<Version> addVersionSelectorToMappings(VersionSelector selector, 
            List<VersionMapping> versionMappingList, List<VersionSelector> versionSelectorList) {        
        // The selector is kept even when it resolves to no versions.
        versionSelectorList.add(selector);
        List<Version> selectorVersions = selector.getVersionList();
        for (Version version : selectorVersions) {
            versionMappingList.add(new VersionMappingImpl(version));
        }
        
        // The resolved versions are returned so the caller can add them to the set whose prop
        // sheet definitions get locked.
        return selectorVersions;
    }
    
    /**
     * Checks that the caller may run the process and its component processes, and that the
     * environment's approval setups contain steps, then submits. On success it returns the root
     * request id as "requestId".
     */
    public JSONObject submitApplicationProcessRequest(ApplicationProcessRequestBuilder builder)
        throws Exception {
        // perform permission check
        Environment environment = builder.getEnvironment();
        ApplicationProcess applicationProcess = builder.getApplicationProcess();
        RoleFactory roleFactory = FactoryLookup.getRoleFactory();
        // When the caller cannot run the process in this environment, the error says whether the
        // required role was deleted or simply not held.
        if (!applicationProcess.userCanExecute(environment)) {
            Role requiredRole = roleFactory.getRoleById(applicationProcess.getRequiredRoleId());
            // A null role means the role id on the process no longer resolves.
            if (requiredRole == null) {
                throw new TranslatableException("The required role for the application process %s " +
                    "has been deleted. The process configuration must be updated before the " +
                    "process can be run.", applicationProcess.getName());
            }
            throw new TranslatableException("Running the Application Process: %s requires the Role: %s",
                    applicationProcess.getName(), 
                    roleFactory.getRoleById(applicationProcess.getRequiredRoleId()).getName());
        }
        // Every component-process step under the graph root is checked against the component it is
        // configured for.
        Activity root = applicationProcess.getActivityGraph().getRootActivity();
        if (root != null) {
            for (RunComponentProcessActivity compProcActivity : 
                root.getDescendantsWithClass(RunComponentProcessActivity.class)) {
                // The latest version of each component process is checked. Steps that resolve no
                // process are skipped.
                ComponentProcess componentProcess = compProcActivity.getComponentProcessLatestVersion();
                // The first step that fails ends the submission with a role error, before anything
                // is submitted.
                if (componentProcess != null && !componentProcess.userCanExecute(compProcActivity.getConfiguredComponent())) {
                    Role requiredRole = roleFactory.getRoleById(componentProcess.getRequiredRoleId());
                    if (requiredRole == null) {
                        throw new TranslatableException("The required role for the component process %s " +
                            "has been deleted. The process configuration must be updated before the " +
                            "process can be run.", componentProcess.getName());
                    }
                    throw new TranslatableException("Running the Component Process: %s requires the Role: %s",
                            componentProcess.getName(), requiredRole.getName());
                }
            }
        }

        // the approval process must contain approvals
        if (environment.isRequireApprovals() && !environment.getExemptProcesses().contains(applicationProcess)) {
            // Processes in the environment's exempt list skip this check altogether.
            ApprovalProcess approvalProcess = environment.getApprovalProcess();
            VersionedActivityGraph activityGraph = (VersionedActivityGraph) approvalProcess.getActivityGraph();
            Activity rootActivity = activityGraph.getRootActivity();
            if (rootActivity == null) {
                throw new TranslatableException("There are no approvals added to the approval process for this environment.");
            }
        }

        // the external approval process must contain steps on every finish path
        if (environment.hasExternalApprovalProcess()) {
            // This check runs for every process, exempt or not, whenever the environment has an
            // external approval process.
            ExternalApprovalProcess eap = environment.getExternalApprovalProcess();
            VersionedActivityGraph activityGraph = (VersionedActivityGraph) eap.getActivityGraph();
            Activity rootActivity = activityGraph.getRootActivity();
            if (rootActivity == null) {
                throw new TranslatableException("There are no steps added to the external approval process for this environment.");
            }
            // The non-trivial-path check applies only when the root activity is a GraphActivity.
            if (rootActivity instanceof GraphActivity) {
                GraphActivity graphActivity = (GraphActivity) rootActivity;
                // Per the message, every finish step must be reached from the start through at
                // least one step.
                if (graphActivity.someFinishPathsAreTrivial()) {
                    throw new TranslatableException("The external approval process for this environment must be non-trivial. All finish steps should be connected to the start through at least one step.");
                }
            }
        }

        // Only submission failures are translated here. The checks above throw their own errors.
        DeploymentRequest request;
        try {
            request = DeployService.getInstance().submitDeploymentRequest(builder);
        }
        catch (SecurityException e) {
            // Permission failures are logged at debug and returned with status 403.
            if (log.isDebugEnabled()) {
                log.debug("User had insufficient permissions to execute process", e);
            }
            throw new TranslatableException("User has insufficient permissions to execute process.", e)
                .setStatus(403);
        }
        catch (RuntimeException e) {
            // Any other runtime failure keeps its message and gains a translatable wrapper.
            throw new TranslatableException(e.getMessage(), e);
        }
        JSONObject result = new JSONObject();
        // The id comes from the root request of the deployment.
        result.put("requestId", request.getRootRequest().getId());
        
        return result;
    }
    
    /**
     * Loads the application by id for the inherited security handling.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        return getApplicationFactory().getApplicationForId(id);
    }
    
    /**
     * Downloads the export JSON of one application as a file.
     */
    @GET
    @Path("/{applicationId}/export")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportApplication(
            @PathParam("applicationId") ApplicationParam appParam)
        throws Exception {
        Application app = appParam.getValue();
        
        final JSONObject result = this.toJSON(app, JSONOutputType.EXPORT);
        // Pretty-printed with an indent of 4 spaces.
        final String stringResult = result.toString(4);
        // The file name comes from the exported, trimmed name, passed through getValidFileName.
        final String fileName = ImportExportHelper.getValidFileName(result.getString("name"));
        // URLEncoder uses form encoding, so "My App" becomes "My+App.json".
        final String encodedFileName =
                URLEncoder.encode(fileName + ".json", StandardCharsets.UTF_8);
        // Both "filename" and the RFC 5987 "filename*" form carry the encoded name, and caching is
        // disabled.
        ResponseBuilder builder = Response.ok(stringResult)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition",
                    "attachment; filename=\"" + encodedFileName 
                    + "\"; filename*=UTF-8''" + encodedFileName); 
        return builder.build();
    }
    
    /**
     * Downloads a zip with the application JSON, the plugins it uses and the artifacts of the
     * versions in the chosen snapshots.
     */
    @GET
    @Path("/{applicationId}/exportWithArtifacts")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response exportApplicationWithArtifacts(
            @PathParam("applicationId") ApplicationParam appParam,
            @QueryParam("snapshotIds") String snapshotIdsString)
        throws Exception {
        
        Application app = appParam.getValue();
        
        // These checks repeat those of getExportJSON here, so a missing permission fails the
        // request before the response starts streaming.
        ApplicationTemplate template = app.getApplicationTemplate();
        if (template != null) {
            template.assertRead();
        }
        
        for (Component component : app.getComponentList()) {
            component.assertRead();
        }
        
        if (!app.getApplicationProcessList().isEmpty()) {
            app.assertAction("Manage Processes");
        }
        
        String fileName = app.getName();
        List<Snapshot> snapshotsToExport = new ArrayList<>();
        // Snapshot ids are comma-separated UUIDs. Without any, the zip has no version artifacts.
        if (!StringUtils.isEmpty(snapshotIdsString)) {
            String[] snapshotIds = snapshotIdsString.split(",");
            for (String snapshotId: snapshotIds) {
                Snapshot s = getSnapshotFactory().getSnapshotForId(UUIDUtil.fromString(snapshotId));
                snapshotsToExport.add(s);
            }
        }
        // With exactly one snapshot, the download is named after the snapshot rather than the
        // application.
        if (snapshotsToExport.size() == 1) {
            fileName = snapshotsToExport.get(0).getName();
        }
        // The name then gets "_artifacts.zip" appended and is encoded for the header.
        fileName = ImportExportHelper.getValidFileName(fileName);
        
        // The zip is produced only when the response body is written.
        final StreamingOutput stream = new ApplicationZipStreamingOutput(app, fileName, snapshotsToExport);
        final String encodedFileName = URLEncoder.encode(fileName + "_artifacts.zip", 
            StandardCharsets.UTF_8);
        final ResponseBuilder builder = Response.ok(stream, MediaType.APPLICATION_OCTET_STREAM_TYPE)
            .header("Pragma", "public")
            .header("Cache-Control", "max-age=0")
            .header("Content-disposition",
                "attachment; filename=\"" + encodedFileName 
                + "\"; filename*=UTF-8''" + encodedFileName);
        return builder.build();
    } 
    
    /**
     * Export the list of applications that you specify.
     * 
     * @param idsString The string containing the list of application IDs to export.
     * @return The response which contains the JSON file for the exported applications.
     * @throws Exception That can arise from accessing the factory.
     */
    @GET
    @Path("/export")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportApplications(
        @QueryParam("ids") String idsString)
        throws Exception {
        // Exports several applications into one JSON array file.
        List<Application> applications = new ArrayList<>();
        // Ids are comma-separated UUIDs, and any invalid one fails the request.
        String[] tmpIds = idsString.split(",");
        List<UUID> ids = new ArrayList<>();
        for (String tmpId : tmpIds) {
            UUID id = UUIDUtil.fromString(tmpId);
            ids.add(id);
        }
        
        // The factory loads all requested applications in one call.
        applications.addAll(getApplicationFactory().getManyApplications(ids));
        
        final JSONArray result = this.toJSON(applications, JSONOutputType.EXPORT);
        // The file name gets 8 random letters and digits, such as "applications-a1B2c3D4.json".
        final String fileName = "applications-" + RandomStringUtils.randomAlphanumeric(8) + ".json";
        final String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8);
        // The content type is also set as a header, next to the declared JSON media type.
        ResponseBuilder builder = Response.ok(result.toString(4))
                .header("Pragma", "public")
                .header("Content-type", "application/json")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition",
                    "attachment; filename=\"" + fileName 
                    + "\"; filename*=UTF-8''" + encodedFileName); 
        return builder.build();
    }
    
    /**
     * Imports one application or an array of them from an uploaded JSON or YAML file. The result
     * is JSON wrapped in a textarea element.
     */
    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String importApplication(
            @FormDataParam("file") String input,
            @FormDataParam("file") FormDataBodyPart fileDetail,
            @HeaderParam("X-UCD-Import-Content-Type") String importContentType,
            @QueryParam("upgradeType") ComponentUpgradeType type,
            @QueryParam("appTempUpgradeType") ApplicationTemplateUpgradeType appTempUpgradeType,
            @QueryParam("compTempUpgradeType") ComponentTemplateUpgradeType compTempUpgradeType,
            @QueryParam("processUpgradeType") ProcessUpgradeType processUpgradeType,
            @QueryParam("resourceTemplateUpgradeType") ResourceTemplateUpgradeType
                                               resourceTemplateUpgradeType,
            @QueryParam("importFullTrees") boolean importFullTrees) throws Exception {
        // YAML is recognised either from the import content-type header or from the uploaded
        // part's media type.
        if (yaml.isYaml(importContentType) || fileDetail != null && yaml.isYaml(fileDetail.getMediaType())) {
            input = yaml.translateYamlToJson(input);
        }
        
        // The component template type is passed before the application template type, matching the
        // order of importOrUpgradeApplications.
        String result = importOrUpgradeApplications(input, type, compTempUpgradeType,
                                                    appTempUpgradeType, processUpgradeType,
                                                    resourceTemplateUpgradeType, false, importFullTrees);
        
        // The JSON result is returned inside a textarea element of the text/html response.
        return "<textarea>" + result + "</textarea>";
    }
    
    /**
     * Imports from an uploaded zip built like exportApplicationWithArtifacts output.
     */
    @POST
    @Path("/importWithArtifacts")
    @Produces(MediaType.TEXT_HTML)
    public String importApplicationWithArtifacts(
            @Context HttpServletRequest request,
            @QueryParam("upgradeType") ComponentUpgradeType type,
            @QueryParam("appTempUpgradeType") ApplicationTemplateUpgradeType appTempUpgradeType,
            @QueryParam("compTempUpgradeType") ComponentTemplateUpgradeType compTempUpgradeType,
            @QueryParam("processUpgradeType") ProcessUpgradeType processUpgradeType,
            @QueryParam("resourceTemplateUpgradeType") ResourceTemplateUpgradeType
                                               resTempUpType,
            @QueryParam("importFullTrees") boolean importFullTrees) throws Exception {
        
        log.debug("Importing with artifacts...");
        String result = "";

        try {
            // Only multipart requests are accepted.
            if (!ServletFileUpload.isMultipartContent(request)) {
                throw new TranslatableException("Unsupported media type");
            }
            
            ServletFileUpload fileUpload = getFileFactory().createServletFileUpload();
            FileItemIterator items = fileUpload.getItemIterator(request);
            while (items.hasNext()) {
                FileItemStream item = items.next();
                
                // Form fields are ignored, and every file part must be a zip.
                if (!item.isFormField()) {
                    String fileName = item.getName();
                    
                    // The check is on the file name's ".zip" suffix only.
                    if (fileName.endsWith(".zip")) {
                        InputStream inputStream = item.openStream();
                        // Each zip part is imported in turn, so with several zips the result holds
                        // the last one.
                        result = importOrUpgradeWithArtifacts(inputStream, type, 
                            appTempUpgradeType, compTempUpgradeType, 
                            processUpgradeType, resTempUpType, false, importFullTrees);
                    }
                    else {
                        throw new TranslatableException(
                            "Expecting a zip file containing the application information and artifacts.");
                    }
                }
            }
        }
        catch (Exception e) {
            // Every failure, including errors already built deeper down, goes through
            // createImportError with an empty JSON object.
            throw createImportError(new JSONObject(), e);
        }
        
        return "<textarea>" + result + "</textarea>";
    } 

    /**
     * Same as importApplicationWithArtifacts, with upgrade set to true so the application must
     * already exist.
     */
    @POST
    @Path("/upgradeWithArtifacts")
    @Produces(MediaType.TEXT_HTML)
    public String upgradeApplicationWithArtifacts(
            @Context HttpServletRequest request,
            @QueryParam("upgradeType") ComponentUpgradeType type,
            @QueryParam("appTempUpgradeType") ApplicationTemplateUpgradeType appTempUpgradeType,
            @QueryParam("compTempUpgradeType") ComponentTemplateUpgradeType compTempUpgradeType,
            @QueryParam("processUpgradeType") ProcessUpgradeType processUpgradeType,
            @QueryParam("resourceTemplateUpgradeType") ResourceTemplateUpgradeType
                                               resourceTemplateUpgradeType,
            @QueryParam("importFullTrees") boolean importFullTrees) throws Exception {

        String result = "";
        try {
            if (!ServletFileUpload.isMultipartContent(request)) {
                throw new TranslatableException("Unsupported media type");
            }

            ServletFileUpload fileUpload = getFileFactory().createServletFileUpload();
            FileItemIterator items = fileUpload.getItemIterator(request);
            while (items.hasNext()) {

                FileItemStream item = items.next();

                if (!item.isFormField()) {
                    String fileName = item.getName();

                    // Here each part's stream is closed by try-with-resources once it has been
                    // handled.
                    try (InputStream inputStream = item.openStream()) {
                        if (fileName.endsWith(".zip")) {
                            result = importOrUpgradeWithArtifacts(inputStream, type,
                                appTempUpgradeType, compTempUpgradeType,
                                processUpgradeType, resourceTemplateUpgradeType,
                                true, importFullTrees);
                        }
                        else {
                            throw new TranslatableException(
                                "Expecting a zip file containing the application information and artifacts.");
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            throw createImportError(new JSONObject(), e);
        }

        return "<textarea>" + result + "</textarea>";
    }

    /**
     * Unzips into a temporary folder, checks the app JSON, imports it with its artifacts, and
     * returns the result as indented JSON text with "status":"ok".
     */
    public String importOrUpgradeWithArtifacts(InputStream inputStream, ComponentUpgradeType upgradeType,
            ApplicationTemplateUpgradeType appTempUpgradeType, ComponentTemplateUpgradeType compTempUpgradeType,
            ProcessUpgradeType processUpgradeType, ResourceTemplateUpgradeType resTempUpgradeType,
            boolean isUpgrade, boolean importFullTrees) throws Exception {
        JSONObject result = new JSONObject();
        log.debug("Importing application with artifacts...");

        try {
            // A random UUID folder under java.io.tmpdir keeps parallel imports from writing into
            // the same folder.
            File tempDir = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());

            try {
                // Extraction finds the single app JSON, the plugin folders and the version
                // folders.
                ExtractionResult extractResult = extractApplicationImportZip(inputStream, tempDir);

                // The app JSON is parsed before the decrypt check and the import.
                JSONObject appJson = new JSONObject(extractResult.appJson);

                // reject the whole (single app) payload if any value cannot be decrypted
                ImportExportHelper.assertAllValuesCanBeDecrypted(appJson);

                // Import the application configuration
                result = importApplicationFromJSON(appJson, isUpgrade, importFullTrees,
                        upgradeType, compTempUpgradeType,
                        appTempUpgradeType, processUpgradeType, resTempUpgradeType,
                        true, extractResult.versionDirs,
                        extractResult.sourcePluginDir, extractResult.automationPluginDir);

                // "status" is added only after a successful import.
                result.put("status", "ok");
            }
            finally {
                // The temporary folder is deleted whether or not the import succeeded.
                IO.delete(tempDir);
            }
        }
        catch (JSONException e) {
            // Any JSON parsing failure is reported as "Bad JSON Format" instead of the parser's
            // message.
            throw createImportError(result, new TranslatableException("Bad JSON Format"));
        }
        catch (Exception e) {
            throw createImportError(result, e);
        }
        finally {
            log.debug("Closing the zip stream and removing temporary files.");
        }
        // Indented with 4 spaces.
        return result.toString(4);
    }
    
    /**
     * Performs an upgrade or import of applications with a given input. If the input is not
     * a JSON array, it is read as a single application object. If it is neither, an
     * exception will be thrown.
     * 
     * After translating the application, the strategy for importing the application is used to decide
     * whether to import, upgrade, or import with new names.
     * 
     * @param inputJson The raw JSON string.
     * @param type The strategy for importing applications when the names match existing ones.
     * @param resourceTemplateUpgradeType The resource template create or upgrade type to use 
     *        for an environment
     * @param doUpgrade true to perform an upgrade; false to perform an import (fresh)
     * @return The resulting application JSON.
     * @throws Exception For many reasons: improper JSON, improper data, improper setup, etc.
     */
    public String importOrUpgradeApplications(String inputJson, ComponentUpgradeType type,
        ComponentTemplateUpgradeType componentTemplateUpgradeType,
        ApplicationTemplateUpgradeType applicationTemplateUpgradeType,
        ProcessUpgradeType processUpgradeType,
        ResourceTemplateUpgradeType resourceTemplateUpgradeType,
        boolean doUpgrade, boolean importFullTrees)
        throws Exception {
        
        // Result for the array case. For a single object it is replaced by that import's result.
        JSONObject result = new JSONObject();
        JSONArray resultArray = new JSONArray();
        
        // appsJson stays null when the input does not parse as an array, and that is how the
        // single-object path below is chosen.
        JSONArray appsJson = null;
        JSONObject appJson = null;
        
        try {
            // A JSON object fails to parse as an array. The JSONException catch then leaves
            // appsJson null.
            appsJson = new JSONArray(inputJson);
            // reject the whole payload if any value cannot be decrypted
            ImportExportHelper.assertAllValuesCanBeDecrypted(appsJson);
            
            // Applications are imported one by one in array order. A failure stops the loop, and
            // earlier imports stay in place.
            for (int i = 0; i < appsJson.length(); i++) {
                JSONObject imported = importApplicationFromJSON(
                    appsJson.getJSONObject(i), doUpgrade, importFullTrees, type,
                    applicationTemplateUpgradeType, componentTemplateUpgradeType,
                    processUpgradeType, resourceTemplateUpgradeType);
                resultArray.put(imported);
            }

            // Array results are grouped under "applications".
            result.put("applications", resultArray);
            result.put("status", "ok");
        }
        catch (JSONException e) {
            // if not an array, read as a single application below
            if (appsJson != null) {
                // A JSONException after a successful array parse means bad content inside the
                // array.
                throw createImportError(result, new TranslatableException("Bad JSON format"));
            }
        }
        catch (Exception e) {
            throw createImportError(result, e);
        }
        
        // Reached only when the input is not a JSON array.
        if (appsJson == null) { // we need to import just one then
            try {
                appJson = new JSONObject(inputJson);
                // reject the whole payload if any value cannot be decrypted
                ImportExportHelper.assertAllValuesCanBeDecrypted(appJson);
                
                // The eight-argument overload takes the application template type before the
                // component template type.
                result = importApplicationFromJSON(appJson, doUpgrade, importFullTrees, type,
                    applicationTemplateUpgradeType, componentTemplateUpgradeType,
                    processUpgradeType, resourceTemplateUpgradeType);
                result.put("status", "ok");
            }
            catch (JSONException e) {
                throw createImportError(result, new TranslatableException("Bad JSON format"));
            }
            catch (Exception e) {
                throw createImportError(result, e);
            }
        }
        
        // Indented with 4 spaces.
        return result.toString(4);
    }
    
    /**
     * Same as importApplication, but as an upgrade: each application must already exist by name.
     */
    @POST
    @Path("/upgrade")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String upgradeApplication(
            @FormDataParam("file") String input,
            @FormDataParam("file") FormDataBodyPart fileDetail,
            @HeaderParam("X-UCD-Import-Content-Type") String importContentType,
            @QueryParam("upgradeType") ComponentUpgradeType type,
            @QueryParam("appTempUpgradeType") ApplicationTemplateUpgradeType appTempUpgradeType,
            @QueryParam("compTempUpgradeType") ComponentTemplateUpgradeType compTempUpgradeType,
            @QueryParam("processUpgradeType") ProcessUpgradeType processUpgradeType,
            @QueryParam("resourceTemplateUpgradeType") ResourceTemplateUpgradeType
                                               resTempUpType,
            @QueryParam("importFullTrees") boolean importFullTrees) throws Exception {
        // YAML is detected the same way as for import.
        if (yaml.isYaml(importContentType) || fileDetail != null && yaml.isYaml(fileDetail.getMediaType())) {
            input = yaml.translateYamlToJson(input);
        }

        // The upgrade flag is true, so importApplicationFromJSON fails for names that do not
        // exist.
        String result = importOrUpgradeApplications(input, type, compTempUpgradeType,
                                                    appTempUpgradeType, processUpgradeType,
                                                    resTempUpType, true, importFullTrees);
        
        return "<textarea>" + result + "</textarea>";
    }
    
    
    /**
     * For each environment and each version of the component, builds time ranges from the desired
     * inventory entries of that version.
     */
    @GET
    @Path("/{applicationId}/versionHistory/{componentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getVersionHistoryForEnvironment(
            @PathParam("applicationId") ApplicationParam applicationParam,
            @PathParam("componentId") ComponentParam componentParam) 
        throws Exception {
        // Gap in milliseconds (10 seconds) under which a new entry extends an existing range.
        int entryDelay = 10000;
        Application application = applicationParam.getValue();
        Component component = componentParam.getValue();
        JSONArray result = new JSONArray();
        // All versions of the component are listed per environment, even those never deployed
        // there; they get an empty history.
        List<Version> versions = component.getVersionList();
        for (Environment environment : application.getEnvironmentList()) {
            JSONObject environmentJson = new EnvironmentResource().toJSON(environment);
            JSONArray versionHistoryJson = new JSONArray();
            for (Version version : versions) {
                // Entries are read per environment and version, in the order the factory returns
                // them.
                List<DesiredInventoryEntry> entries = 
                    getDeployInventoryFactory()
                    .getDesiredEntriesForVersionAndEnvironment(environment.getId(), version.getId());
                JSONArray history = new JSONArray();
                JSONObject versionJson = new JSONObject();
                for (DesiredInventoryEntry entry : entries) {
                    // The entry's creation time is compared with the end of each range built so
                    // far.
                    long startDate = entry.getDateCreated();
                    int startDayOfMonth = getDayOfMonth(startDate);
                    boolean placed = false;
                    // Every range that qualifies is extended, not just the first one.
                    for (int i = 0; i < history.length(); i++) {
                        JSONObject oldEntry = history.getJSONObject(i);
                        long endDate = oldEntry.getLong("end");
                        // A range qualifies when the entry starts under 10 s after the range's
                        // end, or on the same day of the month. Range {1000, 5000} and an entry
                        // created at 9000 give a gap of 4000, so it merges.
                        if ((startDate - endDate) < entryDelay
                            || startDayOfMonth == getDayOfMonth(endDate)) {
                            // A merged entry moves the range's end to its own ghosted date.
                            oldEntry.put("end", entry.getGhostedDate());
                            placed = true;
                        }
                    }
                    // Entries that extend no range start a new one from their creation to their
                    // ghosted date.
                    if (!placed) {
                        JSONObject newEntry = new JSONObject();
                        newEntry.put("start", entry.getDateCreated());
                        newEntry.put("end", entry.getGhostedDate());
                        history.put(newEntry);
                    }
                }
                versionJson.put("name", version.getName());
                versionJson.put("history", history);
                versionHistoryJson.put(versionJson);
            }
            environmentJson.put("history", versionHistoryJson);
            result.put(environmentJson);
        }
        return result;
    }
    
    /**
     * This fetches the latest versions for components based on various filters.
     * 
     * @param applicationParam The application for which to load the components.
     * @param statusParam The status, if any, to filter versions by.
     * @param versionName The name of the version to filter results by. This also works as wildcard
     *                    (*) filtering.
     * @return The JSON array of latest versions found for the components in the application.
     * @throws Exception
     */
    @GET
    @Path("/{applicationId}/latestVersions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getLatestVersionsForComponents(
            @PathParam("applicationId") ApplicationParam applicationParam,
            @QueryParam("status") StatusParam statusParam,
            @QueryParam("versionName") String versionName) 
        throws Exception {
        // For each component of the application, returns the first available version that matches
        // the optional status and name filters, with the component's JSON embedded.
        Application application = applicationParam.getValue();
        // A null status parameter means no status filter.
        Status status = getStatusParamValue(statusParam, Status.StatusType.VERSION);
        JSONArray result = new JSONArray();
        
        List<Component> applicationComponents = application.getComponentList();
        
        // The name becomes a SQL LIKE pattern: "rel-*" becomes "rel-%", and "1.\*" becomes "1.*"
        // and then "1.%".
        if (versionName != null) {
            // Dropping the escape before a wildcard
            versionName = versionName.replace("\\*", "*");
            // Converting wildcards to SQL
            versionName = versionName.replace('*', '%');
        }
        
        // Components without a matching version are left out of the result.
        for (Component component : applicationComponents) {
            List<Version> versions = null;
            
            // The name-based query is used only when a name was given.
            if (versionName != null) { // Filter by version name as well
                versions = 
                    getComponentFactory().getAvailableVersionsForComponentNameLike(
                        component, versionName);
            }
            else {
                versions = getComponentFactory().getAvailableVersionsForComponent(component);
            }
            
            // "Latest" is the first matching version in the order the factory returns.
            Version latest = 
                versions.stream() // Filter by status if there is one given.
                    .filter((v) -> status == null || v.hasStatus(status))
                    .findFirst()
                    .orElse(null);
            
            // Each result is a version's basic JSON with its component under "component".
            if (latest != null) {
                JSONObject versionJson = VersionResource.getInstance().toJSON(latest,  JSONOutputType.BASIC);
                JSONObject componentJson = ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC);
                versionJson.put("component", componentJson);
                result.put(versionJson);
            }
        }
        return result;
    }

    /**
     * Returns null for a missing parameter. Otherwise it resolves the status as the given type.
     */
    private Status getStatusParamValue(StatusParam param, StatusType type) {
        if (param == null) {
            return null;
        }
        // The type must be set before getValue, so the name is resolved among statuses of that
        // type.
        param.setStatusType(type);
        return param.getValue();
    }
    
    /**
     * Overload without artifacts. It takes the application template type before the component
     * template type and swaps them when delegating.
     */
    public JSONObject importApplicationFromJSON(JSONObject submittedJson, boolean isUpgrade,
            boolean importFullTrees, ComponentUpgradeType upgradeType,
            ApplicationTemplateUpgradeType appTempUpgradeType,
            ComponentTemplateUpgradeType compTempUpgradeType,
            ProcessUpgradeType processUpgradeType,
            ResourceTemplateUpgradeType resTempUpgradeType) 
            throws Exception {
        // Passes importArtifacts false and null for the version and plugin folders.
        return importApplicationFromJSON(submittedJson, isUpgrade, importFullTrees, upgradeType, 
            compTempUpgradeType, appTempUpgradeType,
            processUpgradeType, resTempUpgradeType, false, null, null, null);
    }
    
    /**
     * Creates or upgrades one application from export JSON. The application template and plugins
     * come first, then generic processes and components, then application processes, statuses,
     * environments, snapshots, tags and webhooks. Returns the application's basic JSON.
     */
    public JSONObject importApplicationFromJSON(JSONObject submittedJson, boolean isUpgrade,
        boolean importFullTrees, ComponentUpgradeType upgradeType, 
        ComponentTemplateUpgradeType compTempUpgradeType,
        ApplicationTemplateUpgradeType appTempUpgradeType, 
        ProcessUpgradeType processUpgradeType,
        ResourceTemplateUpgradeType resourceTempUpgradeType, boolean importArtifacts, 
        List<File> versionEntries, File sourcePluginDir, File automationPluginDir) 
            throws Exception {
        // Holds the basic JSON built at the end.
        JSONObject result = null;
        String name = getStringFromJsonObject(submittedJson, "name");
        String description = getStringFromJsonObject(submittedJson, "description");
            
        Application app = null;
        SecurityUser user = UserLookup.getUser();
        // The name lookup runs as the system user, so existing applications the caller cannot read
        // still count.
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            app = getApplicationFactory().getApplicationForName(name);
        }
        finally {
            UserLookup.setUser(user);
        }
        // An upgrade needs an existing application, and an import needs the name to be free.
        if (app == null && isUpgrade) { // if upgrade, and not there, fail
            throw new TranslatableException("Could not find existing application with name: %s", name);
        }
        // An import never overwrites an application that already exists.
        if (app != null && !isUpgrade) {
            throw new TranslatableException("Application already exists with name: %s", name);
        }
        
        NotificationScheme notScheme = null;
        // The scheme is resolved by name and must exist. When the key is absent, the application
        // ends up with no scheme.
        String notSchemeName = getStringFromJsonObject(submittedJson, "notificationSchemeName");
        if (notSchemeName != null) {
            notScheme = 
                getNotificationFactory().getNotificationSchemeForName(notSchemeName);
            // A named scheme that cannot be found fails the import before anything is created.
            if (notScheme == null) {
                throw new TranslatableException(
                    "Notification scheme with name %s not found.", notSchemeName);
            }
        }
        
        // Same defaults as saveApplication: enforceCompleteSnapshots and useWizard are true only
        // when explicitly true.
        Boolean enforceCompleteSnapshots = 
            getBooleanFromJsonObject(submittedJson, "enforceCompleteSnapshots");
        enforceCompleteSnapshots = Boolean.TRUE.equals(enforceCompleteSnapshots);
        
        // onlyChangedVersions is false only when explicitly false.
        Boolean onlyChangedVersions = 
            getBooleanFromJsonObject(submittedJson, "onlyChangedVersions");
        onlyChangedVersions = !Boolean.FALSE.equals(onlyChangedVersions);
        
        Boolean useWizard = getBooleanFromJsonObject(submittedJson, "useWizard");
        useWizard = Boolean.TRUE.equals(useWizard);
        
        // appTemp remains null when the JSON has no "applicationTemplate".
        ApplicationTemplate appTemp = null;
        JSONObject templateJson = 
            getJsonObjectFromJsonObject(submittedJson, "applicationTemplate");
        
        // The template is handled only when the JSON names one. Its existence is checked by name
        // before the strategy switch.
        if (templateJson != null) {
            String appTempName = getStringFromJsonObject(templateJson, "name");
            appTemp = getApplicationTemplateFactory().restoreApplicationTemplateForName(appTempName);
            // currentTemplateExists records whether a template with that name was found, before
            // any strategy runs.
            boolean currentTemplateExists = (appTemp != null);
            
            switch (appTempUpgradeType) {
                // The template must exist and is imported as an upgrade.
                case FAIL_IF_DOESNT_EXIST:
                    if (!currentTemplateExists) {
                        throw new TranslatableException("Application Template with name %s does not exist", appTempName);
                    }
                    // With true as the last argument, the existing template is upgraded from the
                    // JSON.
                    appTemp = new ApplicationTemplateResource()
                        .importApplicationTemplate(templateJson, processUpgradeType, 
                            resourceTempUpgradeType, true);                    
                    break;
                // The template must be absent and is created new.
                case FAIL_IF_EXISTS:
                    if (currentTemplateExists) {
                        throw new TranslatableException("Application Template with name %s exists", appTempName);
                    }
                    appTemp = new ApplicationTemplateResource()
                        .importApplicationTemplate(templateJson, processUpgradeType, 
                            resourceTempUpgradeType, false);                    
                    break;
                // An existing name gets a random UUID appended and is cut to 255 characters, and
                // the JSON is updated to the new name.
                case CREATE_NEW_IF_EXISTS:
                    if (currentTemplateExists) {
                        // "Base" becomes "Base" plus a 36-character UUID, 40 characters in all,
                        // which is under the limit.
                        appTempName = appTempName + UUID.randomUUID().toString();
                        // Longer names keep only their first 255 characters after the UUID is
                        // added.
                        appTempName = appTempName.substring(0, Math.min(appTempName.length(), 255));
                        templateJson.put("name", appTempName);
                    }
                    appTemp = new ApplicationTemplateResource()
                        .importApplicationTemplate(templateJson, processUpgradeType, 
                            resourceTempUpgradeType, false);                    
                    break;
                // Upgrades the template when it exists and creates it otherwise.
                case UPGRADE_IF_EXISTS:
                    appTemp = new ApplicationTemplateResource()
                        .importApplicationTemplate(templateJson, processUpgradeType, 
                            resourceTempUpgradeType, currentTemplateExists);                    
                    break;
                // An existing template is kept unchanged but must be readable. A missing one is
                // created from the JSON.
                case USE_EXISTING_IF_EXISTS:
                    
                    if (!currentTemplateExists) {
                        appTemp = new ApplicationTemplateResource()
                            .importApplicationTemplate(templateJson, processUpgradeType, 
                                resourceTempUpgradeType, false);                    
                    }
                    else {
                        // The kept template is only checked for read access, and its JSON is not
                        // applied.
                        appTemp.assertRead();
                    }
                    break;
                default:
                    break;
            }
        }
        
        // An import creates the application, with or without the template, taking team mappings
        // from "teamMappings".
        if (!isUpgrade) {
            if (appTemp == null) {
                // Without a template the application is created plain.
                SecurityResource resource = createSecurityResource(
                    Application.class, getApplicationFactory(), submittedJson,
                    "teamMappings", name);
                    
                app = getApplicationFactory().createApplication(name, resource);
            }
            else {
                // With a template, the security resource is created with the template flag set.
                SecurityResource resource = createSecurityResource(
                    Application.class, getApplicationFactory(), submittedJson,
                    "teamMappings", name, true);
                
                app = getApplicationFactory().createApplicationFromTemplate(name, 
                    appTemp, resource);
                
                // use the latest template version
                app.setApplicationTemplateVersion(-1);
            }
        }
        else if (appTemp != null) {
            // an upgrade cannot change the template of the application
            if (!appTemp.equals(app.getApplicationTemplate())) { 
                // During an upgrade, the imported template must equal the application's current
                // one.
                throw new UnsupportedOperationException("Changing the template for an application is not supported");
            }
            // The same template is set again, and its version is reset to -1.
            app.setApplicationTemplate(appTemp);
            app.setApplicationTemplateVersion(-1);
        }
        
        // if we are doing an upgrade and the team mappings are present, save them
        JSONArray teams = submittedJson.optJSONArray("teamMappings");
        // On import the security resource above already used the mappings, so they are saved here
        // only on upgrade.
        if (teams != null && isUpgrade) {
            saveTeamMappings(app, teams);
        }

        // The caller must be able to read the application before any of its settings change.
        app.assertRead();
        
        // Description, notification scheme and the three flags overwrite the current values,
        // including on upgrade.
        app.setDescription(description);
        app.setNotificationScheme(notScheme);
        app.setEnforceCompleteSnapshots(enforceCompleteSnapshots);
        app.setOnlyChangedVersions(onlyChangedVersions);
        app.setUseWizard(useWizard);
        
        PropSheet propSheet = app.getPropSheet();
        JSONObject propSheetJson = getJsonObjectFromJsonObject(submittedJson, "propSheet");
        // The property sheet is imported only when the JSON has one.
        if (propSheetJson != null) {
            PropSheetResource.getInstance().importPropSheet(propSheet, propSheetJson);
        }
        PropSheet templatePropSheet = app.getTemplatePropSheet();
        JSONObject templatePropSheetJson = 
            getJsonObjectFromJsonObject(submittedJson, "templatePropSheet");
        if (templatePropSheetJson != null) {
            // Importing template property values needs "Manage Properties".
            app.assertAction("Manage Properties");
            PropSheetResource.getInstance()
                .importPropSheet(templatePropSheet, templatePropSheetJson);
        }
        
        // Plugins are loaded only for zip imports. Each plugin that fails to load is logged at
        // debug and skipped.
        if (importArtifacts) {
            SourceConfigPluginResource sourcePluginRes = new SourceConfigPluginResource();
            if (sourcePluginDir != null) {
                // Every file in the source-config plugin folder is tried as a plugin.
                for (File sourcePluginFile : sourcePluginDir.listFiles()) {
                    try {
                        sourcePluginRes.loadPlugin(sourcePluginFile);
                    }
                    catch (Exception e) {
                        // A failed plugin does not stop the import. Processes that need it fail
                        // later, if at all.
                        log.debug("Encountered an exception trying to load a " 
                            + " source config plugin on import: " + e.getMessage());
                    }
                }
            }
            AutomationPluginResource automationPluginRes = new AutomationPluginResource();
            if (automationPluginDir != null) {
                // Every file in the automation plugin folder is tried the same way.
                for (File automationPluginFile : automationPluginDir.listFiles()) {
                    try {
                        automationPluginRes.loadPlugin(automationPluginFile);
                    }
                    catch (Exception e) {
                        log.debug("Encountered an exception trying to load an" 
                            + " automation plugin on import: " + e.getMessage());
                    }
                }
            }
        }
        
        // Generic processes are imported with the whole application JSON as context, using
        // processUpgradeType.
        JSONArray genericProcArray = getJsonArrayFromJsonObject(submittedJson, "genericProcesses");
        if (genericProcArray != null) {
            for (int i = 0; i < genericProcArray.length(); i++) {
                JSONObject genericProcObject = genericProcArray.getJSONObject(i);
                
                // Each process is handled according to processUpgradeType.
                ProcessResource.getInstance().importProcessForUpgradeType(
                    processUpgradeType, genericProcObject, submittedJson);
            }
        }
        
        // This is for keeping track of component template names that may have changed
        // from the exported JSON.
        //
        // Key: old component template name
        // Value: new component template name
        Map<String, String> compTemplateNameChanges = new HashMap<>();
        
        // Get existing components and remove them as they are added again
        // to support the remove logic for the upgrade workflow
        JSONArray componentsJson = 
            getJsonArrayFromJsonObject(submittedJson, "components");
        // Starts with the current components and drops each one that is imported again. What
        // remains is removed on upgrade.
        HashSet<Component> oldComps = new HashSet<>(app.getComponentList());
        // Components are attached to the application only after all of them have been imported.
        HashSet<Component> newCompSet = new HashSet<>();
        if (componentsJson != null) {
            for (int i = 0; i < componentsJson.length(); i++) {
                JSONObject compJson = componentsJson.getJSONObject(i);  
                
                // The template name as written in this component's JSON, or null when it has none.
                String origComponentTemplateName = getComponentTemplateNameFromComponentJson(compJson);

                // By default the caller's component template strategy applies.
                ComponentTemplateUpgradeType tempUpgradeType = compTempUpgradeType;
                
                if (origComponentTemplateName != null
                        && compTemplateNameChanges.containsKey(origComponentTemplateName)) {
                    /* The component template may have landed on another name, so we
                     * force the import type to "use existing (the new name) if it exists" and
                     * change the template JSON portion to the new name from the original name.
                     */ 
                    tempUpgradeType = ComponentTemplateUpgradeType.USE_EXISTING_IF_EXISTS;
                    
                    String newName = compTemplateNameChanges.get(origComponentTemplateName);
                    if (!origComponentTemplateName.equals(newName)) {
                        setComponentTemplateNameIntoComponentJson(compJson, newName);
                    }
                }
                

                // Imports or reuses the component according to the component strategy, and returns
                // it looked up by its final name.
                Component comp = importComponentForApplication(upgradeType, tempUpgradeType,
                    compJson, submittedJson, processUpgradeType);
                // The first component using a template name records where that template ended up.
                // Later components reuse that result: "T" imported as "T<uuid>" makes later "T"
                // references point to "T<uuid>".
                if (comp.getComponentTemplate() != null 
                        && !compTemplateNameChanges.containsKey(origComponentTemplateName)) {
                    String newName = comp.getComponentTemplate().getName();
                    compTemplateNameChanges.put(origComponentTemplateName, newName);

                    // Update the json in our (temporary) object to reflect the
                    // new component template name
                    if (!newName.equals(origComponentTemplateName)) {
                        // Rewrites every "componentTemplateName" value equal to the old name
                        // anywhere in the submitted JSON.
                        updateComponentTemplateNames(origComponentTemplateName, newName, submittedJson);
                    }
                }
                newCompSet.add(comp);                    
                // Components present in the JSON are taken off the removal set.
                oldComps.remove(comp);
            }
            
            // All imported components are attached after the loop.
            for (Component comp : newCompSet) {
                app.addComponent(comp);
            }
            
            if (isUpgrade) { // be sure to also remove any old components that should be gone
                for (Component comp : oldComps) {
                    app.removeComponent(comp);
                }
            }
        }
        
        // Application processes are imported after the components are attached.
        JSONArray procArray = 
            getJsonArrayFromJsonObject(submittedJson, "processes");
        if (procArray != null) {
            for (int i = 0; i < procArray.length(); i++) {
                JSONObject procObject = procArray.getJSONObject(i);
                
                // The upgrade flag is passed to each process import.
                ApplicationProcessResource.getInstance().importProcess(procObject, app, isUpgrade);
            }
        }
        
        // If the status doesn't exist already, we create a new one
        JSONArray statusesJson = getJsonArrayFromJsonObject(submittedJson, "statuses");
        if (statusesJson != null) {
            for (int i = 0; i < statusesJson.length(); i++) {
                JSONObject statusJson = statusesJson.getJSONObject(i);
                // Statuses are looked up by name as version statuses.
                Status existingStatus = getStatusFactory().getVersionStatus(statusJson.getString("name"));
                
                // A status is created when none with that name exists, or when the existing one is
                // deleted. Others are left as they are.
                if (existingStatus == null || existingStatus.isDeleted()) {
                    StatusResource.getInstance().saveStatus(statusJson.toString());
                }
            }
        }
        
        // Maps environment names to environments for importWebhooks.
        Map<String, Environment> appEnvironments = new HashMap<>();
        
        JSONArray environmentsJson = getJsonArrayFromJsonObject(submittedJson, "environments");
        if (environmentsJson != null) {
            for (int i = 0; i < environmentsJson.length(); i++) {
                JSONObject envJson = environmentsJson.getJSONObject(i);
                
                Environment environment = 
                        EnvironmentResource
                            .getInstance()
                            .importEnvironmentFromJson(
                                envJson, app, processUpgradeType, isUpgrade, importFullTrees);
                
                // Keyed by the name of the imported environment.
                appEnvironments.put(environment.getName(), environment);
            }
        }
        
        // Snapshots and version artifacts are imported only from a zip.
        if (importArtifacts) {
            log.debug("Saving the snapshots and version artifacts...");
            JSONArray snapshotsJson = getJsonArrayFromJsonObject(submittedJson, "snapshots");
            // A missing "snapshots" key passes null on.
            SnapshotResource.getInstance().importSnapshotsWithVersions(
                snapshotsJson, app, versionEntries);
        }
        
        JSONArray tagsJson = getJsonArrayFromJsonObject(submittedJson, "tags");
        if (tagsJson != null) {
            for (int i = 0; i < tagsJson.length(); i++) {
                JSONObject tagJson = tagsJson.getJSONObject(i);
                // Each tag is imported, or matched by importTag, and added to the application.
                app.addTag(new TagResource().importTag(tagJson));
            }
        }
        
        // A null array makes importWebhooks delete every existing webhook of the application.
        JSONArray webhookJsonArr = getJsonArrayFromJsonObject(submittedJson, "webhooks");

        // Adds every current environment of the application by name. An entry with the same name
        // is replaced by the one from the application's list.
        appEnvironments.putAll(
            app.getEnvironmentList().stream()
                .collect(Collectors.toMap(
                    Environment::getName, 
                    e -> e)));
        
        // Webhooks come last, once every environment they may name exists.
        importWebhooks(webhookJsonArr, app, appEnvironments);
        
        // Only the basic view is returned.
        result = toJSON(app, JSONOutputType.BASIC);
        return result;
    }
    
    /**
     * Builds an application in one call: it saves the application, creates its top-level resource
     * and components, checks template tag rules, attaches the components, and creates environments
     * with their resources.
     */
    @PUT
    @Path("/createFromWizard")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createApplicationFromWizard(String input) throws Exception {
        JSONObject json = new JSONObject(input);
        
        Set<Component> componentsToAdd = new HashSet<>();
        
        JSONObject appJson = getJsonObjectFromJsonObject(json, "application");
        JSONObject compsJson = getJsonObjectFromJsonObject(json, "components");
        JSONArray envsJson = getJsonArrayFromJsonObject(json, "environments");
        
        // The application is saved through saveApplication, so the same name checks and defaults
        // apply.
        Application application = saveAndGetApplicationForWizard(appJson);
        
        // The top-level resource is named after the application, with a suffix when the name is
        // taken.
        Resource topLevelAppResource = createTopLevelAppResourceForWizard(application.getName(), appJson);
        
        JSONArray newCompJsonArray = getJsonArrayFromJsonObject(compsJson, "newComponents");
        JSONArray existingCompJsonArray = getJsonArrayFromJsonObject(compsJson, "existingComponents");
        // New components are saved first, then existing ones are added by id. The Set drops
        // duplicates.
        componentsToAdd.addAll(createComponentsForWizard(newCompJsonArray));
        componentsToAdd.addAll(getExistingComponentsForWizard(existingCompJsonArray));
        // confirm that the new components match tag requirements
        ApplicationTemplate appTemplate = application.getApplicationTemplate();
        if (appTemplate != null) {
            getApplicationTemplateFactory().validateTagRequirements(appTemplate, componentsToAdd);
        }
        // Components are attached only after the tag requirements pass.
        for (Component component : componentsToAdd) {
            application.addComponent(component);
        }
        
        // Environments are created under the top-level resource.
        createEnvironmentsAndResourcesForWizard(envsJson, topLevelAppResource, application);
        
        return toJSON(application, JSONOutputType.BASIC);
    }
    
    /**
     * Creates each environment from its template and maps agents to new resources under it. The
     * base resources involved are synced once at the end.
     */
    private void createEnvironmentsAndResourcesForWizard(JSONArray envsJson, 
            Resource appResource, Application application) throws Exception {
        List<Resource> baseResources = new ArrayList<>();
        
        for (int i = 0; i < envsJson.length(); i++) {
            // "Manage Environments" is checked before each environment is created.
            application.assertAction("Manage Environments");
            
            JSONObject envJson = envsJson.getJSONObject(i);
            
            // Each environment's JSON is given the application id and base resource id before
            // saving.
            envJson.put("applicationId", application.getId());
            envJson.put("baseResourceId", appResource.getId());
            
            UUID templateId = getUUIDFromJsonObject(envJson, "templateId");
            Integer templateVersion = getIntegerFromJsonObject(envJson, "templateVersion");
            JSONArray resourceMappingJson = getJsonArrayFromJsonObject(envJson, "resources");
            // A null template is reported as a missing view permission for environment templates.
            EnvironmentTemplate envTemplate = FactoryLookup.getEnvironmentTemplateFactory().getEnvironmentTemplateByIdAndVersion(
                templateId, templateVersion); 
            // A null template is reported as a permission error.
            if (envTemplate == null) {
                throw new SecurityException(String.format(
                    "User %s does not have permission to view environment templates",
                    UserLookup.getUser().getName()));
            }

            
            JSONObject newEnvJson;
            // Security errors from saving are rethrown naming the user and the template.
            try {
                newEnvJson = EnvironmentResource.getInstance().saveEnvironment(envJson);
            }
            catch (SecurityException e) {
                throw new SecurityException(String.format(
                    "User %s does not have the correct permissions to create an environment for environment template %s",
                    UserLookup.getUser().getName(), envTemplate.getName()), e);
            }
            
            // The new environment is read back by the id in the save result.
            UUID envId = getUUIDFromJsonObject(newEnvJson, "id");
            ResourceTemplate resTemplate = null;
            SecurityUser user = UserLookup.getUser();
            Environment environment;
            // This is a system user zone, so all security is removed from here until 
            // you exit
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                
                environment = getEnvironmentFactory().getEnvironmentForId(envId);
                // The resource template comes from the environment template, read as the system
                // user.
                resTemplate = envTemplate.getResourceTemplate();
            }
            finally {
                // The caller is restored before the resource mapping, so the permission checks
                // there apply to the caller.
                UserLookup.setUser(user);
            }
            
            // Only environments with a "resources" array get resources, and only their base
            // resources are synced.
            if (resourceMappingJson != null) {
                // The environment's first base resource is used.
                Resource baseResource = environment.getBaseResources().get(0);
                baseResources.add(baseResource);
                mapAgentResourcesForWizard(resourceMappingJson, baseResource, resTemplate);
            }
        }
        
        // sync the base resources of the resources created above
        ResourceSyncService.getInstance().syncResources(baseResources);
    }
    
    /**
     * Creates one resource per mapping entry under its template path and attaches an agent or
     * agent pool.
     */
    private void mapAgentResourcesForWizard(JSONArray agentMappingJson, 
        Resource baseResource, ResourceTemplate resTemplate)
        throws Exception {
        // Parent resources found so far, keyed by full path, so each path is looked up once.
        Map<String, Resource> parentResources = new HashMap<>();
        // creating some resources and mapping some agents to resources...
        for (int j = 0; j < agentMappingJson.length(); j++) {
            JSONObject resJson = agentMappingJson.getJSONObject(j);
            String name = resJson.getString("name");
            String resTempPath = resJson.getString("path");
            
            // The path, trimmed of its oldest template ancestor, is appended to the base
            // resource's path.
            resTempPath = resTemplate.getPathWithoutOldestAncestorTemplate(resTempPath);
            String path = baseResource.getPath();
            // Plain concatenation: "/A" + "/B" gives "/A/B".
            path += resTempPath; 
            // The cache is checked first.
            Resource pathParent = parentResources.get(path);
            if (pathParent == null) {
                pathParent = getResourceFactory().getResourceForPath(path);
                
                if (pathParent == null) {
                    // When no resource exists at the path, a second lookup includes the resource
                    // template.
                    pathParent = getResourceFactory().getResourceForPath(path, resTemplate);
                }
                
                parentResources.put(path, pathParent);
            }
            
            // The caller needs "Manage Children" on the parent resource.
            if (!pathParent.hasActionIgnoringTemplate("Manage Children")) {
                throw new TranslatableException(
                    "Error mapping agent to the Resource: %s; User lacks permission: %s", 
                    pathParent.getName(), "Manage Children");
            }
            
            Resource agentResource = createNewResourceForWizard(name, pathParent);
            // The new resource inherits the team of its parent.
            agentResource.setInheritTeam(true);
            
            // an agent takes precedence over an agent pool
            String agentIdString = resJson.optString("agentId");
            String agentPoolIdString = resJson.optString("agentPoolId");
            
            // An agent needs "Create Resources". A pool is used only when no agent id is given.
            if (!StringUtil.isEmpty(agentIdString)) {
                UUID agentId = UUIDUtil.fromString(agentIdString);
                Agent agent = getAgentFactory().getAgentForId(agentId);
                if (!agent.hasAction("Create Resources")) {
                    throw new TranslatableException(
                        "Error mapping agent to the Resource: %s; User lacks permission: %s", 
                        agent.getName(), "Create Resources");
                }
                
                agentResource.setAgent(agent);
            }
            else if (!StringUtil.isEmpty(agentPoolIdString)) {
                UUID agentPoolId = UUIDUtil.fromString(agentPoolIdString);
                AgentPool agentPool = FactoryLookup.getAgentPoolFactory().getAgentPoolForId(agentPoolId);
                // The pool's permission is asserted directly.
                agentPool.assertAction("Create Resources");
                agentResource.setAgentPool(agentPool);
            }
        }
    }
    
    /**
     * Resolves the component ids of the existing components. Any id that is not a UUID fails the
     * request.
     */
    private Set<Component> getExistingComponentsForWizard(JSONArray compsJson) throws JSONException {
        Set<Component> result = new HashSet<>();
        for (int i = 0; i < compsJson.length(); i++) {
            String compIdString = compsJson.getString(i);
            UUID compId = UUIDUtil.fromString(compIdString);
            Component component = getComponentFactory().getComponentForId(compId);
            result.add(component);
        }
        return result;
    }
    
    /**
     * Saves each new component through ComponentResource and reads it back by the returned id.
     */
    private Set<Component> createComponentsForWizard(JSONArray compsJson)
            throws Exception {
        Set<Component> result = new HashSet<>();
        for (int i = 0; i < compsJson.length(); i++) {
            JSONObject compJson = compsJson.getJSONObject(i);
            // Each component's JSON is passed as text, just as the save endpoint receives it.
            JSONObject newCompJson =
                ComponentResource.getInstance().saveComponent(compJson.toString());

            String compIdString = getStringFromJsonObject(newCompJson, "id");
            UUID compId = UUIDUtil.fromString(compIdString);
            
            Component component = getComponentFactory().getComponentForId(compId);
            result.add(component);
        }
        return result;
    }
    
    
    /**
     * Creates a top-level resource with a free name: "App", then "App-1", then "App-2", and so on.
     */
    protected Resource createTopLevelAppResourceForWizard(String appName, JSONObject appJson) 
        throws Exception {
        Resource result = null;
        String resName = appName;
        JSONArray teamMappings = getJsonArrayFromJsonObject(appJson, "teamMappings");
        int nameCount = 0;
        // The loop ends once a name has no existing resource.
        while (result == null) {
            Resource dupResCheck = getResourceFactory().getResourceForName(resName, null, null);
            if (dupResCheck == null) {
                result = createNewResourceForWizard(resName, null);
            }
            else {
                nameCount++;
                // The counter starts at 1 after the first clash.
                resName = String.format("%s-%s", appName, nameCount);
            }
        }
        
        if (teamMappings != null) {
            teamMappings = new JSONArray(teamMappings.toString());
            for (int i = 0; i < teamMappings.length(); i++) {
                JSONObject mapping = teamMappings.getJSONObject(i);
                mapping.remove("resourceRoleId");
                mapping.remove("resourceRoleLabel");
            }
        }
        
        return result;
    }
    
    /**
     * Saves the application through saveApplication and loads it by the returned id.
     */
    protected Application saveAndGetApplicationForWizard(JSONObject appJson) throws Exception {
        // The save endpoint receives the JSON as text.
        JSONObject newAppJson = saveApplication(appJson.toString());
        
        String appIdString = newAppJson.getString("id");
        UUID appId = UUIDUtil.fromString(appIdString);
        return getApplicationFactory().getApplicationForId(appId);
    }
    
    /**
     * Creates a resource with teams copied from its parent, or with the default teams when it has
     * no parent.
     */
    protected Resource createNewResourceForWizard(String name, Resource parent) {
        SecurityResource secResource = null;
        if (parent != null) {
            // Team-role mappings are copied from the parent's security resource.
            Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings = 
                getResourceFactory().getTeamRoleMappings(parent.getSecurityResource());
            secResource = getResourceFactory()
                .createResourceWithTeams(Resource.class, name, teamRoleMappings);
        }
        else {
            // Top-level resources get the default teams.
            secResource = getResourceFactory().createResourceForSecuredWithDefaultTeams(Resource.class, name);
        }

        return getResourceFactory()
            .createResource(name, parent, null, secResource, true);
    }
    
    /**
     * Replaces every "componentTemplateName" value equal to origName with newName, anywhere in the
     * JSON.
     */
    private void updateComponentTemplateNames(String origName, String newName, JSONObject json) 
            throws JSONException {
        JSONUtilities.changeValue("componentTemplateName", origName, newName, json);
    }
    
    /**
     * Returns the componentTemplate's name, or null when the component has no template.
     */
    private String getComponentTemplateNameFromComponentJson(JSONObject compJson) {
        JSONObject templateJson = getJsonObjectFromJsonObject(compJson, "componentTemplate");
        if (templateJson != null) {
            return getStringFromJsonObject(templateJson, "name");
        }
        return null;
    }
    
    /**
     * Sets the template's name and returns it as read back. Returns null when the component has no
     * template.
     */
    private String setComponentTemplateNameIntoComponentJson(JSONObject compJson, String newName)
            throws JSONException {
        JSONObject templateJson = getJsonObjectFromJsonObject(compJson, "componentTemplate");
        if (templateJson != null) {
            templateJson.put("name", newName);
            return getStringFromJsonObject(templateJson, "name");
        }
        return null;
    }
    
    /**
     * Converts the JSON webhooks into existing ones to either import or update.
     * Excess webhooks are removed.
     * 
     * @param webhookJsonArr The webhook JSON to import.
     * @param application The application to import the webhooks into.
     * @param appEnvironments The map linking environment names to actual environments.
     * @throws Exception For all sorts of reasons.
     */
    private void importWebhooks(JSONArray webhookJsonArr, Application application,
            Map<String, Environment> appEnvironments) throws Exception {
        // Matches the imported webhooks to existing ones, creates the missing ones, updates
        // environments, and deletes the existing webhooks that were not imported.
        ApplicationWebhookFactory appWebhookFactory = FactoryLookup.getApplicationWebhookFactory();
        
        // A copy of the current webhooks.
        List<ApplicationWebhook> existingWebhooks =
            new ArrayList<>(appWebhookFactory.getWebhooksForApplication(application));
        
        // Starts as that same list, so a null JSON array deletes every existing webhook.
        List<ApplicationWebhook> webhooksToRemove = existingWebhooks;
        
        if (webhookJsonArr != null) {
            List<ApplicationWebhook> importedWebhooks = new ArrayList<>();
            for (int webhookIdx = 0; webhookIdx < webhookJsonArr.length(); webhookIdx++) {
                JSONObject obj = webhookJsonArr.getJSONObject(webhookIdx);
                // The URL must parse, or the import fails.
                URL url = new URL(JSONUtilities.getStringFromJsonObject(obj, "url"));
                
                JSONObject webhookTemplateJson = 
                    JSONUtilities.getJsonObjectFromJsonObject(obj, "webhookTemplate");
                
                // The template is imported or matched by the CLI resource.
                WebhookTemplate webhookTemplate =
                    new WebhookTemplateCLIResource().importWebhookTemplate(webhookTemplateJson);
                    
                // A null template stops the import, and the template name is put into the message.
                if (webhookTemplate == null) {
                    String webhookTemplateName =
                        JSONUtilities.getStringFromJsonObject(webhookTemplateJson, "name");
                    throw new TranslatableException("A webhook for the application (%s) "
                        + "references a webhook template (%s) which does not exist",
                            application.getName(), 
                            webhookTemplateName);
                }
                
                Set<Environment> webhookEnvironments = new HashSet<>(); 
                JSONArray envs = getJsonArrayFromJsonObject(obj, "environments");
                // Each webhook must name at least one environment.
                if (envs.length() == 0) {
                    throw new TranslatableException("A webhook for the application (%s) "
                        + "does not specify any environments.",
                            application.getName());
                }
                for (int envIdx = 0; envIdx < envs.length(); envIdx++) {
                    String envName = envs.getString(envIdx);
                    // Names are resolved through the map built by importApplicationFromJSON.
                    Environment env = appEnvironments.get(envName);
                    if (env == null) {
                        throw new TranslatableException(
                            "A webhook for the application (%s) references an environment (%s) "
                            + "which does not exist.",
                                application.getName(),
                                envName);
                    }
                    webhookEnvironments.add(env);
                }
                // Matches on URL and template. The supplier creates a webhook only when none
                // matches.
                ApplicationWebhook webhook =
                    ApplicationWebhook.getOrCreateMatchingWebhook(
                        existingWebhooks, 
                        url.toString(), webhookTemplate, () -> {
                            return appWebhookFactory.createApplicationWebhook(
                                url, webhookTemplate, application, webhookEnvironments);
                        });
                // Environments are set only when they differ from the webhook's current set.
                if (!webhookEnvironments.equals(webhook.getEnvironments())) {
                    webhook.setEnvironments(webhookEnvironments);
                }
                
                importedWebhooks.add(webhook);
            }
            // Imported webhooks are taken off the removal list.
            webhooksToRemove = ApplicationWebhook.removeMatching(webhooksToRemove, 
                importedWebhooks);
        }
        
        // What remains is deleted.
        for (ApplicationWebhook webhook : webhooksToRemove) {
            appWebhookFactory.deleteApplicationWebhook(webhook);
        }
    }
    
    /**
     * Imports, upgrades or reuses a component according to the strategy, then returns the
     * component under its final name.
     */
    private Component importComponentForApplication(ComponentUpgradeType upgradeType,
        ComponentTemplateUpgradeType compTempUpgradeType,
        JSONObject compJson, JSONObject appJson,
        ProcessUpgradeType processUpgradeType) throws Exception {
        String compName = getStringFromJsonObject(compJson, "name");
        
        ComponentResource compRes = ComponentResource.getInstance();
        // The existing component is looked up by name.
        Component comp = getComponentFactory().getComponentForName(compName);
        
        String newCompName = compName;
        // Unlike the template switch, an unknown strategy throws here.
        switch (upgradeType) {
            case FAIL_IF_EXISTS:
            {
                if (comp != null) {
                    throw new TranslatableException("Component %s exists!", compName);   
                }
                
                // Creates the component new.
                compRes.importComponentFromJSON(compJson, false, compTempUpgradeType, processUpgradeType);
                
                break;
            }
            case FAIL_IF_DOESNT_EXIST:
            {
                if (comp == null) {
                    throw new TranslatableException("Component %s doesn't exist!", compName);   
                }
                
                // Upgrades the existing component.
                compRes.importComponentFromJSON(compJson, true, compTempUpgradeType, processUpgradeType);
                
                break;
            }
            case CREATE_NEW_IF_EXISTS:
            {
                // An existing name gets a random UUID appended, such as "web" becoming "web" plus
                // 36 characters.
                if (comp != null) {
                    newCompName = compName + UUID.randomUUID().toString();
                    compJson.put("name", newCompName);
                    // Every "componentName" value in the application JSON that equals the old name
                    // is changed too.
                    JSONUtilities.changeValue(
                        "componentName", compName, newCompName, appJson);
                }
                
                compRes.importComponentFromJSON(compJson, false, compTempUpgradeType, processUpgradeType);
                
                break;
            }
            case UPGRADE_IF_EXISTS:
            {
                // Upgrades when the component exists and creates it otherwise.
                if (comp != null) {
                    compRes.importComponentFromJSON(compJson, true, compTempUpgradeType, processUpgradeType);
                }
                else {
                    compRes.importComponentFromJSON(compJson, false, compTempUpgradeType, processUpgradeType);
                }
                
                break;
            }
            case USE_EXISTING_IF_EXISTS:
            {
                // Only a missing component is imported. An existing one is returned unchanged.
                if (comp == null) {
                    compRes.importComponentFromJSON(compJson, false, compTempUpgradeType, processUpgradeType);
                }
                
                break;
            }
            default:
                // Reached only for a value outside the enum's cases.
                throw new TranslatableException("Got a unknown upgrade type: %s", upgradeType.toString());
        }
        
        // The component is looked up again, since the import routines return nothing.
        comp = getComponentFactory().getComponentForName(newCompName);
        return comp;
    }
    
    /**
     * Holds what extractApplicationImportZip found.
     */
    class ExtractionResult {
        File automationPluginDir;
        File sourcePluginDir;
        /**
         * The app JSON text. It starts empty and is set when the file is found.
         */
        String appJson = "";
        /**
         * Folders in the root other than the two plugin folders.
         */
        List<File> versionDirs = new ArrayList<>();
    }
    
    /**
     * Unzips the stream into tempDir and sorts what is in the root: one JSON file, two plugin
     * folders, and version folders.
     */
    ExtractionResult extractApplicationImportZip(
        InputStream inputStream, File tempDir
    ) throws IOException {
        FileFactory fileFactory = getFileFactory();
        ExtractionResult result = new ExtractionResult();
        
        log.debug("Extracting zip archive");
        // The folder returned by unzip is used from here on.
        tempDir = fileFactory.unzip(inputStream, tempDir);
        
        boolean foundAppJson = false;
        
        // Entries are handled in the order IO.listFiles returns them.
        for (File file : IO.listFiles(tempDir)) {
            if (file.isDirectory() && file.getName().equals("automationPlugins")) {
                log.debug("Found automation plugins directory");
                result.automationPluginDir = file;
            }
            else if (file.isDirectory() && file.getName().equals("sourceConfigPlugins")) {
                log.debug("Found source config plugins directory");
                result.sourcePluginDir = file;
            }
            else if (file.isFile() && file.getName().endsWith(".json")) {
                // A second JSON file fails the import.
                if (!foundAppJson) {
                    log.debug("Found the JSON configuration file");
                    foundAppJson = true;
                    result.appJson = fileFactory.readTextFile(file, StandardCharsets.UTF_8);
                }
                else {
                    throw new TranslatableException(
                        "Failed to import application since more than one JSON file was found for "
                        + "the application.");                    
                }
            }
            else if (file.isDirectory()) {
                // Any other folder is taken as a version folder.
                if (log.isDebugEnabled()) {
                    log.debug("Found a parent artifact directory: " + file.getName());
                }
                // Collected for the snapshot import.
                result.versionDirs.add(file);
            }
        }
        
        // A zip without a root JSON file fails.
        if (!foundAppJson) {
            throw new TranslatableException(
                "Application configuration file not found in root of export zip");
        }
        
        return result;
    }
    
    /**
     * Each factory getter calls FactoryLookup on every use. Being protected, they can be
     * overridden.
     */
    protected TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
    
    protected ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    protected CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }
    
    protected AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
    
    protected EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }
    
    protected DeployInventoryFactory getDeployInventoryFactory() {
        return FactoryLookup.getDeployInventoryFactory();
    }
    
    protected PatternIntegrationProviderFactory getPatternIntegrationProviderFactory() {
        return FactoryLookup.getPatternIntegrationProviderFactory();
    }
    
    protected StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
    
    protected ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    protected SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }
    
    /**
     * Used for most application lookups.
     */
    protected ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }
    
    protected ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }
    
    protected FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }
    
    protected ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
    
    protected ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }
    
    private NotificationFactory getNotificationFactory() {
        return FactoryLookup.getNotificationFactory();
    }

    private TeamFactory getTeamFactory() {
        return FactoryLookup.getTeamFactory();
    }
    
    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }

    /**
     * Builds the zip writer for an application, file name and snapshots.
     */
    ApplicationZipStreamingOutput newApplicationZipStreamingOutput(Application app, String filename, List<Snapshot> snapshotsToExport) {
        return new ApplicationZipStreamingOutput(app, filename, snapshotsToExport);
    }

    /**
     * Writes the export zip when the response body is streamed. It uses the outer resource's
     * methods.
     */
    class ApplicationZipStreamingOutput implements StreamingOutput {
        private final Application app;
        private final String fileName;
        private final List<Snapshot> snapshotsToExport;
        
        public ApplicationZipStreamingOutput(Application app, String fileName, List<Snapshot> snapshotsToExport) {
            this.app = app;
            this.fileName = fileName;
            this.snapshotsToExport = snapshotsToExport;
        }
        
        /**
         * Errors are logged and rethrown as WebApplicationException.
         */
        @Override
        public void write(OutputStream outputStream) throws IOException,
                WebApplicationException {
            log.debug("Creating the zip archive...");
            
            try {
                // Closing the zip finishes the archive.
                try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(outputStream)) {
                    addAppToZip(zip);
                }
            }
            catch (Exception ex) {
                // The full stack trace is logged.
                log.error(ex.getMessage(), ex);
                throw new WebApplicationException(ex);
            }
        }
        
        /**
         * Writes the JSON first, then the plugins, then the version artifacts.
         */
        private void addAppToZip(ZipArchiveOutputStream zip)
                throws Exception {
            // The plugin sets are also exported into the JSON.
            Set<AutomationPlugin> automationPlugins = getAutomationPluginsUsedForApplication(app);
            Set<SourceConfigPlugin> scPlugins = getSourceConfigPluginsUsedForApplication(app);
            
            // The export JSON runs its permission checks again here.
            JSONObject applicationJson = toJSON(app, JSONOutputType.EXPORT);

            // Snapshots are exported with the JSON.
            JSONArray snapshots = SnapshotResource.getInstance().toJSON(snapshotsToExport,
                    JSONOutputType.EXPORT);
            JSONArray automationPluginsJson =
                new AutomationPluginResource().toJSON(automationPlugins, JSONOutputType.ALL);
            JSONArray sourceConfigPluginsJson =
                new SourceConfigPluginResource().toJSON(scPlugins, JSONOutputType.ALL);

            // These keys are added only to the zip's JSON.
            applicationJson.put("snapshots", snapshots);
            applicationJson.put("automationPlugins", automationPluginsJson);
            applicationJson.put("sourceConfigPlugins", sourceConfigPluginsJson);

            // Write the json file
            zip.putArchiveEntry(new ZipArchiveEntry(fileName + ".json"));
            // Closing the writer flushes the JSON into the open entry. The zip is passed through
            // IO.noClose so it can take further entries.
            try (Writer writer =
                new BufferedWriter(new OutputStreamWriter(IO.noClose(zip), StandardCharsets.UTF_8))) {
                applicationJson.write(writer);
            }
            // The JSON entry is closed before the folders start.
            zip.closeArchiveEntry();
            log.debug("Wrote the JSON file to the archive");
            
            // Plugin entries are named under this prefix.
            String pluginFolderPrefix = "automationPlugins/";
            zip.putArchiveEntry(new ZipArchiveEntry(pluginFolderPrefix)); // to have a folder
            zip.closeArchiveEntry();
            
            // Plugin files are read from the server's plugin repository folder.
            File pluginRepoDir = 
                ServerLayoutService.getInstance().getPluginRepoDir().toFile();
            for (AutomationPlugin automationPlugin : automationPlugins) {
                addPluginToZip(zip, pluginRepoDir, pluginFolderPrefix, automationPlugin);
            }
            
            // Source plugins get their own prefix.
            String scPluginFolderPrefix = "sourceConfigPlugins/";
            zip.putArchiveEntry(new ZipArchiveEntry(scPluginFolderPrefix)); // to have a folder
            zip.closeArchiveEntry();
            
            for (SourceConfigPlugin sourceConfigPlugin : scPlugins) {
                addPluginToZip(zip, pluginRepoDir, scPluginFolderPrefix, sourceConfigPlugin);
            }
            
            // now the actual version artifacts
            log.debug("Adding version artifact files...");
            
            // A Set holds each version once, even when several snapshots share it.
            Set<Version> versionsToExport = new HashSet<>();
            
            // Only versions in the chosen snapshots are exported.
            for (Snapshot snapshot : snapshotsToExport) {
                for (Version version : snapshot.getVersionList()) {
                    versionsToExport.add(version);
                }
            }
            
            for (Version version : versionsToExport) {
                if (log.isDebugEnabled()) {
                    log.debug("Adding artifacts for version " + version.getName() + "...");
                }
                // The folder is named "<name>-<id>/", such as "1.0-<uuid>/".
                String versionFolderPath = version.getName() + "-" + version.getId() + ZIP_ENTRY_FILE_SEPARATOR;
                zip.putArchiveEntry(new ZipArchiveEntry(versionFolderPath)); // to have a folder
                zip.closeArchiveEntry();
                // Artifacts are written inside that folder.
                addVersionArtifactFiles(zip, versionFolderPath, version);
                if (log.isDebugEnabled()) {
                    log.debug("Completed " + version.getName());
                }
            }
            
            log.debug("Finished archive");
        }
        
        /**
         * Copies one plugin file into the zip under the prefix.
         */
        private void addPluginToZip(ZipArchiveOutputStream zip, File basePluginDir,
            String pluginFolderPrefix, Plugin plugin) throws IOException {
            
            // The file name is built from the plugin id and version, and used both for the entry
            // and for the file.
            String pluginFileName = Plugin.getPluginFileName(plugin.getPluginId(), 
                plugin.getPluginVersion());
            zip.putArchiveEntry(new ZipArchiveEntry(pluginFolderPrefix + pluginFileName)); 
            // The file is located in the plugin folder.
            File pluginFile = getFileFactory()
                .createFile(basePluginDir, pluginFileName);
            
            // The stream is closed after copying.
            try (FileInputStream pluginFileStream = getFileFactory()
                .createFileInputStream(pluginFile)) {
                IO.copy(pluginFileStream, zip);
            }
            
            // The entry is closed after the copy.
            zip.closeArchiveEntry();
        }
        
        /**
         * Adds a version's artifacts under the prefix through the looked-up service.
         */
        private void addVersionArtifactFiles(ZipArchiveOutputStream zip, String pathPrefix, Version version) 
                throws IOException {
            // Trailing separators are stripped: "1.0-<uuid>/" is passed as "1.0-<uuid>".
            while (pathPrefix.endsWith(ZIP_ENTRY_FILE_SEPARATOR)) {
                pathPrefix = pathPrefix.substring(0, pathPrefix.length() - 1);
            }
            
            // The service comes from CodestationServiceLookup.
            CodestationService cs = CodestationServiceLookup.get();

            try {
                // Artifacts are added by version id.
                cs.addToZip(version.getId(), zip, pathPrefix);
            }
            catch (FileNotFoundException e) {
                // Missing artifacts are logged at debug and skipped, so the archive is still
                // produced.
                if (log.isDebugEnabled()) {
                    log.debug("Missing artifacts: artifactSetId=" + version.getId());
                    log.debug(e.getMessage(), e);
                }
            }
        }
    }
    
    /**
     * Day of the month, 1 to 31, in the default time zone.
     */
    private int getDayOfMonth(long date) {
        GregorianCalendar gc = new GregorianCalendar();
        // The calendar is set from the given milliseconds.
        gc.setTimeInMillis(date);
        return gc.get(GregorianCalendar.DAY_OF_MONTH);
    }
}

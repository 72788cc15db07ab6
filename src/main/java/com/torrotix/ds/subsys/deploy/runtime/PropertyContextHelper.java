/*
 * Builds property contexts, the name-to-value sheets and prefixed prop-sheet mappings that process
 * steps resolve properties against. Component and application requests, autocomplete previews,
 * child processes and external approvals each have an entry method. Each entry method calls shared
 * add* helpers that register prop sheets under prefixes such as "application", "environment",
 * "component", "resource" and "version", and write literal values like "component.id" into the
 * context's own sheet. When a request runs against a snapshot, a final pass pins each mapped sheet
 * handle to the snapshot's configuration version. The second half keeps a merged resolution map
 * and secure-value set cached on the root execution context, so child processes and the main
 * process see each other's properties.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ReadableSnapshot;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContextGroupMapping;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Helper class to build property contexts.
 *
 */
public class PropertyContextHelper {

    /**
     * Returns a fresh instance on every call, so each caller gets its own factory references and
     * no state is shared between instances.
     */
    public static PropertyContextHelper getInstance() {
        return new PropertyContextHelper();
    }

    // Constants ///////////////////////////////////////////////////////////////

    public static final String PROPERTY_RESOLUTION_MAP = "propertyResolutionMap";
    /**
     * Runtime-data key under which the root execution context holds the set of secure values, kept
     * alongside the map stored under PROPERTY_RESOLUTION_MAP.
     */
    public static final String SECURE_VALUE_SET        = "secureValueSet";

    /**
     * Property name that holds the parent application request's id in a component request's
     * context; it is set only when the component request has a parent.
     */
    public static final String PARENT_REQUEST_ID       = "parentRequest.id";

    // Attributes //////////////////////////////////////////////////////////////

    private static final Logger           log                        = Logger.getLogger(PropertyContextHelper.class);

    /**
     * Factories are looked up once, when the instance is built; this one is read only by
     * addDeployedVersionProperties to find inventory entries.
     */
    private final DeployInventoryFactory  deployInventoryFactory     = FactoryLookup.getDeployInventoryFactory();
    private final ApplicationFactory      applicationFactory         = FactoryLookup.getApplicationFactory();
    /**
     * Used only to reload a parent request's snapshot by id before the snapshot filter is applied.
     */
    private final SnapshotFactory         snapshotFactory            = FactoryLookup.getSnapshotFactory();

    // Public Methods //////////////////////////////////////////////////////////
    
    /**
     * Create a property context for the given process request object.
     * @param request The process request to map out.
     * @return The property context for the process request.
     */
    public PropertyContext mapPropertyContext(ComponentProcessRequest request) {
        // Works on the request's own context object, so the returned context is the same instance
        // the request holds and is changed in place.
        PropertyContext context = request.getContext();
        return mapPropertyContext(context, request);
    }
    
    /**
     * Add information from the given component process request to the property context.
     * @param context The property context to map out.
     * @param request The component process request to map out.
     * @return The property context.
     */
    public PropertyContext mapPropertyContext(PropertyContext context,
            ComponentProcessRequest request) {

        // Every setPropValue on this sheet writes straight into the context, so the helpers below
        // fill the same sheet that is returned.
        final PropSheet contextProperties = context.getPropSheet();
        
        // If it exists, this is a rollup of the application process request.
        // Need to get the property context information from application process request 
        if (request.getParentRequest() != null) {
            // The parent's values are copied before any other step, so every literal this method
            // writes later under the same name is written after the inherited one.
            final PropSheet appRequestProps = request.getParentRequest().getContext().getPropSheet();
            for (PropValue prop : appRequestProps.getPropValueList()) {
                // Exclude application process request post-deploy settings
                if ("post-deploy-put-url".equals(prop.getName()) || "post-deploy-message".equals(prop.getName())) {
                    continue;
                }
                
                // The secure flag is carried over, so a secret inherited from the application
                // request stays secure in the component context.
                if(prop.isSecure()) {
                    contextProperties.setSecurePropValue(prop.getName(), prop.getValue());
                }
                else {
                    contextProperties.setPropValue(prop.getName(), prop.getValue());
                }
            }
        }

        // Helper order matters: the "environment" mappings below are swapped in order by a
        // configuration switch, which shows that the order of registration under one prefix
        // decides which sheet answers a shared name.
        addSystemProperties(context);
        addApplicationProperties(context, contextProperties, request.getApplication());

        final Component component = request.getComponent();
        final Environment environment = request.getEnvironment();
        // Both environment and component are dereferenced inside the helper, so a component
        // request must carry both.
        addEnvironmentAndComponentProperties(context, contextProperties, environment, component);

        final Resource resource = request.getResource();
        final Agent agent = request.getAgent();
        // The resource is walked up its parent chain and must be non-null; the agent may be null,
        // in which case no agent values are added.
        addResourceAndAgentProperties(context, resource, agent);
        // Adds "currentVersion" and "previousVersion" mappings from the deployment inventory of
        // this resource and component, independent of the version being deployed.
        addDeployedVersionProperties(context, contextProperties, resource, component);

        final Version version = request.getComponentVersion();
        // Without a version on the request no "version" mappings or "version.*" values are
        // written.
        if (version != null) {
            addVersionProperties(context, contextProperties, version, "version");
        }

        final ComponentProcess componentProcess = request.getComponentProcess();
        addComponentProcessProperties(contextProperties, componentProcess);
        
        // Writes request.id, the requesting user's id, name and display name, and sets finalStatus
        // to INITIALIZED.
        addRequestProperties(contextProperties, request);

        final ApplicationProcessRequest parentRequest = request.getParentRequest();
        if (parentRequest != null) {
            // Stored as a string so steps can reference the parent application request by id.
            contextProperties.setPropValue(PARENT_REQUEST_ID, parentRequest.getId().toString());

            Snapshot snapshot = parentRequest.getSnapshot();
            if (snapshot != null) {
                // The snapshot is re-fetched by id, and filtering runs last so that it sees every
                // mapping the steps above registered.
                snapshot = snapshotFactory.getSnapshotForId(snapshot.getId());
                filterPropertyContextForSnapshot(context, snapshot);
            }
        }
                
        return context;
    }
    
    /**
     * Fake creation of a property context for the component process. Used for autocomplete.  Do not
     * attempt to have a group mapping for resource, and deployed version group mappings, as they all must
     * have actual versions and resources.
     * 
     * @param process the component process
     * @return the fake property context
     */
    public PropertyContext mapPropertyContextForComponentProcessAutocomplete(ComponentProcess process) {

        // Create a property context.
        final PropertyContext context = PropertyContext.create();

        // Autocomplete builds a new context instead of using a request, so values come from
        // property definitions' defaults rather than real runtime data.
        final PropSheet contextProperties = context.getPropSheet();

        // Add system properties.
        addSystemProperties(context);

        // Add Application, Environment, and Component properties.
        Component component = process.getComponent();
        // The template is read with admin access; it is used only when the process has no
        // component.
        ComponentTemplate componentTemplate = process.getComponentTemplateAsAdmin();
        // Stays null if the process has neither a component nor a template, and mapPropSheetDef
        // then adds no environment defaults.
        PropSheetDef envPropSheetDef = null;
        if (component != null) {
            // Every readable application using the component is mapped; each call registers under
            // "application" again, and application.id and application.name end up holding the last
            // application's values.
            final List<Application> apps = applicationFactory
                    .getApplicationsWithReadPermissionForComponent(component);
            for (Application app : apps) {
                addApplicationProperties(context, contextProperties, app);
            }
        
            final PropSheetDef verPropSheetDef = component.getVersionPropSheetDef();
            // Version property defaults appear under "version/", for example a definition "build"
            // becomes "version/build".
            mapPropSheetDef(contextProperties, verPropSheetDef, "version/");

            addComponentProperties(context, contextProperties, component);
        
            // The component's resource role is dereferenced, so a component without a role would
            // fail here.
            PropSheetDef resPropSheetDef = component.getResourceRole().getPropSheetDef();
            final String resRoleName = component.getResourceRole().getName();
            
            // With a role named "web" and a definition "port", the default is written as
            // "resource/web/port".
            final String prefix = "resource/" + resRoleName + "/";
            mapPropSheetDef(contextProperties, resPropSheetDef, prefix);
            
            // Environment defaults come from the component's own environment definitions in this
            // branch.
            envPropSheetDef = component.getEnvironmentPropSheetDef();
        }
        else if (componentTemplate != null) {
            // The template branch maps only the template's sheet and uses the template's id and
            // name for component.id and component.name.
            addComponentTemplateProperties(context, contextProperties, componentTemplate);
            envPropSheetDef = componentTemplate.getEnvPropSheetDef();
        }
        // Environment defaults are written after the branch so both the component and template
        // cases share this step.
        mapPropSheetDef(contextProperties, envPropSheetDef, "environment/");
        
        // Add Component Process properties.
        addComponentProcessProperties(contextProperties, process);
        // Process properties are written with an empty prefix, so a definition "target" appears
        // simply as "target".
        mapPropSheetDef(contextProperties, process.getPropSheetDef(), "");
        
        // Request values are set to empty strings so the request.* names still appear as
        // candidates.
        addRequestPropertiesEmpty(contextProperties);
        
        return context;
    }
    
    /**
     * Writes each definition's default value under prefix plus name; a null definition sheet is
     * skipped, and the parameter is used for any kind of definition sheet, not only environment
     * ones.
     */
    private void mapPropSheetDef(PropSheet contextProperties, PropSheetDef envPropSheetDef,
            String prefix) {
        if (envPropSheetDef != null) {
            for (PropDef propDef : envPropSheetDef.getPropDefList()) {
                contextProperties.setPropValue(prefix + propDef.getName(), 
                        propDef.getDefaultValue());
            }
        }
    }

    /**
     * Return a property context for component. This includes the properties of component.
     * Also adds system properties.
     * @param component The component to map properties for.
     * @param versionArgs the map of user-entered property values
     * @return The property context.
     */
    public PropertyContext mapPropertyContext(Component component, Map<String, String> versionArgs) {
        // Validate.notNull throws IllegalArgumentException with the given message when the
        // argument is null.
        Validate.notNull(component, "Component can not be null");
        Validate.notNull(versionArgs, "VersionArgs map can not be null");

        final PropertyContext context = PropertyContext.create();
        final PropSheet contextProperties = context.getPropSheet();
        
        // Add user-entered property values to allow interdepency in user request
        contextProperties.setPropValues(versionArgs);
        
        addComponentProperties(context, contextProperties, component);
        
        // Add system properties.
        addSystemProperties(context);
        
        return context;
    }

    /**
     * Add information from the given application process request to the property context.
     * @param request The application process request to map out.
     * @return The property context for the application process request.
     */
    public PropertyContext mapPropertyContext(ApplicationProcessRequest request) {
        // Like the component overload, this fills and returns the request's own context.
        PropertyContext context = request.getContext();
        return mapPropertyContext(context, request);
    }
    
    /**
     * Add information from the given application process request to the property context.
     * @param context The property context to map out.
     * @param request The application process request to map out.
     * @return The property context.
     */
    public PropertyContext mapPropertyContext(PropertyContext context,
            ApplicationProcessRequest request) {
        
        // The application flow adds no component, resource or version mappings; instead each
        // readable component's environment sheet is mapped under "environment/<component name>".
        final PropSheet contextProperties = context.getPropSheet();
        
        addSystemProperties(context);
        addApplicationProperties(context, contextProperties, request.getApplication());
        addEnvironmentProperties(context, contextProperties, request.getEnvironment());
        // Pulls the application and environment off the request and maps per-component environment
        // sheets.
        addEnvironmentComponentProperties(request, context);
        
        Snapshot snapshot = request.getSnapshot();
        if (snapshot != null) {
            // Snapshot properties are only added when the request runs against a snapshot.
            addSnapshotProperties(context, contextProperties, snapshot);
        }

        final ApplicationProcess applicationProcess = request.getApplicationProcess();
        addApplicationProcessProperties(contextProperties, applicationProcess);
        
        addRequestProperties(contextProperties, request);
        
        if (snapshot != null) {
            // Filtering comes after all mappings are registered so every handle can be pinned to
            // the snapshot's version.
            filterPropertyContextForSnapshot(context, snapshot);
        }

        return context;
    }
    
    /**
     * Fake creation of a property context for the application process. Used for autocomplete.
     * 
     * @param process the application process
     * @return the fake property context
     */
    public PropertyContext mapPropertyContextForApplicationProcessAutocomplete(
            ApplicationProcess process) {
        
        // Create a property context.
        final PropertyContext context = PropertyContext.create();
        
        final PropSheet contextProperties = context.getPropSheet();
        
        // Add system properties.
        addSystemProperties(context);
        
        // A process owned by an application template has no application; the template is used and
        // then must be non-null.
        final Application application = process.getApplication();
        if (application != null) {
            addApplicationProperties(context, contextProperties, application);
        }
        else {
            // The template case writes only application.id and application.name and registers no
            // "application" mapping.
            addApplicationTemplateProperties(context, contextProperties, process.getApplicationTemplate());
        }
            
        // Add ApplicationProcess properties.
        addApplicationProcessProperties(contextProperties, process);
        
        // Process property defaults are written under their bare names.
        mapPropSheetDef(contextProperties, process.getPropSheetDef(), "");
        
        addRequestPropertiesEmpty(contextProperties);
        
        return context;
    }
    
    /**
     * Fake creation of a property context for the generic process. Used for autocomplete.
     * 
     * @param process the generic process
     * @return the fake property context
     */
    public PropertyContext mapPropertyContextForGenericProcessAutocomplete(PersistentProcess process) {
        // Create a property context. 
        final PropertyContext context = PropertyContext.create();
        
        // A generic process has no application, environment or component, so only system, process
        // and empty request values are added.
        final PropSheet contextProperties = context.getPropSheet();
        
        // Add system properties. 
        addSystemProperties(context);
        
        // Writes process.id and process.name from the persistent process.
        addGenericProcessProperties(contextProperties, process);
        
        mapPropSheetDef(contextProperties, process.getPropSheetDef(), "");
        
        addRequestPropertiesEmpty(contextProperties);
        
        return context;
    }
    
    /**
     * Add information from the given external Approval request and its propSheets to 
     * the property context.
     * @param context the property context to add to.
     * @param eap request whose context properties need to be added. 
     * @return the property context.
     */
    public PropertyContext mapPropertyContextFromExternalApproval(
            PropertyContext context, ProcessRequest eap) {
        
        PropSheet contextProperties = context.getPropSheet();
        // Copies every value from the approval request's context into this context under the
        // "externalApproval/" prefix.
        addExternalApprovalOutputProperties(contextProperties, eap.getContext());

        return context;
    }
  
    /**
     * Add information from the given properties to the property context. Used for providing
     * context for a server-side child process.
     * @param childContext the child's context to map out
     * @param application
     * @param environment
     * @param component
     * @param version
     * @param resource
     */
    public void mapChildPropertyContext(PropertyContext childContext, 
            Application application, Environment environment, Component component, 
            Version version, Resource resource, Agent agent) {
        
        // Writes go into the child's own sheet; the parent's context is not touched here.
        final PropSheet childPropSheet = childContext.getPropSheet();

        // A component takes precedence; the application branch is used only when there is no
        // component.
        if (component != null) {
            addApplicationProperties(childContext, childPropSheet, application);
            addEnvironmentAndComponentProperties(childContext, childPropSheet, environment, component);

            // Deployed-version data is added only when a version is given, and then the resource
            // must be non-null.
            if (version != null) {
                addVersionProperties(childContext, childPropSheet, version, "version");
                addDeployedVersionProperties(childContext, childPropSheet, resource, component);
            }
        }
        else if (application != null) {
            addApplicationProperties(childContext, childPropSheet, application);
            addEnvironmentProperties(childContext, childPropSheet, environment);
            addEnvironmentComponentProperties(childContext, application, environment); 
        }
        
        // System, resource and agent values are added in both branches, so the resource must
        // always be non-null.
        addSystemProperties(childContext);
        addResourceAndAgentProperties(childContext, resource, agent);
    }
    
    private void addExternalApprovalOutputProperties(
            PropSheet contextProperties, PropertyContext eapContext) {
        
        for (PropValue pv : eapContext.getPropSheet().getPropValueList()) {
            // A value named "status" in the approval context is written as
            // "externalApproval/status".
            final String name = String.format("externalApproval/%s", pv.getName());
            String val = pv.getValue();
            // The secure flag is preserved so secret approval outputs stay secure after the copy.
            if(pv.isSecure()) {
                contextProperties.setSecurePropValue(name, val);
            }
            else {                
                contextProperties.setPropValue(name, val);
            }
        }
    }

    /**
     * @param request
     * @param contextProperties
     */
    private void addRequestProperties(PropSheet contextProperties, ProcessRequestBase request) {
        // The request and its user are dereferenced, so both must be non-null; the user id is
        // written as returned, while the request id is converted to a string.
        contextProperties.setPropValue("request.id",
                request.getId().toString());
        
        contextProperties.setPropValue("request.user.id", 
                request.getUser().getId());
        
        contextProperties.setPropValue("request.user.name", 
                request.getUser().getName());
        
        contextProperties.setPropValue("request.user.displayName", 
        		request.getUser().getDisplayName());
        
        // finalStatus starts as INITIALIZED for every request mapped here.
        contextProperties.setPropValue("finalStatus", ExecutionStatus.INITIALIZED.toString());
    }

    /**
     * Public variant for a plain ProcessRequest; it writes the same five values through the
     * context's sheet.
     */
    public void addRequestProperties(PropertyContext context, ProcessRequest request) {
        context.getPropSheet().setPropValue("request.id",
                request.getId().toString());
        
        context.getPropSheet().setPropValue("request.user.id", 
                request.getUser().getId());
        
        context.getPropSheet().setPropValue("request.user.name", 
                request.getUser().getName());
        
        context.getPropSheet().setPropValue("request.user.displayName", 
                request.getUser().getDisplayName());
        
        context.getPropSheet().setPropValue("finalStatus", ExecutionStatus.INITIALIZED.toString());
    }
    
    /**
     * Add empty request props.
     * @param contextProperties
     */
    public void addRequestPropertiesEmpty(PropSheet contextProperties) {
        // Only the four request names are written as empty strings; finalStatus is not set here.
        contextProperties.setPropValue("request.id", "");
        contextProperties.setPropValue("request.user.id", "");
        contextProperties.setPropValue("request.user.name", "");
        contextProperties.setPropValue("request.user.displayName", "");  
    }
    

    /**
     * Add information about the component to the property context.
     * @param context The property context to map out.
     * @param component The component to map out.
     */
    private void addComponentProperties(PropertyContext context, 
            PropSheet contextProperties, Component component) {
        
        // Add component propsheet mappings.
        context.addMapping("component", component.getCustomPropSheet());
        
        // The custom sheet is registered before the template sheet under the same "component"
        // prefix.
        context.addMapping("component", component.getTemplatePropSheet());
        
        // Each sheet of the component's group is also reachable under "component/<sheet name>".
        final Set<PropSheet> componentPropSheets = component.getPropSheetGroup().getPropSheetSet();
        
        for (PropSheet propSheet : componentPropSheets) {
            context.addMapping("component/" + propSheet.getName(), propSheet);
        }
        
        // Add component template source config.
        final ComponentTemplate template = component.getComponentTemplate();
        
        // The template's source-configuration sheet is added only when both the template and that
        // sheet exist.
        if (template != null) {
            final PropSheet templateSourcePropSheet = template.getSourceConfigPropSheet();
            if (templateSourcePropSheet != null) {
                context.addMapping("component/" + templateSourcePropSheet.getName(), 
                                   templateSourcePropSheet);
            }
        }

        // Add component properties.
        contextProperties.setPropValue("component.id", component.getId().toString());
        contextProperties.setPropValue("component.name", component.getName());
    }
    
    /**
     * Used only by component process autocomplete when the process has a template but no
     * component.
     */
    private void addComponentTemplateProperties(PropertyContext context, 
            PropSheet contextProperties, ComponentTemplate componentTemplate) {
        
        // Add component propsheet mappings.
        context.addMapping("component", componentTemplate.getPropSheet());
               
        // Add without expanding variables b/c the value isn't known yet.
        contextProperties.setPropValue("component.id", componentTemplate.getId().toString());
        // The template's id and name are stored as component.id and component.name so autocomplete
        // shows those names.
        contextProperties.setPropValue("component.name", componentTemplate.getName());
    }

    private void addEnvironmentAndComponentProperties(PropertyContext context,
            PropSheet contextProperties, Environment environment, Component component) {

        // The environment's sheet for this component is fetched before the branch so both orders
        // register the same object.
        final PropSheet environmentProperties = environment.getPropertiesForComponent(component);
        // The switch decides registration order: when set, the environment's own sheets come first
        // and the per-component sheet after them; otherwise the per-component sheet is registered
        // before the environment's own sheets.
        if (SystemConfiguration.getInstance().shouldEnvCompPropsOverrideEnvProps()) {
            addEnvironmentProperties(context, contextProperties, environment);
            context.addMapping("environment", environmentProperties);
            addComponentProperties(context, contextProperties, component);
        }
        else {
            addComponentProperties(context, contextProperties, component);
            context.addMapping("environment", environmentProperties);
            addEnvironmentProperties(context, contextProperties, environment);
        }
    }
    
    /**
     * Add system level properties and system level property sets to the property context.
     * @param context The property context to map out.
     */
    public void addSystemProperties(PropertyContext context) {
        
        // The system sheet is mapped under "system" on every call.
        final PropSheet contextProperties = context.getPropSheet();
        context.addMapping("system", getSystemPropertyFactory().getSystemPropSheet());
        
        final UDeployServer server = getUDeployServer();
        // server.url is written only when a server instance exists.
        if (server != null) {
            String webUrl = SystemConfiguration.getInstance().getExternalURL();
            // Trailing slashes are removed, so "abc/" or "abc//" becomes "abc"; a null external
            // URL would fail here.
            webUrl = webUrl.replaceAll("/+$", "");
            contextProperties.setPropValue("server.url", webUrl);
        }
    }
    
    /**
     * Protected so a subclass can supply a different server instance.
     */
    protected UDeployServer getUDeployServer() {
        return UDeployServer.getInstance();
    }
    
    /**
     * Protected so a subclass can supply a different system property factory.
     */
    protected SystemPropertyFactory getSystemPropertyFactory() {
        return FactoryLookup.getSystemPropertyFactory();
    }

    public void addDeployedVersionProperties(PropertyContext context,
            PropSheet contextProperties, Resource resource, Component component) {

        // Fetches this resource's inventory entries for the component; both the resource and the
        // component must be non-null.
        List<ResourceInventoryEntry> entries = deployInventoryFactory
                .getResourceEntriesForResourceAndComponent(resource.getId(),
                                                           component.getId(), true);

        // Reverses the entries' natural ordering, so the first non-deleted entry in the list is
        // taken as current and the entry directly after it as previous.
        Collections.sort(entries, Collections.reverseOrder());
        Version currentVersion = null;
        Version previousVersion = null;

        Optional<ResourceInventoryEntry> firstNonDeleted = entries.stream()
                .filter(entry -> !entry.isDeleted()).findFirst();
        // Example: after sorting [A deleted, B, C], B is current and C is previous; with only [B]
        // there is no previous; if every entry is deleted, nothing is added.
        if (firstNonDeleted.isPresent()) {
            ResourceInventoryEntry currentEntry = firstNonDeleted.get();
            currentVersion = FactoryLookup.getVersionFactory()
                    .getVersionForId(currentEntry.getVersionUuid());

            // The previous entry is whatever follows the current one, whether or not it is marked
            // deleted.
            int nextIndex = entries.indexOf(currentEntry) + 1;
            if (nextIndex < entries.size()) {
                ResourceInventoryEntry previousEntry = entries.get(nextIndex);
                // Only a failure to load the previous version is caught and logged at debug level;
                // a failure loading the current version is not caught.
                try {
                    previousVersion = FactoryLookup.getVersionFactory()
                            .getVersionForId(previousEntry.getVersionUuid());
                }
                catch (IllegalArgumentException e) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Failed to load version with id %s referenced in ResourceInventoryEntry with id %s",
                                previousEntry.getVersionId(), previousEntry.getId()));
                    }
                }
            }
        }

        // previous is only added if current is set
        if (currentVersion != null) {
            addVersionProperties(context, contextProperties, currentVersion, "currentVersion");
            if (previousVersion != null) {
                addVersionProperties(context, contextProperties, previousVersion, "previousVersion");
            }
        }
    }

    /**
     * Add information about the resource, agent, and resource property sets to the property context.
     * @param context The property context to map out.
     * @param resource The resource to map out.
     * @param agent The agent to map out. Can be null.
     */

    public void addResourceAndAgentProperties(PropertyContext context,
            Resource resource, Agent agent) {

        // Walks from the resource's parent up to the root, collecting each ancestor's prop sheets.
        Resource parent = resource;
        List<PropSheet> parentPropSheets = new ArrayList<PropSheet>();
        // Within one ancestor the "custom" sheet is appended after its other sheets, so after the
        // reversal it comes before them.
        while ((parent = parent.getParent()) != null) {
            PropSheet custPropSheet = null;
            for (PropSheet ps : parent.getPropSheetGroup().getPropSheetSet()) {
                if (StringUtils.equals("custom", ps.getName())) {
                    custPropSheet = ps;
                }
                else {
                    parentPropSheets.add(ps);
                }
            }
            if (custPropSheet != null) {
                parentPropSheets.add(custPropSheet);
            }
        }
        
        // Example: parent P1 with sheets s1 and custom1, and root P2 with s2 and custom2, collect
        // as [s1, custom1, s2, custom2] and reverse to [custom2, s2, custom1, s1], so the root is
        // registered first.
        Collections.reverse(parentPropSheets);

        for (PropSheet propSheet : parentPropSheets) {
            context.addMapping("resource", propSheet);
            // Each ancestor sheet is reachable both under "resource" and under "resource/<sheet
            // name>".
            context.addMapping("resource/" + propSheet.getName(), propSheet);
        }
        
        final PropSheet contextProperties = context.getPropSheet();
        
        // The agent's working directory is used as a literal fallback only when the resource's own
        // sheet has no work.dir and an agent is present.
        if (resource.getPropSheet().getPropValue("work.dir") == null
                && agent != null) {
            contextProperties.setPropValue("resource/work.dir",
                    agent.getWorkingDirectory());
            contextProperties.setPropValue("resource/system/work.dir",
                    agent.getWorkingDirectory());
        }
        
        // The resource's own sheet is registered after all ancestor sheets under "resource".
        context.addMapping("resource", resource.getPropSheet());

        // add all resource prop sheets
        final Set<PropSheet> resourcePropSheets = resource.getPropSheetGroup().getPropSheetSet();
        // The resource's grouped sheets follow, each also under "resource/<sheet name>".
        for (PropSheet propSheet : resourcePropSheets) {
            context.addMapping("resource", propSheet);
            context.addMapping("resource/" + propSheet.getName(), propSheet);
        }
        
        // Add resource properties.
        contextProperties.setPropValue("resource.id",   resource.getId().toString());
        contextProperties.setPropValue("resource.name", resource.getName());
        contextProperties.setPropValue("resource.path", resource.getPath());
        contextProperties.setPropValue("resource.parent.path", resource.getParentPath());
        final ResourceRole role = resource.getRole();
        // A resource without a role gets no resource.role.* values.
        if (role != null) {
            contextProperties.setPropValue("resource.role.name", role.getName());
            contextProperties.setPropValue("resource.role.id", role.getId().toString());
        }
        

        // Agent values are added last and are skipped when the agent is null.
        addAgentProperties(context, contextProperties, agent);
    }
    
    /**
     * With a null agent nothing is written and no mappings are added.
     */
    public void addAgentProperties(PropertyContext context, PropSheet contextProperties, Agent agent) {
        // Add agent properties.
        if (agent != null) {
            contextProperties.setPropValue("agent.id",   agent.getId().toString());
            contextProperties.setPropValue("agent.name", agent.getName());
            contextProperties.setPropValue("agent/work.dir", agent.getWorkingDirectory());

            // The agent registers its own mappings on the context; which mappings those are is
            // decided by the agent.
            agent.addPropertyContextMappings(context);
        }
    }

    /**
     * Add information about the version to the property context.
     *
     * @param context
     *            The property context to map out.
     * @param contextProperties
     *            The property sheet associated with the property context.
     * @param version
     *            The version to map out.
     * @param prefix
     *            The prefix to use when adding to the property context.
     */
    private void addVersionProperties(PropertyContext context,
            PropSheet contextProperties, Version version, String prefix) {
        
        // Every sheet in the version's group is mapped under the given prefix.
        final Set<PropSheet> versionPropSheets =
            version.getPropSheetGroup().getPropSheetSet();
        
        for (PropSheet propSheet : versionPropSheets) {
            // A named sheet "x" with prefix "currentVersion" maps to "currentVersion/x".
            if (propSheet.getName() != null) {
                context.addMapping(prefix + "/" + propSheet.getName(), propSheet);
            }
            else {
                // handle the custom property sheet, which doesn't have a name
                context.addMapping(prefix, propSheet);
            }
        }
        
        contextProperties.setPropValue(prefix + ".id", version.getId().toString());
        contextProperties.setPropValue(prefix + ".name", version.getName());
        contextProperties.setPropValue(prefix + ".description", version.getDescription());
        // The version type is written in lower case, for example an enum value FULL becomes
        // "full".
        contextProperties.setPropValue(prefix + ".type", version.getType().toString().toLowerCase());
    }
    
    /**
     * Add information about the snapshot to the property context.
     *
     * @param context
     *            The property context to map out.
     * @param contextProperties
     *            The property sheet associated with the property context.
     * @param snapshot
     *            The snapshot to map out
     */
    private void addSnapshotProperties(PropertyContext context, 
            PropSheet contextProperties, Snapshot snapshot) {
        
        // The snapshot's sheet is reachable under "snapshot".
        context.addMapping("snapshot", snapshot.getPropSheet()); 
        
        contextProperties.setPropValue("snapshot.id", snapshot.getId().toString());
        contextProperties.setPropValue("snapshot.name", snapshot.getName());

    }

    private void addEnvironmentProperties(PropertyContext context,
            PropSheet contextProperties, Environment environment) {

        // The environment sheet is registered before the environment template sheet under the same
        // prefix.
        context.addMapping("environment", environment.getPropSheet());
        context.addMapping("environment", environment.getTemplatePropSheet());

        contextProperties.setPropValue("environment.id", environment.getId().toString());
        contextProperties.setPropValue("environment.name", environment.getName());
    }
    
    private void addApplicationProperties(PropertyContext context,
            PropSheet contextProperties, Application application) {
        
        // The application sheet is registered before the application template sheet under the same
        // prefix.
        context.addMapping("application", application.getPropSheet());
        context.addMapping("application", application.getTemplatePropSheet());

        contextProperties.setPropValue("application.id", application.getId().toString());
        contextProperties.setPropValue("application.name", application.getName());
    }

    private void addApplicationTemplateProperties(PropertyContext context,
            PropSheet contextProperties, ApplicationTemplate appTemplate) {
        
        // Only the template's id and name are written; no sheet is mapped.
        contextProperties.setPropValue("application.id", appTemplate.getId().toString());
        contextProperties.setPropValue("application.name", appTemplate.getName());
    }
    
    private void addComponentProcessProperties(PropSheet contextProperties, 
            ComponentProcess componentProcess) {
        // The process's default working directory is written as a literal value, not a mapping.
        contextProperties.setPropValue("componentProcess.defaultWorkDir", 
                componentProcess.getDefaultWorkingDir());

        contextProperties.setPropValue("componentProcess.id", componentProcess.getId().toString());
        contextProperties.setPropValue("componentProcess.name", componentProcess.getName());
    }

    private void addApplicationProcessProperties(PropSheet contextProperties, 
            ApplicationProcess applicationProcess) {
        
        // The process id is converted to a string; the process must be non-null.
        contextProperties.setPropValue("applicationProcess.id", 
                applicationProcess.getId().toString());
        contextProperties.setPropValue("applicationProcess.name", 
                applicationProcess.getName());
    }

    public void addGenericProcessProperties(PropSheet contextProperties, 
            PersistentProcess genericProcess) {
        
        // Used for generic processes that belong to no application or component.
        contextProperties.setPropValue("process.id", 
                genericProcess.getId().toString());
        contextProperties.setPropValue("process.name", 
                genericProcess.getName());
    }

    /**
     * Grabs the environment components for the request
     * @param request
     * @param context
     */
    private void addEnvironmentComponentProperties(ApplicationProcessRequest request,
            PropertyContext context) { 
        // Reads the application and environment from the request and delegates to the shared
        // overload.
        final Application application = request.getApplication();
        final Environment environment = request.getEnvironment();
        addEnvironmentComponentProperties(context, application, environment);
    }
    
    /**
     * Grabs all the environment components.  This can be done in two scenarios, one for the
     * application process, or one with the composite process
     *
     */
    private void addEnvironmentComponentProperties(PropertyContext context, Application application, Environment environment) {
        // Components the caller cannot read are skipped; the application and environment must be
        // non-null.
        for (Component component: application.getComponentList()) {
            if (component.hasRead()) {
                // A readable component named "db" yields the mapping "environment/db" for that
                // environment's per-component sheet.
                context.addMapping("environment/" + component.getName(),
                        environment.getPropertiesForComponent(component));
            }
        }
    }
    
    /**
     * Sets the resolver to the SnapshotPropSheetDefAndTemplateResolver and checks to see if
     * any PropSheetHandles need to be adjusted for the Snapshot.
     * @param context
     * @param snapshot
     */
    private void filterPropertyContextForSnapshot(PropertyContext context,
            ReadableSnapshot snapshot) {
        
        // The snapshot-aware resolver replaces the context's definition and template resolver
        // before handles are adjusted.
        context.setPropSheetDefAndTemplateresolver(new SnapshotPropSheetDefAndTemplateResolver(snapshot));
        
        //check if any index are not the same as the snapshot and adjust
        for (PropertyContextGroupMapping mapping : context.getPropSheetMappings()) {
            Handle propSheetHandle = mapping.getPropSheetHandle();
            if (propSheetHandle != null) {                
                String path = propSheetHandle.getPath();
                // A result of -1 leaves the handle unchanged; any other value replaces it with a
                // handle to the same path at that configuration version.
                Integer persistentVersion = snapshot.getConfigurationVersionForPath(path);
                if (persistentVersion != -1) {
                    mapping.setPropSheetHandle(new Handle(path, persistentVersion));
                }
            }
        }
    }
        
    /**************************************************************************
     * Add any PropValues to the cached Map that were added in the current 
     * ExecutionContext. Main processes keep the property context properties
     * in a Map that is stored in the ExecutionContext. Child processes build and use
     * only the subset of properties they need. Thus, child processes must add
     * any property values that are changed or created in their execution tree
     * to the Map stored in the root ExecutionContext
     */
    public void addPropertiesToCachedMap(ExecutionContextState executionContext, 
            PropertyContext childContext, String prefix) {
        
        // Get the root of the ExecutionContext that was passed to us
        final ExecutionContextState rootContext = executionContext.getRootExecutionContext();

        // Get the property context information out of the ExecutionContext
        PropertyContext childPC = getPropertyContext(rootContext);
        
        // Create new maps as we are going to change them in this method
        SecurePropMap existingResolutionMap = new SecurePropMap(childPC.getPropertyResolutionMap());
        // Both collections are copied before being changed, and the copies are stored back at the
        // end.
        SecurePropSet existingSecureValues = new SecurePropSet(childPC.getSecureValues());
        
        // Change the existing properties or add new ones to the Maps
        for (final PropValue propertyEntry : childContext.getPropSheet().getPropValueList()) {
            final String propertyName = propertyEntry.getName();
            final String propertyValue = propertyEntry.getValue();
            final boolean secure = propertyEntry.isSecure();
            
            // With prefix "step" and a property "out", the value is stored under both "step/out"
            // and "out".
            if (prefix != null) {
                String prefixedName = prefix + "/" + propertyName;
                existingResolutionMap.put(prefixedName, propertyValue, secure);
            }
            existingResolutionMap.put(propertyName, propertyValue, secure);
            
            if (secure) {
                // For a secure property, the value resolved through the child context is added to
                // the secure set rather than the raw value.
                existingSecureValues.add(childContext.getResolvedProperty(propertyValue, true));
            }
        }
        
        // Fresh copies are stored, replacing the root context's cached map and set, so later
        // getPropertyContext calls merge against the updated values.
        rootContext.setRuntimeDataEntry(PROPERTY_RESOLUTION_MAP, new SecurePropMap(existingResolutionMap)); 
        rootContext.setRuntimeDataEntry(SECURE_VALUE_SET, new SecurePropSet(existingSecureValues)); 
    }


    
  /**
    * Get the PropertyContext for the current ExecutionContext. This properly
    * handles both the main processes and the child processes, and returns
    * a PropertyContext built from the cached Map and Set within the
    * root ExecutionContext.
    */
    public PropertyContext getPropertyContext(ExecutionContextState executionContext) {
        // Get context Id from the runtime properties of the ExecutionContext
        String contextIdString = executionContext.getRuntimeProperty("property.context.id");
        // The context id is read from the execution context's runtime property and used to load
        // the persisted context.
        UUID contextId = UUIDUtil.fromString(contextIdString); 

        // Get propsheet properties from database.  This is the main processes 
        // send the entire property set, and the child process sends a subset. 
        // This can be considered the "parent" and the merged map the "child"
        PropertyContext persistedContext = getPropertyContextFactory().getPropertyContext(contextId);

        // See if a Map is already cached
        final ExecutionContextState rootContext = executionContext.getRootExecutionContext();
        // The cache lives on the root execution context, so every child in the tree shares one map
        // and one set.
        SecurePropMap propertyResolutionMap = 
                (SecurePropMap)rootContext.getRuntimeDataEntry(PROPERTY_RESOLUTION_MAP);
        SecurePropSet secureValueSet = 
                (SecurePropSet)rootContext.getRuntimeDataEntry(SECURE_VALUE_SET);
    
        PropertyContext propertyContext = null;
        // On the first call the persisted context is returned as is, and copies of its resolution
        // map and secure values are cached.
        if (propertyResolutionMap == null) {
            // No cached map. Cache a map and set built from the persisted property context
            // and use the persisted property context as the one for this ExecutionContext.
            propertyContext = persistedContext;
            rootContext.setRuntimeDataEntry(PROPERTY_RESOLUTION_MAP, 
                    new SecurePropMap(propertyContext.getPropertyResolutionMap())); 
            rootContext.setRuntimeDataEntry(SECURE_VALUE_SET, 
                new SecurePropSet(propertyContext.getSecureValues())); 
        }
        else {
            // The Map and Set are already cached. Create new maps so we can add the
            // properties from the persisted PropertyContext
            secureValueSet = new SecurePropSet(secureValueSet);
            // The cached objects are copied so the merge does not change what is stored on the
            // root context.
            propertyResolutionMap = new SecurePropMap(propertyResolutionMap);

            // Merge the property sheet to cached map and set
            PropSheet persistedPropSheet = persistedContext.getPropSheet(); 
            // Only direct values of the persisted sheet are merged, and they are written over
            // cached entries with the same name.
            for (PropValue propValue : persistedPropSheet.getDirectPropValueList()) {
                String name = propValue.getName();
                String value = propValue.getValue();
                boolean secure = propValue.isSecure();
                if (secure) {
                    // Secure persisted values are added to the secure set before the map entry is
                    // written.
                    secureValueSet.add(propValue.getValue());
                }

                propertyResolutionMap.put(name, value, secure); 
            }
              
            // Create a new PropertyContext using the merged information of cached map 
            // and current propsheet, and use it
            propertyContext = PropertyContext.createPropertyContextFromCache(contextId, propertyResolutionMap, 
                    secureValueSet); 

            // Sets values from the persisted PropertySheet onto the new PC created in the 
            // prior step. Depending upon the result of the execution, more properties may
            // have been added 
            propertyContext.getPropSheet().setPropValues(persistedPropSheet);
            
        }
        // Returns either the persisted context or one rebuilt from the merged cache with the
        // persisted values set on its sheet.
        return propertyContext;
    }
    
    private PropertyContextFactory getPropertyContextFactory() {
        return FactoryLookup.getPropertyContextFactory();
    }
    
    public JSONObject resolveJsonObject(JSONObject source, PropertyContext context) throws JSONException {

        // Builds a new object; the source is not changed.
        JSONObject result = new JSONObject();
        for (Iterator<?> sourceKeys = source.keys(); sourceKeys.hasNext();) {
            String key = (String) sourceKeys.next();
            JSONObject keyJsonObject = JSONUtilities.getJsonObjectFromJsonObject(source, key);
            JSONArray keyJsonArray = JSONUtilities.getJsonArrayFromJsonObject(source, key);
            // All three lookups are made for every key; the object check wins, then the array
            // check, and anything else is treated as a string.
            String value = JSONUtilities.getStringFromJsonObject(source, key);

            if (keyJsonObject != null) {
                result.put(key, resolveJsonObject(keyJsonObject, context));
            }
            else if (keyJsonArray != null) {
                result.put(key, resolveJsonArray(keyJsonArray, context));
            }
            else {
                // A leaf value is resolved through the context before it is stored under the same
                // key.
                result.put(key, context.getResolvedProperty(value));
            }
        }

        return result;
    }

    public JSONArray resolveJsonArray(JSONArray source, PropertyContext context) throws JSONException {

        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            // Each array element must be a JSON object; getJSONObject throws JSONException for any
            // other element.
            JSONObject sourceJsonObject = source.getJSONObject(i);
            JSONObject resolvedJsonObject = resolveJsonObject(sourceJsonObject, context);
            result.put(resolvedJsonObject);
        }

        return result;
    }

    public void resolvePropSheetDef(PropSheetDef psd, PropertyContext context) {
        // A null definition sheet is ignored.
        if (psd == null) {
            return;
        }
        // Only direct definitions are resolved, and each one is changed in place.
        for (PropDef pd : psd.getDirectPropDefList()) {
            resolvePropDef(pd, context);
        }
    }
    
    private void resolvePropDef(PropDef pd, PropertyContext context) {
        // The default value is replaced by its resolved form.
        String unsecuredDefaultValue = pd.getDefaultValue();
        pd.setDefaultValue(context.getResolvedProperty(unsecuredDefaultValue));
        List<PropDefAllowedValue> allowedValues = pd.getAllowedValues();
        for (PropDefAllowedValue pdav : allowedValues) {
            String allowedVal = pdav.getValue();
            String resolvedVal = context.getResolvedProperty(allowedVal);
            String allowedLabel = pdav.getLabel();
            String resolvedLabel = allowedLabel;
            // The label is resolved only when it is identical to the raw value; otherwise the
            // original label is kept.
            if (StringUtils.equals(allowedVal, allowedLabel)) {
                resolvedLabel = resolvedVal;
            }

            // The old entry is removed and one or more new entries take its place.
            pd.removeAllowedValue(pdav);

            // When the label equals the resolved value, the resolved text is split on commas, so
            // "a, b ,c" becomes three entries a, b and c, each with label equal to value.
            List<String> splitAllowedValues = splitAllowedValues(resolvedLabel, resolvedVal);
            if (splitAllowedValues != null) {
                for (String val : splitAllowedValues) {
                    pd.addAllowedValue(val, val);
                }
            }
            else {
                // Without a split, the new entry keeps the resolved value and the label.
                pd.addAllowedValue(resolvedVal, resolvedLabel);
            }
        }
    }

    /**
     * Split comma separated allowed values if the label and value are equal. Otherwise, return null
     * @param label
     * @param value
     * @return List of split allowed values or null if the label and value are not equal
     */
    List<String> splitAllowedValues(String label, String value) {
        List<String> result = null;
        // Splitting happens only when label and value are equal; otherwise null is returned and
        // the caller keeps a single entry.
        if (StringUtils.equals(label, value)) {
            // Example: " a , b " is trimmed to "a , b" and split into "a" and "b", because the
            // pattern absorbs whitespace around each comma.
            String[] values = value.trim().split("\\s*,\\s*");
            // The array is copied into an ArrayList, so the returned list can be changed by the
            // caller.
            result = new ArrayList<String>(Arrays.asList(values));
        }

        return result;
    }
}

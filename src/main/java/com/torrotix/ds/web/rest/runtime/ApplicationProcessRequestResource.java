/*
 * Serves REST endpoints under /deploy/applicationProcessRequest that read, filter, edit, repeat
 * and revoke approval on application process requests and turn them into JSON. Single requests
 * arrive through ApplicationProcessRequestParam, are checked with assertRead or assertExecute, and
 * are rendered through the inherited toJSON, which calls the basic, linked and extended builders
 * below. The history table goes through a UsernameAwareTableFilter whose Hibernate criteria are
 * narrowed by an environment-id subquery. Inventory, property and version views walk the request's
 * resource inventory changes, property contexts and version mappings. The configuration-change
 * view compares resolved properties between a new, unsaved component request and the resource's
 * earlier one.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.security.UsernameAwareTableFilter;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentVersionKey;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionMapping;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequestSpec;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequestSpecBuilder;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestStatus;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextGroupMapping;
import com.torrotix.ds.subsys.process.request.ApplicationProcessRequestFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.param.deploy.ApplicationProcessRequestParam;
import com.torrotix.ds.web.rest.approval.ApprovalResource;
import com.torrotix.ds.web.rest.calendar.CalendarEntryResource;
import com.torrotix.ds.web.rest.config.ComponentProcessResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.EnvironmentPropSheetResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.rest.workflow.WorkflowTraceResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

@Path("/deploy/applicationProcessRequest")
public class ApplicationProcessRequestResource
    extends AbstractResource<ApplicationProcessRequest> {
    /**
     * Shared by all instances; used only to log trace-loading failures and the switch to the
     * optimized history fetch.
     */
    private static final Logger log = Logger.getLogger(ApplicationProcessRequestResource.class);

    /**
     * Injected by JAX-RS for container-managed instances; the table endpoint takes its own UriInfo
     * parameter and does not read this field.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Builds a fresh instance on every call rather than returning a shared one, so the injected
     * uriInfo field is not set on instances made here.
     */
    public static ApplicationProcessRequestResource getInstance() {
        return new ApplicationProcessRequestResource();
    }

    private ApplicationProcessRequestFactory getApplicationProcessrRequestFactory() {
        return FactoryLookup.getApplicationProcessRequestFactory();
    }

    @Override
    protected JSONObject getBasicJSON(ApplicationProcessRequest target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", target.getId());
        result.put("submittedTime", target.getSubmittedTime());
        result.put("traceId", target.getTraceId());

        SecurityUser user = target.getUser();
        if (user != null) {
            String username;
            try {
                // The user reference can point at a row that no longer exists, and Hibernate
                // throws ObjectNotFoundException when it is loaded lazily; a translated
                // placeholder name is shown in that case.
                username = user.getDisplayName();
            }
            catch (ObjectNotFoundException e) {
                username = TranslateUtil.i18n("Deleted User");
            }
            result.put("userName", username);
        }
        result.put("onlyChanged", target.isOnlyChanged());
        result.put("description", target.getDescription());

        // Workflow metadata exists only once a workflow has been created for the request, so its
        // presence picks between the live run state and the calendar-derived status.
        if (target.getWorkflowMetadata() != null) {
            result.put("startTime", target.getWorkflowMetadata().getStartTime());
            result.put("result", target.getWorkflowMetadata().getResult());
            result.put("state", target.getWorkflowMetadata().getStatus());
            result.put("paused", target.getWorkflowMetadata().isPaused());
            result.put("endTime", target.getWorkflowMetadata().getEndTime());
            result.put("duration", target.getWorkflowMetadata().getDuration());
            result.put("warningCount", target.getWorkflowMetadata().getWarningCount());
        }
        else {
            result.put("result", target.getResult());
            // The key here is "status", while the metadata branch writes "state"; clients must
            // read whichever key is present.
            result.put("status", getApplicationProcessRequestStatus(target));
        }

        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(ApplicationProcessRequest target) throws Exception {
        JSONObject result = new JSONObject();

        Application application = target.getApplication();
        JSONObject appJson = new JSONObject()
            .put("id", application.getId())
            .put("name", application.getName());
        result.put("application", appJson);

        // ensure that the user can see the application process name
        SecurityUser user = UserLookup.getUser();
        try {
            // The caller may lack read access to the application process while still being allowed
            // to see the request, so the process is loaded as the system user; the finally block
            // always puts the original user back, even when the lookup or JSON building throws.
            UserLookup.setUser(UserLookup.getSystemUser());
            ApplicationProcess applicationProcess = target.getApplicationProcess();
            JSONObject appProcJson = new JSONObject()
                .put("id", applicationProcess.getId())
                .put("name", applicationProcess.getName())
                .put("version", applicationProcess.getPersistenceData().getRelativeVersion());
            result.put("applicationProcess", appProcJson);
        }
        finally {
            UserLookup.setUser(user);
        }

        Environment environment = target.getEnvironment();
        JSONObject envJson = new JSONObject()
            .put("id", environment.getId())
            .put("name", environment.getName());
        result.put("environment", envJson);

        Snapshot snapshot = target.getSnapshot();
        if (snapshot != null) {
            JSONObject snapJson = new JSONObject()
                .put("id", snapshot.getId())
                .put("name", snapshot.getName())
                .put("versionsLocked", snapshot.isVersionsLocked())
                .put("configLocked", snapshot.isConfigLocked());
            result.put("snapshot", snapJson);
        }

        Approval approval = target.getApproval();
        if (approval != null) {
            result.put("approval", ApprovalResource
                .getInstance().toJSON(approval, JSONOutputType.BASIC, JSONOutputType.EXTENDED));
        }

        // The external approval process id is read from the environment, so it reflects the
        // environment's current setting, not a copy kept on the request.
        if (target.requireExternalApproval()) {
            JSONObject externalApprovalProcessJson = new JSONObject()
                .put("id", environment.getExternalApprovalProcessId());
            result.put("externalApprovalProcess", externalApprovalProcessJson);
        }

        // External approval metadata is present only after an external approval workflow has been
        // created, so the key may be missing even when requireExternalApproval is true.
        WorkflowMetadata meta = target.getExternalApprovalMetadata();
        if (meta != null) {
            JSONObject externalApprovalMetadataJson = new JSONObject()
                .put("traceId", meta.getWorkflowTraceId())
                .put("result", meta.getResult())
                .put("status", meta.getStatus())
                .put("warningCount", meta.getWarningCount())
                .put("paused", meta.isPaused());
            result.put("externalApprovalMetadata", externalApprovalMetadataJson);
        }

        CalendarEntry calendarEntry = target.getCalendarEntry();
        if (calendarEntry != null) {
            result.put("entry", CalendarEntryResource.getInstance().toJSON(calendarEntry));
        }

        return result;
    }

    /**
     * Branch order decides the result: an entry that has not fired is SCHEDULED whatever its
     * cancel flag; a fired entry is CANCELLED if it or the request result says so; a fired entry
     * with no workflow metadata yet is RUNNING; anything else is UNKNOWN. For example, fired, not
     * cancelled, result not CANCELED and no metadata gives RUNNING.
     */
    ApplicationProcessRequestStatus getApplicationProcessRequestStatus(ApplicationProcessRequest target) {
        CalendarEntry calendarEntry = target.getCalendarEntry();

        if (!calendarEntry.isFired()) {
            return ApplicationProcessRequestStatus.SCHEDULED;
        }
        else if (calendarEntry.isCancelled() || target.getResult() == ExecutionResult.CANCELED) {
            return ApplicationProcessRequestStatus.CANCELLED;
        }
        else if (calendarEntry.isFired() && target.getWorkflowMetadata() == null) {
            return ApplicationProcessRequestStatus.RUNNING;
        }

        return ApplicationProcessRequestStatus.UNKNOWN;
    }

    @Override
    protected JSONObject getExtendedJSON(ApplicationProcessRequest target) throws Exception {
        JSONObject result = new JSONObject();
        try {
            WorkflowTrace trace = target.getTrace();
            if (trace != null) {
                ActivityTrace rootActivityTrace = trace.getRoot();
                if (rootActivityTrace != null) {
                    result.put("rootTrace", WorkflowTraceResource.getInstance().toJSON(rootActivityTrace));
                }
            }
        }
        catch (RuntimeException rte) {
            log.error("Caught a runtime exception when trying to retrieve workflow for an Application Process Request.", rte);
        }
        catch (JSONException jex) {
            log.error("Caught a JSON exception when trying to retrieve workflow for an Application Process Request.", jex);
        }
        DeploymentRequest deploymentRequest = target.getDeploymentRequest();
        if (deploymentRequest != null) {
            result.put("deploymentRequestId", deploymentRequest.getId());
        }
        // Reads the "error" property from the request's own prop sheet; if it is absent the key is
        // written with whatever getPropValue returns.
        String error = target.getPropSheet().getPropValue("error");
        result.put("error", error);
        result.put("contextProperties", PropSheetResource.getInstance().getPropValues(target.getContext().getPropSheet()));
        result.put("canExecute", target.userCanExecute());

        return result;
    }

    @Override
    public ApplicationProcessRequest restore(Object id) {
        if (id instanceof UUID) {
            ApplicationProcessRequest result =
                getDeployRuntimeFactory().getApplicationProcessRequest((UUID) id);
            return result;
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }

    @GET
    @Path("/{applicationProcessRequestId}")
    @Produces("application/json")
    public JSONObject getApplicationProcessRequest(@PathParam("applicationProcessRequestId") ApplicationProcessRequestParam requestParam) throws Exception {
        ApplicationProcessRequest request = requestParam.getValue();
        JSONObject result = toJSON(request, JSONOutputType.ALL);
        request.assertRead();
        return result;
    }

    @GET
    @Path("/table")
    @Produces("application/json")
    public Response getApplicationProcessRequestsForTable(@Context HttpServletRequest request,
                                                          @Context final UriInfo uriInfo) throws Exception {
        DeployTableFilter<ApplicationProcessRequest> filter =
                new UsernameAwareTableFilter<ApplicationProcessRequest>(uriInfo, request, ApplicationProcessRequest.class);

        QueryFilter.Filter appIdFilter = filter.getFilter("application.id");
        QueryFilter.Filter envIdFilter = filter.getFilter("environment.id");
        QueryFilter.Filter depReqIdFilter = filter.getFilter("deploymentRequest.id");
        List<UUID> applicationIds = null;
        List<UUID> environmentIds = null;

        Criteria criteria = filter.createCriteria();
        DetachedCriteria envCriteria =
                FactoryLookup.getEnvironmentFactory().generateDetachedCriteria(Environment.class);
        // The subquery yields only environment ids, so it can be used with Subqueries.propertyIn
        // against the request's environment.id.
        envCriteria.setProjection(Projections.property("id"));

        // Rejects the call before any query runs; the wrapped IllegalArgumentException carries the
        // untranslated reason.
        if (appIdFilter == null && envIdFilter == null && depReqIdFilter == null) {
            throw new TranslatableException("Must specify at least one application id or environment id or deployment request id as a query parameter.",
                    new IllegalArgumentException("application.id or environment.id or deployment request id query parameter must be specified."));
        }
        // Application ids are used only when no environment filter is given; with both present,
        // the environment ids win and the application filter does not restrict the subquery.
        if (appIdFilter != null && envIdFilter == null) {
            List<Object> applicationIdObjects = appIdFilter.getValues();
            applicationIds = new ArrayList<UUID>();
            for (Object idObject : applicationIdObjects) {
                // Each filter value is parsed from its string form, so a value that is not a valid
                // UUID fails here with whatever UUIDUtil throws.
                UUID id = UUIDUtil.fromString(idObject.toString());
                applicationIds.add(id);
            }
            envCriteria.createAlias("application", "application");
            envCriteria.add(Restrictions.in("application.id", applicationIds));
        } else if (envIdFilter != null) {
            List<Object> environmentIdObjects = envIdFilter.getValues();
            environmentIds = new ArrayList<UUID>();
            for (Object idObject : environmentIdObjects) {
                UUID id = UUIDUtil.fromString(idObject.toString());
                environmentIds.add(id);
            }
            envCriteria.add(Restrictions.in("id", environmentIds));
        }

        // With no client-chosen order, the newest scheduled requests come first.
        if (filter.getOrderField() == null) {
            filter.setDescending(true);
            filter.setOrderField("calendarEntry.scheduledDate");
        }

        criteria.add(Subqueries.propertyIn("environment.id", envCriteria));

        // Only for the application request history output type are the older fetch profiles turned
        // off and a dedicated Hibernate fetch profile turned on for this transaction's session,
        // which changes how associations are loaded for this query.
        if (filter.producesRequestedOutputType(ApplicationRequestHistoryOutputType.INSTANCE)) {
            log.debug("Enabling optimized fetching for application request history");
            TxManager txman = UDTxManagerLookup.get();
            txman.disableBackCompatFetchProfiles();
            txman.getSession().enableFetchProfile("application-request-history");
        }

        return toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }

    @GET
    @Path("/{applicationProcessRequestId}/properties")
    @Produces("application/json")
    public JSONObject getApplicationProcessRequestProperties(@PathParam("applicationProcessRequestId") ApplicationProcessRequestParam requestParam) throws Exception {
        JSONObject result = new JSONObject();
        ApplicationProcessRequest request = requestParam.getValue();
        result.put("properties",
                PropertyContextResource.getInstance().getAllPropValues(request.getContext()));
        request.assertRead();
        return result;
    }

    @PUT
    @Path("/{applicationProcessRequestId}/saveProperties")
    @Produces("application/json")
    public JSONObject saveProperties(
            @PathParam("applicationProcessRequestId") ApplicationProcessRequestParam requestParam,
            String input) throws Exception {
        ApplicationProcessRequest request = requestParam.getValue();
        request.assertRead();
        request.assertExecute();

        PropSheet propSheet = request.getPropSheet();

        // The body must be a JSON array of objects such as
        // {"name":"port","value":"8080","secure":false}; a body that is not an array fails here
        // before any property changes.
        JSONArray submittedProperties = new JSONArray(IO.readText(IO.reader(input)));
        for (int i = 0; i < submittedProperties.length(); i++) {
            JSONObject currentEntry = submittedProperties.getJSONObject(i);
            String propName = JSONUtilities.getStringFromJsonObject(currentEntry, "name");
            String propValue = JSONUtilities.getStringFromJsonObject(currentEntry, "value");
            boolean isSecure = JSONUtilities.getBooleanFromJsonObject(currentEntry, "secure");
            // Entries flagged secure go through setSecurePropValue, so they are stored as secure
            // properties rather than plain ones; an entry without "secure" is taken as whatever
            // getBooleanFromJsonObject returns for a missing key.
            if (isSecure) {
                propSheet.setSecurePropValue(propName, propValue);
            }
            else {
                propSheet.setPropValue(propName, propValue);
            }
        }
        return toJSON(request, JSONOutputType.ALL);
    }

    @GET
    @Path("/{applicationProcessRequestId}/environmentProperties")
    @Produces("application/json")
    public JSONObject getApplicationProcessRequestEnvironmentProperties(@PathParam("applicationProcessRequestId") ApplicationProcessRequestParam requestParam) throws Exception {
        JSONObject result = new JSONObject();
        ApplicationProcessRequest request = requestParam.getValue();
        Application application = request.getApplication();
        application.assertRead();
        Environment environment = request.getEnvironment();
        environment.assertRead();
        PropertyContext context = request.getContext();

        JSONArray properties = new JSONArray();

        Set<ComponentVersionKey> versionComponentKeys = new HashSet<ComponentVersionKey>();
        Map<String, Component> componentMap = application.getComponentMap();

        for (Component component : application.getComponentList()) {
            component.assertRead();
            // Builds the versioned-store path of this component's properties in this environment;
            // the context records which version of that path the request used.
            String path = VCPathHelper.getInstance().getPathForEnvironmentComponentProperties(environment, component);
            Integer version = context.getVersionForPropSheetPath(path);

            // Components whose path has no recorded version in the context are left out, so the
            // output describes only the property versions the request actually resolved.
            if (version != null) {
                ComponentVersionKey k = new ComponentVersionKey(component.getName(), version);
                versionComponentKeys.add(k);
            }
        }

        // Looks up all the prop sheets for the collected name-and-version keys in one call;
        // componentMap lets each key's name be matched back to a Component.
        Map<ComponentVersionKey, PropSheet> componentVersion2PropSheet =
                environment.getPropertiesForByComponentsVersionKey(environment, componentMap, versionComponentKeys);

        /*
            Each component environment prop sheet is returned together with its component, so that
            several prop sheets can be told apart by the component they belong to.
         */
        for (ComponentVersionKey key : componentVersion2PropSheet.keySet()) {
            String compName = key.getComponentName();
            Component c = componentMap.get(compName);
            PropSheet envPropSheet = componentVersion2PropSheet.get(key);

            JSONObject envPropJson = EnvironmentPropSheetResource
                    .getInstance().toJSON(envPropSheet, JSONOutputType.BASIC, JSONOutputType.LINKED);
            envPropJson.put("component", ComponentResource.getInstance().toJSON(c));
            properties.put(envPropJson);
            // The array is attached inside the loop, so if no key was collected the result has no
            // "properties" key at all rather than an empty array.
            result.put("properties", properties);
        }

        return result;
    }

    @GET
    @Path("/{applicationProcessRequestId}/versions")
    @Produces("application/json")
    public JSONObject getApplicationProcessRequestVersions(@PathParam("applicationProcessRequestId") ApplicationProcessRequestParam requestParam) throws Exception {
        ApplicationProcessRequest request = requestParam.getValue();
        JSONObject results = new JSONObject();
        JSONArray result = new JSONArray();
        request.assertRead();

        boolean futureRequest = false;
        List<Version> resultList = new ArrayList<>();

        // Version mappings hold the versions chosen for this request; when present they are used
        // as they stand and futureRequest stays false.
        if (!request.getVersionMappingList().isEmpty()) {
            for (VersionMapping mapping : request.getVersionMappingList()) {
                Version version = mapping.getComponentVersion();
                JSONObject versionJson = VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC, JSONOutputType.LINKED);

                result.put(versionJson);
            }
        }
        else if (request.getDeploymentRequest() != null) {
            // without version mappings, pull from the root request's version selectors
            resultList = this.getVersionsFromSelectors(request.getDeploymentRequest().getRootRequest()
                    .getVersionSelectorList());

            for (Version version : resultList) {
                // Set inside the loop, so futureRequest becomes true only when the selectors yield
                // at least one version; an empty selector list still reports false.
                futureRequest = true;
                JSONObject versionJson = VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC, JSONOutputType.LINKED);
                result.put(versionJson);
            }
        }

        results.put("versions", result);
        results.put("futureRequest", futureRequest);

        return results;
    }

    @GET
    @Path("/{applicationProcessRequestId}/changesByComponent")
    @Produces("application/json")
    public JSONArray getInventoryChangesByComponent(
            @PathParam("applicationProcessRequestId") ApplicationProcessRequestParam param) throws Exception {
        ApplicationProcessRequest request = param.getValue();
        request.assertRead();

        List<ResourceInventoryChange> changes = request.getResourceInventoryChanges();
        // A LinkedHashSet removes repeated components while keeping first-seen order; the final
        // order still comes from the name sort below.
        Set<Component> uniqueComponents = new LinkedHashSet<Component>();
        for (ResourceInventoryChange change : changes) {
            uniqueComponents.add(change.getComponent());
        }

        ArrayList<JSONObject> componentList = new ArrayList<JSONObject>();
        for (Component component : uniqueComponents) {
            // Every component with a change must pass assertRead, so one unreadable component
            // fails the whole response.
            component.assertRead();
            JSONObject componentJsonObject = ComponentResource.getInstance().toJSON(component);

            JSONArray changeJsonArray = new JSONArray();
            for (ResourceInventoryChange change : changes) {
                // The resource read check runs for every change on each pass over the component
                // list, including changes that belong to other components.
                change.getResource().assertRead();
                // Every change is scanned once per component, so the work grows with components
                // times changes; changes are matched by Component equality.
                if (change.getComponent().equals(component)) {
                    JSONObject changeJsonObject = new JSONObject();
                    changeJsonObject.put("resource", ResourceAPIHelper.getInstance().toJSON(change.getResource()));
                    changeJsonObject.put("version", VersionResource.getInstance().toJSON(change.getVersion()));
                    changeJsonObject.put("componentProcess", ComponentProcessResource.getInstance().toJSON(change.getComponentProcess()));
                    changeJsonObject.put("status", StatusResource.getInstance().toJSON(change.getStatus()));
                    changeJsonObject.put("type", change.getChangeType());
                    changeJsonArray.put(changeJsonObject);
                }
            }

            componentJsonObject.put("children", changeJsonArray);
            componentList.add(componentJsonObject);
        }

        // Sorts the component objects by their JSON "name" string.
        Collections.sort(componentList, new JSONUtilities.JSONObjectStringComparator("name"));

        JSONArray result = new JSONArray();
        for (JSONObject versionJsonObject : componentList) {
            result.put(versionJsonObject);
        }
        return result;
    }

    @GET
    @Path("/{applicationProcessRequestId}/changesByResource")
    @Produces("application/json")
    public JSONArray getInventoryChangesByResource(@PathParam("applicationProcessRequestId") ApplicationProcessRequestParam param) throws Exception {
        ApplicationProcessRequest request = param.getValue();
        request.assertRead();

        List<ResourceInventoryChange> changes = request.getResourceInventoryChanges();
        Set<Resource> uniqueResources = new LinkedHashSet<Resource>();
        for (ResourceInventoryChange change : changes) {
            // All resources are read-checked up front, before any JSON is built, so an unreadable
            // resource fails the call before output starts.
            change.getResource().assertRead();
            uniqueResources.add(change.getResource());
        }
        ArrayList<JSONObject> resourceList = new ArrayList<JSONObject>();
        for (Resource resource : uniqueResources) {
            JSONObject resourceJsonObject = ResourceAPIHelper.getInstance().toJSON(resource);

            JSONArray changeJsonArray = new JSONArray();
            for (ResourceInventoryChange change : changes) {
                if (change.getResource().equals(resource)) {
                    JSONObject changeJsonObject = new JSONObject();
                    changeJsonObject.put("component", ComponentResource.getInstance().toJSON(change.getComponent()));
                    changeJsonObject.put("version", VersionResource.getInstance().toJSON(change.getVersion()));
                    changeJsonObject.put("componentProcess", ComponentProcessResource.getInstance().toJSON(change.getComponentProcess()));
                    changeJsonObject.put("status", StatusResource.getInstance().toJSON(change.getStatus()));
                    changeJsonObject.put("type", change.getChangeType());
                    changeJsonArray.put(changeJsonObject);
                }
            }

            resourceJsonObject.put("children", changeJsonArray);
            resourceList.add(resourceJsonObject);
        }
        Collections.sort(resourceList, new JSONUtilities.JSONObjectStringComparator("path"));

        JSONArray result = new JSONArray();
        for (JSONObject resourceJsonObject : resourceList) {
            result.put(resourceJsonObject);
        }
        return result;
    }

    @GET
    @Path("/{applicationProcessRequestId}/configurationChanges")
    @Produces("application/json")
    public JSONArray getProcessConfigurationChanges(@PathParam("applicationProcessRequestId") ApplicationProcessRequestParam param) throws Exception {
        ApplicationProcessRequest request = param.getValue();

        JSONArray result = new JSONArray();

        ApplicationProcess applicationProcess = request.getApplicationProcess();
        Application application = applicationProcess.getApplication();
        application.assertRead();

        Environment environment = request.getEnvironment();
        environment.assertRead();

        List<ResourceInventoryChange> resourceChanges = request.getResourceInventoryChanges();
        // Only ADD changes are examined; other change types add nothing, and a resource is output
        // only if at least one property key was found.
        for (ResourceInventoryChange change :  resourceChanges) {
            Resource resource = change.getResource();
            resource.assertRead();

            InventoryChange.ChangeType changeType = change.getChangeType();

            if (changeType == InventoryChange.ChangeType.ADD) {
                Component component = change.getComponent();
                ComponentProcess componentProcess = change.getComponentProcess();
                Version version = change.getVersion();

                JSONObject resourceJson = new ResourceAPIHelper().toJSON(resource);
                JSONArray propertiesJson = new JSONArray();

                // get new values

                ComponentProcessRequestSpecBuilder sbuilder = new ComponentProcessRequestSpecBuilder();
                sbuilder.setUser(UserLookup.getUser());
                sbuilder.setComponent(component);
                sbuilder.setCompProc(componentProcess);
                sbuilder.setEnvironment(environment);
                sbuilder.setResource(resource);
                sbuilder.setParentAppProcRequest(request);
                sbuilder.setVersion(version);

                ComponentProcessRequestSpec spec = sbuilder.build();
                ComponentProcessRequest componentRequest = FactoryLookup.getDeployRuntimeFactory()
                        .createUnsavedComponentProcessRequest(spec);

                PropertyContext newContext = componentRequest.getContext();
                Map<String, String> allNewValues = this.getPropertyContextResolvedValues(newContext);

                // get old values

                List<ResourceConfigInventoryEntry> existingInventory = getInventoryFactory()
                        .getResourceConfigEntries(resource.getId());

                Map<String, String> allOldValues = new HashMap<String, String>();
                PropertyContext oldContext = null;
                if (!existingInventory.isEmpty()) {
                    ResourceConfigInventoryEntry firstEntry = existingInventory.get(0);
                    ComponentProcessRequest oldComponentRequest = getDeployRuntimeFactory()
                            .getComponentProcessRequest(firstEntry.getRequestUuid());

                    oldContext = oldComponentRequest.getContext();
                    allOldValues.putAll(this.getPropertyContextResolvedValues(oldContext));
                }

                // build property map

                Set<String> keys = new HashSet<>();
                keys.addAll(allNewValues.keySet());
                keys.addAll(allOldValues.keySet());

                List<String> sortedKeys = new ArrayList<>(keys);
                // Keys are the union of old and new and are sorted without regard to case, so for
                // example "Beta" and "alpha" come out as "alpha", "Beta".
                sortedKeys.sort(String::compareToIgnoreCase);

                for (String key : sortedKeys) {
                    String oldValue = allOldValues.get(key);
                    // A key present on only one side gets an empty string on the other, so added
                    // or removed properties show as "" rather than null.
                    if (oldValue == null) oldValue = "";
                    if (!StringUtils.isEmpty(oldValue) && oldContext != null) {
                        // Every known secure value is replaced wherever it occurs inside the
                        // resolved text, so a secure value "pw1" inside "user:pw1@host" shows as
                        // "user:****@host"; the old value is masked with the old context's secure
                        // set.
                        for (String secureValue : oldContext.getSecureValues().getUnmodifiableUnencryptedSet()) {
                            oldValue = oldValue.replace(secureValue, "****");
                        }
                    }

                    String newValue = allNewValues.get(key);
                    if (newValue == null) newValue = "";
                    if (!StringUtils.isEmpty(newValue) && newContext != null) {
                        // New values are masked with the new context's secure set, since the two
                        // contexts can hold different secrets.
                        for (String secureValue : newContext.getSecureValues().getUnmodifiableUnencryptedSet()) {
                            newValue = newValue.replace(secureValue, "****");
                        }
                    }

                    JSONObject propertyJson = new JSONObject();
                    propertyJson.put("id", key);
                    propertyJson.put("old", oldValue);
                    propertyJson.put("new", newValue);

                    propertiesJson.put(propertyJson);
                }

                if (propertiesJson.length() > 0) {
                    resourceJson.put("children", propertiesJson);
                    result.put(resourceJson);
                }
            }
        }
        return result;
    }

    /**
     * Collects every property from the context's prop sheet mappings under "prefix/name" keys,
     * then lets the context resolve them. For example, a mapping with prefix "env" holding
     * port=8080 gives the key "env/port" with value 8080 before resolution.
     */
    private Map<String, String> getPropertyContextResolvedValues(PropertyContext context) {
        Map<String, String> allValues = new HashMap<>();
        Set<String> checkedPaths = new HashSet<>();
        for (PropertyContextGroupMapping mapping : context.getPropSheetMappings()) {
            // Mappings with no handle or no prefix cannot form a keyed entry and are skipped.
            if (mapping.getPropSheetHandle() == null) continue;
            if (mapping.getPrefix() == null) continue;

            String mappingPath = mapping.getPropSheetHandle().getPath();
            // When several mappings share one prop sheet path, only the first in iteration order
            // contributes, so a later mapping's prefix for the same sheet never appears.
            if (checkedPaths.contains(mappingPath)) continue;

            checkedPaths.add(mappingPath);
            Map<String, String> mappingPropMap = mapping.getPropSheet().getPropMap();
            for (Map.Entry<String, String> mappingProperty : mappingPropMap.entrySet()) {
                allValues.put(mapping.getPrefix() + "/" + mappingProperty.getKey(), mappingProperty.getValue());
            }
        }

        // Resolution runs on the merged map as a whole, so values that refer to other properties
        // are expanded against the context, not just against their own sheet.
        allValues = context.getResolvedProperties(allValues);

        return allValues;
    }

    @PUT
    @Path("/{applicationProcessRequestId}/repeat")
    @Produces("application/json")
    public JSONObject repeatApplicationProcessRequest(
            @PathParam("applicationProcessRequestId") ApplicationProcessRequestParam requestParam)
                    throws Exception {
        ApplicationProcessRequest request = requestParam.getValue();
        request.assertRead();
        request.assertExecute();
        ApplicationProcessRequestBuilder builder =
                new ApplicationProcessRequestBuilder(UserLookup.getUser(), request);
        return this.getApplicationProcessrRequestFactory()
                .repeatApplicationProcessRequest(request, builder);
    }

    @PUT
    @Path("/{applicationProcessRequestId}/revokeApproval")
    @Produces("application/json")
    public JSONObject revokeApplicationProcessRequestApproval(
        @PathParam("applicationProcessRequestId") ApplicationProcessRequestParam requestParam,
        String input)
            throws Exception {
        ApplicationProcessRequest request = requestParam.getValue();

        JSONObject submittedJson = new JSONObject(input);
        String comment = JSONUtilities.getStringFromJsonObject(submittedJson, "comment");

        Approval approval = request.getApproval();

        // The checks run in this order, so the first failing condition decides the message: no
        // approval, not scheduled, already fired, already failed, then missing revoke rights,
        // which alone sets HTTP status 403.
        if (approval == null) {
            throw new TranslatableException("Can't revoke approval for a request with no approval.");
        }

        CalendarEntry entry = request.getCalendarEntry();
        if (entry == null) {
            throw new TranslatableException("Can't revoke approval for non-scheduled requests.");
        }
        if (entry.isFired()) {
            throw new TranslatableException("Can't revoke approval for a request which was already fired.");
        }

        if (approval.isFailed()) {
            throw new TranslatableException("Approval already failed.");
        }

        SecurityUser user = UserLookup.getUser();
        if (!approval.userCanRevoke(user)) {
            throw new TranslatableException("Insufficient privileges to revoke approval on this request.")
                .setStatus(403);
        }

        // An approval that is already cancelled skips cancelling its workflow; the calendar entry
        // is cancelled only when the workflow cancel reports success.
        if (!approval.isCancelled()) {
            // cancel the workflow
            boolean workflowCancelled = getWorkflowFactory().cancelApprovalWorkflow(approval);
            if (workflowCancelled) {
                entry.cancel();
            }
        }
        // Runs in every case that passed the checks, including when the workflow cancel returned
        // false, so the approval ends up failed even if the entry stays scheduled.
        approval.failApproval(user, comment);

        return new JSONObject();
    }

    /**
     * Merges the version lists of all selectors in order, dropping repeats by Version equality
     * while keeping the first occurrence; selectors yielding [A,B] and [B,C] give [A,B,C].
     */
    private List<Version> getVersionsFromSelectors(List<VersionSelector> selectors) {
        List<Version> resultList = new ArrayList<>();
        HashSet<Version> resultSet = new HashSet<>();

        for (VersionSelector selector : selectors) {
            List<Version> versionList = selector.getVersionList();
            for (Version version : versionList) {
                if (resultSet.add(version)) {
                    resultList.add(version);
                }
            }
        }

        return resultList;
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }

    private DeployInventoryFactory getInventoryFactory() {
        // The inventory factory comes from the service registry rather than FactoryLookup like the
        // other two lookups.
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }
}

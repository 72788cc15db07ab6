/*
 * Serves component process requests over REST as JSON: one request by ID, a filtered and sorted
 * table of requests, the property values of a request's context, and a PUT that writes submitted
 * properties onto the request's own property sheet. getBasicJSON, getLinkedJSON and
 * getExtendedJSON override hooks of AbstractResource, and the endpoints reply through its toJSON
 * with JSONOutputType.ALL instead of building JSON themselves. restore maps a UUID to a request
 * through the deploy runtime factory. The table endpoint limits its query to requests whose
 * resource is in the agent factory's resource subquery. When the caller asks for the component
 * request history output type, it also switches the current transaction's session to a dedicated
 * fetch profile before the query runs.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UsernameAwareTableFilter;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.web.param.deploy.ComponentProcessRequestParam;
import com.torrotix.ds.web.rest.approval.ApprovalResource;
import com.torrotix.ds.web.rest.calendar.CalendarEntryResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.workflow.WorkflowTraceResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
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
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Subqueries;

/**
 * Web service to access application component process request objects.
 */
@Path("/deploy/componentProcessRequest")
public class ComponentProcessRequestResource
        extends AbstractResource<ComponentProcessRequest> {

    private static final Logger log = Logger.getLogger(ComponentProcessRequestResource.class);

    /**
     * Injected by the container for managed instances; getComponentProcessRequests takes its own
     * uriInfo parameter, which shadows this field inside that method.
     */
    @Context UriInfo uriInfo;

    /**
     * @return An instance of this web service handler.
     */
    public static ComponentProcessRequestResource getInstance() {
        // Each call creates a new handler with new, so the container does not inject uriInfo into
        // instances obtained here.
        return new ComponentProcessRequestResource();
    }

    /**
     * The flat fields id, submittedTime, lastModified, traceId and draft are always written. The
     * other groups appear only when their source is present, so a client has to treat userName,
     * parentRequestId, state and similar keys as optional.
     */
    @Override
    public JSONObject getBasicJSON(ComponentProcessRequest componentProcessRequest) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", componentProcessRequest.getId());
        result.put("submittedTime", componentProcessRequest.getSubmittedTime());
        result.put("lastModified", componentProcessRequest.getLastModified());
        result.put("traceId", componentProcessRequest.getTraceId());
        result.put("draft", componentProcessRequest.isDraft());

        SecurityUser user = componentProcessRequest.getUser();
        if (user != null) {
            result.put("userName", user.getDisplayName());
            result.put("loginName", user.getName());
        }

        // Set only when the request runs under an application process request; deploymentRequestId
        // is read through that parent's deployment request.
        ApplicationProcessRequest parentRequest = componentProcessRequest.getParentRequest();
        if (parentRequest != null) {
            result.put("parentRequestId", parentRequest.getId());
            result.put("deploymentRequestId", parentRequest.getDeploymentRequest().getId());
        }

        // With workflow metadata, result, state, startTime, paused and warningCount all come from
        // it and "result" reflects the running workflow.
        if (componentProcessRequest.getWorkflowMetadata() != null) {
            result.put("startTime", componentProcessRequest.getWorkflowMetadata().getStartTime());
            result.put("result", componentProcessRequest.getWorkflowMetadata().getResult());
            result.put("state", componentProcessRequest.getWorkflowMetadata().getStatus());
            result.put("paused", componentProcessRequest.getWorkflowMetadata().isPaused());
            result.put("warningCount", componentProcessRequest.getWorkflowMetadata().getWarningCount());
        } else {
            // Without workflow metadata only "result" is written, taken from the request itself,
            // so startTime, state, paused and warningCount are absent from the JSON.
            result.put("result", componentProcessRequest.getResult());
        }

        return result;
    }

    /**
     * Each related object is written as a small id-and-name stub, and only when it is non-null.
     * Version and approval are the exceptions: they are always handed to their own resources for
     * rendering.
     */
    @Override
    public JSONObject getLinkedJSON(ComponentProcessRequest target) throws Exception {
        JSONObject result = new JSONObject();

        Application application = target.getApplication();
        if (application != null) {
            JSONObject appJson = new JSONObject()
                    .put("id", application.getId())
                    .put("name", application.getName());
            result.put("application", appJson);
        }

        Component component = target.getComponent();
        if (component != null) {
            JSONObject compJson = new JSONObject()
                    .put("id", component.getId())
                    .put("name", component.getName());
            result.put("component", compJson);
        }

        ComponentProcess componentProcess = target.getComponentProcess();
        if (componentProcess != null) {
            JSONObject compProcJson = new JSONObject()
                    .put("id", componentProcess.getId())
                    .put("name", componentProcess.getName())
                    .put("version", componentProcess.getPersistenceData().getRelativeVersion());
            result.put("componentProcess", compProcJson);
        }

        Environment environment = target.getEnvironment();
        if (environment != null) {
            JSONObject envJson = new JSONObject()
                    .put("id", environment.getId())
                    .put("name", environment.getName());
            result.put("environment", envJson);
        }

        // An external approval process is reported only for a top-level request, one with no
        // parent application request, whose environment has one configured.
        // ComponentRequestHistoryOutputType.includeExternalApproval applies the same three
        // conditions.
        if (target.getParentRequest() == null && environment != null && environment.hasExternalApprovalProcess()) {
            JSONObject externalApprovalProcessJson = new JSONObject()
                    .put("id", environment.getExternalApprovalProcessId());
            result.put("externalApprovalProcess", externalApprovalProcessJson);
        }

        // External approval metadata is written whenever it exists, independent of the condition
        // above.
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

        Resource resource = target.getResource();
        if (resource != null) {
            JSONObject resJson = new JSONObject()
                    .put("id", resource.getId())
                    .put("name", resource.getName())
                    .put("path", resource.getPath());
            result.put("resource", resJson);
        }

        Agent agent = target.getAgent();
        if (agent != null) {
            JSONObject agentJson = new JSONObject()
                    .put("id", agent.getId())
                    .put("name", agent.getName());
            result.put("agent", agentJson);
        }

        Version componentVersion = target.getComponentVersion();
        // The version and approval keys are put unconditionally, even when the request has no
        // version or approval, leaving the null case to VersionResource and ApprovalResource.
        result.put("version", VersionResource.getInstance().toJSON(componentVersion));

        Approval approval = target.getApproval();
        result.put("approval", ApprovalResource.getInstance().toJSON(approval, JSONOutputType.ALL));

        CalendarEntry calendarEntry = target.getCalendarEntry();
        if (calendarEntry != null) {
            // The calendar entry goes under the key "entry", not "calendarEntry".
            result.put("entry", CalendarEntryResource.getInstance().toJSON(calendarEntry));
        }

        return result;
    }

    /**
     * Loading and rendering the workflow trace sits in a try block. A RuntimeException or
     * JSONException there is logged and swallowed, so "rootTrace" is simply missing while error,
     * contextProperties and canExecute are still produced.
     */
    @Override
    public JSONObject getExtendedJSON(ComponentProcessRequest componentProcessRequest)
            throws Exception {
        JSONObject result = new JSONObject();

        try {
            WorkflowTrace trace = componentProcessRequest.getTrace();
            if (trace != null) {
                ActivityTrace rootActivityTrace = trace.getRoot();
                if (rootActivityTrace != null) {
                    result.put("rootTrace", WorkflowTraceResource.getInstance()
                                    .toJSON(rootActivityTrace)
                            );
                }
            }
        }
        catch (RuntimeException rte) {
            log.error("Caught a runtime exception when trying to retrieve workflow for an Component Process Request.", rte);
        }
        catch (JSONException jex) {
            log.error("Caught a JSON exception when trying to retrieve workflow for a Component Process Request.", jex);
        }

        // "error" comes from the request's own property sheet, while "contextProperties" below
        // comes from the context's property sheet; these are two different sheets.
        String error = componentProcessRequest.getPropSheet()
                .getPropValue("error");
        result.put("error", error);

        result.put("contextProperties", PropSheetResource.getInstance()
                .getPropValues(componentProcessRequest.getContext()
                        .getPropSheet()
                        )
                );

        // This parent is another component process request, which is distinct from the application
        // process request reported as parentRequestId in the basic JSON.
        ComponentProcessRequest parentComponentProcessRequest =
                componentProcessRequest.getParentComponentProcessRequest();
        if (parentComponentProcessRequest != null) {
            result.put("parentComponentProcessRequestId",
                    parentComponentProcessRequest.getId()
                    );
        }

        // The execute permission is reported as a value for the client to use, whereas
        // saveProperties enforces it by calling assertExecute.
        result.put("canExecute", componentProcessRequest.userCanExecute());
        return result;
    }

    /**
     * Only UUID ids are accepted; any other type gets an IllegalArgumentException naming its
     * class. A null id fails the instanceof test, so id.getClass() then throws a
     * NullPointerException.
     */
    @Override
    public ComponentProcessRequest restore(Object id) {
        if (id instanceof UUID) {
            ComponentProcessRequest result =
                    getDeployRuntimeFactory().getComponentProcessRequest((UUID) id);
            return result;
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }

    /**
     * Version of operation to load by ID
     *
     * @param requestParam The parameter holding the ComponentProcessRequest ID
     * @return The ComponentProcessRequest for the provided ID
     * @throws Exception when there are errors
     */
    @GET
    @Path("/{componentProcessRequestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getComponentProcessRequest(
            @PathParam("componentProcessRequestId") ComponentProcessRequestParam requestParam)
            throws Exception {
        ComponentProcessRequest request = requestParam.getValue();
        // Returns the same full form that saveProperties returns after writing.
        return toJSON(request, JSONOutputType.ALL);
    }

    @GET
    @Path("/table")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getComponentProcessRequests(@Context HttpServletRequest request,
            @Context UriInfo uriInfo) throws Exception {
        // The filter reads paging, sorting and output-type options from the request's query
        // parameters.
        DeployTableFilter<ComponentProcessRequest> filter = new UsernameAwareTableFilter<>(uriInfo, request, ComponentProcessRequest.class);
        // The default order applies only when the client gave no order field, which puts the most
        // recently scheduled requests first.
        if (filter.getOrderField() == null) {
            // Default sort on the scheduled date in descending order
            filter.setDescending(true);
            filter.setOrderField("calendarEntry.scheduledDate");
        }

        // The filter's criteria are created first so the resource restriction below is added on
        // top of the client's own filters.
        Criteria criteria = filter.createCriteria();

        // Limit results to requests whose resource is in the resource subquery
        DetachedCriteria resourceCriteria =
                FactoryLookup.getAgentFactory().generateDetachedCriteria(Resource.class);
        resourceCriteria.setProjection(Projections.property("id"));
        criteria.add(Subqueries.propertyIn("resource.id", resourceCriteria));

        // Only the history output type needs the dedicated fetch profile. The back-compat profiles
        // are disabled first and the new profile enabled on the transaction's session before
        // filter.getResult runs, so the query uses it; it stays enabled on that session
        // afterwards.
        if (filter.producesRequestedOutputType(ComponentRequestHistoryOutputType.INSTANCE)) {
            log.debug("Enabling optimized fetching for component request history");
            TxManager txman = UDTxManagerLookup.get();
            txman.disableBackCompatFetchProfiles();
            txman.getSession().enableFetchProfile("component-request-history");
        }

        // The query result is rendered in whichever output types the client requested.
        return toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }

    /**
     * Returns the property values for the given component process request
     *
     * @param requestParam The parameter holding the ComponentProcessRequest ID
     * @return The property values of the ComponentProcessRequest's context
     * @throws Exception when there are errors
     */
    @GET
    @Path("/{componentProcessRequestId}/properties")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getComponentProcessRequestProperties(
            @PathParam("componentProcessRequestId") ComponentProcessRequestParam requestParam)
            throws Exception {
        ComponentProcessRequest request = requestParam.getValue();

        JSONObject result = new JSONObject();
        // Goes through PropertyContextResource.getAllPropValues on the whole context, whereas the
        // extended JSON lists only the context's own property sheet.
        result.put("properties",
                PropertyContextResource.getInstance()
                        .getAllPropValues(request.getContext()));
        return result;
    }

    /**
     * Saves the given properties
     *
     * @param requestParam The parameter holding the ComponentProcessRequest ID
     * @return The ComponentProcessRequest for the provided ID
     * @throws Exception when there are errors
     */
    @PUT
    @Path("/{componentProcessRequestId}/saveProperties")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveProperties(
            @PathParam("componentProcessRequestId") ComponentProcessRequestParam requestParam,
            String input) throws Exception {
        ComponentProcessRequest request = requestParam.getValue();
        // The permission check comes before any write, so a caller without execute rights changes
        // no property.
        request.assertExecute();

        PropSheet propSheet = request.getPropSheet();
        // The body must be a JSON array of objects carrying name, value and secure. A body that is
        // not an array throws before anything is written.
        JSONArray submittedProperties = new JSONArray(IO.readText(IO.reader(input)));
        // Entries are written in array order. If the same name appears twice, the later entry is
        // written last; if one entry throws part way, the entries before it have already been set
        // on the sheet.
        for (int i = 0; i < submittedProperties.length(); ++i) {
            JSONObject currentEntry = submittedProperties.getJSONObject(i);
            String propName = JSONUtilities.getStringFromJsonObject(currentEntry, "name");
            String propValue = JSONUtilities.getStringFromJsonObject(currentEntry, "value");
            boolean isSecure = JSONUtilities.getBooleanFromJsonObject(currentEntry, "secure");
            // The secure flag decides whether the value goes through setSecurePropValue or the
            // plain setPropValue.
            if (isSecure) {
                propSheet.setSecurePropValue(propName, propValue);
            }
            else {
                propSheet.setPropValue(propName, propValue);
            }
        }

        // The reply is the full request JSON, not just the saved properties.
        return toJSON(request, JSONOutputType.ALL);
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}

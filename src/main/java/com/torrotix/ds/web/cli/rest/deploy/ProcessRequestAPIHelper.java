/*
 * Serves the process request endpoints: it lists requests, reads one request with its properties
 * and workflow trace, updates its properties, and creates and submits new requests from a JSON
 * body. Each single-request read first checks read permission on the owning process when that
 * process is a SecuredPersistentProcess. Property edits need "Manage Properties", and new requests
 * need execute rights on the process, each resource and each agent. requestProcess validates the
 * input, builds one property context, request and agent record per resource, and submits the
 * requests only after every resource has passed. The overridden getBasicJSON, getLinkedJSON and
 * getExtendedJSON supply the fields that the inherited toJSON and toResponse conversions render.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.security.UsernameAwareTableFilter;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.ProcessService;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextFactory;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.system.MaintenanceModeHelper;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.runtime.PropertyContextResource;
import com.torrotix.ds.web.rest.workflow.WorkflowTraceResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ProcessRequestAPIHelper
    extends AbstractResource<ProcessRequest> {
    /**
     * Used only to impersonate the system user while reading a request's property values.
     */
    final private UserLookupWrapper userLookup;
    /**
     * Only getProcessRequestProperties uses this injected factory; the other methods fetch a
     * factory from FactoryLookup on each call.
     */
    final private ProcessRequestFactory processRequestFactory;
    final private PropertyContextResource propertyContextResource;
    final private SecuritySchemaHelper securitySchemaHelper;
    /**
     * Holds the maintenancePassthrough constructor argument and is consulted by
     * abortIfUnderMaintenance.
     */
    final private MaintenanceModeHelper maintenanceModeHelper;

    /**
     * Wires the default shared collaborators; the CLI resource builds a new helper this way for
     * every call.
     */
    public ProcessRequestAPIHelper() {
    	this(
    			UserLookupWrapper.INSTANCE,
            FactoryLookup.getProcessRequestFactory(),
            new PropertyContextResource(),
    			SecuritySchemaHelper.getInstance(),
    			new MaintenanceModeHelper());
    }

    public ProcessRequestAPIHelper(UserLookupWrapper userLookup,
                                   ProcessRequestFactory processRequestFactory,
                                   PropertyContextResource propertyContextResource,
    								                 SecuritySchemaHelper securitySchemaHelper,
    								                 MaintenanceModeHelper maintenancePassthrough) {
        // Each field is assigned inside the check, so a null argument still throws
        // NullPointerException and construction fails.
        Objects.requireNonNull(this.userLookup = userLookup);
        Objects.requireNonNull(this.processRequestFactory = processRequestFactory);
        Objects.requireNonNull(this.propertyContextResource = propertyContextResource);
        Objects.requireNonNull(this.securitySchemaHelper = securitySchemaHelper);
        Objects.requireNonNull(this.maintenanceModeHelper = maintenancePassthrough);

    }

    /**
     * Checks the class-level read action before any filtering, so a caller without it never
     * reaches the query. The filter takes its paging and sort options from uriInfo and request,
     * and the result is rendered in whatever output types the request asks for.
     */
    public Response getProcessRequests(HttpServletRequest request, UriInfo uriInfo) throws Exception {

    	Action viewProcessAction =
    			securitySchemaHelper.getReadActionForSecuredClass(SecuredPersistentProcess.class);
    	securitySchemaHelper.assertAction(viewProcessAction);

        DeployTableFilter<ProcessRequest> filter =
            new UsernameAwareTableFilter<ProcessRequest>(uriInfo, request, ProcessRequest.class);
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }
    
    /**
     * Lists the requests created between startTime and endTime, starting at startIndex for paging,
     * after the same class-level read check. The results are rendered with every output type.
     */
    public JSONArray getProcessRequests(long startTime, long endTime, int startIndex) throws Exception {
    	Action viewProcessAction =
    			securitySchemaHelper.getReadActionForSecuredClass(SecuredPersistentProcess.class);
    	securitySchemaHelper.assertAction(viewProcessAction);
    	List<ProcessRequest> processRequests = FactoryLookup.getProcessRequestFactory().getProcessRequests(startTime, endTime, startIndex);
    	return toJSON(processRequests, new JSONOutputFormatter[] {JSONOutputType.ALL});
    }

    @GET
    @Path("{requestId}")
    @Produces("application/json")
    public JSONObject getProcessRequest(UUID requestId)
    throws Exception {
        ProcessRequestFactory processRequestFactory = FactoryLookup.getProcessRequestFactory();
        ProcessRequest request = processRequestFactory.getProcessRequest(requestId);

        PersistentProcess process = request.getProcess();
        // Only secured processes are checked; a request whose process is of another type is
        // returned without a permission check.
        if (process instanceof SecuredPersistentProcess) {
            SecuredPersistentProcess securedProcess = (SecuredPersistentProcess) process;
            securedProcess.assertRead();
        }

        return toJSON(request, JSONOutputType.ALL);
    }

    /**
     * Returns every property value in the request's context after the caller's read check on the
     * process.
     */
    public JSONArray getProcessRequestProperties(UUID requestId) throws Exception {
        ProcessRequest request = processRequestFactory.getProcessRequest(requestId);

        PersistentProcess process = request.getProcess();
        if (process instanceof SecuredPersistentProcess) {
            SecuredPersistentProcess securedProcess = (SecuredPersistentProcess) process;
            securedProcess.assertRead();
        }

        PropertyContext context = request.getContext();
        // The values are fetched while impersonating the system user, so the assertRead above is
        // the only check made against the caller here.
        return userLookup.impersonateSystem(() -> propertyContextResource.getAllPropValues(context));
    }

    /**
     * Builds one JSON object, choosing the first case that applies. If a trace exists, it holds
     * the root activity's JSON, or stays empty when there is no root. Otherwise it holds the
     * "error" property value if that is set, then forceCanceled=true if the metadata result is
     * CANCELED. If none of these applies it is an empty object.
     */
    public JSONObject getProcessRequestTrace(UUID requestId) throws Exception {
        JSONObject result = new JSONObject();
        ProcessRequestFactory processRequestFactory = FactoryLookup.getProcessRequestFactory();
        ProcessRequest request = processRequestFactory.getProcessRequest(requestId);

        PersistentProcess process = request.getProcess();
        if (process instanceof SecuredPersistentProcess) {
            SecuredPersistentProcess securedProcess = (SecuredPersistentProcess) process;
            securedProcess.assertRead();
        }

        WorkflowTrace workflowTrace = request.getTrace();
        WorkflowMetadata metadata = request.getMetadata();
        String error = request.getPropValue("error");

        if (workflowTrace != null) {
            ActivityTrace activityTrace = workflowTrace.getRoot();
            if (activityTrace != null) {
                result = WorkflowTraceResource.getInstance().toJSON(activityTrace);
            }
        } else if (error != null) {
            result.put("error", error);
        } else if ((metadata != null) && metadata.getResult() == ExecutionResult.CANCELED) {
            result.put("forceCanceled", true);
        }

        return result;
    }

    /**
     * Returns the root trace's "children" array, or an empty array when the trace JSON has none,
     * as with the error and forceCanceled results.
     */
    public JSONArray getProcessRequestTraceChildren(UUID requestId) throws Exception {
        JSONObject rootJson = getProcessRequestTrace(requestId);
        JSONArray result = new JSONArray();

        if ((rootJson != null) && rootJson.has("children")) {
            result = rootJson.getJSONArray("children");
        }

        return result;
    }
	
   	 /**
   	  * Applies a JSON array of {name, value, secure} entries to the request's properties in array
   	  * order and returns the updated request with every output type. The permission check runs
   	  * before the input is parsed.
   	  */
   	 public JSONObject saveProperties(UUID requestId, String input) throws Exception {
   	        ProcessRequestFactory processRequestFactory = FactoryLookup.getProcessRequestFactory();
   	        ProcessRequest request = processRequestFactory.getProcessRequest(requestId);

   	        PersistentProcess process = request.getProcess();
   	        if (process instanceof SecuredPersistentProcess) {
   	            SecuredPersistentProcess securedProcess = (SecuredPersistentProcess) process;
   	            securedProcess.assertAction("Manage Properties");
   	        }

   	        JSONArray submittedProperties = new JSONArray(IO.readText(IO.reader(input)));
   	        for (int i = 0; i < submittedProperties.length(); i++) {
   	            JSONObject currentEntry = submittedProperties.getJSONObject(i);
   	            String propName = JSONUtilities.getStringFromJsonObject(currentEntry, "name");
   	            String propValue = JSONUtilities.getStringFromJsonObject(currentEntry, "value");
   	            // The secure flag routes the value to setSecurePropValue instead of the plain
   	            // property setter.
   	            boolean isSecure = JSONUtilities.getBooleanFromJsonObject(currentEntry, "secure");

   	            if (isSecure) {
   	                request.setSecurePropValue(propName, propValue);
   	            }
   	            else {
   	                request.setPropValue(propName, propValue);
   	            }
   	        }

   	        return toJSON(request, JSONOutputType.ALL);
   	    }	

    
    /**
     * Delegates to the helper's maintenance check, passing the rejection message; requestProcess
     * calls it before reading any of the submission.
     */
    protected void abortIfUnderMaintenance() {
        maintenanceModeHelper.checkMaintenanceMode("A process request was attempted, but rejected while the server is in maintenance mode");
    }

    /**
     * Expects processId, an optional processVersion, optional properties, optional
     * externalSecretStoreProperties and a required resources array. It creates one request per
     * resource and returns them as a JSON array.
     */
    public JSONArray requestProcess(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);

        // Runs after parsing, so a malformed body fails with a JSON error even while the server is
        // in maintenance mode.
        abortIfUnderMaintenance();

        UUID processId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "processId");
        Integer processVersion = JSONUtilities.getIntegerFromJsonObject(submittedJson, "processVersion"); 
        if (processVersion == null) {
        	// A missing version becomes -1, which the CLI template documents as the latest
        	// version.
        	processVersion = -1;
        }

        SecuredPersistentProcess process = getProcessFactory()
        		.getProcess(processId, processVersion);
        if (process == null) {
            throw new TranslatableException("Process not found with ID %s / version %s", processId, processVersion);
        }
        // Execute permission on the process is checked before any property is processed.
        process.assertExecute();
        				
        JSONObject submittedProperties = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");
        Map<String, String> propertiesMap = new HashMap<>();
        
        if (submittedProperties != null) {
            Iterator<String> keys = submittedProperties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are read with getString, so every submitted property is stored as text.
                propertiesMap.put(key, submittedProperties.getString(key));
            }
        }
        
        // default values for properties not specified
        propertiesMap = process.getFilledInDefaultsAndCheckRequired(propertiesMap);
        // now validate properties
        Map<String, String> properties = getResolvedProperties(process, propertiesMap);

        // Secrets go into a SecurePropMap that is passed only at submission time; they are never
        // written into the property context.
        JSONObject secretsObject = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "externalSecretStoreProperties");
        SecurePropMap secrets = new SecurePropMap();
        JSONUtilities.stringKeyStream(secretsObject).forEach(key -> secrets.put(key,
            JSONUtilities.getStringFromJsonObject(secretsObject, key)));
        
        // secureNames tells createPropertyContext which values to treat as secure. The required
        // check below runs on the resolved map.
        ArrayList<String> secureNames = new ArrayList<String>();
        for (PropDef propDef : process.getPropSheetDef().getPropDefList()) {
            String propertyName = propDef.getName();
            
            if (propDef.isSecure()) {
                secureNames.add(propertyName);
            }

            if (propDef.isRequired() && !properties.containsKey(propertyName)) {
                throw new TranslatableException("Required property %s was not provided.", propertyName);
            }
        }
        
        JSONArray resourcesJsonArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "resources");

        // Only a missing key is rejected; an empty array creates no requests and returns an empty
        // array.
        if (resourcesJsonArray == null) {
            throw new TranslatableException("No resources specified.");
        }

        List<ProcessRequest> procReqList = new ArrayList<>();

        // Any failure in the loop is rethrown as a TranslatableException. For a
        // WebApplicationException the message comes from the response entity. No request is
        // submitted unless every resource passes, because submission happens after the loop.
        try {
            PropertyContextHelper propCtxHelper = PropertyContextHelper.getInstance();
            PropertyContextFactory propCtxFactory = getPropertyContextFactory();
            ProcessRequestFactory procReqFactory = FactoryLookup.getProcessRequestFactory();
            AgentRequestRecordFactory agentReqRecFactory = getAgentRequestRecordFactory();
            String processIdString = process.getId().toString();
            String processName = process.getName();
            // The working directory comes from the process's own property sheet and is copied into
            // each context as "working.dir".
            String workDir = process.getPropSheet().getPropValue("workingDir");

            for (int i = 0; i < resourcesJsonArray.length(); i++) {
                // Each entry is converted with toString and resolved by ResourceParam, which by
                // the CLI template accepts an ID or a path.
                String resourceId = resourcesJsonArray.get(i).toString();
                Resource resource = new ResourceParam(resourceId).getValue();
                resource.assertExecute();

                Agent agent = resource.resolveAgent(); 
                // A null agent is reported as one of two errors: the resource is neither an agent
                // nor under one, or it is an agent pool with no online agent.
                if (agent == null) { // check if resource is an agent pool
                    if (resource.getAgentPool() == null) {
                        throw new TranslatableException("The selected resource cannot execute processes because it is not an agent or the child of an agent.");
                    }
                    throw new TranslatableException("The selected agent pool does not have an online agent assigned to it.");
                }
                // The agent needs both execute permission and online status; the first failing
                // resource stops the whole loop.
                agent.assertExecute();
                if (!agent.isOnline()) {
                    throw new TranslatableException("The agent %s is not online.", agent.getName());
                }

                // A fresh context per resource keeps one resource's resource and agent properties
                // out of another's request.
                PropertyContext propertyContext = propCtxFactory.createPropertyContext(properties, secureNames);
                propCtxHelper.addSystemProperties(propertyContext);
                propCtxHelper.addResourceAndAgentProperties(propertyContext, resource, agent);

                // put these properties in the context
                PropSheet propSheet = propertyContext.getPropSheet();
                propSheet.setPropValue("process.id", processIdString);
                propSheet.setPropValue("process.name", processName);
                propSheet.setPropValue("working.dir", workDir);
                ProcessRequest request = procReqFactory.createProcessRequest(process, resource, propertyContext, null);
                
                // Links the target agent's ID to the new request's ID.
                agentReqRecFactory.createAgentRequestRecord(agent.getId(), request.getId());
                
                procReqList.add(request);
            }
        } catch (WebApplicationException we) {
            throw new TranslatableException(we.getResponse().getEntity().toString(), we);
        } catch (Exception e) {
            throw new TranslatableException(e.getMessage(), e);
        }
        
        for (ProcessRequest request : procReqList) {
            // Each request is submitted as the system user, with the same external secrets passed
            // for every request.
            UserLookup.impersonateSystem(() -> {
                ProcessService.getInstance().submitPersistentProcessRequest(request, null, 0, secrets);
            });
        }
        
        // The created requests are rendered with the default output types of the inherited toJSON.
        return toJSON(procReqList);
    }

    /**
     * Always writes id, submittedTime, userName, workflowTraceId, processPath and processVersion.
     * With metadata it adds startTime, result, state, paused and warningCount from it; without
     * metadata only the request's own result is added.
     */
    @Override
    public JSONObject getBasicJSON(ProcessRequest target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", target.getId());
        result.put("submittedTime", target.getSubmittedTime());
        result.put("userName", target.getUser().getDisplayName());
        result.put("workflowTraceId", target.getTraceId());
        result.put("processPath", target.getProcessPath());
        result.put("processVersion", target.getProcessVersion());

        if (target.getMetadata() != null) {
            result.put("startTime", target.getMetadata().getStartTime());
            result.put("result", target.getMetadata().getResult());
            result.put("state", target.getMetadata().getStatus());
            result.put("paused", target.getMetadata().isPaused());
            result.put("warningCount", target.getMetadata().getWarningCount());
        }
        else {
            result.put("result", target.getResult());
        }

        return result;
    }

    @Override
    public JSONObject getLinkedJSON(ProcessRequest target) throws Exception {
        JSONObject result = new JSONObject();

        // Loads the process while running as the system user and adds its id, name and relative
        // version as "genericProcess" when the process exists.
        UserLookup.doAsSystemUser(() -> {
            PersistentProcess process = target.getProcess();
            if (process != null) {
                JSONObject processJson = new JSONObject()
                        .put("id", process.getId())
                        .put("name", process.getName())
                        .put("version", process.getPersistenceData().getRelativeVersion());
                result.put("genericProcess", processJson);
            }

            return null;
        });

        WorkflowTrace trace = target.getTrace();
        if (trace != null) {
            ActivityTrace rootTrace = trace.getRoot();
            if (rootTrace != null) {
                result.put("trace", WorkflowTraceResource.getInstance().toJSON(rootTrace));
            }

            // "paused" is written whenever a trace exists, even if the trace has no root.
            result.put("paused", trace.isPaused());
        }

        return result;
    }

    /**
     * Process JSON is added only for secured processes. contextProperties and canExecute are
     * always included.
     */
    @Override
    public JSONObject getExtendedJSON(ProcessRequest target) throws Exception {
        JSONObject result = new JSONObject();

        PersistentProcess process = target.getProcess();
        if (process instanceof SecuredPersistentProcess) {
            SecuredPersistentProcess securedProcess = (SecuredPersistentProcess) process;
            result.put("process", ProcessResource.getInstance().toJSON(securedProcess));
        }

        result.put("contextProperties", PropSheetResource.getInstance().getPropValues(target.getPropSheet()));
        result.put("canExecute", target.userCanExecute());

        return result;
    }

    /**
     * Copies every submitted property into a new map and validates each one that has a PropDef;
     * names without a PropDef pass through unvalidated. All invalid values are reported together
     * in a single exception.
     */
    private Map<String, String> getResolvedProperties(SecuredPersistentProcess process, Map<String, String> submittedProperties) {
        Map<String, String> properties = new HashMap<>();
        Map<String, String> invalidValues = new HashMap<String, String>();

        for (Map.Entry<String, String> entry : submittedProperties.entrySet()) {
            String propertyName = entry.getKey();
            String propertyValue = entry.getValue();
            PropDef propDef = process.getPropSheetDef().getPropDef(propertyName);
            
            if (propDef != null) {
                // A secure property submitted as the "****" placeholder is replaced by its
                // definition's default value before validation.
                if (propDef.isSecure() && StringUtils.equals(propertyValue, "****")) {
                    propertyValue = propDef.getDefaultValue();
                }
                if (!propDef.isValidValue(propertyValue)) {
                    String name = propDef.getLabel();
                    // The error names the property by its label, falling back to its name when the
                    // label is empty.
                    if (StringUtil.isEmpty(name)) {
                        name = propDef.getName();
                    }
                    invalidValues.put(name, propertyValue);
                }
            }
            
            properties.put(propertyName, propertyValue);
        }
        
        if (!invalidValues.isEmpty()) {
            List<String> entries = new ArrayList<String>();
            for (String propName : invalidValues.keySet()) {
                String entry = propName + ": " + invalidValues.get(propName);
                entries.add(entry);
            }
            // For example, a "Port" property given "abc" and a "Host" property given "" give a
            // message listing "Port: abc, Host: " in HashMap key order.
            String mismatches = StringUtils.join(entries, ", ");
            
            throw new TranslatableException("The following properties did not match their required patterns: %s", mismatches);
        }
        
        return properties;
    }

    /**
     * These private getters route factory lookups through FactoryLookup for requestProcess.
     */
    private AgentRequestRecordFactory getAgentRequestRecordFactory() {
        return FactoryLookup.getAgentRequestRecordFactory();
    }

    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }

    private PropertyContextFactory getPropertyContextFactory() {
        return FactoryLookup.getPropertyContextFactory();
    }
}

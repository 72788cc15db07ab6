/*
 * A workflow activity that ties a deployment environment to an external cloud stack and records
 * the stack's id as a root runtime property. execute delegates to createCloudEnvironment and
 * returns CLOSED, or logs any exception and rethrows it unchecked; faults go to
 * ActivityFaultHandler. createCloudEnvironment does nothing once the stack id property is set.
 * Otherwise, in one transaction, it loads the application process request and resolves its
 * properties. It then either records a stack id supplied with the original request, or provisions
 * or applies a stack through ULandscaperFactory and records the resulting external environment.
 */
package com.torrotix.ds.pattern.activity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ULandscaperFactory;
import com.torrotix.ds.pattern.config.PatternApplicationProcess;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironment;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironmentFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityFaultHandler;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityPropertyHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.TeamSpace;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class PatternDeploymentActivity extends Activity {
    private static final long serialVersionUID = -8338461958649940186L;
    private static final Logger log = Logger.getLogger(PatternDeploymentActivity.class);
    /**
     * Key of the runtime property that holds the external stack id; it is also looked up in the
     * resolved properties with a prefix, as /originalRequest/activity.stack.id.
     */
    public static final String ACTIVITY_STACK_ID = "activity.stack.id";
    /**
     * Each activity has its own handler, which logs through this class's logger; handleFault
     * passes every fault to it.
     */
    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);

    public PatternDeploymentActivity(String name) {
        super(name);
    }

    public PatternDeploymentActivity(UUID id) {
        super(id);
    }

    @Override
    public ExecutionStatus execute(ExecutionContext executionContext) {
        try {
            createCloudEnvironment(executionContext);
            // CLOSED is returned both when a stack was recorded and when nothing was done because
            // a stack id already existed.
            return ExecutionStatus.CLOSED;
        } catch (Exception e) {
            log.error(e, e);
            // The exception is logged here and rethrown unchecked, so checked exceptions from
            // provisioning leave execute as a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    private void createCloudEnvironment(ExecutionContext executionContext) throws Exception {
        /* Store the stackId into the root runtime properties and record the external environment
         */
        Environment environment = null;
        Application application = null;
        String stackId = executionContext.getRuntimeProperty(ACTIVITY_STACK_ID);
        // The whole method is skipped when this execution context already has a stack id runtime
        // property.
        if (stackId == null) {
            TxManager txman = UDTxManagerLookup.get();
            // All the work below shares one transaction: commit is reached only if every step
            // succeeds, and forceEnd in the finally block always ends it.
            txman.forceBegin();
            try {
                String requestIdString = executionContext.getRuntimeProperty("activity.app.request.id");
                UUID requestId = UUIDUtil.fromString(requestIdString);
                // The request is loaded without security checks, and its user then becomes the
                // current user for the rest of the work.
                ApplicationProcessRequest request = getDeployRuntimeFactory().getApplicationProcessRequestWithoutSecurity(requestId);
                UserLookup.setUser(request.getUser());
                environment = request.getEnvironment();
                application = request.getApplication();
                String name = environment.getName();

                PropertyContext context = PropertyContextHelper.getInstance().getPropertyContext(executionContext);
                ActivityPropertyHelper propertyHelper = new ActivityPropertyHelper(context, executionContext);
                // Resolves every property visible to this activity into plain strings; both
                // branches below read their inputs from this map.
                Map<String, String> properties = propertyHelper.getResolvedProperties(context
                        .getPropertyResolutionMap().getUnmodifiableInsecureInnerMap());
                stackId = properties.get("/originalRequest/" + ACTIVITY_STACK_ID);

                // A stack id supplied with the original request is only recorded; this branch
                // never provisions or applies anything.
                if (stackId != null) {
                    // Set on the root context, so the whole process and any later run of this
                    // activity see the stack id.
                    executionContext.getRootExecutionContext().setRuntimeProperty(ACTIVITY_STACK_ID, stackId);
                    ApplicationProcess applicationProcess = request.getApplicationProcess();
                    // Only a PatternApplicationProcess with a blueprint gets an external
                    // environment record and blueprint properties; otherwise only the runtime
                    // property is set.
                    if (applicationProcess instanceof PatternApplicationProcess) {
                        PatternApplicationProcess patternApplicationProcess = (PatternApplicationProcess) applicationProcess;
                        if (patternApplicationProcess.getBlueprint() != null) {
                            UUID integrationProviderId =
                                    patternApplicationProcess.getBlueprint().getIntegrationProviderId();
                            PatternIntegrationProvider integrationProvider =
                                getPatternIntegrationProviderFactory().getIntegrationProviderForId(integrationProviderId);
                            JSONObject parameters = new JSONObject();
                            // Configuration id, version and name are passed as null, and the
                            // parameters as an empty object; only blueprint data is available on
                            // this path.
                            getExternalEnvironmentFactory().createExternalEnvironment(stackId, name,
                                    integrationProvider, environment,
                                    patternApplicationProcess.getBlueprint().getId(),
                                    patternApplicationProcess.getBlueprint().getVersion(),
                                    patternApplicationProcess.getBlueprint().getName(),
                                    patternApplicationProcess.getBlueprint().getUrl(), null, null, null, parameters);

                            PropertyContext parentContext = request.getContext();
                            // The blueprint name, version, URL and location and the provider id
                            // are written to the request's property sheet. They use the keys
                            // cloudBlueprint, cloudBlueprintVersion, cloudBlueprintUrl,
                            // cloudBlueprintLocation and integrationProviderId, the same keys the
                            // other branch reads.
                            parentContext.getPropSheet().addPropValue(
                                    new PropValue("cloudBlueprint",
                                            patternApplicationProcess.getBlueprint().getName()));
                            parentContext.getPropSheet().addPropValue(
                                    new PropValue("cloudBlueprintVersion",
                                            patternApplicationProcess.getBlueprint().getVersion()));
                            parentContext.getPropSheet().addPropValue(
                                    new PropValue("cloudBlueprintUrl", patternApplicationProcess.getBlueprint().getUrl()));
                            parentContext.getPropSheet().addPropValue(
                                    new PropValue("cloudBlueprintLocation", patternApplicationProcess.getBlueprint().getLocation()));
                            parentContext.getPropSheet().addPropValue(
                                    new PropValue("integrationProviderId", integrationProviderId.toString()));
                        }
                    }
                }
                // no stack id in the original request: provision or apply
                else {
                    // blueprint, configuration params needed
                    String cloudBlueprintName = properties.get("cloudBlueprint");
                    String cloudBlueprintVersion = properties.get("cloudBlueprintVersion");
                    String cloudBlueprintUrl = properties.get("cloudBlueprintUrl");
                    String cloudBlueprintId = properties.get("cloudBlueprintId");
                    String cloudBlueprintLocation = properties.get("cloudBlueprintLocation");
                    String cloudConfigurationName = properties.get("cloudConfiguration");
                    String cloudConfigurationVersion = properties.get("cloudConfigurationVersion");
                    String cloudConfigurationId = properties.get("cloudConfigurationId");
                    String cloudConfigurationLocation = properties.get("cloudConfigurationLocation");
                    String cloudProjectId = properties.get("cloudProjectId");
                    String regionId = properties.get("regionId");
                    String stringParams = properties.get("parameters");
                    // An empty or missing parameters property becomes an empty JSON object; any
                    // other value must parse as a JSON object, or the constructor throws.
                    JSONObject parameters = StringUtil.isEmpty(stringParams) ? new JSONObject() : new JSONObject(
                            stringParams);
                    // map the environment's non-system teams
                    JSONArray teamMappings = new JSONArray();
                    List<TeamSpace> teams = environment.getSecurityResource().getTeamSpaces();
                    for (TeamSpace team : teams) {
                        // System teams are skipped; each remaining team becomes an entry with
                        // teamId and teamLabel that is passed to the provider.
                        if (!TeamSpace.isSystem(team)) {
                            JSONObject entry = new JSONObject();
                            entry.put("teamId", team.getId());
                            entry.put("teamLabel", team.getName());
                            teamMappings.put(entry);
                        }
                    }

                    // get the integration provider
                    String strIntegrationProviderId = properties.get("integrationProviderId");
                    UUID integrationProviderId = UUIDUtil.fromString(strIntegrationProviderId);
                    PatternIntegrationProvider integrationProvider =
                            getPatternIntegrationProviderFactory().getIntegrationProviderForId(integrationProviderId);
                    if (integrationProvider == null) {
                        // A missing provider aborts the activity: the finally block ends the
                        // transaction without a commit, and execute wraps the exception.
                        throw new TranslatableException("Failed to get the pattern integraion provider.");
                    }

                    // Validation is always requested, on both the provision and the apply call.
                    boolean shouldValidate = true;

                    ULandscaperFactory factory = new ULandscaperFactory(integrationProvider);

                    // An existing external environment decides the path. With none,
                    // provisionEnvironment creates a new stack; with one, applyEnvironment runs
                    // against the first recorded stack id.
                    stackId = getStackIdFromExternalEnvironment(environment);
                    if (stackId == null) {
                        // attempt blueprint + configuration
                        JSONObject provisionReturn =
                                factory.provisionEnvironment(name, cloudBlueprintId, cloudBlueprintVersion,
                                        cloudBlueprintLocation, cloudConfigurationId, cloudConfigurationVersion,
                                        cloudConfigurationLocation, parameters, application, teamMappings,
                                        shouldValidate, cloudProjectId, regionId, request);
                        // The new stack id is the "id" field of the provisioning response.
                        stackId = JSONUtilities.getStringFromJsonObject(provisionReturn, "id");
                    } else {
                        factory.applyEnvironment(stackId, cloudBlueprintId, cloudBlueprintVersion, cloudBlueprintLocation,
                                cloudConfigurationId, cloudConfigurationVersion, cloudConfigurationLocation, parameters,
                                application, teamMappings, shouldValidate, cloudProjectId, regionId, request);

                        // wait 10 seconds
                        Thread.sleep(10000);
                    }
                    // set the runtime property
                    executionContext.getRootExecutionContext().setRuntimeProperty(ACTIVITY_STACK_ID, stackId);

                    // create the external environment
                    getExternalEnvironmentFactory().createExternalEnvironment(stackId, name, integrationProvider,
                            environment, cloudBlueprintId, cloudBlueprintVersion, cloudBlueprintName,
                            cloudBlueprintUrl, cloudConfigurationId, cloudConfigurationVersion, cloudConfigurationName,
                            parameters);
                }

                txman.commit();
            } finally {
                txman.forceEnd();
            }
        }
    }

    /**
     * Get the stack id from the external environment
     * If environment has not been created yet, the stack id is null
     * @param environment the environment to look up
     * @return the external id of the first external environment, or null
     */
    private String getStackIdFromExternalEnvironment(Environment environment) {
        String stackId = null;
        // A null list and an empty list both yield null, which sends the caller down the provision
        // path.
        List<ExternalEnvironment> externalEnvList = environment.getExternalEnvironmentList();
        if (externalEnvList != null && !externalEnvList.isEmpty()) {
            // only the first external environment is used
            ExternalEnvironment extEnvironment = externalEnvList.get(0);
            stackId = extEnvironment.getExternalId();
        }
        return stackId;
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        // The factories are fetched from FactoryLookup on every call and are not kept as fields.
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private ExternalEnvironmentFactory getExternalEnvironmentFactory() {
        return FactoryLookup.getExternalEnvironmentFactory();
    }

    private PatternIntegrationProviderFactory getPatternIntegrationProviderFactory() {
        return FactoryLookup.getPatternIntegrationProviderFactory();
    }

}

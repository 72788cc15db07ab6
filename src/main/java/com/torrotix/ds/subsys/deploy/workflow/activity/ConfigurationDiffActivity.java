/*
 * Decides whether a deployment step needs to push component configuration to a resource, and runs
 * its single child activity only if it does. Inside one database transaction it loads the request,
 * resource, component, optional snapshot and environment, acting as the request's user. It builds
 * a map from property-sheet path to target version and drops every path whose version already
 * matches the resource's configuration inventory. If the request is not limited to changed items,
 * or any path is left, the child runs and the status is EXECUTING. Otherwise the activity closes
 * and records why on the execution context.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.SequenceActivity;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplate;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ConfigurationDiffActivity extends SequenceActivity {

    private static final Logger log = Logger.getLogger(ConfigurationDiffActivity.class);

    private static final long serialVersionUID = 0L;

    /**
     * handleFault delegates to this handler, which is built with this class's logger.
     */
    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);

    public ConfigurationDiffActivity(UUID id) {
        super(id);
    }

    /**
     * The component id is stored as a string property, and getComponentId parses it back. An
     * activity built with the UUID constructor has no such property, so getComponent returns null
     * for it.
     */
    public ConfigurationDiffActivity(Component component) {
        super(UUID.randomUUID().toString());

        setProperty("activity.component.id", component.getId().toString());
    }

    public UUID getComponentId() {
        return getUUIDProperty("activity.component.id");
    }

    public Component getComponent() {
    	UUID componentId = getComponentId();
    	
        if (componentId != null) {
            return getComponentFactory().getComponentForId(componentId);
        }

        return null;
    }

    @Override
    public synchronized ExecutionStatus execute(final ExecutionContext executionContext) throws Exception {
        // A one-element array carries the decision out of the transaction lambda, because a lambda
        // can only capture effectively final locals.
        final boolean[] outputShouldExecuteChild = new boolean[1];

        // All ids are read from runtime properties before the transaction starts, so the lambda
        // captures fixed values.
        final UUID appRequestId = getAppRequestId(executionContext);
        final UUID resourceId = getResourceId(executionContext);
        final UUID componentId = getComponentId(executionContext);
        final UUID snapshotId = getSnapshotId(executionContext);
        final UUID environmentId = getEnvironmentId(executionContext);

        getDbOperator().runSync(null, txContext -> {
            try {
                // The request is loaded as the system user. Every lookup after it runs as the
                // request's user, and the finally block resets the user to null whether or not an
                // exception was thrown.
                UserLookup.setUser(UserLookup.getSystemUser());

                ApplicationProcessRequest request = getDeployRuntimeFactory()
                    .getApplicationProcessRequest(appRequestId);
                UserLookup.setUser(request.getUser());

                DeployInventoryFactory inventoryFactory = getInventoryFactory();

                Resource resource = getResourceFactory().getResourceForId(resourceId);
                Component component = getComponentFactory().getComponentForId(componentId);
                // The snapshot is optional. When it is null, getAllLockablePersistents uses each
                // sheet's latest relative version as the target.
                Snapshot snapshot = null;
                if (snapshotId != null) {
                    snapshot = getSnapshotFactory().getSnapshotForId(snapshotId);
                }
                Environment environment = getEnvironmentFactory().getEnvironmentForId(environmentId);

                boolean shouldExecuteChild;
                // Only-changed mode compares target versions with what the resource already has.
                // Any other mode always deploys.
                if (request.isOnlyChanged()) {
                    Map<String, Integer> targetMap = getAllLockablePersistents(environment, resource, component, snapshot);

                    List<ResourceConfigInventoryEntry> resourceConfigEntries = inventoryFactory
                            .getResourceConfigEntries(resourceId);
                    for (ResourceConfigInventoryEntry entry : resourceConfigEntries) {
                        String path = entry.getPropSheetPath();
                        Integer currentVersion = entry.getPropSheetVersion();

                        // If the version on the resource matches the version we're going to deploy, then
                        // don't deploy that property sheet.
                        Integer targetVersion = targetMap.get(path);
                        // Objects.equals treats two nulls as equal. Removing a path that is not in
                        // targetMap does nothing. For example, target {A:3, B:5} with inventory A
                        // at v3 and B at v4 leaves {B:5}, so the child runs.
                        if (integerEquals(currentVersion, targetVersion)) {
                            targetMap.remove(path);
                        }
                    }

                    // Now targetMap should contain property sheets that have changed for this deployment,
                    // so if any exist, we deploy components config.
                    if (log.isDebugEnabled()) {
                        log.debug("Resource was missing configuration:");
                        log.debug(targetMap);
                    }

                    // Paths with no inventory entry are never removed, so a sheet the resource has
                    // never received also triggers deployment.
                    shouldExecuteChild = !targetMap.isEmpty();
                }
                else {
                    shouldExecuteChild = true;
                }

                outputShouldExecuteChild[0] = shouldExecuteChild;

            } finally {
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();

        ExecutionStatus result;

        // The child is started only after the transaction work has been waited on, so the flag has
        // been set by then.
        if (outputShouldExecuteChild[0]) {
            result = ExecutionStatus.EXECUTING;

            Activity childActivity = getSingletonChildActivity();
            ExecutionContext childContext = executionContext.createChild(childActivity);
            childContext.executeActivity();
        }
        else {
            result = ExecutionStatus.CLOSED;

            // Skipping the child closes the activity immediately and leaves this marker so the
            // skip can be told apart from a normal completion.
            executionContext.setRuntimeProperty("activity.not.needed", "noConfigurationChanged");
        }
        return result;
    }

    private UUID getAppRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.app.request.id");
    }

    private UUID getResourceId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.resource.id");
    }

    private UUID getComponentId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.component.id");
    }

    private UUID getSnapshotId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.snapshot.id");
    }

    private UUID getEnvironmentId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.application.environment.id");
    }

    protected DeployInventoryFactory getInventoryFactory() {
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }

    /**
     * Collects every versioned object that feeds the deployment, keyed by persistence path, then
     * turns it into a path-to-version map. Puts run in order: system, application, component,
     * config templates, environment, resource. If two objects share a path, the later one replaces
     * the earlier one.
     */
    public Map<String, Integer> getAllLockablePersistents(Environment environment, Resource resource, Component component, Snapshot snapshot) {
        Application application = environment.getApplication();
        Map<String, Persistent> result = new HashMap<>();

        // Add system prop sheet:
        PropSheet sysPropSheet = getSystemPropertyFactory().getSystemPropSheet();
        result.put(sysPropSheet.getPersistenceData().getPath(), sysPropSheet);

        // Add app prop sheets:
        PropSheet appPropSheet = application.getPropSheet();
        result.put(appPropSheet.getPersistenceData().getPath(), appPropSheet);
        PropSheet appTempPropSheet = application.getTemplatePropSheet();
        result.put(appTempPropSheet.getPersistenceData().getPath(), appTempPropSheet);

        // Add properties for component:
        for (PropSheet compPropSheet : component.getPropSheetGroup().getPropSheetSet()) {
            result.put(compPropSheet.getPersistenceData().getPath(), compPropSheet);
        }

        // Add persistents for config templates:
        List<ConfigTemplate> configTemplates = getConfigTemplateFactory().getConfigTemplatesForComponent(component);
        for (ConfigTemplate template : configTemplates) {
            result.put(template.getPersistenceData().getPath(), template);
        }

        // Add environment prop sheets:
        PropSheet envPropSheet = environment.getPropSheet();
        result.put(envPropSheet.getPersistenceData().getPath(), envPropSheet);
        PropSheet envTemplatePropSheet = environment.getTemplatePropSheet();
        result.put(envTemplatePropSheet.getPersistenceData().getPath(), envTemplatePropSheet);
        PropSheet compEnvProperties = environment.getPropertiesForComponent(component);
        result.put(compEnvProperties.getPersistenceData().getPath(), compEnvProperties);

        // Add prop sheets for the resource:
        for (PropSheet resPropSheet : resource.getPropSheetGroup().getPropSheetSet()) {
            result.put(resPropSheet.getPersistenceData().getPath(), resPropSheet);
        }

        // Use versions from snapshot if possible:
        Map<String, Integer> finalResult = new HashMap<>();
        // For each path, a snapshot version above -1 wins over the latest relative version. For
        // example, latest 7 with snapshot 4 gives 4, and latest 7 with snapshot -1 gives 7.
        for (String path : result.keySet()) {
            int latestRelativeVersion = result.get(path).getPersistenceData().getRelativeVersion();
            if (snapshot != null) {
                Integer snapshotVersion = snapshot.getConfigurationVersionForPath(path);
                // A value of -1 or lower means the snapshot records no version for this path, so
                // the path falls back to the latest relative version.
                if (snapshotVersion > -1) {
                    finalResult.put(path, snapshotVersion);
                }
                else {
                    finalResult.put(path, latestRelativeVersion);
                }
            }
            else {
                finalResult.put(path, latestRelativeVersion);
            }
        }

        return finalResult;
    }

    private ConfigTemplateFactory getConfigTemplateFactory() {
        return FactoryLookup.getConfigTemplateFactory();
    }

    protected SystemPropertyFactory getSystemPropertyFactory() {
        return FactoryLookup.getSystemPropertyFactory();
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }

    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }

    /**
     * Comparison that tolerates null, so a missing version on either side compares without
     * throwing.
     */
    private boolean integerEquals(Integer a, Integer b) {
        return Objects.equals(a, b);
    }
}

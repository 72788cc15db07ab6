/*
 * Serializes workflow activities to JSON and rebuilds them from JSON by handing each one to a
 * per-type AbstractActivityResource. The constructor fills two registries together: one keyed by
 * the exact activity class for output, and one keyed by the resource's simple type string for
 * input. toJSON merges the resource's fields with type, id or name and a recursively built
 * children array. Children are serialized as the system user, and the enclosing process is exposed
 * through a per-thread stack. Inbound calls read the "type" field to pick the resource and leave
 * building the activity to it.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.ParallelActivity;
import com.torrotix.air.workflow.SequenceActivity;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.pattern.activity.PatternDeploymentActivity;
import com.torrotix.ds.pattern.activity.PatternDeploymentActivityResource;
import com.torrotix.ds.pattern.activity.PatternStackExecutionActivity;
import com.torrotix.ds.pattern.activity.PatternStackExecutionActivityResource;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.workflow.activity.AcquireLockActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.AddDesiredInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.AddDesiredSnapshotInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.AddResourceInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.AllVersionsIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ChangedResourceIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ComponentEnvironmentIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ConfigurationDiffActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.EachAgentIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.EachTagIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.InventoryVersionDiffActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.MultiComponentEnvironmentIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.OperationalProcessFilterActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ReleaseLockActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RemoveDesiredInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RemoveDesiredSnapshotInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RemoveResourceInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ResourceDiscoveryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.TouchedResourceIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.UninstallAllVersionsIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.UninstallVersionDiffActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.AddWarningActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.FinishActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.JoinActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.NoteActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.SetStatusActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.SwitchActivity;
import com.torrotix.ds.subsys.deploy.workflow.precondition.WithPrecondition;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.subsys.task.domain.activity.ApplicationApprovalTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.ApplicationManualTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.ComponentApprovalIteratorActivity;
import com.torrotix.ds.subsys.task.domain.activity.ComponentApprovalTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.ComponentManualTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.EnvironmentApprovalTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.ManualTaskActivity;
import com.torrotix.security.SecurityUser;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ActivityResource {
    /**
     * Shared instance, created lazily by getInstance or installed through setInstance.
     */
    private static ActivityResource instance;

    /**
     * Builds the instance on the first call; later calls return the same object until setInstance
     * replaces it.
     */
    public static ActivityResource getInstance() {
        if (instance == null) {
            instance = new ActivityResource();
        }
        return instance;
    }

    /**
     * Replaces the object getInstance returns; passing null makes the next getInstance call build
     * a new one.
     */
    public static void setInstance(ActivityResource newInstance) {
        instance = newInstance;
    }

    // Per-thread stack of the processes whose activities are currently being serialized.
    protected static final ThreadLocal<Deque<PersistentProcess>> currentProcess =
            new ThreadLocal<Deque<PersistentProcess>>() {
                @Override
                protected Deque<PersistentProcess> initialValue() {
                    // Each thread starts with an empty deque, so get() never yields null and push
                    // or pop can be called directly.
                    return new ArrayDeque<>();
                }
            };

    /**
     * Keyed by the exact runtime class; toJSON looks up activity.getClass() here, so a subclass of
     * a registered class finds no entry.
     */
    private Map<Class<?>, AbstractActivityResource<? extends Activity>> resourceRegistry =
            new HashMap<>();
    /**
     * Keyed by the string each resource returns from getSimpleType, which is the "type" value in
     * activity JSON; only the JSON-reading paths use it.
     */
    private Map<String, AbstractActivityResource<? extends Activity>> typeNameRegistry =
            new HashMap<>();

    /**
     * Fills both registries at construction, so every instance carries its own set of resource
     * objects.
     */
    public ActivityResource() {
        initializeClassMap();
    }

    /**
     * Pairs every known activity class with its resource. The resource getInstance methods shown
     * build a new object on each call, so these resources belong to this registry alone. If two
     * resources reported the same simple type, the later registration would replace the earlier
     * one in typeNameRegistry.
     */
    private void initializeClassMap() {
        registerClassResource(AcquireLockActivity.class,
                AcquireLockActivityResource.getInstance());
        registerClassResource(AddDesiredInventoryActivity.class,
                AddDesiredInventoryActivityResource.getInstance());
        registerClassResource(AddDesiredSnapshotInventoryActivity.class,
                AddDesiredSnapshotInventoryActivityResource.getInstance());
        registerClassResource(AddResourceInventoryActivity.class,
                AddResourceInventoryActivityResource.getInstance());
        registerClassResource(AddWarningActivity.class,
                AddWarningActivityResource.getInstance());
        registerClassResource(AllVersionsIteratorActivity.class,
                AllVersionsIteratorActivityResource.getInstance());
        registerClassResource(ApplicationApprovalTaskActivity.class,
                ApplicationApprovalTaskActivityResource.getInstance());
        registerClassResource(ApplicationManualTaskActivity.class,
                ApplicationManualTaskActivityResource.getInstance());
        registerClassResource(ChangedResourceIteratorActivity.class,
                ChangedResourceIteratorActivityResource.getInstance());
        registerClassResource(ComponentApprovalIteratorActivity.class,
                ComponentApprovalIteratorActivityResource.getInstance());
        registerClassResource(ComponentApprovalTaskActivity.class,
                ComponentApprovalTaskActivityResource.getInstance());
        registerClassResource(ComponentEnvironmentIteratorActivity.class,
                ComponentEnvironmentIteratorActivityResource.getInstance());
        registerClassResource(MultiComponentEnvironmentIteratorActivity.class,
                MultiComponentEnvironmentIteratorActivityResource.getInstance());
        registerClassResource(OperationalProcessFilterActivity.class,
                OperationalProcessFilterActivityResource.getInstance());
        registerClassResource(ComponentManualTaskActivity.class,
                ComponentManualTaskActivityResource.getInstance());
        registerClassResource(ConfigurationDiffActivity.class,
                ConfigurationDiffActivityResource.getInstance());
        registerClassResource(EachAgentIteratorActivity.class,
                EachAgentIteratorActivityResource.getInstance());
        registerClassResource(EachTagIteratorActivity.class,
                EachTagIteratorActivityResource.getInstance());
        registerClassResource(EnvironmentApprovalTaskActivity.class,
                EnvironmentApprovalTaskActivityResource.getInstance());
        registerClassResource(FinishActivity.class,
                FinishActivityResource.getInstance());
        registerClassResource(GraphActivity.class,
                GraphActivityResource.getInstance());
        registerClassResource(InventoryVersionDiffActivity.class,
                InventoryVersionDiffActivityResource.getInstance());
        registerClassResource(JoinActivity.class,
                JoinActivityResource.getInstance());
        registerClassResource(ManualTaskActivity.class,
                ManualTaskActivityResource.getInstance());
        registerClassResource(ParallelActivity.class,
                ParallelActivityResource.getInstance());
        registerClassResource(PluginCommandActivity.class,
                PluginCommandActivityResource.getInstance());
        registerClassResource(ReleaseLockActivity.class,
                ReleaseLockActivityResource.getInstance());
        registerClassResource(RemoveDesiredInventoryActivity.class,
                RemoveDesiredInventoryActivityResource.getInstance());
        registerClassResource(RemoveDesiredSnapshotInventoryActivity.class,
                RemoveDesiredSnapshotInventoryActivityResource.getInstance());
        registerClassResource(RemoveResourceInventoryActivity.class,
                RemoveResourceInventoryActivityResource.getInstance());
        registerClassResource(RunComponentProcessActivity.class,
                RunComponentProcessActivityResource.getInstance());
        registerClassResource(RunProcessActivity.class,
                RunProcessActivityResource.getInstance());
        registerClassResource(SequenceActivity.class,
                SequenceActivityResource.getInstance());
        registerClassResource(SetStatusActivity.class,
                SetStatusActivityResource.getInstance());
        registerClassResource(SwitchActivity.class,
                SwitchActivityResource.getInstance());
        registerClassResource(UninstallAllVersionsIteratorActivity.class,
                UninstallAllVersionsIteratorActivityResource.getInstance());
        registerClassResource(UninstallVersionDiffActivity.class,
                UninstallVersionDiffActivityResource.getInstance());
        registerClassResource(NoteActivity.class,
                NoteActivityResource.getInstance());
        registerClassResource(TouchedResourceIteratorActivity.class,
                TouchedResourceIteratorActivityResource.getInstance());
        registerClassResource(ResourceDiscoveryActivity.class,
                ResourceDiscoveryActivityResource.getInstance());

        registerClassResource(PatternStackExecutionActivity.class,
                              PatternStackExecutionActivityResource.getInstance());
        registerClassResource(PatternDeploymentActivity.class, PatternDeploymentActivityResource.getInstance());
    }

    /**
     * Puts the pair under the class and under resource.getSimpleType(); an existing entry for
     * either key is replaced, so the last registration wins.
     */
    public void registerClassResource(Class<? extends Activity> activityClass, AbstractActivityResource<? extends Activity> resource) {
        resourceRegistry.put(activityClass, resource);
        typeNameRegistry.put(resource.getSimpleType(), resource);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> AbstractActivityResource<T> getResourceForClassName(String classname) {
        AbstractActivityResource<T> result = null;
        for (Class<?> clazz : resourceRegistry.keySet()) {
            if (StringUtils.equals(classname, clazz.getName())) {
                result = (AbstractActivityResource<T>) resourceRegistry.get(clazz);
            }
        }
        return result;
    }

    /**
     * Passes no process, so nothing is pushed onto currentProcess for this call.
     */
    public JSONObject toJSON(Activity activity, boolean export) throws Exception {
        return toJSON(null, activity, export);
    }

    @SuppressWarnings("unchecked")
    public JSONObject toJSON(PersistentProcess process, Activity activity, boolean export) throws Exception {
        JSONObject result = new JSONObject();
        // When the class has no registered resource, the result has no "type" and no
        // resource-specific fields; it holds only the name or id, the children and any
        // precondition.
        AbstractActivityResource<Activity> resource = (AbstractActivityResource<Activity>)
                resourceRegistry.get(activity.getClass());
        if (resource != null) {
            // Export asks the resource for its EXPORT output type; otherwise the resource's
            // default output is used.
            if (export) {
                result = resource.toJSON(activity, JSONOutputType.EXPORT);
            }
            else {
                result = resource.toJSON(activity);
            }
            // Written after the resource's fields, so it wins over any "type" key the resource
            // produced; for an AddDesiredInventoryActivity it is "addDesiredInventory".
            result.put("type", resource.getSimpleType());
        }
        // Export output leaves out the id and stores the name trimmed, with null becoming an empty
        // string; normal output keeps the id and the raw name.
        if (export) {
            result.put("name", StringUtils.trimToEmpty(activity.getName()));
        }
        else {
            result.put("id", activity.getId());
            result.put("name", activity.getName());
        }
        // The process stays on this thread's stack only while the children are serialized, so code
        // reading currentProcess at that time sees the enclosing process. The finally block pops
        // it even when a child fails, which keeps every push paired with a pop.
        pushProcessContext(process);
        try {
            result.put("children", getChildrenJSON(activity, export));
        }
        finally {
            popProcessContex(process);
        }
        // The precondition script is added in both export and normal output.
        if (activity instanceof WithPrecondition) {
            String precondition = ((WithPrecondition) activity).getPreconditionScript();
            result.put("preconditionScript", precondition);
        }
        return result;
    }

    /**
     * A null value means no context and leaves the stack unchanged, which the matching pop relies
     * on.
     */
    private <T> void pushProcessContext(PersistentProcess value) {
        if (value != null)
            currentProcess.get().push(value);
    }

    private <T> void popProcessContex(PersistentProcess value) {
        // Pops only when a value was given, mirroring pushProcessContext. With assertions enabled,
        // the assert checks that calls are strictly nested.
        if (value != null) {
            PersistentProcess popped = currentProcess.get().pop();
            assert value.equals(popped);
            // Removing the thread-local once the stack is empty stops the thread from keeping the
            // deque after the outermost call; the next get() creates a fresh one.
            if (currentProcess.get().size() == 0)
                currentProcess.remove();
        }
    }

    /**
     * Normal, non-export serialization with no process context.
     */
    public JSONObject toJSON(Activity activity) throws Exception {
        return toJSON(activity, false);
    }

    public Activity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {
        // Picks the resource from the "type" field and passes the existing graph through to it
        // unchanged.
        AbstractActivityResource<?> resource = getResourceForActivityJson(activityJsonObject);
        return resource.fromJSON(activityJsonObject, existingActivityGraph);
    }

    public Activity fromJSON(JSONObject activityJsonObject) throws Exception {
        // A null object returns null instead of failing; otherwise this dispatches on "type" like
        // the two-argument form.
        Activity result = null;
        if (activityJsonObject != null) {
            AbstractActivityResource<?> resource = getResourceForActivityJson(activityJsonObject);
            result = resource.fromJSON(activityJsonObject);
        }
        return result;
    }

    public Activity importFromJSON(JSONObject activityJson) throws Exception {
        // Uses the same "type" dispatch, then calls the resource's import path.
        AbstractActivityResource<?> resource = getResourceForActivityJson(activityJson);
        return resource.importFromJSON(activityJson);
    }

    private JSONArray getChildrenJSON(Activity activity, boolean export) throws Exception {
        JSONArray childActivityJsonArray = new JSONArray();
        // Saved so the finally block can restore it. In nested calls the saved user is already the
        // system user, so only the outermost call restores the caller's user.
        SecurityUser currentUser = UserLookup.getUser();
        try {
            // serialize the children as the system user
            UserLookup.setUser(UserLookup.getSystemUser());

            // Each child goes through the two-argument toJSON, so no process is pushed for
            // children; they see only what an outer call pushed.
            for (Activity childActivity : activity.getChildren()) {
                // Null children are skipped, so the array can be shorter than getChildren().
                if (childActivity != null) {
                    childActivityJsonArray.put(toJSON(childActivity, export));
                }
            }
        }
        finally {
            // restore the user to whatever it was before we (possibly) altered it.
            UserLookup.setUser(currentUser);
        }
        return childActivityJsonArray;
    }

    private AbstractActivityResource<?> getResourceForActivityJson(JSONObject activityJson) {
        // A missing "type" raises a TranslatableException.
        String activityType = JSONUtilities.getStringFromJsonObject(activityJson, "type");
        if (activityType == null) {
            throw new TranslatableException("A type must be specified for the Activity");
        }
        // An unregistered type gives null here, which goes to Check.nonNull with the label
        // "resource class for " followed by the type.
        AbstractActivityResource<?> resource = typeNameRegistry.get(activityType);
        Check.nonNull(resource, "resource class for " + activityType);
        return resource;
    }
}

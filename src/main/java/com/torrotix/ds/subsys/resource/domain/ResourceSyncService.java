/*
 * Keeps dynamic resource groups and the base resources of environments in step with resource
 * templates, either as a periodic background pass or on demand for a list of changed resources.
 * The class is a daemon thread whose body, ResourceSyncRunnable, loops on the shared instance
 * until stopService sets the interrupted flag and interrupts the sleep. The background path takes
 * a cluster lock, forces a fresh transaction and runs as the system user before calling
 * runFullSync, which processes every dynamic group first and then syncs each environment's base
 * resources to its template, committing after each change. syncResources instead adds the
 * ancestors of the changed resources, finds the environments whose base resources match those
 * paths, and syncs only those, serialized on this object's monitor. The per-resource work is
 * handed to DynamicGroupSynchronizer and TemplateSyncher.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Session;

/**
 * Synchronizes dynamic resource groups and the base resources of environments
 * with their resource templates.
 * 
 * Once started with startService, a background thread runs a full synchronization
 * periodically at the interval (in minutes) given by the system property
 * com.torrotix.resource.sync.interval.
 *
 */
public class ResourceSyncService extends Thread {
    private static final Logger log = Logger.getLogger(ResourceSyncService.class);
    
    /**
     * Created when the class loads, so the constructor's FactoryLookup call runs at that point;
     * every getInstance() call, including those made by the background loop, resolves to whatever
     * object is held here.
     */
    private static ResourceSyncService instance = new ResourceSyncService();
    
    public static ResourceSyncService getInstance() {
        return instance;
    }

    /**
     * The background loop, runFullSync and syncResources all call processDynamicGroup and
     * syncResourceWithTemplate through getInstance(), so a replacement set here receives those
     * calls and its own interrupted flag is the one the loop checks.
     */
    public static void setInstance(ResourceSyncService instanceIn) {
        instance = instanceIn;
    }

    public static final String DYNAMIC_GROUP_ROLE_NAME = "Dynamic Group";
    
    public static final String DYNAMIC_GROUP_RULES_PROP_NAME = "rules";

    public static final String AGENT_PLACEHOLDER_ROLE_NAME = "Agent Placeholder";

    public static final String AGENT_NAME_PATTERNS_PROP_NAME = "agentNamePatterns";
    
    /**
     * Read once, as a whole number of minutes, when the background thread starts; later changes to
     * the property have no effect on a running loop.
     */
    public static final String SYNC_INTERVAL = "com.torrotix.resource.sync.interval";
    public static final Integer SYNC_INTERVAL_DEFAULT = 5;
    
    /**
     * Body of the background thread; it never touches the Thread object it runs in and goes
     * through getInstance() for both the stop check and the sync.
     */
    private static class ResourceSyncRunnable implements Runnable {

        @Override
        public void run() {
            // Example: a property value of "10" gives a sleep of 600000 ms between syncs, while
            // "ten" fails to parse and falls back to the 5-minute default.
            String runIntervalString = System.getProperty(SYNC_INTERVAL, SYNC_INTERVAL_DEFAULT.toString());
            int runInterval;
            try {
                runInterval = Integer.parseInt(runIntervalString);
            }
            catch (NumberFormatException e) {
                //If the sync interval is set improperly, use default and continue
                log.warn("Value of " + SYNC_INTERVAL + ": " + runIntervalString + "is not a valid integer. Using default...");
                runInterval = SYNC_INTERVAL_DEFAULT;
            }
            // The flag is checked before each sync, so a stop that arrives during a sync lets that
            // sync finish; the loop then ends either at the next sleep, through the pending
            // interrupt, or at this check.
            while (!getInstance().isServiceInterrupted()) {
                getInstance().runFullSyncForBackgroundThread();
                try {
                    //Sleep occurs after each sync so there will only be a wake up during
                    //sleep when this service is stopped
                    Thread.sleep(60000L * runInterval);
                }
                catch (InterruptedException e) {
                    break;
                }
            }
        }
        
    }

    /**
     * Volatile because it is written by whichever thread calls stopService and read by the
     * background thread.
     */
    private volatile boolean interrupted = false;

    private final ResourceFactory resourceFactory;
    

    /**
     * Passing the runnable to Thread makes start() run it; as a daemon the thread does not keep
     * the JVM alive on shutdown.
     */
    protected ResourceSyncService() {
        super(new ResourceSyncRunnable());
        setName("ResourceSyncService-background-sync");
        setDaemon(true);
        resourceFactory = FactoryLookup.getResourceFactory();
    }
    
    /**
     * Thread.start may be called only once per object, so a second startService throws
     * IllegalThreadStateException.
     */
    public void startService() {
        super.start();
    }
    
    public void stopService() {
        // Set before interrupt() so that when the loop is woken from its sleep, or next tests its
        // condition, it already sees the stop.
        interrupted = true;
        interrupt();
    }

    boolean isServiceInterrupted() {
        return interrupted;
    }
    
    /**
     * Can be called by the 'background' sync thread at an interval.
     * This method should enclose a full synchronization that runs entirely within the
     * system transaction
     */
    public void runFullSyncForBackgroundThread(){
        
        // tryLock does not wait: if another server holds the lock this pass is skipped and the
        // next interval tries again.
        HALockManager lockManager = UDHALockManagerLookup.get();
        
        // ensure the lock exists
        lockManager.createLock(ServerConstants.RESOURCE_SYNC_LOCK);
        
        // get a cluster lock to run the periodic sync
        if (lockManager.tryLock(ServerConstants.RESOURCE_SYNC_LOCK)) {
            // I have the lock
            if (log.isTraceEnabled()) {
                log.trace("Started Resource Sync");
            }
            try {
                // force begin a new transaction
                TxManager txman = UDTxManagerLookup.get();
                txman.forceBegin();
                try {
                    // run as system
                    UserLookup.setUser(UserLookup.getSystemUser());
                    try {
                        // run the sync
                        runFullSync(true);
                        // Reached only when runFullSync returns normally; after a failure forceEnd
                        // runs without this commit, so work since runFullSync's last
                        // commitAndBegin is not committed here.
                        txman.commit();
                    }
                    finally {
                        // stop running as system
                        UserLookup.setUser(null);
                    }
                }
                finally {
                    txman.forceEnd();
                }
            }
            catch (Throwable t) {
                // Catching Throwable keeps the background loop alive after any failure, and the
                // finally below still releases the cluster lock.
                log.error("Error while syncing resources: " + t.getMessage(), t);
            }
            finally {
                // release the lock
                lockManager.unlock(ServerConstants.RESOURCE_SYNC_LOCK);
            }
        }
        else {
            if (log.isTraceEnabled()) {
                log.trace(
                    "Cannot start Resource Sync Service." 
                        + "  It could be already running on a different server");
            }
        }
    }

    /**
     * This results in a full synchronization that could take a bit of time.
     */
    public void runFullSync() {
        this.runFullSync(false);
    }
    
    /**
     * Needs an active transaction on the current TxManager session, since it commits in batches
     * with commitAndBegin; background is passed only to the dynamic group synchronizer.
     */
    private void runFullSync(boolean background) {
        // start time for debug statement
        long start = System.currentTimeMillis();
        
        TxManager txman = UDTxManagerLookup.get();
        Session session = txman.getSession();
        FlushMode savedFlushMode = session.getHibernateFlushMode();
        // With COMMIT mode Hibernate flushes only at commit rather than before every query in the
        // long read loops below.
        session.setHibernateFlushMode(FlushMode.COMMIT);
        // True while there are changes not yet committed by commitAndBegin.
        boolean modified = false;
        
        // this map contains all the base resources for all environments
        Map<Environment, List<Resource>> baseResourceMap = 
            getEnvironmentFactory().getEnvironmentBaseResourceMap();
        
        // sync dynamic groups first
        ResourceRole dynamicResourceRole = resourceFactory.getDynamicGroupResourceRole();
        
        List<Resource> dynamicResources = resourceFactory.getResourcesWithRole(dynamicResourceRole);
        
        for (Resource resource : dynamicResources) {
            try {
                // Each group that reports a change is committed on its own, so a later group's
                // exception, which is logged and skipped, cannot lose it; groups run as whatever
                // user is current, unlike the template sync below.
                modified = getInstance().processDynamicGroup(resource, background);
                if (modified) {
                    // reset and commit the current transaction
                    modified = false;
                    txman.commitAndBegin();
                }
            }
            catch (Exception e) {
                log.error("Error processing dynamic group", e);
            }
        }
        
        // save the current user
        SecurityUser savedUser = UserLookup.getUser();
        
        // do this as the system
        UserLookup.setUser(UserLookup.getSystemUser());
        // The saved user is restored in finally even if a commit or template sync throws.
        try {
            // for each environment with a template, sync to it.
            for (Environment environment : baseResourceMap.keySet()) {
                // grab the resource template
                ResourceTemplate template = environment.getResourceTemplate();
                
                // Environments with no template or that are deleted skip the sync but still reach
                // the commit check below.
                if (template != null && !environment.isDeleted()) {
                    try {
                       // get the template root resource
                        Resource templateResource = template.getResource();
                        
                        if (templateResource != null) {
                            // for each base resource, sync to the template
                            for (Resource baseResource : baseResourceMap.get(environment)) {
                                if (log.isTraceEnabled()) {
                                    log.trace("Syncing resource " + baseResource.getPath() + " in environment "
                                        + environment.getName());
                                }
                                
                                // The or-assignment marks the environment as changed if any of its
                                // base resources changed, so the commit below runs once per
                                // environment rather than once per resource.
                                modified |= getInstance().syncResourceWithTemplate(baseResource, template, null);
                            }
                        }
                        else {
                            if (log.isDebugEnabled()) {
                                log.debug(String.format("Resource template or blueprint %s had a null resource. Skipping sync for environment %s in application %s",
                                    template.getName(), environment.getName(), environment.getApplication().getName()));
                            }
                        }
                    }
                    catch (RuntimeException e) {
                        // Caught per environment so one failing template does not stop the others;
                        // changes already recorded in modified before the failure are still
                        // committed below.
                        log.error(String.format("There was an error syncing resource %s for environment %s", 
                            template.getResource().getPath(), environment.getName()), e);
                    }
                }
                
                // Committing after each environment bounds how much work a later failure can leave
                // uncommitted.
                if (modified) {
                    // reset and commit the current transaction
                    modified = false;
                    txman.commitAndBegin();
                }
            }
            
            // reset the flush mode
            session.setHibernateFlushMode(savedFlushMode);
            
            // commit the final transaction
            txman.commitAndBegin();
        }
        finally {
            // reset the user to its saved state
            UserLookup.setUser(savedUser);
            // reset the flush mode
            session.setHibernateFlushMode(savedFlushMode);
        }
        
        // log the transaction complete and the time
        if (log.isDebugEnabled()) {
            // Wall-clock time of the whole pass, including both loops and all commits.
            long duration = System.currentTimeMillis() - start;
            log.debug("Full resource sync took " + duration + "ms");
        }
    }

    /**
     * Sync a set of resources with their template definitions if they
     * can be reached through a Resource Template.
     * @param resources the modified resources
     */
    public void syncResources(List<Resource> resources) {
        // Flushing first writes the caller's pending changes, so the environment query below,
        // which runs after the switch to COMMIT mode, finds them.
        Session session = UDTxManagerLookup.get().getSession();
        session.flush();

        // Saved so the outer finally restores the caller's flush mode on every path.
        FlushMode curMode = session.getHibernateFlushMode();
        try {
            session.setHibernateFlushMode(FlushMode.COMMIT);

            Map<Environment, Set<Resource>> baseResourceToSyncMap = null;
            List<Resource> dynamicGroupResources = new ArrayList<>();

            SecurityUser currentUser = UserLookup.getUser();

            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                // The map is built while running as the system user; the template sync itself
                // later runs as the calling user.
                baseResourceToSyncMap = getInstance().getBaseResourceToEnvironmentMapForSync(resources);

                for (Resource resource : resources) {
                    ResourceRole role = resource.getRole();
                    if (role != null) {
                        ResourceRole.ResourceRoleSpecialType specialType = role.getSpecialType();
                        if (specialType != null && specialType == ResourceRole.ResourceRoleSpecialType.DYNAMIC_GROUP) {
                            //The resource is a dynamic group
                            dynamicGroupResources.add(resource);
                        }
                    }
                }

                // When there are no dynamic groups and no matching base resources the monitor is
                // never taken and nothing is flushed.
                if (!dynamicGroupResources.isEmpty() || (baseResourceToSyncMap != null && !baseResourceToSyncMap.isEmpty())) {
                    // Serializes concurrent syncResources calls on this object; runFullSync does
                    // not take this monitor.
                    synchronized (this) {
                        for (Resource resource : dynamicGroupResources) {
                            try {
                                // The returned change flag is ignored and nothing is committed
                                // here; changes are only flushed at the end of the block.
                                getInstance().processDynamicGroup(resource, false);
                            }
                            catch (Exception e) {
                                log.error("Exception processing dynamic group", e);
                            }
                        }
                        // Template sync runs as the original caller, unlike runFullSync, and the
                        // system user is put back before the flush.
                        UserLookup.setUser(currentUser);
                        for (Environment environment : baseResourceToSyncMap.keySet()) {
                            ResourceTemplate template = null;
                            try {
                                template = environment.getResourceTemplate();
                                if (template != null && !environment.isDeleted()) {
                                    for (Resource baseResource : baseResourceToSyncMap.get(environment)) {
                                        getInstance().syncResourceWithTemplate(baseResource, template, null);
                                    }
                                }
                            }
                            catch (Exception e) {
                                // Example message: "Error syncing template to environment:
                                // [resourceTemplate: [null], environment: [...]]" when
                                // getResourceTemplate itself threw; the loop then moves to the
                                // next environment.
                                StringBuilder builder = new StringBuilder();
                                builder.append("Error syncing template to environment: [");
                                builder.append("resourceTemplate: [").append(template == null ? "null" : template.toString()).append("], ");
                                builder.append("environment: [").append(environment.toString()).append("]");
                                builder.append("]");
                                log.error(builder.toString(), e);
                            }
                        }
                        UserLookup.setUser(UserLookup.getSystemUser());
                        // Flushed explicitly because the session is still in COMMIT mode and would
                        // otherwise hold the writes until commit.
                        session.flush();
                    }
                }
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        finally {
            session.setHibernateFlushMode(curMode);
        }
    }

    /**
     * Generates a map of Environments to the Set of their base Resources to be synced by starting with some modified resources
     * @param resources the modified resources
     * @return the base resources to sync, by environment
     */
    protected Map<Environment, Set<Resource>> getBaseResourceToEnvironmentMapForSync(List<Resource> resources) {
        // Only environments with a template and at least one matching base resource become keys;
        // with no matches an empty map is returned, never null.
        Map<Environment, Set<Resource>> result = new HashMap<>();

        // Keyed by path so ancestors can be looked up by parent path; two inputs with the same
        // path collapse to the later one.
        TreeMap<String, Resource> pathToResource = new TreeMap<>();
        for (Resource resource : resources) {
            pathToResource.put(resource.getPath(), resource);
        }

        // form full resource tree with all ancestors of resources included
        formFullResourceTree(pathToResource);

        // Ids of the modified resources and all their ancestors, used to ask which environments
        // have any of them as a base resource.
        List<UUID> ids = new ArrayList<>();
        for (Resource res : pathToResource.values()) {
            ids.add(res.getId());
        }
        // get environments with base resources that are either resources that were modified or are ancestors of the resources that were modified
        List<Environment> envs = getEnvironmentFactory().getEnvironmentsContainingBaseResources(ids);
        for (Environment environment : envs) {
            if (environment.getResourceTemplate() != null) {
                for (Resource baseResource : environment.getBaseResources()) {
                    //add the base resource to be synced if the resource path is contained in the map
                    if (pathToResource.containsKey(baseResource.getPath())) {
                        Set<Resource> resourcesToSync = result.get(environment);
                        if (resourcesToSync == null) {
                            resourcesToSync = new HashSet<>();
                            result.put(environment, resourcesToSync);
                        }
                        resourcesToSync.add(baseResource);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Traverse the contents of pathToResource, to form an tree of resources with all of the ancestors of the resources with paths inside of pathToResource so that 
     * we have a full tree. This tree will be used to search for base resources in environments, so we need the ancestors to match a base resource when it is a child of one of the
     * resources with a path inside of pathToResource.
     * @param pathToResource map of resource paths to resources, extended in place
     */
    private void formFullResourceTree(TreeMap<String, Resource> pathToResource) {
        // Works in two phases because the TreeMap cannot be added to while its values are being
        // iterated: the first loop only collects resources whose parent is absent, the second adds
        // parents and climbs. Example: starting from {/a/b/c}, /a/b/c is pushed; popping it adds
        // /a/b, whose parent /a is absent so /a/b is pushed; popping that adds /a, whose parent
        // path "/" or "" ends the climb.
        Stack<Resource> resourcesWithMissingParents = new Stack<>();
        //Iterate over all child resources and get the parent if the parent is missing and push the child onto a stack
        for (Resource res : pathToResource.values()) {
            String parentPath = res.getParentPath();
            if (parentPath != null && !parentPath.equals("") && !parentPath.equals("/") && !pathToResource.containsKey(parentPath)) {
                resourcesWithMissingParents.push(res);
            }
        }
        //Iterate over the stack and add the parents to the pathToResource map and if the parent's parent is missing re-add the parent onto the stack
        while (resourcesWithMissingParents.size() > 0) {
            Resource curRes = resourcesWithMissingParents.pop();
            // Rechecked because a sibling popped earlier may already have added the same parent,
            // e.g. /a/x and /a/y both pushed with /a missing: the first adds /a and the second
            // does nothing.
            if (!pathToResource.containsKey(curRes.getParentPath())) {
                Resource parent = curRes.getParent();
                pathToResource.put(parent.getPath(), parent);
                String parentPath = parent.getParentPath();
                if (!pathToResource.containsKey(parentPath) && !parentPath.equals("") && !parentPath.equals("/")) {
                    resourcesWithMissingParents.push(parent);
                }
            }
        }
    }

    /**
     * Sync the resource to its base resource and its environment definition if
     * reachable through a resource template.
     * @param resource the modified resource
     */
    public void syncResource(Resource resource) {
        // A one-element list, so a single resource takes the same path, locking and flushing as a
        // batch.
        ArrayList<Resource> resourceList = new ArrayList<>();
        resourceList.add(resource);
        syncResources(resourceList);
    }

    /**
     * Returns whether the group changed; runFullSync uses this to decide when to commit.
     */
    protected boolean processDynamicGroup(Resource resource, boolean background) {
        return new DynamicGroupSynchronizer(resource, background).synchronize();
    }

    public void createResourceFromTemplate(String name, Resource parent, ResourceTemplate resTemp,
                                           PropertyContext propertyContext) {
        // A null context is replaced with a fresh one before creating the named resource under
        // parent from the template.
        if (propertyContext == null) {
            propertyContext = PropertyContext.create();
        }
        new TemplateSyncher().withNewResourceName(name)
                             .withDestinationResource(parent)
                             .withResourceTemplate(resTemp)
                             .withPropertyContext(propertyContext)
                             .create();
    }

    /**
     * Synchronize a resource to a given resource template using an optional property context for runtime properties.
     * 
     * @param target the resource to sync
     * @param resourceTemplate the template to sync to
     * @param propertyContext the property context, or null for a new one
     * @return whether the sync made changes
     */
    public boolean syncResourceWithTemplate(Resource target, ResourceTemplate resourceTemplate, PropertyContext propertyContext) {
        // A null context is replaced with a fresh one; the result is true when the sync changed
        // something, which runFullSync uses to decide when to commit.
        if (propertyContext == null) {
            propertyContext = PropertyContext.create();
        }
        return new TemplateSyncher().withDestinationResource(target)
                                    .withResourceTemplate(resourceTemplate)
                                    .withPropertyContext(propertyContext)
                                    .sync();
    }

    /**
     * @return The Dynamic Group Capability Definition
     */
    public ResourceRole getDynamicGroupRole() {
        // Looked up by the role-name constant; runFullSync obtains the dynamic group role through
        // getDynamicGroupResourceRole instead.
        return resourceFactory.getResourceRoleForName(DYNAMIC_GROUP_ROLE_NAME, true);
    }

    /**
     * @return The Agent Placeholder Capability Definition
     */
    public ResourceRole getAgentPlaceholderRole() {
        return resourceFactory.getResourceRoleForName(AGENT_PLACEHOLDER_ROLE_NAME, true);
    }

    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

}

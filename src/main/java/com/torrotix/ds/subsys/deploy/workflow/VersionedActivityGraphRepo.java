/*
 * Resolves activity graphs from version-controlled process references and turns graphs back into
 * such references. restoreActivityGraph accepts either a "path#version" string or a handle string.
 * It loads the process through the component process factory or through a version control session,
 * always inside its own transaction and as the system user. persistActivityGraph only derives the
 * handle string of the graph's process, so a string it returns can later be passed back to
 * restoreActivityGraph. Graphs without a root get a fresh GraphActivity root, both on restore and
 * when asked for a root.
 */
package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.persistence.ActivityGraphStore;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.security.SecurityUser;

import java.util.Objects;
import java.util.UUID;

import org.hibernate.Session;

/**
 * ActivityGraphStore for activity graphs that are backed by versioned processes.
 */
public class VersionedActivityGraphRepo extends ActivityGraphStore {
    private final UserLookupWrapper userLookup;
    private final UDTxManagerReference txman;
    private final ComponentProcessFactory compProcFact;
    private final VCUtil vcutil;
    private final HandleFactory handleFactory;
    
    /** Creates version control handles. */
    static class HandleFactory {
        Handle create(String path, int version) {
            return new Handle(path, version);
        }
        Handle create(String ref) {
            return new Handle(ref);
        }
        Handle create(Persistent pers) {
            return new Handle(pers);
        }
    }
    
    /**
     * Passes the shared singleton instances and a new HandleFactory to the injecting constructor.
     */
    public VersionedActivityGraphRepo() {
        this(UserLookupWrapper.INSTANCE,
            UDTxManagerReference.INSTANCE,
            FactoryLookup.getComponentProcessFactory(),
            VCUtil.getInstance(),
            new HandleFactory());
    }
    
    /**
     * Stores each dependency and throws NullPointerException for any null one, so a bad wiring
     * fails at construction rather than during a restore or persist call.
     */
    public VersionedActivityGraphRepo(
            UserLookupWrapper userLookupWrapper,
            UDTxManagerReference udTxManagerReference,
            ComponentProcessFactory componentProcessFactory,
            VCUtil vcutil,
            HandleFactory handleFactory) {
        this.userLookup = userLookupWrapper;
        Objects.requireNonNull(userLookupWrapper);
        
        this.txman = udTxManagerReference;
        Objects.requireNonNull(udTxManagerReference);
        
        this.compProcFact = componentProcessFactory;
        Objects.requireNonNull(componentProcessFactory);
        
        this.vcutil = vcutil;
        Objects.requireNonNull(vcutil);
        
        this.handleFactory = handleFactory;
        Objects.requireNonNull(handleFactory);
    }

    @Override
    public ActivityGraph restoreActivityGraph(String reference) {
        VersionedActivityGraph result = null;
        
        // The transaction begins before the user swap. Commit runs only when the restore finished
        // without throwing, while end always runs.
        this.txman.begin();
        try {
            SecurityUser currUser = this.userLookup.getUser();
            // The current user is saved and the system user is set for the whole load. The inner
            // finally puts the saved user back before commit, even when the load throws.
            this.userLookup.setUser(this.userLookup.getSystemUser());
            try {
                String path;
                Integer version;
                if (reference.contains("#")) {
                    // Reference in the form "path#version"
                    final String[] parts = reference.split("#");
                    // Java's split drops trailing empty strings, so "p#3" gives two parts, while
                    // "p#" gives one and "p#1#2" gives three, and both of those are rejected. A
                    // non-numeric version makes Integer.valueOf throw NumberFormatException.
                    if (parts.length != 2) {
                        throw new IllegalArgumentException("Invalid VersionedActivityGraph reference: " + reference);
                    }
                    path = parts[0];
                    final String versionStr = parts[1];
                    version = Integer.valueOf(versionStr);
                }
                else {
                    // Without "#", Handle parses the reference string itself and supplies both the
                    // path and the version.
                    final Handle handle = this.handleFactory.create(reference);
                    path = handle.getPath();
                    version = handle.getVersion();
                }
                
                if (path.startsWith("components/null/processes/")) {
                    // It's a handle to a component process
                    final int start = "components/null/processes/".length();
                    // The 36 characters after the prefix are read as the standard text form of a
                    // UUID. A path that ends sooner makes substring throw
                    // StringIndexOutOfBoundsException.
                    final int end = start + 36;
                    final String uuidStr = path.substring(start, end);
                    final UUID uuid = UUIDUtil.fromString(uuidStr);
                    
                    // Paths with this prefix are looked up by id and version through the component
                    // process factory instead of the version control session.
                    final ComponentProcess proc = this.compProcFact.getComponentProcessForId(uuid, version);
                    result = (VersionedActivityGraph) proc.getActivityGraph();
                }
                else {
                    final Handle handle = this.handleFactory.create(path, version);
                    // Any other path is restored from the version control session and must yield a
                    // PersistentProcess, or the cast throws ClassCastException.
                    PersistentProcess proc = (PersistentProcess) this.vcutil.getSession().restore(handle);
                    result = (VersionedActivityGraph) proc.getActivityGraph();
                }
            }
            finally {
                this.userLookup.setUser(currUser);
            }
            
            this.txman.commit();
        }
        finally {
            this.txman.end();
        }

        // A graph with no root is replaced by a new graph around an empty GraphActivity. A null
        // result is returned unchanged.
        if (result != null && result.getRootActivity() == null) {
            return new VersionedActivityGraph(result.getProcess(), new GraphActivity());
        }
        
        return result;
    }

    @Override
    public ActivityGraph restoreActivityGraphWithSession(Session session, String reference) {
        // Ignore the session.  restoreActivityGraph() opens its own transaction.
        return restoreActivityGraph(reference);
    }

    @Override
    public String persistActivityGraph(ActivityGraph activityGraph) {
        // Only this graph class carries the process from which the reference is built.
        if (!(activityGraph instanceof VersionedActivityGraph)) {
            throw new IllegalArgumentException("Cannot use VersionedActivityGraphRepo with graphs "
                + "of classes other than VersionedActivityGraph.");
        }
        
        final VersionedActivityGraph versionedGraph = (VersionedActivityGraph) activityGraph;
        
        // Assume the process is already persisted; might not be safe to assume.
        final PersistentProcess process = versionedGraph.getProcess();
        // Nothing is written here. The returned string is the handle built from the process
        // object's current state.
        return this.handleFactory.create(process).toString();
    }

    @Override
    public String persistActivityGraphWithSession(Session session, ActivityGraph activityGraph) {
        // Ignore the session.
        return persistActivityGraph(activityGraph);
    }

    @Override
    public Activity getRootActivity(ActivityGraph activityGraph) {
        // The substitute root is not stored on the graph, so every call on a root-less graph
        // returns a new GraphActivity.
        Activity act = activityGraph.getRootActivity();
        if (act == null) {
            act = new GraphActivity();
        }
        return act;
    }
}

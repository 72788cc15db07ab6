/*
 * Tracks the version-control state attached to one Persistent: its path, dirty and deleted flags,
 * commit number, relative version and version count. The dirty flag is the only field with side
 * effects. Switching it from false to true notifies every DirtyInterceptor registered with the
 * InterceptorRegistry, passing in the owning persistent. Marking the data deleted goes through
 * that same path. The protected setters and internalSetDeleted change state without any
 * notification.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.interceptors.DirtyInterceptor;
import com.torrotix.air.vc.interceptors.InterceptorRegistry;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Internal persistence data used by the VersionController.
 */
public class PersistenceData
implements Serializable {
    /**
     * For Java serialization compatibility - changes to the class definition
     * must increment this number.
     */
    private static final long serialVersionUID = 523523623621L;

    private static final Logger log = Logger.getLogger(PersistenceData.class);

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    /** the parent */
    private final Persistent persistent;

    /** the path */
    private String path;

    /** the dirty flag */
    private boolean dirty;

    /** the deleted flag */
    private boolean deleted;

    /** the commit associated with this version */
    private long commit;

    /** the relative version */
    private int relativeVersion;

    /** the version count */
    private int versionCount;

    //**********************************************************************************************
    // CTOR
    //**********************************************************************************************
    /**
     * CTOR
     * @param  persistent  the persistent to manage
     * @param  dirty       true, if the persistent should start out dirty
     */
    public PersistenceData(Persistent persistent, boolean dirty) {
        // The owner is fixed for the object's lifetime and is what interceptors receive. Path,
        // commit, version and version count start as null or zero until their setters run.
        if (persistent == null) {
            throw new IllegalArgumentException("Cannot create PersistentData without a persistent");
        }

        this.persistent = persistent;
        // Starting out dirty does not call any interceptors, because the field is assigned
        // directly instead of going through setDirty.
        this.dirty = dirty;
    }

    /**
     * @return  true if the object is dirty
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * @param  dirty  the dirty to set
     */
    public void setDirty(boolean dirty) {
        // Interceptors run only on the false-to-true transition. Example: false then true notifies
        // once, a second true notifies nothing, and setting false never notifies.
        if (!this.dirty && dirty) {
            List<DirtyInterceptor> dirtyInterceptors = InterceptorRegistry.getInstance().getDirtyInterceptors();

            if (log.isTraceEnabled()) {
                log.trace("Dirtying persistent " + this.path);
            }

            // Interceptors run before the field changes, so isDirty still returns false inside
            // them. If one throws, the flag stays false and the remaining interceptors are
            // skipped.
            for (DirtyInterceptor interceptor : dirtyInterceptors) {
                interceptor.interceptDirty(this.persistent);
            }
        }

        this.dirty = dirty;
    }

    /**
     * @return  the deleted
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * @param  deleted  the deleted to set
     */
    public void setDeleted(boolean deleted) {
        // Mark the persistent dirty, if the file is being deleted.
        if (deleted) {
            // Only deleting marks the object dirty; setting deleted back to false leaves the dirty
            // flag as it was.
            this.setDirty(true);
        }

        this.deleted = deleted;
    }

    /**
     * @param  deleted  sets the deleted flag without marking the persistent dirty.
     */
    protected void internalSetDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Sets the commit.
     * @param  commit  the commit to set
     */
    protected void setCommit(long commit) {
        this.commit = commit;
    }

    /**
     * @return  the commit
     */
    public long getCommit() {
        return commit;
    }

    /**
     * Sets the relative version.
     * @param  relativeVersion  the version to set
     */
    protected void setRelativeVersion(int relativeVersion) {
        this.relativeVersion = relativeVersion;
    }

    /**
     * @return  the relative version
     */
    public int getRelativeVersion() {
        return relativeVersion;
    }

    /**
     * Sets the version count.
     * @param  versionCount  the version count to set
     */
    protected void setVersionCount(int versionCount) {
        this.versionCount = versionCount;
    }

    /**
     * @return  the version count
     */
    public int getVersionCount() {
        return versionCount;
    }

    /**
     * Sets the path.
     * @param  path  the path to set
     */
    public void setPath(String path) {
        // Null is rejected here, but a path that was never set is still null, and toString then
        // prints it as "null".
        if (path == null) {
            throw new IllegalArgumentException("Cannot set a null path.");
        }

        this.path = path;
    }

    /**
     * @return  the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints the path and relative version, e.g. "PersistentRecord{/a/b#3}"; here # precedes
        // the version, whereas in Handle it precedes a commit.
        return String.format(
            "PersistentRecord{%s#%d}",
            getPath(),
            getRelativeVersion());
    }
}

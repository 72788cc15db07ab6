/*
 * Resolves definitions and templates for a property context that reads a snapshot: a handle to
 * the latest version of a path that the snapshot pins is turned into a handle to the pinned
 * version, so the context sees the configuration as the snapshot recorded it.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.vc.Handle;
import com.torrotix.ds.subsys.deploy.config.ReadableSnapshot;

import java.util.Objects;

public class SnapshotPropSheetDefAndTemplateResolver extends PropSheetDefAndTemplateResolverImpl {

    private final ReadableSnapshot snapshot;

    public SnapshotPropSheetDefAndTemplateResolver(ReadableSnapshot snapshot) {
        this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
    }

    @Override
    protected Handle adjustHandle(Handle handle) {
        Handle result = handle;
        Integer version = handle.getVersion();
        if (handle.getCommit() == null && (version == null || version < 0)) {
            Integer pinned = snapshot.getConfigurationVersionForPath(handle.getPath());
            if (pinned != null && pinned > -1) {
                result = new Handle(handle.getPath(), pinned);
            }
        }
        return result;
    }
}

/*
 * Builds and changes the configuration mappings of one snapshot: which version of each versioned
 * configuration path (property sheets, processes, templates, ...) the snapshot pins. A version of
 * null or below 1 means "the latest" and removes the pin. Locking pins every lockable persistent
 * of the snapshot's application that is not pinned yet at its current version.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public class SnapshotConfigurationMappingCreator {
    private static final Logger log = Logger.getLogger(SnapshotConfigurationMappingCreator.class);

    private final Snapshot snapshot;

    public SnapshotConfigurationMappingCreator(Snapshot snapshot) {
        this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
    }

    /**
     * Pin the path at the version.
     *
     * @param path the versioned configuration path
     * @param version the version to pin, or null or a value below 1 to unpin the path
     * @param overwrite whether an existing pin of the path is changed; when false an existing pin
     *        is kept as it is
     */
    public void setConfigurationVersion(String path, Integer version, boolean overwrite) {
        Objects.requireNonNull(path, "path");
        SnapshotConfigurationMapping existing = snapshot.getMapping(path);

        if (version == null || version < 1) {
            if (existing != null && overwrite) {
                snapshot.removeMapping(existing);
            }
        }
        else if (existing == null) {
            snapshot.addMapping(new SnapshotConfigurationMapping(snapshot, new Handle(path, version)));
        }
        else if (overwrite && !version.equals(existing.getPersistentVersion())) {
            // Replaced rather than edited, so the snapshot's path indexes see the new version.
            snapshot.removeMapping(existing);
            snapshot.addMapping(new SnapshotConfigurationMapping(snapshot, new Handle(path, version)));
        }
    }

    /**
     * Make this snapshot pin exactly what the source snapshot pins.
     */
    public void setConfigurationFromSnapshot(Snapshot source) {
        Objects.requireNonNull(source, "source");
        snapshot.snapshotPermissionCheck();
        // Copied first: clearing this snapshot must not disturb the source when both are one.
        List<SnapshotConfigurationMapping> sourceMappings =
            new ArrayList<>(source.getConfigurationMappings());

        snapshot.clearConfiguration();
        for (SnapshotConfigurationMapping mapping : sourceMappings) {
            setConfigurationVersion(mapping.getPath(), mapping.getPersistentVersion(), true);
        }
    }

    /**
     * Pin every lockable persistent that is not pinned yet at the version it has now.
     */
    public void lockLatestPersistents() {
        Map<String, Persistent> persistents = snapshot.getAllLockablePersistents();
        for (Map.Entry<String, Persistent> entry : persistents.entrySet()) {
            String path = entry.getKey();
            Persistent persistent = entry.getValue();
            if (path == null || persistent == null) {
                continue;
            }
            Integer pinned = snapshot.getConfigurationVersionForPath(path);
            if (pinned != null && pinned > 0) {
                continue;
            }
            PersistenceData data = persistent.getPersistenceData();
            int version = data.getRelativeVersion();
            if (version < 1) {
                version = data.getVersionCount();
            }
            if (version > 0) {
                setConfigurationVersion(path, version, false);
            }
            else if (log.isDebugEnabled()) {
                log.debug("Not pinning unsaved persistent " + path + " in snapshot " + snapshot.getId());
            }
        }
    }
}

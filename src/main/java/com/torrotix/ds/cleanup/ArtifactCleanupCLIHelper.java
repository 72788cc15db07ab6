/*
 * Archives a caller-chosen set of versions of one component and reports which ones failed and why.
 * Each version first goes through validateVersion, which rejects versions that are already
 * archived, have resource inventory entries, or are used by a snapshot. Only then does
 * ArtifactCleanup.archiveVersion delete its files and mark it archived; ArtifactCleanup's age and
 * count rules are not applied here. Failures are collected per version id rather than thrown, so
 * one bad version does not stop the others. The nested factory is the outside way to build
 * instances, which look up their factories through FactoryLookup.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.i18n.I18nException;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.SnapshotVersionMapping;
import com.torrotix.ds.subsys.deploy.config.Version;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ArtifactCleanupCLIHelper {

    /**
     * Gives callers outside this class access to the private constructor that builds all
     * dependencies itself.
     */
    public static class ArtifactCleanupCLIHelperFactory {
        public ArtifactCleanupCLIHelper create(Component component,
            Set<Version> versionSet, String path) {

            return new ArtifactCleanupCLIHelper(component, versionSet,
                path);
        }
    }

    private static final Logger log =
        Logger.getLogger(ArtifactCleanupCLIHelper.class);

    private final DeployConfigFactory deployConfigFactory;
    private final DeployInventoryFactory deployInventoryFactory;
    private final Set<Version> versionSet;
    private final ArtifactCleanup cleanupObj;
    /**
     * Filled by archiveVersions and never cleared, so a second call on the same instance adds to
     * the first call's failures, with a repeated id overwriting its earlier message.
     */
    private Map<UUID, String> failedArchives;


    protected ArtifactCleanupCLIHelper(Set<Version> versionSet,
        DeployInventoryFactory deployInventoryFactory,
        DeployConfigFactory deployConfigFactory,
        ArtifactCleanup artifactCleanup) {

        this.versionSet = Objects.requireNonNull(versionSet);
        this.cleanupObj = Objects.requireNonNull(artifactCleanup);
        this.deployConfigFactory = Objects.requireNonNull(deployConfigFactory);
        this.deployInventoryFactory = Objects.requireNonNull(deployInventoryFactory);

        failedArchives = new HashMap<>();
    }

    private ArtifactCleanupCLIHelper(Component component,
        Set<Version> versionSet, String path) {

        this(versionSet, FactoryLookup.getDeployInventoryFactory(),
            FactoryLookup.getDeployConfigFactory(),
            new ArtifactCleanup(component, path));
    }

    public Map<UUID, String> archiveVersions() {
        for (Version version : versionSet) {
            try {
                archiveVersion(version);
            }
            catch (Exception archiveError) {
                // I18nException messages are stored translated; any other exception stores
                // getMessage, which may be null.
                if (archiveError instanceof I18nException) {
                    I18nException translatableException =
                        (I18nException) archiveError;
                    failedArchives.put(version.getId(), translatableException.
                        getTranslatedMessage());
                }
                else {
                    failedArchives.put(version.getId(), archiveError.getMessage());
                }
            }
        }

        // Holds only failures; a version is absent from it when its archiveVersion call returned
        // normally.
        return failedArchives;
    }

    private void archiveVersion(Version version)
        throws Exception {

        // Validation throws before anything is deleted, so a rejected version keeps its files.
        validateVersion(version);
        if (log.isTraceEnabled()) {
            log.trace(version.getName() + " is valid for archive.");
        }
        cleanupObj.archiveVersion(version);
    }

    private void validateVersion(Version version)
        throws TranslatableException {

        if (version.isArchived()) {
            throw new TranslatableException("Version %s (%s) is already "
                + "archived.", version.getName(), version.getId());
        }

        List<ResourceInventoryEntry> inventoryForVersion;
        inventoryForVersion = deployInventoryFactory
            .getResourceEntriesForVersion(version.getId());

        // Any resource inventory entry for the version blocks archiving.
        if (!inventoryForVersion.isEmpty()) {
            if (log.isTraceEnabled()) {
                log.trace(String.format("Keeping version %s (%s). It has "
                    + "active inventory.",
                    version.getName(), version.getId()));
            }

            throw new TranslatableException("Version %s (%s) has active "
                + "inventory.", version.getName(), version.getId());
        }

        SnapshotVersionMapping snapRef;
        snapRef = deployConfigFactory.getVersionUsedByAnySnapshot(version);
        // null means no snapshot uses the version; otherwise the returned mapping's snapshot name
        // and id go into the message.
        if (snapRef != null) {
            if (log.isTraceEnabled()) {
                log.trace(String.format("Keeping version %s (%s). Version is "
                    + "in user by snapshot %s (%s).",
                    version.getName(), version.getId(),
                    snapRef.getSnapshot().getName(), snapRef.getSnapshot().getId()));
            }

            throw new TranslatableException("Version %s (%s) is in use by "
                + "snapshot %s (%s).", version.getName(), version.getId(),
                snapRef.getSnapshot().getName(), snapRef.getSnapshot().getId());
        }


    }
}

/*
 * Deletes the stored files of old versions of one component and marks those versions archived. The
 * constructor resolves the archive path and the retention settings. A component or environment
 * value of 0 falls back to the system value, and -1 keeps everything. run gets candidates from the
 * version factory and filters them through canArchive. canArchive checks component age, position
 * among the candidates and, for each environment holding requests for the version, that
 * environment's count and days rules. Each surviving version has its files deleted by the artifact
 * service and is then flagged archived in its own transaction. archiveVersion can also be called
 * directly, as ArtifactCleanupCLIHelper does.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ArtifactCleanup
    implements Runnable {
    // ---------------------------------------------------------------- Constants

    private final static Logger log = Logger.getLogger(ArtifactCleanup.class);

    /**
     * Milliseconds in one day (24*60*60*1000); being a long, it makes envDaysToKeep * msInDay use
     * long arithmetic.
     */
    private final static long msInDay = 86400000;

    public static final String ALLOW_OVERRIDE_ARCHIVE_PATH_PROP =
        ArtifactCleanup.class.getName() + ".allowOverrideArchivePath";
    /**
     * Read once when the class loads, with an absent or blank property meaning false; it decides
     * whether the two-argument constructor may replace the system archive path.
     */
    public static final boolean ALLOW_OVERRIDE_ARCHIVE_PATH = Boolean.parseBoolean(
        System.getProperty(ALLOW_OVERRIDE_ARCHIVE_PATH_PROP, "false").trim());

    // ---------------------------------------------------------------- Members

    private final VersionArtifactService vas;

    // System and/or component wide
    private final String archivePath;
    private final Component component;

    // Effective component settings
    private final int effectiveComponentDaysToKeep;
    /**
     * Both fall back to the system values when the component's setting is 0; -1 in either turns
     * off cleanup for the whole component.
     */
    private final int effectiveComponentCountToKeep;

    // System settings
    private final int systemEnvDaysToKeep;
    /**
     * System defaults for environments whose own setting is 0.
     */
    private final int systemEnvCountToKeep;
    private final int systemDaysToKeep;
    private final int systemCountToKeep;

    // ---------------------------------------------------------------- Constructor

    public ArtifactCleanup(Component component) {
        this(component, null);
    }

    public ArtifactCleanup(Component component, String archivePath) {
        this(component, archivePath, ALLOW_OVERRIDE_ARCHIVE_PATH,
            SystemConfiguration.getInstance(),
            ServiceRegistry.getInstance().getInstance(VersionArtifactService.class));
    }

    protected ArtifactCleanup(Component component, String archivePath,
        boolean allowOverrideArchivePath, SystemConfiguration sysConfig,
        VersionArtifactService vas) {

        String sysArchivePath = sysConfig.getArtifactCleanupArchivePath();

        // With override allowed, a null archivePath selects the system path, while any non-null
        // value, even empty, replaces it.
        if (allowOverrideArchivePath) {
            this.archivePath = Objects.toString(archivePath, sysArchivePath);
        }
        else {
            this.archivePath = sysArchivePath;

            // Without override, the system path is always used; a caller's path causes an
            // exception only when the system path is empty, and is otherwise ignored.
            if (StringUtils.isEmpty(sysArchivePath) &&
                StringUtils.isNotEmpty(archivePath))
            {
                throw new TranslatableException("System Archive Path can not be overridden.");
            }
        }

        this.component = Objects.requireNonNull(component);
        this.vas = Objects.requireNonNull(vas);

        systemDaysToKeep = sysConfig.getArtifactCleanupDaysToKeep();
        systemCountToKeep = sysConfig.getArtifactCleanupCountToKeep();
        systemEnvDaysToKeep = sysConfig.getEnvironmentCleanupDaysToKeep();
        systemEnvCountToKeep = sysConfig.getEnvironmentCleanupCountToKeep();

        // Must come after the system settings are assigned, since both effective values fall back
        // to them.
        effectiveComponentDaysToKeep = determineActualDaysToKeep();
        effectiveComponentCountToKeep = determineActualCountToKeep();
    }

    // ---------------------------------------------------------------- Public Methods

    /**
     * Clean up files for versions.
     */
    @Override
    public void run() {
        log.info(component.getName() + ": Running cleanup...");

        if (isComponentCleanupDisabled()) {
            if (log.isTraceEnabled()) {
                log.trace("Keeping all versions. Component ("
                    + component + ") days to keep or count to keep was "
                    + "-1");
            }

            return;
        }

        Collection<Version> archivableVersions = getArchivableVersions();
        log.info(component.getName() + ": Cleaning up versions " + archivableVersions + "...");

        // Each version is archived on its own; an exception is logged and the loop goes on with
        // the next version.
        for (Version version : archivableVersions) {
            try {
                archiveVersion(version);
                log.info(component.getName() + ": Cleaned up version " +
                    version.getName());
            }
            catch (Exception e) {
                log.error("Error cleaning up files for the version "
                    + version.getName() + " of " + component.getName(), e);
            }
        }

        log.info(component.getName() + ": Done.");
    }

    public List<Version> getArchivableVersions() {
        if (isComponentCleanupDisabled()) {
            return Collections.emptyList();
        }

        List<Version> archivableVersions = new ArrayList<>();
        // The candidate lookup and every canArchive query run in one transaction, which the
        // finally ends even when a query throws.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            List<Version> candidates =
                getVersionFactory().getArchivableVersionsCandidates(component);
            // versionIndex counts every candidate in the factory's order, including ones kept for
            // age; canArchive keeps indices below the count to keep, so a count of 3 keeps indices
            // 0, 1 and 2.
            int versionIndex = 0;
            for (Version candidate : candidates) {
                if (canArchive(candidate, versionIndex)) {
                    archivableVersions.add(candidate);
                }
                versionIndex++;
            }
        }
        finally {
            txman.end();
        }

        return archivableVersions;
    }

    private boolean canArchive(Version version, int versionIndex) {
        Calendar keepDate = Calendar.getInstance();
        // Example: 30 days to keep sets keepDate to 30 days before now, so a version created 10
        // days ago is kept; 0 days after fallback puts the cutoff at now.
        keepDate.add(Calendar.DAY_OF_YEAR, -effectiveComponentDaysToKeep);

        if (version.getCreatedTime() >= keepDate.getTime().getTime()) {
            if (log.isTraceEnabled()) {
                log.trace("Keeping version " + version
                    + ". Creation date " + version.getCreatedTime()
                    + " happened within the past "
                    + effectiveComponentDaysToKeep + " days.");
            }

            return false;
        }

        if (versionIndex < effectiveComponentCountToKeep) {
            if (log.isTraceEnabled()) {
                log.trace("Keeping version " + version
                    + ". Version index (" + versionIndex
                    + ") was less than the number to keep ("
                    + effectiveComponentCountToKeep + ").");
            }

            return false;
        }

        // Only environments returned here are checked; a version with none passes on the component
        // rules alone.
        List<Environment> environmentsUsingVersion = getDeployRuntimeFactory()
                .getUnghostedEnvironmentsWithCompRequestsForVersion(version);

        for (Environment environment : environmentsUsingVersion) {
            int envDaysToKeep = determineActualEnvironmentDaysToKeep(environment);
            int envCountToKeep = determineActualEnvironmentCountToKeep(environment);
            // -1 for either setting of any such environment keeps the version.
            if (envDaysToKeep == -1 || envCountToKeep == -1) {
                if (log.isTraceEnabled()) {
                    log.trace("Keeping version " + version +
                        ". Environment (" + environment + ") days to keep " +
                        "or count to keep was -1");
                }

                return false;
            }

            List<UUID> mostRecentVersionIds = getDeployRuntimeFactory()
                    .getMostRecentlyDeployedVersionIdsForEnvironment(
                            environment, component);

            // indexOf gives the version's position in this environment's most recent deployments,
            // or -1 when it is absent, which is below any count of 0 or more. Example: a count of
            // 2 keeps positions 0 and 1.
            int deployVersionIndex = mostRecentVersionIds.indexOf(version.getId());
            if (deployVersionIndex < envCountToKeep) {
                if (log.isTraceEnabled()) {
                    log.trace("Keeping version " + version + ". Version " +
                            "index (" + deployVersionIndex + ") was less than " +
                            "the 'count to keep' (" + envCountToKeep + ") in " +
                            "environment " + environment + ".");
                }

                return false;
            }

            // Example: 7 days puts the cutoff 604800000 ms before now, and any component process
            // request for this version in this environment after that keeps it.
            long preserveCutoff = new Date().getTime() - envDaysToKeep * msInDay;
            boolean deploymentsExistSinceCutoff = getDeployRuntimeFactory()
                    .componentProcessRequestsExistForVersionAndEnvironmentAfter(
                            version, environment, preserveCutoff);
            if (deploymentsExistSinceCutoff) {
                if (log.isTraceEnabled()) {
                    log.trace("Keeping version " + version +
                        ". A request for the version was made within the last " +
                        envDaysToKeep + "days in environment " + environment + ".");
                }

                return false;
            }
        }

        // Reached only when the age and count checks and every environment's checks have passed.
        return true;
    }

    /**
     * Archive a version.
     *
     * @param version The version to archive.
     * @throws Exception If things go wrong.
     */
    public void archiveVersion(Version version) throws Exception {
        // Files are deleted first; if deletion throws, the version is not marked and the exception
        // reaches the caller.
        vas.deleteFilesForVersion(version.getName(), version.getId(),
            archivePath, component.getName());
        if (!markVersionAsArchived(version)) {
            throw new Exception("Failed to set version '" + version.getName()
                + "' of '" + component.getName() + "' as archived in the database.");
        }
    }

    /**
     * Fetch the archive path to use.
     */
    public String getArchivePath() {
        return archivePath;
    }

    /**
     * Mark the version as archived in the database.
     * @param version The version to mark as archived.
     * @return Returns true on save success, false if the save fails.
     */
    private boolean markVersionAsArchived(Version version) {
        try {
            TxManager txman = UDTxManagerLookup.get();
            txman.begin();

            try {
                // The version is reloaded by id inside this new transaction, and the flag is set
                // on that instance before commit.
                version = getVersionFactory().getVersionForId(version.getId());
                version.setArchived(true);
                log.warn("Archived version '" + version.getName()
                    + "' of '" + component.getName() + "' created on "
                    + version.getCreatedDate());

                txman.commit();
            }
            finally {
                txman.end();
            }

            return true;
        }
        catch (RuntimeException e) {
            log.error(String.format("Failed to set version '%s' as archived " +
                "in the database.", version.getName()), e);
        }

        return false;
    }

    private int determineActualDaysToKeep() {
        return pickCleanupSetting(component.getCleanupDaysToKeep(),
            systemDaysToKeep);
    }

    private int determineActualCountToKeep() {
        return pickCleanupSetting(component.getCleanupCountToKeep(),
            systemCountToKeep);
    }

    private int determineActualEnvironmentCountToKeep(Environment environment) {
        return pickCleanupSetting(environment.getCleanupCountToKeep(),
            systemEnvCountToKeep);
    }

    private int determineActualEnvironmentDaysToKeep(Environment environment){
        return pickCleanupSetting(environment.getCleanupDaysToKeep(),
                systemEnvDaysToKeep);
    }

    /**
     * 0 means use the server value, and any other value, -1 included, is used as given. Example:
     * local 0 and server 14 give 14; local -1 gives -1.
     */
    private int pickCleanupSetting(int localSetting, int serverSetting) {
        int result = localSetting;
        if (localSetting == 0) {
            result = serverSetting;
        }
        return result;
    }

    private boolean isComponentCleanupDisabled() {
        return effectiveComponentDaysToKeep == -1 || effectiveComponentCountToKeep == -1;
    }

    private VersionFactory getVersionFactory() {
        // Looked up on every call rather than stored in a field.
        return FactoryLookup.getVersionFactory();
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}

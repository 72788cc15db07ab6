/*
 * Does several deploy-configuration persistence tasks through the inherited session: get-or-create
 * locked VFS repository records, count pending version upgrades, find whether any live snapshot
 * uses a component version, and bring an application's environments onto the environment-template
 * versions that match its application template. The methods share no state except the injected
 * environment template factory, which only the environment-version update uses.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.repl.codestation.upgrade.VersionUpgrade;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.repo.vfs.VFSRepoRecord;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class DeployConfigFactory extends DatabaseFactory {

    private final EnvironmentTemplateFactory environmentTemplateFactory;

    public DeployConfigFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory,
            EnvironmentTemplateFactory environmentTemplateFactory) {
        
        super(securityResourceFactory, teamFactory);
        // Fails immediately with a NullPointerException if no environment template factory is
        // given.
        this.environmentTemplateFactory = Objects.requireNonNull(environmentTemplateFactory);
    }
    
    public VFSRepoRecord loadVFSRepoRecord(UUID id) {
        VFSRepoRecord result =
            getSession().get(VFSRepoRecord.class, id, LockOptions.UPGRADE);
        if (result == null) {
            // When no record exists for the id, one is created with that same id so later calls
            // find it.
            result = new VFSRepoRecord(id);
            getSession().save(result);
            // The flush writes the insert before the reload below, so the second locked get runs
            // against a row that now exists.
            getSession().flush();
        }
        // Always returns the locked reload, whether the record was found or just created.
        return getSession().get(
                VFSRepoRecord.class, id, LockOptions.UPGRADE);
    }
    
    /**
     * Returns the number of version upgrades that are not marked as upgraded.
     */
    public long getNumberOfUnupgradedVersions() {
        Criteria criteria = getSession().createCriteria(VersionUpgrade.class);
        criteria.add(Restrictions.eq("upgraded", Boolean.FALSE));
        criteria.setProjection(Projections.rowCount());
        // The row-count projection returns the number of VersionUpgrade rows with upgraded set to
        // false, for example 0 when every version has been upgraded.
        return (Long) criteria.uniqueResult();
    }
    
    @SuppressWarnings({"deprecation", "unchecked"})
    public SnapshotVersionMapping getVersionUsedByAnySnapshot(Version compVersion) {
        Criteria criteria = generateCriteria(SnapshotVersionMapping.class);
        criteria.add(Restrictions.eq("componentVersion", compVersion));
        criteria.createAlias("snapshot", "snapshot");
        // Mappings from ghosted snapshots are ignored, so a version used only by deleted snapshots
        // gives null.
        criteria.add(Restrictions.eq("snapshot.ghostedDate", 0L));
        // Limited to one row so uniqueResult returns any single matching mapping instead of
        // failing when several snapshots use the version.
        criteria.setMaxResults(1);
        return (SnapshotVersionMapping) criteria.uniqueResult();
    }

    /**
     * Update the Environment Template versions for the environments 
     * of the Application supplied.  If -1 is chosen for the application
     * template version, this method will merely reset all environment versions 
     * for the application to match that.
     */
    public void updateEnvironmentTemplateVersionsForApplication(Application application) {
        List<Environment> environments = application.getEnvironmentList();
        // The template is read here but only used in the else branch, so an application whose
        // template version is -1 never touches it.
        ApplicationTemplate appTemplate = application.getApplicationTemplate();
        
        if (application.getApplicationTemplateVersion() == -1) {
            for (Environment environment : environments) {
                // Environments created without an environment template are skipped in both
                // branches.
                if (environment.getEnvironmentTemplateId() != null) {
                    environment.setEnvironmentTemplateVersion(-1);
                }
            }
        }
        else {
            // Each environment template is looked up at the commit of the application template, so
            // both refer to the same point in template history.
            Long appCommit = appTemplate.getPersistenceData().getCommit();
            
            for (Environment environment : environments) {
                if (environment.getEnvironmentTemplateId() != null) {
                    EnvironmentTemplate envTemplate = environmentTemplateFactory.getEnvironmentTemplateByIdAndCommit(
                                                          environment.getEnvironmentTemplateId(),
                                                          appCommit);
                    
                    // If any environment template has no version at that commit, the method throws
                    // and stops; environments updated earlier in the loop keep their new versions
                    // unless the transaction is rolled back.
                    if (envTemplate == null) {
                        throw new TranslatableException("This application cannot use the version of the template specified"
                                + " because an environment template in useby one of it's environments would not exist.");
                    }
                    
                    // Stores the template's relative version, not the commit, so commit 42 whose
                    // environment template has relative version 3 sets the environment to 3.
                    environment.setEnvironmentTemplateVersion(envTemplate.getPersistenceData().getRelativeVersion());
                }
            }
        }
    }

    public VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }
}

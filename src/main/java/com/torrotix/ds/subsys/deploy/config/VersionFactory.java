/*
 * Loads, counts, creates and queries component versions through the Hibernate session it inherits
 * from DatabaseFactory. Most lookups check read access on the owning component, and writes check
 * its "Manage Versions" action. Both createVersion methods reject a name already used in the
 * component, apply the component's default version type and save. The longer one also attaches
 * links and statuses, resolving the statuses through the injected StatusFactory.
 * createOrUpdateVersion either copies an existing version into a new one or edits an existing one.
 * The remaining methods run Criteria or HQL queries for counts, archive candidates and the upgrade
 * backlog, and queue a post-commit lock of property sheet definitions.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineExecutionEntity;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

/**
 *
 * This factory is responsible for managing component versions
 *
 */
public class VersionFactory extends DatabaseFactory {
    /**
     * Used only by the createVersion overload that takes statuses, to turn each status name into a
     * status object.
     */
    private final StatusFactory statusFactory;

    public VersionFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory, StatusFactory statusFactory) {
        super(securityResourceFactory, teamFactory);

        this.statusFactory = statusFactory;
    }


    /**
     * Get a Version for a given Id
     * @param id  The id of the version sought
     * @return The Version with the specified Id
     */
    public Version getVersionForId(UUID id) {
        // The read check runs on the loaded version's component, so the entity is fetched before
        // access is decided.
        Version result = getEntityForId(Version.class, id, "version");

        Component component = result.getComponent();
        component.assertRead();

        return result;
    }

    /**
     * Get a Version for a given Id
     * @param id  The id of the version sought
     * @return The Version with the specified Id
     */
    public Version getVersionForIdWithoutSecurity(UUID id) {
        // Same load as getVersionForId with no permission check, so callers must enforce access
        // themselves.
        Version result = getEntityForId(Version.class, id, "version");

        return result;
    }


    /**
     * Get a Version for a given Id with Write LOCK
     * @param id  The id of the version sought
     * @return The Version with the specified Id
     */
    public Version getVersionForIdWithLock(UUID id) {
        // The write lock is taken by the load itself; the read check on the component runs after
        // it.
        Version result = getEntityForIdWithLock(Version.class, id, "version");

        Component component = result.getComponent();
        component.assertRead();

        return result;
    }

   /**
    * Get the count of all Versions
    **/
   public long getTotalVersionCount(){
        Criteria criteria = this.getSession().createCriteria(Version.class);
        // The rowCount projection makes uniqueResult return one Long, and with no restriction it
        // counts archived versions too.
        criteria.setProjection(Projections.rowCount());

        return (Long)criteria.uniqueResult();
   }

    /**
     * Create and Persist a Version
     *
     * @param name     New Version Name
     * @return The created Version
     */
    public Version createOrUpdateVersion(String name, String description, Version.VersionType type, UUID copyId, UUID existingId)
                throws Exception {

        Version version = null;
        // copyId takes precedence, so existingId is ignored whenever both are given.
        if (copyId != null){
            Version origVersion = getVersionForId(copyId);
            origVersion.getComponent().assertAction("Manage Versions");

            // Only the source's directly set property values are copied, by raw value. A source
            // with no component property sheet yields an empty map.
            Map<String, String> props = new HashMap<String, String>();
            PropSheet origPS = origVersion.getComponentPropSheet();
            if(origPS != null){
                List<PropValue> listPV = origPS.getDirectPropValueList();

                for(PropValue pv : listPV){
                    props.put(pv.getName(), pv.getRawValue());
                }
            }

            // createVersion repeats the name-uniqueness and permission checks. The type is then
            // taken from the source, so the type argument has no effect on the copy path.
            version = this.createVersion(origVersion.getComponent(), name, props);
            type = origVersion.getType();

        }
        else if (existingId != null){
            version = getVersionForId(existingId);
            version.getComponent().assertAction("Manage Versions");
        }
        else {
            // With neither id supplied this method always throws, so it never builds a version
            // from scratch.
            throw new UnsupportedOperationException("Can't save new versions right now.");
        }

        // Description and type are applied on both the copy path and the edit path.
        version.setDescription(description);
        version.setType(type);
        return version;
    }

    /**
     * Create and Persist a Version
     *
     * @param component  The component for the Version
     * @param name       New Version Name
     * @return The created Version
     */
    public Version createVersion(Component component, String name, Map<String, String> properties)
                throws Exception {
        // Names are unique per component: a second "1.0" in the same component fails here, before
        // anything is built or saved.
        if (component.getVersion(name) != null) {
            throw new TranslatableException("Version with name %s already exists for %s", name, component);
        }

        component.assertAction("Manage Versions");

        Version result = new Version(component, name, properties);
        // The type always comes from the component's default, never from the caller.
        result.setType(component.getDefaultVersionType());

        // Saved only after construction is complete, so a failure above leaves nothing persisted.
        getSession().save(result);
        return result;
    }

    /**
     * Create and Persist a Version with Potential link
     *
     * @param component  The component for the Version
     * @param name       New Version Name
     * @param linksMap, name to url of the link.
     * @return The created Version
     */
    public Version createVersion(Component component, String name, Map<String, String> properties, Map<String, String> linksMap, Set<String> prioritizedLinks, List<String> statusList)
                throws Exception {
        // linksMap, prioritizedLinks and statusList are iterated without null checks, so all three
        // must be non-null, though empty is fine.
        if (component.getVersion(name) != null) {
            throw new TranslatableException("Version with name '%s' already exists for %s", name, component);
        }

        component.assertAction("Manage Versions");

        Version result = new Version(component, name, properties);
        result.setType(component.getDefaultVersionType());

        // add potential links (before persisted)...
        for (String key : linksMap.keySet()) {
            // A link is prioritized when its name also appears in prioritizedLinks. Names in
            // prioritizedLinks with no entry in linksMap have no effect.
            result.addLink(key, linksMap.get(key), prioritizedLinks.contains(key));
        }

        // add potential statuses (before persisted)...
        for (String statusNm : statusList) {
            // Each status is looked up by name and attached while the version is still unsaved, so
            // it is saved together with the version.
            result.addStatus(this.statusFactory.getVersionStatus(statusNm));
        }

        getSession().save(result);
        return result;
    }

    /**
     * Prevents updates to the PropertySheetDefinitions that the versions reference.
     */
    public void lockVersionPropSheetDefsForDeployment(Collection<Version> versions) {
        // Delegates one version at a time, so each version queues its own lock work.
        for (Version version : versions) {
            lockVersionPropSheetDefsForDeployment(version);
        }
    }


    public void lockVersionPropSheetDefsForDeployment(Version version) {
        SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();
        // The setting is read on every call, so a change to it affects later deployments without
        // rebuilding this factory.
        boolean enforcingDeployedVersionIntegrity = systemConfiguration.isEnforceDeployedVersionIntegrity();

        if (enforcingDeployedVersionIntegrity) {
            VersionPropSheetLockRunnable runnable = new VersionPropSheetLockRunnable(version.getPropSheetGroup());
            // Queued as post-commit work, so the lock runs only after the current transaction
            // commits. When enforcement is off, nothing is queued.
            UDTxManagerLookup.get().queuePostCommitWork(runnable);
        }
    }

    /**
     * Get all active versions
     * @return The list of Versions
     */
    public List<Version> getAllUnarchivedVersions() {
        Criteria criteria = this.getSession().createCriteria(Version.class);
        // Keeps only rows whose archived flag is false.
        criteria.add( Restrictions.eq("archived", false) );

        return criteria.list();
    }

   /**
    * Get the count of all non-archived Versions
    **/
   public long getNonArchivedVersionCount(){
        Criteria criteria = this.getSession().createCriteria(Version.class);
        criteria.add( Restrictions.eq("archived", false) );
        criteria.setProjection(Projections.rowCount());

        return (Long)criteria.uniqueResult();
   }

    /**
     * Get all Versions that are Unused.
     * @return The list of Versions
     */
    public List<Version> getArchivableVersionsCandidates(Component component) {
        // A candidate belongs to the component, is not archived, and is not referenced by any of
        // these: a desired or resource inventory entry with ghostedDate 0, a mapping in a snapshot
        // with ghostedDate 0, or a pipeline reference whose pipeline status is in the bound set.
        // Results are ordered newest first.
        String queryStr =
            "select version from Version version" +
            " where" +
            " version.component = :component" +
            " and version.archived = false" +
            " and not exists ( from DesiredInventoryEntry as envInv where envInv.versionId = version.id and envInv.ghostedDate = 0 )" +
            " and not exists ( from ResourceInventoryEntry as resInv where resInv.versionId = version.id and resInv.ghostedDate = 0 )" +
            " and not exists ( from SnapshotVersionMapping as snapVer where snapVer.componentVersion = version and snapVer.snapshot.ghostedDate = 0 )" +
            " and not exists ( from PipelineVersionReference as refVer where refVer.componentVersion = version and refVer.pipeline.status in :status )" +
            " order by version.dateCreated desc";

        Query<Version> query = this.getSession().createQuery(queryStr, Version.class);
        query.setParameter("component", component);
        // Fills the in-list for the pipeline check, so only pipelines still in an incomplete
        // status keep a version off the list.
        query.setParameter("status", PipelineExecutionEntity.Status.incomplete);

        return query.list();
    }

    /**
     * Get all Versions that need to be upgraded
     * @return The list of Versions
     */
    public List<Version> getVersionsNeedingUpgrade() {
        Criteria criteria = generateCriteria(Version.class, "version");
        // A sizeOnDisk of -1 marks a version as needing upgrade; results are ordered newest first.
        criteria.add(Restrictions.eq("sizeOnDisk", -1L));
        criteria.addOrder(Order.desc("dateCreated"));
        return criteria.list();
    }


    /**
     * Counts with the same sizeOnDisk filter as getVersionsNeedingUpgrade, without loading the
     * entities.
     */
    public long getVersionsNeedingUpgradeCount() {
        Criteria criteria = this.getSession().createCriteria(Version.class);
        criteria.add(Restrictions.eq("sizeOnDisk", -1L));
        criteria.setProjection(Projections.rowCount());

        return (Long)criteria.uniqueResult();
    }

    public void deleteSnapshotToVersionRefsForVersion(Version version) {
        // A bulk HQL delete runs directly in the database, so SnapshotVersionMapping objects
        // already loaded in this session are not updated by it.
        Query<?> query = this.getSession().createQuery("DELETE FROM SnapshotVersionMapping sv WHERE sv.componentVersion = :version");
        query.setParameter("version", version);
        query.executeUpdate();
    }



}

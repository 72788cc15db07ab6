/*
 * Manages application snapshots in the current Hibernate session: it creates, renames and looks
 * them up, fills and reorders their component versions from environments, other snapshots or the
 * latest versions, and works out which snapshots a cleanup must keep. Most public methods first
 * check read access or the Manage Snapshots action on the snapshot's application, then query or
 * change the mapped entities. The version-filling methods either clear the snapshot and refill it
 * or append to it through Snapshot.addVersion, so the order of calls decides the final order of
 * versions. getAllLatestVersionLockables collects the latest versioned-config numbers for every
 * path a snapshot depends on.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.DesiredInventoryUpdater;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineExecutionEntity;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.RoleFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.persistence.TypedQuery;

import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

public class SnapshotFactory extends DatabaseFactory {
	/**
	 * The product is computed in int arithmetic and equals 86,400,000, which fits below
	 * Integer.MAX_VALUE. Because the field is long, a product with a day count is promoted to
	 * long, so 30 days gives 2,592,000,000 without overflow.
	 */
	private static final long MS_IN_DAY = 24 * 60 * 60 * 1000;
	
	private final VersionFactory versionFactory;
    private final RoleFactory roleFactory;
    private final ResourceFactory resourceFactory;
    private final ComponentFactory componentFactory;
    private final StatusFactory statusFactory;
    
    public SnapshotFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory,
                           VersionFactory versionFactory, RoleFactory roleFactory,
                           ResourceFactory resourceFactory, ComponentFactory componentFactory, StatusFactory statusFactory) {
        super(securityResourceFactory, teamFactory);
        // Each collaborator is required non-null, so a missing dependency fails with
        // NullPointerException when the object is built rather than on first use.
        this.versionFactory = Objects.requireNonNull(versionFactory);
        this.roleFactory = Objects.requireNonNull(roleFactory);
        this.resourceFactory = Objects.requireNonNull(resourceFactory);
        this.componentFactory = Objects.requireNonNull(componentFactory);
        this.statusFactory = Objects.requireNonNull(statusFactory);
    }

    /**
     * Creates a new application snapshot and adds it to the specified application.
     * Snapshot names must be unique for each application.
     * 
     * @param application             The application to add the snapshot to.
     * @param name               The name for the new application snapshot.
     * 
     * @return                   The new application snapshot.
     */
    public Snapshot createSnapshot(Application application, String name) {
        // The uniqueness check runs before the permission check, so a duplicate name is reported
        // even to a caller who cannot manage snapshots.
        if (application.getSnapshot(name) != null) {
            throw new TranslatableException("Snapshot with name %s already exists for this application.", name);
        }

        application.assertAction("Manage Snapshots");

        Snapshot result = new Snapshot(application, name, false);
        // The snapshot is saved to the session before it is attached to the application, so it is
        // already persistent when the application's collection sees it.
        getSession().save(result);
        application.addSnapshot(result);
        
        return result;
    }

    public SnapshotVersionMapping createSnapshotVersionMapping(Snapshot snapshot, Version version) {
    	return new SnapshotVersionMapping(snapshot, version);
    }

    public SnapshotVersionChange createSnapshotVersionChange(Snapshot snapshot, Version version,
            SnapshotVersionChange.ChangeType changeType) {
        return new SnapshotVersionChange(snapshot, version, changeType);
    }

    /**
     * Unlike createSnapshot, this makes no permission or duplicate-name check and does not save
     * anything to the session.
     */
    public Snapshot createTransientSnapshot(Application application, String idString) {
        return new Snapshot(application, idString, true);
    }

    /**
     * @param id
     * @return snapshot for uuid
     */
    public Snapshot getSnapshotForId(UUID id) {
        // getEntityForId is inherited; the read check on the owning application is then applied to
        // the snapshot it returns.
        final Snapshot snapshot = getEntityForId(Snapshot.class, id, "application snapshot");
        
        // Read access is needed on the application to use a Snapshot
        Application application = snapshot.getApplication();
        application.assertRead();
        
        return snapshot;
    }
    
    /**
     * Creates or updates an application snapshot
     * @param name
     * @param description
     * @param application
     * @return the created or updated application snapshot
     */
    public Snapshot createOrUpdateSnapshot(String name, String description,
            Application application, UUID existingId) {
        Snapshot snapshot = null;
        if (existingId == null) {
            // A null id takes the create path, which also enforces the Manage Snapshots permission
            // and the per-application name uniqueness.
            snapshot = createSnapshot(application, name);
        } else {
            snapshot = getSnapshotForId(existingId);
            
            // Verify permission to manage snapshots on the snapshot's application.
            snapshot.getApplication().assertAction("Manage Snapshots");
            // On the update path the new name is set directly, without the duplicate-name check
            // that createSnapshot makes.
            snapshot.setName(name);
        }
        
        // set or update attributes
        snapshot.setDescription(description);

        return snapshot;
    }
    
    /**
     * Get all snapshots in an application
     * @param application
     * @param numResults The max number of results to return, or -1 to return all.
     * @return a List of snapshots
     */
    public List<Snapshot> getSnapshotsInApplication(
            Application application, int numResults) {
        // Verify that we have read access to the application of interest.
        application.assertRead();

        Criteria criteria = getSession().createCriteria(Snapshot.class);
        criteria.add(Restrictions.eq("application", application));
        // Only rows whose ghostedDate is 0 are returned; every other query in this class filters
        // snapshots the same way.
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // Any value of 0 or less, not only -1, leaves the result unlimited.
        if (numResults > 0) {
            criteria.setMaxResults(numResults);
        }

        // The newest snapshots come first, so a positive numResults keeps the N most recently
        // created ones.
        criteria.addOrder(Order.desc("dateCreated"));
        return criteria.list();
    }

    /**
     * Find the list of snapshots that have this component tied to them
     */
    public List<Snapshot> getSnapshotsWithComponent(Component component) {
        component.assertRead();
        
        // The joins yield one row per matching version mapping, so distinct is needed to return
        // each snapshot once even when several of its versions belong to the component.
        Query<Snapshot> query = getSession().createQuery("select distinct ss from Snapshot ss "
                + "join ss.versionMappings pm join pm.componentVersion p join p.component c "
                + "where c = :component and ss.ghostedDate = 0 order by ss.name",
                Snapshot.class);
        query.setParameter("component", component);

        List<Snapshot> snapshots = query.list();
        
        // The query result is copied into a new ArrayList, so callers can change the returned list
        // without touching the query's list.
        return new ArrayList<>(snapshots);
    }

    /**
     * Find the list of snapshots that have this version tied to them
     */
    public List<Snapshot> getSnapshotsWithVersion(Version v) {
        v.getComponent().assertRead();

        Query<Snapshot> query = getSession().createQuery(
                "select distinct ss from Snapshot ss join ss.versionMappings pm join pm.componentVersion p "
                + "where p = :version and ss.ghostedDate = 0 order by ss.name",
                Snapshot.class);
        query.setParameter("version", v);

        List<Snapshot> snapshots = query.list();
        
        return new ArrayList<>(snapshots);
    }

    public void setSnapshotVersionsWithNameLike(Snapshot snapshot, String name) {
        assertSnapshotWritePermission(snapshot);

        // String.replace is literal here, not regex: a backslash-star pair first becomes a plain
        // star, then every star becomes the SQL LIKE wildcard, so "web-\*" and "web-*" both become
        // "web-%".
        String likeName = name.replace("\\*", "*").replace('*', '%');
        ComponentFactory fact = getComponentFactory();

        List<Component> components = snapshot.getApplication().getComponentList();

        components.stream()
            .map(c -> {
                List<Version> list = fact.getAvailableVersionsForComponentNameLike(c, likeName);
                // Each component's list is reversed before adding, so versions are appended in the
                // opposite order to the one the factory returns; components are handled in
                // getComponentList order.
                Collections.reverse(list);
                return list;
            })
            .flatMap(Collection::stream)
            .forEach(snapshot::addVersion);
    }

    public List<Version> getVersionsNotInSnapshot(Snapshot snapshot, Component component) {
        return getVersionsNotInSnapshot(snapshot, component, null);
    }

    public List<Version> getVersionsNotInSnapshot(Snapshot snapshot, Component component, String nameFilter) {
        Application application = snapshot.getApplication();
        application.assertRead();

        List<SnapshotVersionMapping> versionMappingsForComponent = snapshot.getVersionMappingsForComponent(component);

        List<Version> versionsForComponent = new ArrayList<>();
        for (SnapshotVersionMapping mapping : versionMappingsForComponent) {
            versionsForComponent.add(mapping.getComponentVersion());
        }

        // The filter is turned into a case-insensitive pattern; a null pattern is treated below as
        // "no filter", so every version not yet in the snapshot passes.
        Pattern namePattern = getRegexPatternForWildcardExpression(nameFilter, false, Pattern.CASE_INSENSITIVE);

        List<Version> versionsNotInSnapshot = new ArrayList<>();
        for (Version version : component.getVersionList()) {
            // List.contains compares versions by equals over the snapshot's mappings for this
            // component only, so versions the snapshot holds for other components do not matter.
            if (!versionsForComponent.contains(version)) {
                String versionName = version.getName();
                if (namePattern == null || namePattern.matcher(versionName).matches()) {
                    versionsNotInSnapshot.add(version);
                }
            }
        }

        return versionsNotInSnapshot;
    }

    public void setSnapshotVersionsAsLatestVersions(Snapshot snapshot) {
        assertSnapshotWritePermission(snapshot);

        Application application = snapshot.getApplication();
        List<Component> components = application.getComponentList();
        // The component list is sorted in place by Component's natural order, which fixes the
        // order in which the latest versions are appended.
        Collections.sort(components);

        ComponentFactory fact = getComponentFactory();
        components.stream()
            .map(fact::getLatestAvailableVersionForComponent)
            .filter(Objects::nonNull)
            .forEach(snapshot::addVersion);
    }

    public void orderAndAddComponentVersionsToSnapshot(Snapshot snapshot, Environment environment) {
        assertSnapshotWritePermission(snapshot);

        Application application = snapshot.getApplication();
        // The environment must belong to the snapshot's application; otherwise the call fails
        // before the snapshot is changed.
        if (!environment.getApplication().equals(application)) {
            throw new TranslatableException("Source snapshot is not from the same application.");
        }

        // Clearing first makes the result a replacement of the snapshot's versions, not an
        // addition to them.
        snapshot.clearVersions();

        for (Component component : application.getComponentList()) {
            if (component.getComponentType().equals(Component.ComponentType.ZOS)) {
                //zOS artifactInventory stacks creation/removal of artifacts
                List<Version> versionList = environment.getNoRedundantVersionsForComponent(component);
                for (Version version : versionList) {
                    snapshot.addVersion(version);
                }
            } else {
                List<DesiredInventoryEntry> entries = environment.getDesiredInventoryForComponent(component);
                // Desired inventory entries are reversed before they are added; each entry's
                // version uuid is then resolved through the version factory, one lookup per entry.
                Collections.reverse(entries);
                for (DesiredInventoryEntry entry : entries) {
                    Version version = versionFactory.getVersionForId(entry.getVersionUuid());
                    snapshot.addVersion(version);
                }
            }
        }
    }

    public void copySnapshotVersionsFromSnapshot(Snapshot snapshot, Snapshot sourceSnapshot) {
        assertSnapshotWritePermission(snapshot);

        Application sourceApplication = sourceSnapshot.getApplication();
        sourceApplication.assertRead();

        Application application = snapshot.getApplication();
        if (!sourceApplication.equals(application)) {
            throw new TranslatableException("Source snapshot is not from the same application.");
        }

        // Copying a snapshot onto itself is skipped, because clearing the target first would also
        // empty the source and leave no versions to copy.
        if (!snapshot.equals(sourceSnapshot)) {
            snapshot.clearVersions();

            for (Component component : application.getComponentList()) {
                // Versions are copied per component in the application's component order, keeping
                // the source's per-component mapping order.
                List<SnapshotVersionMapping> mappings = sourceSnapshot.getVersionMappingsForComponent(component);

                for (SnapshotVersionMapping mapping : mappings) {
                    snapshot.addVersion(mapping.getComponentVersion());
                }
            }
        }
    }

    public void orderSnapshotVersions(Snapshot snapshot, Component component, Version afterVersion, List<Version> versionsToMove) {
        assertSnapshotWritePermission(snapshot);

        List<Version> newVersionList = new ArrayList<>();
        // With no afterVersion the moved versions are placed first, ahead of all remaining
        // versions.
        if (afterVersion == null) {
            newVersionList.addAll(versionsToMove);
        }

        // Builds the new order in one pass: versions not being moved keep their relative order,
        // and the moved block is inserted right after afterVersion. Example: mappings A, B, C, D,
        // moving D after A gives A, D, B, C.
        for (SnapshotVersionMapping mapping : snapshot.getVersionMappingsForComponent(component)) {
            Version version = mapping.getComponentVersion();
            if (!versionsToMove.contains(version)) {
                newVersionList.add(version);
            }
            // If afterVersion is not among this component's mappings the moved block is never
            // inserted, and indexOf then gives those versions index -1.
            if (afterVersion != null && afterVersion.equals(version)) {
                newVersionList.addAll(versionsToMove);
            }
        }

        // Each mapping's index becomes its position in the new list; only this component's
        // mappings are renumbered.
        for (SnapshotVersionMapping mapping : snapshot.getVersionMappingsForComponent(component)) {
            mapping.setIndex(newVersionList.indexOf(mapping.getComponentVersion()));
        }
    }

    public List<Status> getPossibleStatusList(Snapshot snapshot) {
        Application application = snapshot.getApplication();
        application.assertRead();

        List<Status> possibleStatuses = new ArrayList<>();

        // Get teams on this application and look for user's roles on each team
        List<TeamSpace> teamsForApplication = getTeamFactory().getAllTeamsWithResource(snapshot.getApplication().getSecurityResource());

        StatusFactory statusFactory = getStatusFactory();
        SecurityUser user = UserLookup.getUser();

        // An administrator gets every snapshot status; others get the statuses returned for a null
        // role id plus those tied to any role they hold in one of the application's teams.
        if (UserLookup.isAdmin(user)) {
            possibleStatuses.addAll(statusFactory.getSnapshotStatuses());
        } else {
            possibleStatuses.addAll(statusFactory.getAllSnapshotStatusesWithRole(null));

            for (TeamSpace team : teamsForApplication) {
                List<Role> rolesForUser = roleFactory.getAllRolesForUserInTeam(team, user);
                for (Role role : rolesForUser) {
                    List<Status> snapshotStatuses = statusFactory.getAllSnapshotStatusesWithRole(role.getId());

                    for (Status status : snapshotStatuses) {
                        // The contains check keeps each status once when several roles or teams
                        // grant it; the list keeps first-seen order.
                        if (!possibleStatuses.contains(status)) {
                            possibleStatuses.add(status);
                        }
                    }
                }
            }
        }

        return possibleStatuses;
    }

    public void addStatusToSnapshot(Snapshot snapshot, Status status) {
        assertSnapshotWritePermission(snapshot);

        snapshot.addStatus(status);
    }
    
	/**
     * For use cases like deployment, when a new snapshot gets created from an environment.
	 * @param targEnv
	 * @param snapshotName
	 * @param description
	 * @return The created snapshot
	 */
	public Snapshot saveSnapshotFromEnvironment(Environment targEnv, String snapshotName, String description) {
		Application app = targEnv.getApplication();
        // The permission is checked up front, so the call fails before anything is created;
        // createSnapshot and the version filling check it again.
        app.assertAction("Manage Snapshots");
        // create a snapshot mirroring the current (environment) state
        Snapshot snapshot = createSnapshot(app, snapshotName);
		snapshot.setDescription(description);
        // This replaces the new snapshot's versions with the environment's current versions,
        // ordered as orderAndAddComponentVersionsToSnapshot does.
        orderAndAddComponentVersionsToSnapshot(snapshot, targEnv);
        
        // Set the desired inventory on the environment to the new snapshot
        DesiredInventoryUpdater desiredInventoryUpdater = getInventoryFactory().getDesiredInventoryUpdater();
        // The environment's desired inventory gets an entry pointing at the new snapshot under the
        // "_DEPLOYED_SNAPSHOT" marker, with the application id and nulls in the other slots.
        desiredInventoryUpdater.addUniqueEntry(targEnv.getId(), null, app.getId(), snapshot.getId(),
                "_DEPLOYED_SNAPSHOT", null);
		
		return snapshot;
	}

    /**
     * @param application
     * @param component
     * @return a list of snapshot of the specified application that contain the specified component. The number of found
     * snapshots are limited to the first four found results.
     */
    public List<Snapshot> getUpToFourSnapshotsWithComponentOnApplication(Application application, Component component) {
        // No permission check is made here; the results are ordered by snapshot name, so the four
        // kept are the first four by name.
        Query<Snapshot> query = getSession().createQuery("select distinct ss from Snapshot ss "
                + "join ss.versionMappings pm join pm.componentVersion p join p.component c "
                + "where ss.application = :application and c = :component and ss.ghostedDate = 0 order by ss.name",
                Snapshot.class);
        query.setParameter("application", application);
        query.setParameter("component", component);
        query.setMaxResults(4);

        List<Snapshot> snapshots = query.list();

        return new ArrayList<>(snapshots);
    }

    /**
     * @param snapshot
     * @param path
     * @return a SnapshotConfigurationMapping object, if one exists
     */
    public SnapshotConfigurationMapping getConfigurationMappingForPath(Snapshot snapshot, String path) {
    	Query<SnapshotConfigurationMapping> q = getSession().createQuery(
    			"from SnapshotConfigurationMapping m where m.snapshot = :snapshot and m.path = :path",
    			SnapshotConfigurationMapping.class);
    	q.setParameter("snapshot", snapshot);
    	q.setParameter("path", path);
    	// Limiting to one row means uniqueResult returns the first match or null and does not fail
    	// when several mappings share a path.
    	q.setMaxResults(1);
    	return q.uniqueResult();
    }

    /**
     * @param snapshot
     * @param path
     * @return the version for a configuration path, or -1 if unknown
     */
    public Integer getConfigurationVersionForPath(Snapshot snapshot, String path) {
    	Query<Integer> q = getSession().createQuery(
    			"select m.persistentVersion from SnapshotConfigurationMapping m "
    			+ "where m.snapshot = :snapshot and m.path = :path",
    			Integer.class);
    	q.setParameter("snapshot", snapshot);
    	q.setParameter("path", path);
    	q.setMaxResults(1);
    	
    	Integer version = q.uniqueResult();
    	if (version == null) {
    		// A missing mapping is reported as -1 rather than null, so callers always get a
    		// number.
    		version = -1;
    	}
    	return version;
    }

    /**
     * @param snapshot
     * @return a mutable map of versions; values can be changed without affecting the snapshot
     */
    public Map<String, Integer> getConfigurationMappingsAsMutableMap(Snapshot snapshot) {
    	// The map is built from a projection query, not from the snapshot's mapping collection, so
    	// the lazy collection is not loaded and changing the map writes nothing back.
    	Map<String, Integer> map = new HashMap<>();
    	
    	Query<Object[]> q = getSession().createQuery(
    			"select m.path, m.persistentVersion from SnapshotConfigurationMapping m "
    			+ "where m.snapshot = :snapshot",
    			Object[].class);
    	q.setParameter("snapshot", snapshot);
    	
    	List<Object[]> results = q.list();
    	for (Object[] row : results) {
	    	String path = (String) row[0];
	    	Integer version = (Integer) row[1];
	    	// If two rows share a path, the later row's version replaces the earlier one in the
	    	// map.
	    	map.put(path, version);
    	}
    	return map;
    }

    boolean isConfigurationMappingsInitialized(Snapshot snapshot) {
    	// Hibernate.isInitialized reports whether the lazy collection is already loaded without
    	// loading it.
    	return Hibernate.isInitialized(snapshot.configurationMappings);
    }
    
    /**
     * Holds, for one component, the template's environment property sheet definition path, the
     * highest relative version found for it and the template id. It has no setters, so its values
     * are fixed once built.
     */
    public static class TemplatePSDVCPathVersion {
    	private String path;
    	private int version;
    	private UUID templateId;
    	public TemplatePSDVCPathVersion(String path, int version, UUID templateId) {
    		this.path = path;
    		this.version = version;
    		this.templateId = templateId;
    	}
    	public String getPath() {
    		return path;
    	}
    	public int getVersion() {
    		return version;
    	}
    	public UUID getTemplateId() {
    		return templateId;
    	}
    }
    
    /**
     * Native SQL query; no read permission check is made here.
     * @param application
     * @return a map from component id to its template's env property sheet definition path, latest version and template id
     */  
    public Map<UUID, TemplatePSDVCPathVersion> getComponentTemplatePropSheetDefVersionsForApplication(Application application) {
    	Map<UUID, TemplatePSDVCPathVersion> comp2compTemplateEnvPropSheetRelativeVersionMap = new HashMap<UUID, TemplatePSDVCPathVersion>();
    	
    	// The inner query picks the application's non-ghosted components that have a template
    	// version other than null or -1, and finds the commit of that template version. The outer
    	// query takes that template's envPropSheetDef records committed at or before that commit
    	// and keeps the highest relative version per component. {h-schema} is Hibernate's
    	// default-schema placeholder and {fn concat} is the JDBC escape for string concatenation.
    	String sqlQuery = "" +
    	"select " +
    	"	compTemps.id, " +
    	"	compTemps.temp_id, " +
    	"	psd.path as psd_path, " +
    	"	max(psd.relative_version) as max_version " +
    	"from " +
    	"( " +
    	"select " +
    	"	comp.id as id, " +
    	"	comp.template_id as temp_id, " +
    	"	tempRec.commit_id as temp_commit, " + 
    	"	{fn concat('componentTemplates/', comp.template_id)} as baseTempPath " +
    	"from " +
    	"	{h-schema}ds_application app " +
    	"	join {h-schema}ds_application_to_component c2a " +
    	"		on app.id = c2a.application_id " +
    	"	join {h-schema}ds_component comp " +
    	"		on comp.id = c2a.component_id " +
    	"	join {h-schema}vc_persistent_record tempRec " +
    	"		on tempRec.path =  {fn concat('componentTemplates/',comp.template_id)} " +
    	"		and tempRec.relative_version = comp.template_version " +
    	"where " +
    	"	app.id = :app_id  " +
    	"	and comp.template_version != -1 " +
    	"	and comp.template_version is not null " +
    	"	and comp.ghosted_date = 0 " +
    	") compTemps " +
    	"join {h-schema}vc_persistent_record psd " +
    	"	on psd.path = {fn concat(compTemps.baseTempPath,'/envPropSheetDef')} " +
    	"	and psd.commit_id <= compTemps.temp_commit " +
    	"group by " +
    	"	compTemps.id, " +
    	"	compTemps.temp_id, " +
    	"	psd.path";
    	
    	
    	NativeQuery<Object[]> query = getSession().createNativeQuery(sqlQuery);
    	// Scalar types are declared so each column comes back as String or Long regardless of the
    	// database driver's native types.
    	query.addScalar("id", StringType.INSTANCE);
    	query.addScalar("temp_id", StringType.INSTANCE);
    	query.addScalar("psd_path", StringType.INSTANCE);
    	query.addScalar("max_version", LongType.INSTANCE);
    	// Component and application ids are stored as strings in these tables, so the UUID is
    	// bound as its string form.
    	query.setParameter("app_id", application.getId().toString(), StringType.INSTANCE);
    
    	for (Object[] row : query.list()) {
            // The maximum is read as a Number and narrowed to int, matching the int version field
            // of the holder.
            Integer ver = ((Number) row[3]).intValue();            
    		// The grouping yields one row per component, since the path and template id follow
    		// from the component, so each component id maps to a single entry.
    		comp2compTemplateEnvPropSheetRelativeVersionMap.put(
    				UUIDUtil.fromString((String) row[0]), new TemplatePSDVCPathVersion((String) row[2], ver, UUIDUtil.fromString((String) row[1])));
    	}
		return comp2compTemplateEnvPropSheetRelativeVersionMap;
    	
	}

    /**
     * Gets the map of all the VersionLockables for the snapshot's application.
     * The session flush mode is set to COMMIT while reading and restored afterwards.
     * @param snapshot
     * @return the map of all the VersionLockables for an application
     */
	public Map<String, Integer> getAllLatestVersionLockables(Snapshot snapshot) {
	    final Application application = snapshot.getApplication();

        Map<String, Integer> result = new HashMap<>();

        final TxManager txMan = UDTxManagerLookup.get();
        final Session sess = txMan.getSession();
        FlushMode mode = sess.getHibernateFlushMode();

        try {
            // COMMIT flush mode keeps the session from auto-flushing pending changes before each
            // query while the versions are read; the finally block restores the caller's previous
            // mode even if a lookup throws.
            sess.setHibernateFlushMode(FlushMode.COMMIT);

            // Maps are merged in a fixed order: application paths, resources, components and
            // templates, then system properties; a path present in two maps keeps the later value.
            result.putAll(VCUtil.getInstance().getSession().getLatestVersionsForPathLike(
                    "applications/" + application.getId()));

            result.putAll(getAllLatestVersionLockablesForResources(snapshot));

            result.putAll(getAllLatestVersionsLockablesForComponents(snapshot));

            result.putAll(VCUtil.getInstance().getSession().getLatestVersionsForPathLike(
                    "system/properties"));
        } finally {
            sess.setHibernateFlushMode(mode);
        }

        return result;
	}

    public List<UUID> getSnapshotsToKeepBasedOnInventory(Application application) {
        // To add a snapshot to the list (and thus prevent its cleanup), one of the following must be true:
        // - The application of interest in the snapshot's application and the snapshot is not ghosted
        // - The snapshot is in a desired inventory entry
        // - That inventory entry has not yet been ghosted
        // - The inventory entry's environment will retain ghosted inventory entries...
        // - ...for any number of days (negative number),...
        // - ...or if it needs to be in the last N days,...
        // - ...or, for 0 days, within the system-wide snapshot cleanup period.
        final String queryText = 
                "    select " +
                "    snap.id " +
                "  from " +
                "    Snapshot snap " +
                "  where exists ( " +
                "    select " +
                "      1 " +
                "    from " +
                "      DesiredInventoryEntry di, " +
                "      Environment env " +
                "    where " +
                "      env.id = di.environmentId " +
                "      and di.versionId = snap.id " +
                "      and snap.application.id= :appId " +
                "      and snap.ghostedDate = 0 " +
                "      and ( " +
                "        di.ghostedDate = 0 " +
                "        or env.snapshotDaysToKeep < 0 " +
                "        or ( " +
                "          env.snapshotDaysToKeep > 0 " +
                "          and di.ghostedDate > :currentTime - env.snapshotDaysToKeep * :msInDay " +
                "        ) " +
                "        or ( " +
                "          env.snapshotDaysToKeep = 0 " +
                "          and di.ghostedDate > :cutoffTime " +
                "        ) " +
                "      ) " +
                "  )";
        final Query<UUID> query = getSession().createQuery(queryText, UUID.class);
        query.setParameter("currentTime", System.currentTimeMillis());
        query.setParameter("msInDay", MS_IN_DAY);
        query.setParameter("appId", application.getId());
        
        // The system-wide cutoff applies to environments whose snapshotDaysToKeep is 0: with a
        // cleanup setting of 30 days the cutoff is now minus 2,592,000,000 ms.
        query.setParameter("cutoffTime",
                System.currentTimeMillis() - (SystemConfiguration.getInstance().getSnapshotCleanupDaysToKeep() 
                        * MS_IN_DAY));
        
        return query.list();
    }

    /**
     * Keeps the ids of non-ghosted snapshots of the application that were created after the
     * system-wide cleanup cutoff.
     */
    public List<UUID> getSnapshotsToKeepBasedOnCreationDate(Application app) {
        String queryText = "    select    snap.id " +
                "  from    Snapshot snap " +
                "  where    snap.application.id = :appId " +
                "    and snap.ghostedDate = 0 " +
                "    and snap.dateCreated > :cutoffTime";
        final Query<UUID> query = getSession().createQuery(queryText, UUID.class);
        query.setParameter("appId", app.getId());
        // The cutoff is computed the same way as in getSnapshotsToKeepBasedOnInventory, so both
        // keep rules share one window.
        query.setParameter("cutoffTime",
                System.currentTimeMillis() - (SystemConfiguration.getInstance().getSnapshotCleanupDaysToKeep() 
                        * MS_IN_DAY));
        
        return query.list();
    }

    /**
     * 
     * @param app
     * @return a list of all the snapshot UUIDs used in incomplete pipeline executions
     */
    public List<UUID> getSnapshotsToKeepBasedOnRunningPipelines(Application app) {
        final TypedQuery<UUID> q = getSession().createQuery(
                "select " +
                "  snapshot.id " +
                "from " +
                "  PipelineSnapshotReference " +
                "where " +
                "  pipeline.status in :status " +
                "  and pipeline.application = :app", UUID.class);
        q.setParameter("app", app);
        // The status parameter is bound to the incomplete status collection, so only snapshots
        // referenced by pipelines still in one of those states are kept.
        q.setParameter("status", PipelineExecutionEntity.Status.incomplete);
        
        return q.getResultList();
    }
    
    private Map<String, Integer> getAllLatestVersionsLockablesForComponents(Snapshot snapshot){
        final Application application = snapshot.getApplication();
        
        Map<String, Integer> result = new HashMap<>();
        
        // For each component, its own versioned paths and, if it has a template, the template's
        // paths are merged; a template shared by several components is simply looked up again each
        // time.
        for (Component component : application.getComponentList()) {
            result.putAll(VCUtil.getInstance().getSession()
                    .getLatestVersionsForPathLike("components/" + component.getId()));
            ComponentTemplate componentTemplate = component.getComponentTemplate();
            if (componentTemplate != null) {
                result.putAll(VCUtil.getInstance().getSession()
                        .getLatestVersionsForPathLike(
                                "componentTemplates/" + componentTemplate.getId()));
            }
        }
        return result;
    }
    
    private Map<String, Integer> getAllLatestVersionLockablesForResources(Snapshot snapshot) {
        final Application application = snapshot.getApplication();
        
        Map<String, Integer> result = new HashMap<>();
        // seenPaths stops a resource that appears in several environments from being looked up
        // twice and later marks paths already handled; parentPaths gathers the absolute parent
        // paths to walk.
        Set<String> seenPaths = new HashSet<>();
        Set<String> parentPaths = new HashSet<>();

        for (Environment envi : application.getEnvironmentList()) {
            // The read check on every environment runs before any of its resources are used, so
            // one unreadable environment fails the whole collection.
            envi.assertRead();
            for (Resource res : envi.getFullResourceList()) {
                String path = res.getPath();
                if (seenPaths.add(path)) {
                    result.putAll(VCUtil.getInstance().getSession()
                            .getLatestVersionsForPathLike("resources/" + res.getId()));
                    
                    String parentPath = res.getParentPath();

                    if(parentPath!=null) {

                        // Only parent paths starting with "/" are collected, since the walk below
                        // splits on "/" after the first character.
                        if (parentPath.startsWith("/")) {
                            parentPaths.add(res.getParentPath());
                        }
                    }
                }
            }
        }
        
        // add all parent paths into a set, even the paths from the resources we have
        final Set<String> parentsNeedingSnapshoting = new HashSet<>(parentPaths); // make copy
        for (String parentPath : parentPaths) {
            // Adds every ancestor prefix of each parent path. Example: "/a/b/c" adds "/a" and
            // "/a/b", and the copied set already holds "/a/b/c" itself.
            int ind = parentPath.indexOf("/", 1);
            while (ind != -1) {
                // add all parents, including the resources
                parentsNeedingSnapshoting.add(parentPath.substring(0, ind));
                ind = parentPath.indexOf("/", ind + 1);
            }
        }
        
        // but the ones owned by this application have been taken care of already
        parentsNeedingSnapshoting.removeAll(seenPaths);
        
        for (String path : parentsNeedingSnapshoting) {
            Resource res = resourceFactory.getResourceForPath(path);
            // A path with no matching resource is skipped and adds nothing to the result.
            if (res != null) {
                result.putAll(VCUtil.getInstance().getSession()
                        .getLatestVersionsForPathLike("resources/" + res.getId()));
            }
        }
        
        return result;
    }

    /**
     * Asserts permission to manage snapshots on the snapshot's application.
     * @param snapshot to check permissions on
     */
    private void assertSnapshotWritePermission(Snapshot snapshot) {
        Application application = snapshot.getApplication();
        application.assertAction("Manage Snapshots");
    }

    private ComponentFactory getComponentFactory(){
        return componentFactory;
    }

    private StatusFactory getStatusFactory() {
        return statusFactory;
    }

    private DeployInventoryFactory getInventoryFactory() {
        // Unlike the constructor-supplied factories, the inventory factory is looked up in the
        // service registry on every call.
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }

}

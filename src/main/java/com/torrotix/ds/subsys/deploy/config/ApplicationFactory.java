/*
 * Creates, finds, lists and deletes Application entities through the session and criteria helpers
 * inherited from DatabaseFactory, and reports which applications a team's security mappings cover.
 * An application counts as live while its ghostedDate is 0, and most queries filter on that.
 * Deleting an application never removes its row: deleteApplication tears down its blueprints,
 * environments, processes, calendar entries, snapshots and components in a fixed order as the
 * system user, flushes, and then stamps the ghost date. Name-uniqueness checks also switch to the
 * system user and always restore the caller's user in a finally block, so later code keeps running
 * under the caller's permissions.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.monitor.MonitorImpl;
import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.persistence.database.CriteriaQueryHelper;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.template.TemplateEntityRetriever;
import com.torrotix.ds.subsys.deploy.config.template.TemplateRetriever;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.report.domain.security_report.application.SecReportApplication;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceTypeFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

public class ApplicationFactory extends DatabaseFactory implements SecurableFactory {

    private static final Logger log = Logger.getLogger(ApplicationFactory.class);
    
    /**
     * Held as a Supplier and resolved only when environments are deleted, so no EnvironmentFactory
     * is needed while this factory is being built.
     */
    private final Supplier<EnvironmentFactory> environmentFactory;
    /**
     * Built with this factory so template-based lookups can query applications through it.
     */
    private final TemplateEntityRetriever<ApplicationTemplate, Application> templateEntityRetriever;
    private final TemplateRetriever<ApplicationTemplate> templateRetriever;
    private final ResourceTemplateFactory resourceTemplateFactory;
    private final ResourceTypeFactory resourceTypeFactory;

    public ApplicationFactory(SecurityResourceFactory securityResourceFactory, 
                              TeamFactory teamFactory,
                              Supplier<EnvironmentFactory> environmentFactory, 
                              ResourceTemplateFactory resourceTemplateFactory,
                              ResourceTypeFactory resourceTypeFactory) {
        // requireNonNull makes a missing dependency fail here with a NullPointerException, not
        // later during a delete or lookup.
        super(securityResourceFactory, teamFactory);       
        this.environmentFactory = Objects.requireNonNull(environmentFactory);        
        this.resourceTemplateFactory = Objects.requireNonNull(resourceTemplateFactory);
        this.resourceTypeFactory = Objects.requireNonNull(resourceTypeFactory);
        VCUtil vcUtil = VCUtil.getInstance();
        templateRetriever = new TemplateRetriever<ApplicationTemplate>(vcUtil);
        templateEntityRetriever = new TemplateEntityRetriever<>(Application.class, this);
    }

    public Application createApplication(String name, SecurityResource securityResource) {
        // The check runs as the system user, so an existing unghosted application with this name
        // blocks creation even when the caller could not see it; ghosted applications never block
        // a name.
        if (doesApplicationExistsWithName(name)) {
            throw new TranslatableException("Application with name %s already exists", name);
        }

        log.debug("Creating application " + name);
        
        Application result = new Application(name, securityResource);
        // The entity is only saved to the session and is not flushed here, so the insert reaches
        // the database when the surrounding transaction flushes or commits.
        getSession().save(result);
        
        return result;
    }
    
    /**
     * Returns whether or not there is an unghosted application in the database
     * with the specified name.
     * @param name The name to check for an application with.
     * @return Whether or not there exists an unghosted application
     * with that name in the database.
     */
    @SuppressWarnings("deprecation")
    public boolean doesApplicationExistsWithName(String name) {
        // look up as the system user, then restore the caller
        SecurityUser initialUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            // The user is switched inside the try so that the finally block puts the caller's user
            // back even when the lookup throws.
            return getApplicationForName(name) != null;
        }
        finally {
            UserLookup.setUser(initialUser);
        }
    }

    /**
     * Returns the unghosted Application with the given name, or null
     */
    public Application getApplicationForName(String name) {
        return (Application) getUnghostedEntityForName(Application.class, name);
    }

    public Application createApplicationFromTemplate(String name, ApplicationTemplate template, SecurityResource securityResource) {
        // Same duplicate-name rule as createApplication; the only difference is that the new
        // application is tied to the given template.
        if (doesApplicationExistsWithName(name)) {
            throw new TranslatableException("Application with name %s already exists", name);
        }

        log.debug("Creating application " + name);
        
        Application result = new Application(name, template, securityResource);
        getSession().save(result);
        
        return result;
    }
    
    public void deleteApplication(Application app) {
        // Permission is checked against the caller's own user before the switch to the system
        // user, so a caller without Delete permission is refused before any teardown runs.
        app.assertAction("Delete");
        // the teardown runs as the system user
        SecurityUser initialUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            // directly call sub-teardowns and bulk ghost children
            deleteApplicationBlueprints(app);
            deleteApplicationEnvironments(app);
            deleteApplicationProcesses(app);
            removeApplicationTemplateProcessesFromCalendar(app);
            deleteApplicationSnapshots(app);
            deleteApplicationComponents(app);
            
            // Flush so the DB is updated before the application is ghosted.
            UDTxManagerLookup.get().getSession().flush();
            // A non-zero ghostedDate is what every ghostedDate = 0 filter in this class uses to
            // exclude the application, so it drops out of those lookups.
            app.setGhostedDate(new Date().getTime());

            // The monitor is told about the deletion only when JMX monitoring is switched on.
            if (UDeployServer.getJMXMonitor()) {
                getMonitorImpl().removeDeletedApplication(app.getId());
            }
        }
        finally {
            //restore the original user
            UserLookup.setUser(initialUser);
        }
    }
    
    private void removeApplicationTemplateProcessesFromCalendar(Application app) {
        app.removeFutureApplicationTemplateProcessesFromCalendar();
    }

    private void deleteApplicationBlueprints(Application app) {
        // The blueprint list is copied before the loop so deleting a blueprint cannot disturb the
        // iteration.
        ArrayList<ResourceTemplate> blueprints = new ArrayList<ResourceTemplate>(app.getBlueprintList());
        for (ResourceTemplate rt : blueprints) {
            resourceTemplateFactory.deleteResourceTemplate(rt);
        }
    }

    private void deleteApplicationComponents(Application app) {
        ArrayList<Component> components = new ArrayList<Component>(app.getComponentList());
        for (Component c : components) {
            // Components are only detached from the application here; this method does not delete
            // them.
            app.removeComponent(c);
        }
    }

    private void deleteApplicationProcesses(Application app) {
        // Only the application's direct processes are deleted; calendar entries from template
        // processes are handled separately by removeApplicationTemplateProcessesFromCalendar.
        ArrayList<ApplicationProcess> apps = new ArrayList<ApplicationProcess>(app.getDirectApplicationProcessList());
        for (ApplicationProcess applicationProcess : apps) {
            applicationProcess.deleteApplicationProcess();
        }
    }

    private void deleteApplicationEnvironments(Application app) {
        ArrayList<Environment> environments = new ArrayList<Environment>(app.getEnvironmentList());
        // The Supplier is resolved once for the whole loop, not once per environment.
        EnvironmentFactory envFactory = environmentFactory.get();
        for (Environment environment : environments) {
            envFactory.deleteEnvironment(environment);
        }
    }

    private void deleteApplicationSnapshots(Application app) {
        // A single bulk update ghosts every snapshot of the application without loading them, and
        // it touches only snapshots still at ghost date 0, so snapshots that were already ghosted
        // keep their original ghost time.
        Query<?> query = getSession().createQuery("update Snapshot set ghostedDate = :date where application.id = :appID and ghosted_date = 0");
        query.setParameter("date", Long.valueOf(new Date().getTime()));
        query.setParameter("appID", app.getId());
        query.executeUpdate();
    }

    public Application getApplicationForId(UUID appId) {
        return getEntityForId(Application.class, appId, "application");
    }

    @SuppressWarnings("deprecation")
    public List<SecReportApplication> getSecReportApplications() {

        Criteria criteria = generateCriteria(SecReportApplication.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // Sorted by name ignoring case, so for example "alpha" comes before "Beta".
        criteria.addOrder(Order.asc("name").ignoreCase());
        return criteria.list();
    }

    /**
     * Fetches and returns the security resource id associated with the specified application. 
     * @return The resource id
     */
    public String getSecurityResourceIdForApplicationId(UUID applicationId) {
        return getSecurityResourceIdForEntityIdWithoutSecurity(Application.class, applicationId);
    }
    
    public String getNameForApplicationId(UUID applicationId) {
        return getNameForEntityIdWithoutSecurity(Application.class, applicationId);
    }
    
    /**
     * With includeGhosted true, applications that were deleted (ghosted) are returned too; the
     * result is copied into a new, modifiable ArrayList.
     */
    public List<Application> getAllApplications(boolean includeGhosted) {
        Criteria criteria = generateCriteria(Application.class);
        if (!includeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }
        criteria.addOrder(Order.asc("name").ignoreCase());
        
        return new ArrayList<>(criteria.list());
    }

    /**
     * Returns all Unghosted Application objects in the database
     */
    public List<Application> getAllApplications() {
        return getAllApplications(false);
    }

    @SuppressWarnings("deprecation")
    public List<Application> getApplicationsForTag(Tag tag) {
        List<Application> result = new ArrayList<Application>();
        Criteria criteria = generateCriteria(Application.class);
        // Joins the application's tags under alias "t", so only applications carrying this tag
        // match, and only live ones.
        criteria.createCriteria("tags", "t");
        criteria.add(Restrictions.eq("t.id", tag.getId()));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        result.addAll(criteria.list());
        return result;
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    public List<Application> getApplicationsForNotificationScheme(NotificationScheme scheme) {
        Criteria criteria = generateCriteria(Application.class);
        
        // Compares the mapped notificationScheme association with the given scheme entity and
        // keeps only unghosted applications.
        criteria.add(Restrictions.eq("notificationScheme", scheme));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        List<Application> applications = criteria.list();

        return applications;
    }
    
    /**
     * Returns applications with the specified ids, in batches.
     */
    @SuppressWarnings("deprecation")
    public List<Application> getManyApplications(List<UUID> applicationIds) {
        List<Application> results = new ArrayList<Application>();
        // Works on a copy so the caller's list is never changed by the removeAll below.
        List<UUID> idList = new ArrayList<UUID>(applicationIds);
        
        while (!idList.isEmpty()) {
            // Ids are queried at most 500 at a time to keep the IN list bounded, so 1,200 ids
            // become batches of 500, 500 and 200.
            List<UUID> idSubList = new ArrayList<UUID>(idList.subList(0, Math.min(idList.size(), ServerConstants.MAX_LIST_QUERY)));
            // removeAll drops every copy of each id in the batch, so duplicate ids in the input
            // are queried only once and the loop always ends.
            idList.removeAll(idSubList);
            
            // This queries the session directly and does not filter on ghostedDate, so ghosted
            // applications with the requested ids are returned as well.
            Criteria criteria = getSession().createCriteria(Application.class, "application").
                    add(Restrictions.in("application.id", idSubList));
            
            results.addAll(criteria.list());
        }
        for (Application app : results) {
            // Read permission is checked only after all batches are loaded, and one application
            // the caller cannot read makes the whole call fail.
            app.assertRead();
        }
        return results;

    }
    
    /*
     * Returns applications that are resources of the specified team.
     */
    @SuppressWarnings("deprecation")
    public List<Application> getApplicationsForTeam(TeamSpace team) {
        // Collects the security resource ids of the team's Application-type resources, which match
        // an application's resourceId column.
        List<ResourceForTeam> resources = team.getResourcesForResourceType(resourceTypeFactory.getResourceTypeByName("Application"));
        List<String> idList = new ArrayList<>();
        
        for (ResourceForTeam rt : resources) {
            idList.add(rt.getResource().getId());
        }
        
        List<Application> result = new ArrayList<>();
        while (!idList.isEmpty()) {
            // Batched in groups of 500, as in getManyApplications; removeAll also collapses
            // duplicate resource ids.
            List<String> ids = new ArrayList<>(idList.subList(0, Math.min(idList.size(), ServerConstants.MAX_LIST_QUERY)));
            idList.removeAll(ids);

            Criteria criteria = getSession().createCriteria(Application.class);
            criteria.add(Restrictions.in("resourceId", ids));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            // Only unghosted applications are returned; this method does not run read checks.
            result.addAll(criteria.list());
        }
        return result;
    }
    
    /**
     * Supply an application template to get all applications using that template.
     * @param template ApplicationTemplate
     */
    @SuppressWarnings({ "deprecation", "unchecked" })
    public List<Application> getApplicationsUsingApplicationTemplate(ApplicationTemplate template) {
        Criteria criteria = generateCriteria(Application.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("templateId", template.getId()));
        return criteria.list();
    }
    
    /**
     * Supply an application template to count all applications, ghosted or not, using that template.
     * @param template ApplicationTemplate
     */
    public Long getNumApplicationsUsingApplicationTemplate(ApplicationTemplate template) {
        Criteria criteria = getSession().createCriteria(Application.class);
        // The row-count projection makes uniqueResult a single Long; there is no ghostedDate
        // filter, so deleted applications are counted too.
        criteria.setProjection(Projections.rowCount());
        criteria.add(Restrictions.eq("templateId", template.getId()));
        return (Long) criteria.uniqueResult();
    }
    
    /**
     * Supply an Application Template to get all application created with the latest or most recent version of the template.
     * @param appTemplate ApplicationTemplate
     */
    public List<Application> getApplicationsForLatestOrMostRecentTemplate(ApplicationTemplate appTemplate) {
        return templateEntityRetriever.getEntitiesForLatestOrMostRecentTemplate(templateRetriever, appTemplate.getId());
    }
    
    /**
     * Supply an Application Template to get all application created with the latest version of the template.
     * @param appTemplate ApplicationTemplate
     */
    public List<Application> getApplicationsForLatestTemplate(ApplicationTemplate appTemplate) {
        return templateEntityRetriever.getEntitiesForLatestTemplate(appTemplate.getId());
    }
    
    /**
     * See also Application.getComponentList()
     */
    public List<Application> getAllApplicationsForComponent(Component comp) {
        // HQL join over the application's components; it has no ghostedDate filter, and results
        // are ordered by name with ordinary case-sensitive ordering.
        Query<Application> query = getSession().createQuery("select a from Application a join a.components c where c = :component order by a.name", Application.class);
        query.setParameter("component", comp);
        return query.list();
    }
    
    public List<Application> getApplicationsWithReadPermissionForComponent(Component component) {
        Criteria criteria = generateCriteria(Application.class, "application");
        // The alias join on components keeps only applications that contain the given component,
        // matched by component id.
        criteria.createAlias("application.components", "appComponents");
        criteria.add(Restrictions.eq("appComponents.id", component.getId()));
        @SuppressWarnings("unchecked")
        List<Application> result = criteria.list();
        return result;
    }
    
    
    public boolean userHasReadAccessToApplicationForTemplate(UUID applicationTemplateId) {
        CriteriaQueryHelper<Application, Application> helper = createCriteriaQueryHelper(Application.class);
        helper.andWhereEqual("ghostedDate", 0L);
        helper.andWhereEqual("templateId", applicationTemplateId);
        // Limiting the query to one row lets uniqueResult succeed even when several live
        // applications use the template.
        helper.setMaxResults(1);
        
        Application foundApplication = helper.uniqueResult();
        
        // True when the helper's query finds at least one unghosted application with this template
        // id.
        return foundApplication != null;
    }
    
    private MonitorImpl getMonitorImpl() {
        return MonitorLookup.getMonitorImpl();
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(
            TeamParam team) {
        // A new retriever is built on each call, keyed by the ds_application table name.
        return new GhostableDBMappedSecurityResourceRetriever("ds_application")
                .retrieveMappedSecurityResources(team);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role, String nameFilterString) {
       // Same table key as getMappedSecurityResources, with the team, role and name filter passed
       // straight through to the retriever.
       return new GhostableDBUnmappedSecurityResourceRetriever("ds_application")
                .retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }
}

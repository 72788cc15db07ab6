/*
 * Creates, finds, copies, soft-deletes and purges application environments, and reads the
 * inventory, resource mappings and versioned per-component property sheets tied to them. The
 * creation overloads lead either to a plain save or to a template-based save with a name check,
 * and some then call setupBaseResourcesOnCreate to copy a resource from a resource template under
 * a base resource. Removal has two phases. deleteEnvironment stamps ghostedDate and queues more
 * cleanup to run after commit. purgeGhostedEnvironmentWithNoHistory later erases a ghosted
 * environment that has no request history from both the database and the versioned store. Queries
 * that take long ID lists run in chunks of 500, and some lookups pick their query form by database
 * vendor.
 */
package com.torrotix.ds.subsys.deploy.config.environment;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Session;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Blackout;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentVersionKey;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironment;
import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineFactory;
import com.torrotix.ds.subsys.deploy.config.template.TemplateEntityRetriever;
import com.torrotix.ds.subsys.deploy.config.template.TemplateRetriever;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.process.AbstractPersistentProcess;
import com.torrotix.ds.subsys.process.ExternalApprovalProcess;
import com.torrotix.ds.subsys.process.request.ApplicationProcessRequestFactory;
import com.torrotix.ds.subsys.process.request.ComponentProcessRequestFactory;
import com.torrotix.ds.subsys.report.domain.security_report.environment.SecReportEnvironment;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceSyncService;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessFactory;
import com.torrotix.ds.subsys.webhooks.domain.ApplicationWebhookFactory;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.query.Query;

/**
 * Holds the collaborating factories set once by the constructors, and runs all database work
 * through the session the parent factory provides. As a SecurableFactory it lists environment
 * security resources mapped or unmapped to a team, using the ds_environment table.
 */
public class EnvironmentFactory 
    extends DatabaseFactory
    implements SecurableFactory {
    
    private static final Logger log = Logger.getLogger(EnvironmentFactory.class);
    
    private final ResourceFactory resourceFactory;
    
    private final ApprovalProcessFactory approvalProcessFactory;
    
    private final ApplicationWebhookFactory applicationWebhookFactory;
    
    private final DeployRuntimeFactory deployRuntimeFactory;
    
    private final DeployInventoryFactory deployInventoryFactory;
    
    private final ApplicationProcessRequestFactory applicationProcessRequestFactory;
    
    private final ComponentProcessRequestFactory componentProcessRequestFactory;
    
    /**
     * Used when an environment is copied, to carry its deployment triggers over to the new
     * environment.
     */
    private final DeploymentTriggerFactory deploymentTriggerFactory;
    
    private final PipelineFactory pipelineFactory;
    
    private final CalendarFactory calendarFactory;
    
    /**
     * Tells the inventory and mapping lookups which database vendor is in use, and supplies the
     * LIKE escape clause and escaping that the path-prefix queries need.
     */
    private final DatabaseUtil databaseUtil;
    
    /**
     * Suffix of the versioned path holding an environment's approval process. The purge accepts
     * the environment path plus this suffix as an expected entry to delete.
     */
    private static String APPROVAL_PROCESS_SUFFIX = "/approvalProcess";
    
    /**
     * Regex for a per-component property sheet path under an environment: "/properties/" followed
     * by a lower-case hyphenated UUID, as UUID.toString prints it. Because String.matches needs
     * the whole string to match, envPath plus this pattern accepts ".../properties/<id>" but
     * rejects anything nested below it.
     */
    private static String COMP_ENV_PROP_SHEET_PATTERN = "\\/properties\\/[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";

    /**
     * Built in the constructor with this factory as the entity source.
     * getEnvironmentsForLatestOrMostRecentTemplate passes templateRetriever into it, while
     * getEnvironmentsForLatestTemplate uses it alone.
     */
    private final TemplateEntityRetriever<EnvironmentTemplate, Environment> templateEntityRetriever;
    private final TemplateRetriever<EnvironmentTemplate> templateRetriever;
    
    
    /**
     * Public entry point. It delegates to the package-private constructor with a freshly built
     * DatabaseUtil, so production callers never choose the vendor helper.
     */
    public EnvironmentFactory(
            SecurityResourceFactory securityResourceFactory, 
            TeamFactory teamFactory, 
            ResourceFactory resourceFactory, 
            ApprovalProcessFactory approvalProcessFactory, 
            ApplicationWebhookFactory applicationWebhookFactory, 
            DeployRuntimeFactory deployRuntimeFactory, 
            DeployInventoryFactory deployInventoryFactory, 
            ApplicationProcessRequestFactory applicationProcessRequestFactory, 
            ComponentProcessRequestFactory componentProcessRequestFactory,
            DeploymentTriggerFactory deploymentTriggerFactory,
            PipelineFactory pipelineFactory,
            CalendarFactory calendarFactory) {
        
        this(securityResourceFactory, teamFactory, resourceFactory, 
            approvalProcessFactory, applicationWebhookFactory, deployRuntimeFactory, deployInventoryFactory,
            applicationProcessRequestFactory, componentProcessRequestFactory,
            deploymentTriggerFactory, pipelineFactory, calendarFactory, new DatabaseUtil());
    }
    
    /**
     * Takes the DatabaseUtil explicitly, so code in the same package can supply its own vendor
     * helper.
     */
    EnvironmentFactory(
            SecurityResourceFactory securityResourceFactory, 
            TeamFactory teamFactory, 
            ResourceFactory resourceFactory, 
            ApprovalProcessFactory approvalProcessFactory, 
            ApplicationWebhookFactory applicationWebhookFactory,
            DeployRuntimeFactory deployRuntimeFactory, 
            DeployInventoryFactory deployInventoryFactory, 
            ApplicationProcessRequestFactory applicationProcessRequestFactory,
            ComponentProcessRequestFactory componentProcessRequestFactory,
            DeploymentTriggerFactory deploymentTriggerFactory,
            PipelineFactory pipelineFactory,
            CalendarFactory calendarFactory,
            DatabaseUtil databaseUtil) {
        // The security resource and team factories go to the parent. They come back through
        // getSecurityResourceFactory and getTeamFactory in the purge, copy and security-mapping
        // code.
        super(securityResourceFactory, teamFactory);
        // Every collaborator is checked with requireNonNull, so a missing dependency fails here
        // with a NullPointerException rather than partway through a create or delete.
        this.resourceFactory = Objects.requireNonNull(resourceFactory);
        this.approvalProcessFactory = Objects.requireNonNull(approvalProcessFactory);
        this.applicationWebhookFactory = Objects.requireNonNull(applicationWebhookFactory);
        this.deployRuntimeFactory = Objects.requireNonNull(deployRuntimeFactory);
        this.deployInventoryFactory = Objects.requireNonNull(deployInventoryFactory);
        this.applicationProcessRequestFactory = 
            Objects.requireNonNull(applicationProcessRequestFactory);
        this.componentProcessRequestFactory = 
            Objects.requireNonNull(componentProcessRequestFactory);
        this.deploymentTriggerFactory = Objects.requireNonNull(deploymentTriggerFactory);
        this.calendarFactory = Objects.requireNonNull(calendarFactory);
        this.pipelineFactory = Objects.requireNonNull(pipelineFactory);
        this.databaseUtil = Objects.requireNonNull(databaseUtil);
        // The versioned-store helper singleton is read once, and the template retriever keeps it
        // for later template lookups.
        VCUtil vcUtil = VCUtil.getInstance();
        this.templateRetriever = new TemplateRetriever<>(vcUtil);
        this.templateEntityRetriever = new TemplateEntityRetriever<>(Environment.class, this);
    }

    /**
     * Saves a bare environment. There is no name-uniqueness check, no permission assertion and no
     * base resource. The copying overload below asserts "Manage Environments" itself before it
     * reaches this path.
     */
    public Environment createEnvironment(
        String name, 
        Application application,
        SecurityResource secResource) {
    
        Environment result = new Environment(name, application, secResource);
        getSession().save(result);

        return result;
    }

    /** 
     * envTemplate will be used to create the environment settings
     */
    public Environment createEnvironment(
            String name,
            Application application,
            ResourceTemplate template,
            Resource baseResource,
            SecurityResource secResource,
            EnvironmentTemplate envTemplate) {
        // The permission assertion and the duplicate-name check in createEnvironmentFromTemplate
        // run before any resource is copied. A clashing name therefore throws before the resource
        // tree is built.
        Environment result = createEnvironmentFromTemplate(name, application, envTemplate, secResource);
        setupBaseResourcesOnCreate(name, result, template, baseResource, secResource);

        return result;
    }
    
    /**
     * Like the template overload, but it saves through the plain createEnvironment. No name check
     * or permission assertion runs here before the resource template is copied under baseResource.
     */
    public Environment createEnvironment(
            String name, 
            Application application,
            ResourceTemplate template,
            Resource baseResource,
            SecurityResource secResource) {
        Environment result = createEnvironment(name, application, secResource);
        setupBaseResourcesOnCreate(name, result, template, baseResource, secResource);
        
        return result;
    }
    
    /**
     * Builds a new environment named name in the same application as the source. It picks a
     * creation path from the source's template settings. It then carries over the property values,
     * template property values, base resources, per-component properties, the approval graph's
     * root activity and the deployment triggers.
     */
    public Environment createEnvironment(
            String name,
            Environment environment,
            SecurityResource resource) {
        Application application = environment.getApplication();
        // Asserted first for every path, including the plain createEnvironment branch, which has
        // no check of its own.
        application.assertAction("Manage Environments");
        Environment result;
        // No environment template on the source means a plain save with no name check and no
        // resource copy.
        if (environment.getEnvironmentTemplateId() == null) {
            result = createEnvironment(name, application, resource);
        }
        else {
            // There is a template but no resource template, so the environment is built from the
            // template alone and no new base resource is created.
            if (environment.getResourceTemplate() == null) {
                result = createEnvironmentFromTemplate(name, application,
                        environment.getEnvironmentTemplate(), resource);
            }
            else {
                // With a resource template, the copied resource tree needs a parent. A resource
                // whose name is the application's name is looked up and serves as that parent. If
                // there is none, one is created with default teams first, so the copy always has
                // somewhere to go.
                String appName = application.getName();
                Resource appResource = getResourceFactory().getResourceForName(appName, null, null);
                //Create a default resource if one does not exist.
                if (appResource == null){
                    SecurityResource resourceSecResource = getResourceFactory().createResourceForSecuredWithDefaultTeams(Resource.class, appName);
                    appResource = getResourceFactory().createResource(appName, null, resourceSecResource);
                }
                result = createEnvironment(name, application, 
                        environment.getResourceTemplate(), appResource, resource,
                        environment.getEnvironmentTemplate());
            }
        }
        
        // copy property sheets
        {
            // Each value is wrapped in a new PropValue built from the source value before it is
            // added, so the destination sheet gets its own PropValue objects.
            PropSheet copyPropSheet = environment.getPropSheet();
            PropSheet destPropSheet = result.getPropSheet();
            for (PropValue propValue : copyPropSheet.getPropValueList()) {
                PropValue newPropValue = new PropValue(propValue);
                destPropSheet.addPropValue(newPropValue);
            }
        }
        
        // copy template property sheets
        {
            // The template property sheet is copied the same way, independently of the plain sheet
            // above.
            PropSheet copyTempPropSheet = environment.getTemplatePropSheet();
            PropSheet destTempPropSheet = result.getTemplatePropSheet();
            for (PropValue propValue : copyTempPropSheet.getPropValueList()) {
                PropValue newPropValue = new PropValue(propValue);
                destTempPropSheet.addPropValue(newPropValue);
            }
        }
        
        // Base resources are shared rather than duplicated. The new environment points at the same
        // Resource objects as the source, in addition to any resource created from a resource
        // template above.
        for (Resource baseResource : environment.getBaseResources()) {
            result.addBaseResource(baseResource);
        }
        
        // copy component props
        for (Component component : application.getComponentList()) {
            // Both environments are asked for the component's sheet. The source map is then
            // written into the new sheet with setPropValues, so each component of the application
            // gets the source's values.
            PropSheet propSheet = environment.getPropertiesForComponent(component);
            PropSheet newPropSheet = result.getPropertiesForComponent(component);
            newPropSheet.setPropValues(propSheet.getPropMap());
        }
        
        // copy approvals
        ApprovalProcess copyApprovalProcess = environment.getApprovalProcess();
        // A new approval process is created only when the source has both a process and an
        // activity graph. It reuses the source graph's root activity rather than building a fresh
        // one. Otherwise the copy gets no approval process from this step.
        if (copyApprovalProcess != null) {
            VersionedActivityGraph copyApprovalGraph = 
                    (VersionedActivityGraph) copyApprovalProcess.getActivityGraph();
            if (copyApprovalGraph != null) {
                Activity copyRootActivity = copyApprovalGraph.getRootActivity();
                ApprovalProcess approvalProcess = approvalProcessFactory.createApprovalProcess(result);
                approvalProcess.getActivityGraph().setRootActivity(copyRootActivity);
            }
        }
        
        // copy triggers
        getDeploymentTriggerFactory().copyDeploymentTriggers(environment, result);
        
        return result;
    }
    
    
    /**
     * Steps run in this order: the Manage Environments permission, the name-clash check, read
     * access on the template, then the save. A failure at any step leaves nothing saved.
     */
    public Environment createEnvironmentFromTemplate(
            String name, 
            Application application, 
            EnvironmentTemplate template,
            SecurityResource resource) {
        
        application.assertAction("Manage Environments");
        
        // Only non-ghosted environments of the application are compared, and String.equals is
        // case-sensitive. A ghosted environment's name can be reused, but "Prod" and "prod" are
        // treated as different names.
        if (environmentExists(name, application)) {
            throw new TranslatableException("Environment with name %s already exists", name);
        }
        
        log.debug("Creating environment " + name);
        
                
        template.assertRead();
                   
        // The template-aware Environment constructor is used. Per the javadoc above, the template
        // supplies the environment's settings, and the entity is saved at once.
        Environment result = new Environment(name, application, template, resource);
        getSession().save(result);
        
        return result;
    }

    /**
     * The gate is built from its JSON form and saved right away, so the caller gets a persistent
     * entity.
     */
    public EnvironmentGate createEnvironmentGate(JSONObject gateJSON) throws JSONException{
        EnvironmentGate newGate = new EnvironmentGate(gateJSON);
        getSession().save(newGate);
        return newGate;
    }

    /**
     * Same as the JSON form, but the gate is assembled from a bare array of conditions through
     * EnvironmentGate.fromConditions.
     */
    public EnvironmentGate createEnvironmentGate(JSONArray conditions) throws JSONException{
        EnvironmentGate newGate = EnvironmentGate.fromConditions(conditions);
        getSession().save(newGate);
        return newGate;
    }
    
    public Environment getEnvironmentForId(UUID id) {
        // The string "environment" is the entity label passed to the parent's lookup along with
        // the class and id.
        return getEntityForId(Environment.class, id, "environment");
    }
    
    public Environment getEnvironmentForIdWithoutSecurity(UUID id) {
        return getEntityForIdWithoutSecurity(Environment.class, id, "environment");
    }
    
    public String getSecurityResourceIdForEnvironmentId(UUID id) {
        return getSecurityResourceIdForEntityIdWithoutSecurity(Environment.class, id);
    }
    
    public String getNameForEnvironmentId(UUID id) {
        return getNameForEntityIdWithoutSecurity(Environment.class, id);
    }

    @SuppressWarnings("unchecked")
    public List<SecReportEnvironment> getSecReportEnvironments() {
        Criteria criteria = generateCriteria(SecReportEnvironment.class);
        // A ghostedDate of 0 marks an environment that has not been deleted. deleteEnvironment
        // sets it to the deletion time in epoch milliseconds, and the other finders use the same
        // filter.
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        
        return criteria.list();
    }
    
    /**
     * Will only return Environments that have not been ghosted.
     */
    @SuppressWarnings("unchecked")
    public List<Environment> getAllEnvironments() {
        
        Criteria criteria = generateCriteria(Environment.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        
        List<Environment> result = criteria.list();
        
        return result;
    }
    
    /** Will only return Environments that have not been ghosted. */
    @SuppressWarnings("unchecked")
    public List<Environment> getEnvironmentsForApplication(Application application) {
        
        Criteria criteria = generateCriteria(Environment.class);
        criteria.add(Restrictions.eq("application", application));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // Sorted by the order property ascending. environmentExists uses this list only to test
        // whether a name is present.
        criteria.addOrder(Order.asc("order"));
        
        return criteria.list();
    }

    /**
     * Returns a batch of ghosted environments, in descending order of ghost dates, which have no history.
     */
    @SuppressWarnings("unchecked")
    public List<Environment> getEnvsGhostedBeforeDateWithNoHistory(int batchSize, Date date) {
        // Requires a user holding all permissions. Anyone else gets an AirSecurityException before
        // the query is built.
        boolean isAdmin = SecurityConfiguration.getInstance().isUserWithAllPermissions(UserLookup.getUser().getId());
        if (!isAdmin) {
            throw new AirSecurityException("Requires Admin user");
        }
        
        // ghostedDate holds epoch milliseconds, so the cutoff date is converted the same way
        // before comparing.
        long dateLong = date.getTime();
        Criteria criteria = getSession().createCriteria(Environment.class, "env");
        // Together with the next restriction, this selects environments ghosted on or before the
        // cutoff. Example: cutoff D gives an environment ghosted at D minus 1000 ms included, one
        // ghosted at D plus 1 ms excluded, and an active one (0) excluded.
        criteria.add(Restrictions.le("ghostedDate", dateLong));
        criteria.add(Restrictions.ne("ghostedDate", 0L));
        
        // A correlated NOT EXISTS subquery drops any environment that an application process
        // request still references through its environment property.
        DetachedCriteria aprCriteria = DetachedCriteria.forClass(ApplicationProcessRequest.class, "apr");
        aprCriteria.add(Restrictions.eqProperty("environment", "env.id"));
        aprCriteria.setProjection(Projections.property("environment"));
        criteria.add(Subqueries.notExists(aprCriteria));
        
        // A second NOT EXISTS does the same for component process requests. An environment must be
        // free of both kinds of history to be returned.
        DetachedCriteria cprCriteria = DetachedCriteria.forClass(ComponentProcessRequest.class, "cpr");
        cprCriteria.add(Restrictions.eqProperty("environment", "env.id"));
        cprCriteria.setProjection(Projections.property("environment"));
        criteria.add(Subqueries.notExists(cprCriteria));

        criteria.addOrder(Order.desc("ghostedDate"));
        // Results are newest-ghosted first and capped at batchSize. With a batch size of 50 and
        // 120 candidates, the 50 most recently ghosted come back.
        criteria.setMaxResults(batchSize);
        return criteria.list();
    }
    
    /**
     * If the environment has no history, this call will delete it from the DB and VC.
     * If it does have history, it will throw IllegalStateException.
     * Will NOT remove history.
     * Must be called with admin user permission.
     */
    public void purgeGhostedEnvironmentWithNoHistory(Environment env) {
        // Same all-permissions gate as the batch finder, applied again because this method can be
        // called on its own.
        boolean isAdmin = SecurityConfiguration.getInstance().isUserWithAllPermissions(UserLookup.getUser().getId());
        if (!isAdmin) {
            throw new AirSecurityException("Requires Admin user");
        }
        // Only an environment already marked deleted may be purged. An active one throws
        // IllegalStateException before anything is touched.
        if (!env.isDeleted()) {
            throw new IllegalStateException("Cannot purge active environment: " + env.toString());
        }
        
        // Verify there's no history under this environment.
        if (!getDeployRuntimeFactory().getApplicationProcessRequestsForEnvironment(env).isEmpty()) {
            throw new IllegalStateException("Cannot purge environment with history: " + env.toString());
        }
        // History is checked again through the runtime factory instead of relying on the batch
        // query. A request attached after the batch was read still blocks the purge.
        if (!getDeployRuntimeFactory().getComponentProcessRequestsForEnvironment(env).isEmpty()) {
            throw new IllegalStateException("Cannot purge environment with history: " + env.toString());
        }
        
        // Delete the VC under /applications/id/environments/id
        String envPath = "applications/"+env.getApplication().getId()+"/environments/"+env.getId();
        Session session = VCUtil.getInstance().getSession();
        // Collects the latest-version entries the versioned session reports under the
        // environment's path, keyed by path.
        Map<String, Integer> latestVersionMap = session.getLatestVersionsForPathLike(envPath, false);
        for (String path : latestVersionMap.keySet()) {
            // Only four kinds of path are expected: the approval process, the property sheet, the
            // template property sheet, and per-component sheets matching the UUID pattern.
            // Example: ".../environments/E/properties/<component id>" is purged, while any other
            // path throws a RuntimeException. Paths already handled earlier in the loop stay
            // purged when that happens.
            if (path.equals(envPath + APPROVAL_PROCESS_SUFFIX) || 
                    path.equals(env.getPropSheetPath()) ||
                    path.equals(env.getTemplatePropSheetPath()) ||
                    path.matches(envPath + COMP_ENV_PROP_SHEET_PATTERN)) {
                session.purgePersistentForPath(path);
                continue;
            }
            throw new RuntimeException(
                "Found unexpected persistent for environment: " +path+". Could not delete environment.");
        }
        
        
        // Cleanup base resources and security resource, then delete the environment.
        env.removeAllBaseResources();
        // The security resource is deleted only when one is attached, so an environment without
        // one does not fail the purge.
        if (env.getSecurityResource() != null) {
            getSecurityResourceFactory().deleteResource(env.getSecurityResource());
        }
        // External environments pointing at this environment are removed, with their property
        // sheets, before the environment row itself.
        purgeExtEnvironments(env);
        
        // An HQL bulk delete removes every VersionSelector tied to the environment in one
        // statement.
        Query<?> versionSelectorDeleteQuery = getSession().createQuery(
                "delete from VersionSelector where environment=:env");
        versionSelectorDeleteQuery.setParameter("env", env);
        versionSelectorDeleteQuery.executeUpdate();

        // A native delete on the env-version condition table. Hibernate replaces the {h-schema}
        // placeholder with the default schema. Because the query is native, the id is bound as its
        // string form rather than as the entity.
        Query<?> envVerConditionQuery = getSession().createNativeQuery(
                "delete from {h-schema}ds_env_ver_condition where environment_id=:env");
        envVerConditionQuery.setParameter("env", env.getId().toString());
        envVerConditionQuery.executeUpdate();
        
        // Pipelines referring to the environment are detached before the environment row is
        // deleted.
        getPipelineFactory().unsetEnvironment(env);
        
        // Lastly, get calendar we need to purge shortly, then delete environment
        Calendar cal = env.getCalendar();
        // The calendar reference is read on the line before, so it is still in hand after the
        // environment is deleted. The calendar and its entries are purged only afterwards.
        getSession().delete(env);

        // Finally, purge calendar from db
        getCalendarFactory().purgeCalendarAndAllEntriesFromDatabase(cal);
    }
    
    
    /* ******************
     * Finders based on Environment Template and Associated Data
     ********************/
    
    public List<Environment> getEnvironmentsForLatestOrMostRecentTemplate(EnvironmentTemplate envTemplate) {
        // Environments tied to the template's latest version, or to its most recent one, with both
        // template lookups shared through templateRetriever.
        return templateEntityRetriever.getEntitiesForLatestOrMostRecentTemplate(this.templateRetriever, envTemplate.getId());
    }

    public List<Environment> getEnvironmentsForLatestTemplate(EnvironmentTemplate envTemplate) {
        // Only environments tied to the template's latest version. Unlike the method above, no
        // template retriever is passed.
        return templateEntityRetriever.getEntitiesForLatestTemplate(envTemplate.getId());
    }
    
    /**
     * An environment is returned when its base resource is the resource itself or any ancestor of
     * it. Example: for /a/b/c the ids of /a/b/c, /a/b and /a are all searched.
     */
    public List<Environment> getEnvironmentsWithResourceRecursively(Resource resource) {
        List<UUID> baseResourceIds = new ArrayList<>();
        baseResourceIds.add(resource.getId());
        for (Resource ancestor : resource.getAllAncestors()) {
            baseResourceIds.add(ancestor.getId());
        }
        return getEnvironmentsContainingBaseResources(baseResourceIds);
    }
    
    /**
     * Searches non-ghosted environments whose base resources include any of the ids, 500 ids per
     * query. Results are concatenated without removing repeats, so an environment matching several
     * ids can appear more than once. An empty list runs no query and returns an empty list.
     */
    public List<Environment> getEnvironmentsContainingBaseResources(List<UUID> baseResourceIds) {
        List<Environment> result = new ArrayList<>();
        
        while (!baseResourceIds.isEmpty()) {
            // Example: 1200 ids give chunks of 500, 500 and 200, which means three queries.
            int end = Math.min(baseResourceIds.size(), ServerConstants.MAX_LIST_QUERY);
            List<UUID> resourceIdSubList = baseResourceIds.subList(0, end);
            // The variable is rebound to a subList view of the remainder rather than having
            // elements removed. The caller's list is never changed structurally, but it must
            // support subList.
            baseResourceIds = baseResourceIds.subList(end, baseResourceIds.size());
            
            Criteria criteria = getSession().createCriteria(Environment.class);
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            // An inner-join alias on the baseResources collection, so the id restriction applies
            // to the joined base resources.
            criteria.createAlias("baseResources", "baseResource");
            criteria.add(Restrictions.in("baseResource.id", resourceIdSubList));
            @SuppressWarnings("unchecked")
            List<Environment> envList = criteria.list();
            result.addAll(envList);
        }
        
        
        return result;
    }
    
    /**
     * Every resource and all its ancestors go into one id list. The chunking and the repeats rule
     * are those of getEnvironmentsContainingBaseResources.
     */
    public List<Environment> getEnvironmentsWithResources(Collection<Resource> resourceList) {
        List<UUID> baseResourceIds = new ArrayList<>();
        
        // Collect all UUIDs of resources and resources' ancestors.
        for (Resource resource : resourceList) {
            baseResourceIds.add(resource.getId());
            for (Resource ancestor : resource.getAllAncestors()) {
                baseResourceIds.add(ancestor.getId());
            }
        }
        
        return getEnvironmentsContainingBaseResources(baseResourceIds);
    }
    

    /**
     * Get a map of environment to list of its base resources.
     */
    public Map<Environment, List<Resource>> getEnvironmentBaseResourceMap() {
        Criteria criteria = getSession().createCriteria(Environment.class);
        // A join fetch loads each environment's base resources in the same query. There is no
        // ghostedDate filter here, so ghosted environments are included too.
        criteria.setFetchMode("baseResources", FetchMode.JOIN);

        Map<Environment, List<Resource>> result = new HashMap<>();

        @SuppressWarnings("unchecked")
        List<Environment> environments = criteria.list();
        for (Environment environment : environments) {
            // Each environment is the key. When the join repeats an environment across rows, later
            // puts for the same key replace the earlier value with the same list.
            result.put(environment, environment.getBaseResources());
        }

        return result;
    }

    public PropSheet getEnvironmentPropertiesForComponent(Environment environment, Component component) {
        // A version of -1 asks for the latest working copy, as the three-argument overload's
        // javadoc states.
        return getEnvironmentPropertiesForComponent(environment, component, -1);
    }
    
    public PropSheet getActiveEnvironmentPropertiesForComponent(Environment environment, Component component) {
        // use the prop version of the first inventory entry
        List<EnvironmentPropertyInventoryEntry> propEntries = getInventoryFactory().
                getEnvironmentPropertyEntries(environment.getId(), component.getId());
        
        // Only the first entry's property version is used. When the inventory has no property
        // entries for this environment and component, the result is null rather than a new sheet.
        if (!propEntries.isEmpty()) {
            Integer version = propEntries.get(0).getPropVersion();
            return getEnvironmentPropertiesForComponent(environment, component, version);
        }
        return null;
    }

    public Map<Resource, List<ResourceInventoryEntry>> getCurrentResourceInventoryMap(
        Environment environment) {
        
        // Covers every component of the application. The per-base-resource, 500-component batching
        // of getResourceInventoryForEnvironmentAndComponent applies.
        return getResourceInventoryForEnvironmentAndComponent(environment, 
            environment.getApplication().getComponentList());
    }
    
    public Map<UUID, List<ResourceInventoryEntry>> getCurrentResourceInventoryMapById(
            Environment environment) {
        // On SQL Server, the Resource-keyed map from the per-base-resource queries is re-keyed by
        // resource id. Every other vendor uses the single HQL query. Keys come from a map, so
        // toMap never sees a duplicate id.
        if (databaseUtil.isUsingSqlServer()) {
            Map<Resource, List<ResourceInventoryEntry>> result = getCurrentResourceInventoryMap(environment);
            return result.keySet().stream()
                .collect(Collectors.toMap(
                    Resource::getId, 
                    key -> result.get(key)));
        }
        else {
            return getCurrentResourceInventoryMapById0(environment);
        }
    }
    
    /** Do not use with SQL Server. */
    protected Map<UUID, List<ResourceInventoryEntry>> getCurrentResourceInventoryMapById0(Environment environment) {
        
        Map<UUID, List<ResourceInventoryEntry>> result = new HashMap<UUID, List<ResourceInventoryEntry>>();
        // A resource counts for a component when it sits at or under a base resource and either
        // carries one of the component's tags or has the component's resource role. The left outer
        // join keeps tagless components so the role match still applies. The path test uses
        // substring instead of LIKE, so % or _ in a path need no escaping. Example: base "/x/y"
        // gives the prefix "/x/y/" of length 5, so "/x/y/z" matches, "/x/yz" does not, and "/x/y"
        // matches by equality.
        String queryString = 
            "select " +
            " r.id, " +
            " rie " +
            "from " +
            " ResourceInventoryEntry as rie, " +
            " Resource as r, " +
            " Environment as e " +
                "join e.baseResources as baseRes " +
                "  join e.application as app " +
                " join app.components as comp " +
                " left outer join comp.tags as tag " +
            "where " + 
            " rie.resourceId = r.id " +
            " and rie.ghostedDate = 0 " +
            " and rie.componentId = comp.id " +
            " and e  = :env " +
            " and r.ghostedDate = 0 " + 
            " and baseRes.ghostedDate = 0 " +
            " and ( " +
            "   r.componentTag = tag " +
            "   or r.role = comp.resourceRole " +
            " ) " +
            " and ( " +
            "   ( " +
            // substring is 1 indexed
            "     substring(r.path, 1, length(concat(baseRes.path, '/'))) = concat(baseRes.path, '/') " +
            "     or r.path = baseRes.path " +
            "   ) " +
            " )";
        Query<Object[]> query = getSession().createQuery(queryString, Object[].class);
        query.setParameter("env", environment);
        // Each row holds the resource id at index 0 and the inventory entry at index 1. Entries
        // are grouped into one list per resource id, with the list created on first sight.
        for (Object[] queryResultArray : query.list()) {
            ResourceInventoryEntry inventoryEntry = (ResourceInventoryEntry) queryResultArray[1];
            UUID resourceId = (UUID) queryResultArray[0];
            List<ResourceInventoryEntry> entriesForResource = result.get(resourceId);
            if (entriesForResource == null) {
                entriesForResource = new ArrayList<ResourceInventoryEntry>();
                result.put(resourceId, entriesForResource);
            }
            entriesForResource.add(inventoryEntry);
        }
        
        return result;
    }
    
    
    /**
     * Wraps the single component in a list, so the batched per-base-resource query runs once per
     * base resource.
     */
    public Map<Resource, List<ResourceInventoryEntry>> getCurrentResourceInventoryMapForComponent(
            Environment environment, Component component) {
        
        List<Component> components = new ArrayList<Component>();
        components.add(component);
        return getResourceInventoryForEnvironmentAndComponent(environment, components);
    }

    
    /**
     * Runs one query per base resource for each chunk of up to 500 component ids. Example: 1200
     * components and 2 base resources give 3 chunks times 2, so 6 queries. Unlike the id-keyed HQL
     * form, this one filters only on path, component id and the entry's ghostedDate.
     */
    private Map<Resource, List<ResourceInventoryEntry>> getResourceInventoryForEnvironmentAndComponent(
        Environment environment, List<Component> components) {

        Map<Resource, List<ResourceInventoryEntry>> result = 
            new HashMap<Resource, List<ResourceInventoryEntry>>();
        
        List<String> componentIds = new ArrayList<String>();
        for (Component component : components) {
            componentIds.add(component.getId().toString());
        }
        
        while (!componentIds.isEmpty()) {

            List<String> componentIdsSubset = new ArrayList<String>();
            componentIdsSubset.addAll(componentIds.subList(0, Math.min(
                componentIds.size(), ServerConstants.MAX_LIST_QUERY)));
            // removeAll drops every occurrence of the chunk's ids from the pending list. This
            // shrinks the list so the while loop ends, and repeated ids are consumed together.
            componentIds.removeAll(componentIdsSubset);
            
            for (Resource baseResource : environment.getBaseResources()) {
                
                String queryString = 
                    "select " +
                    " rie, " +
                    " udr " +
                    "from " +
                    "  ResourceInventoryEntry as rie, " +
                    " Resource as udr " +
                    "where " +
                    "  udr.id = rie.resourceId " +
                    "  and rie.componentId in :componentIds " +
                    " and ( " +
                        "   udr.path like :basePath" + databaseUtil.getLikeEscapeClause() +
                        "    or udr.path = :exactPath " +
                    " ) " +
                    " and rie.ghostedDate = 0";
                Query<Object[]> query = getSession().createQuery(queryString, Object[].class);
                // The base path is LIKE-escaped before "/%" is appended, and the query adds the
                // database's escape clause. A % or _ in a path is then matched literally, and
                // descendants are caught by the pattern while the base itself is caught by exact
                // equality.
                query.setParameter("basePath", databaseUtil.escapeLikeExpression(baseResource.getPath()) + "/%");
                query.setParameter("exactPath", baseResource.getPath());
                query.setParameterList("componentIds", componentIdsSubset);
                
                // Here the row order is entry then resource, the reverse of the id-keyed query.
                // Entries are grouped under the Resource object as the HashMap key, so one
                // resource found under two base resources shares a single list.
                for (Object[] queryResultArray : query.list()) {
                    ResourceInventoryEntry inventoryEntry = (ResourceInventoryEntry) queryResultArray[0];
                    Resource resource = (Resource) queryResultArray[1];
                    List<ResourceInventoryEntry> entriesForResource = result.get(resource);
                    if ((entriesForResource == null)) {
                        entriesForResource = new ArrayList<ResourceInventoryEntry>();
                        result.put(resource, entriesForResource);
                    }
                    entriesForResource.add(inventoryEntry);
                }
            }
        }
        
        return result;
    }
    
    
    /*************************************************************************
     *  Versioned PropSheets for Environment properties, by component
     ************************************************************************/
    
    /** Returns map of ComponentVersionKey => PropSheet.
     *  If PropSheet is not found in repository, creates an empty PropSheet instead.
     *  Input arguments:
     *     environment: reference to the Environment
     *     componentMap: keys = component name, vals= reference to the Component
     *     componentVersionKeys: set of ComponentVersionKey that identify the
     *         propSheets of interest.
     *
     * @return PropSheets will be keyed by ComponentVersionKey, vals= PropSheets for Environment properties
     */
    public Map<ComponentVersionKey, PropSheet> getEnvironmentPropertiesForComponentsWithVersions(
          Environment environment, Map<String, Component> componentMap,
          Set<ComponentVersionKey> componentVersionKeys) {

        // The version of each key decides which of two batched reads serves it. The key's path is
        // remembered so the loaded sheets can be matched back to keys afterwards.
        Map<ComponentVersionKey, String> componentVersionKey2Path = new HashMap<>();
        List<String> pathsToRestore = new ArrayList<>();
        List<Handle> handlesToRestore = new ArrayList<>();
        for (ComponentVersionKey key : componentVersionKeys) {
            String componentName = key.getComponentName();
            int version = key.getVersion();
            Component component = componentMap.get(componentName);
            String path = getEnvironmentPropSheetPath(environment, component);
            Handle handle = new Handle(path, version);
            // A version of -1 means the latest copy, so only the path is collected. Any other
            // version is read through a Handle carrying that version. Example: (compA, -1) reads
            // the latest sheet at applications/<app>/environments/<env>/properties/<compA id>.
            if (version == -1) {
                // -1 => restore latest version of prop sheet
                pathsToRestore.add(handle.getPath());
            }
            else {
                handlesToRestore.add(handle);
            }
            componentVersionKey2Path.put(key, handle.getPath());
        }
        
        Map<String, PropSheet> path2PropSheet = new HashMap<>();
        // One batched read for all latest-version paths and one for all versioned handles, then a
        // path-to-sheet map for lookup.
        List<PropSheet> propSheetsForPaths = PropSheetFactoryRegistry.getFactory().
                getPropSheetsForPaths(pathsToRestore);
        for (PropSheet propSheet : propSheetsForPaths) {
            String path = propSheet.getPersistenceData().getPath();
            path2PropSheet.put(path, propSheet);
        }
        List<PropSheet> propSheet2handle = PropSheetFactoryRegistry.getFactory().
                getPropSheetsForHandles(handlesToRestore);
        for (PropSheet propSheet : propSheet2handle) {
            String path = propSheet.getPersistenceData().getPath();
            path2PropSheet.put(path, propSheet);
        }
        
        Map<ComponentVersionKey, PropSheet> result = new HashMap<>();
        for (ComponentVersionKey key : componentVersionKeys) {
            Component component = componentMap.get(key.getComponentName());
            String path = componentVersionKey2Path.get(key);
            PropSheet propSheet = path2PropSheet.get(path);
            // A key with no stored sheet gets a sheet from PropSheet.create, given that key's path
            // and the default values from the component's environment prop sheet def.
            if (propSheet == null) {
                // Setup system user to initialize the PropSheetDef
                SecurityUser currentUser = UserLookup.getUser();
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    propSheet = PropSheet.create();
                    propSheet.getPersistenceData().setPath(path);
                    propSheet.setPropSheetDef(component.getEnvironmentPropSheetDef());
                    propSheet.setDefaultPropertiesFromPropSheetDef();
                }
                finally {
                    UserLookup.setUser(currentUser);
                }
            }
            result.put(key, propSheet);
        }
        return result;
    }

    /**
     *  Returns PropSheet for Environment properties for a specific component.
     *  If given version == -1, will return latest working copy of PropSheet.
     *  
     *  If PropSheet is not found in repository, creates a new PropSheet instead.
     */
    public PropSheet getEnvironmentPropertiesForComponent(Environment environment, Component component, int version) {
        // The handle combines the per-component path with the requested version, and a version of
        // -1 selects the latest copy.
        String path = getEnvironmentPropSheetPath(environment, component);
        Handle handle = new Handle(path, version);
        PropSheet result = PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(handle);

        // When nothing is stored, createVersionedPropSheet is called at the same path with the
        // component's environment prop sheet def. This runs under the system user and the caller's
        // user is restored in finally.
        if (result == null) {
            // Setup system user to initialize the PropSheetDef
            SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                result = PropSheetFactoryRegistry.getFactory().
                        createVersionedPropSheet(path, null, component.getEnvironmentPropSheetDef(), null);
            } 
            finally {
                UserLookup.setUser(currentUser); 
            }
        } 
        
        return result;
    }
    
    /*
     *  Returns a map of componentName => environmentPropSheetDef 
     *  Purpose of this method is to avoid reading these from the repository one-by-one.
     */
    public Map<String, PropSheetDef> getEnvironmentPropSheetDefsForComponents(List<Component> components) {

        // First, get a map of component name to path of the env prop sheet def in the repository
        Map<String, String> componentName2Path = new HashMap<>();
        for (Component c : components) {
            String componentName = c.getName();
            // Each component's def lives at components/<id>/environmentPropSheetDef. All of them
            // are read in one batched call instead of one by one.
            String path = "components/" + c.getId() + "/environmentPropSheetDef";
            // Names are the keys, so components sharing a name collapse into one entry, with the
            // later one kept.
            componentName2Path.put(componentName, path);
        }
        
        List<String> paths = new ArrayList<>(componentName2Path.values());
        List<PropSheetDef> propSheetDefs = PropSheetDefFactoryRegistry.getFactory().
                getPropSheetDefsForPaths(paths);
        
        Map<String, PropSheetDef> path2PropSheetDef = new HashMap<>();
        for (PropSheetDef psd : propSheetDefs) {
            String path = psd.getPersistenceData().getPath();
            path2PropSheetDef.put(path, psd);
        }
        
        Map<String, PropSheetDef> componentName2PropSheetDef = new HashMap<>();
        for (String componentName : componentName2Path.keySet()) {
            String path = componentName2Path.get(componentName);
            PropSheetDef propSheetForComponentName = path2PropSheetDef.get(path);
            // A component whose def was not found gets a null value instead of being left out of
            // the map.
            componentName2PropSheetDef.put(componentName, propSheetForComponentName);
        }
        
        return componentName2PropSheetDef;
    }
    
    
    /** Returns path in repository to where the Environment Properties is stored */
    protected String getEnvironmentPropSheetPath(Environment environment, Component component) {
        // Builds applications/<app id>/environments/<env id>/properties/<component id>. The
        // purge's UUID pattern accepts exactly this form.
        Application application = environment.getApplication();
        String path = "applications/" + application.getId() +
                "/environments/" + environment.getId() +
                "/properties/" + component.getId();
        return path;
    }
    
    
    /* ****************************************
     * Security-Related Finders
     ******************************************/
    
    /** Returns list of environments which are associated with one of the securityResources */
    public List<Environment> getEnvironmentsBySecurityResources(List<String> resources) {
        List<Environment> envList = new ArrayList<>();
        // A null or empty list returns an empty result without running any query.
        if ((resources == null) || (resources.isEmpty())) {
            return envList;
        }
        
        List<String> resourceList = new ArrayList<>(resources);
        // Works in chunks of 500 security resource ids. Example: 1001 ids give three queries of
        // 500, 500 and 1. removeAll also drops repeated ids from the pending list together. No
        // ghostedDate filter is applied, so ghosted environments are included.
        while (!resourceList.isEmpty()) {
            List<String> resourceSubList = new ArrayList<>();
            resourceSubList.addAll(resourceList.subList(0, Math.min(
                    resourceList.size(), ServerConstants.MAX_LIST_QUERY)));
            resourceList.removeAll(resourceSubList);
            
            Criteria criteria = getSession().createCriteria(Environment.class);
            criteria.add(Restrictions.in("resourceId", resourceSubList));
            
            @SuppressWarnings("unchecked")
            List<Environment> envSubList = criteria.list();
            envList.addAll(envSubList);
        }
        return envList;
    }
    
    
    
    /* **************************************************************
     * Pair component and resource together
     *****************************************************************/
    public static class ComponentResourceMapping {
        private UUID componentId;
        private UUID resourceId;
        
        public ComponentResourceMapping(UUID componentId, UUID resourceId) {
            // Both ids are required, so equals and hashCode never meet a null id.
            Objects.requireNonNull(componentId);
            Objects.requireNonNull(resourceId);
            
            this.componentId = componentId;
            this.resourceId = resourceId;
        }
        
        public UUID getComponentId() {
            return componentId;
        }
        
        public UUID getResourceId() {
            return resourceId;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ComponentResourceMapping) {
                ComponentResourceMapping rhs = (ComponentResourceMapping) obj;
                return Objects.equals(componentId, rhs.componentId) && 
                        Objects.equals(resourceId, rhs.resourceId);
            }
            
            return false;
        }
        
        @Override
        public int hashCode() {
            // Example: if the component id hashes to 1 and the resource id to 2, then 13*31+1 =
            // 404 and 13*404+2 = 5254. Larger values wrap as int arithmetic.
            int hash = 31;
            hash = 13 * hash + componentId.hashCode();
            hash = 13 * hash + resourceId.hashCode();
            return hash;
        }
    }
    
    
    /**
     * Retrieve a list of mappings between Component ID and Resource ID defined by the Environment's Base Resources,
     * @param env
     * @return list of all mappings
     */
    public List<ComponentResourceMapping> getEnvironmentComponentResourceMappings(Environment env) {
        // The vendor decides the query form. Oracle gets one query with substring path matching,
        // and other databases get one LIKE query per base path with the results put in a set.
        if (databaseUtil.isUsingOracle()) {
            // Oracle uses a separate query form.
            return getEnvironmentComponentResourceMappingsOnOracle(env);
        }
        
        return getEnvironmentComponentResourceMappingsForOtherDbs(env);
    }
    
    
    /**
     * One query covers every base resource, using the same tag-or-role and substring path rules as
     * the id-keyed inventory query, with ghosted base resources skipped. Rows are returned as
     * found, without the set-based merging of the other form.
     */
    protected List<ComponentResourceMapping> getEnvironmentComponentResourceMappingsOnOracle(Environment env) {
        List<ComponentResourceMapping> result = new ArrayList<>();
        
        String queryString =
                "select " +
                 " r.id, " +
                 " comp.id " +
                "from " +
                 " Resource as r, " +
                 " Environment as e " +
                     "join e.baseResources as baseRes " +
                     "  join e.application as app " +
                     " join app.components as comp " +
                     " left outer join comp.tags as tag " +
                 "where " + 
                 " e  = :env " +
                 " and r.ghostedDate = 0 " + 
                 " and baseRes.ghostedDate = 0 " +
                 " and ( " +
                 "   r.componentTag = tag " +
                 "   or r.role = comp.resourceRole " +
                 " ) " +
                 " and ( " +
                 "   ( " +
                 // substring is 1 indexed
                 "     substring(r.path, 1, length(concat(baseRes.path, '/'))) = concat(baseRes.path, '/') " +
                 "     or r.path = baseRes.path " +
                 "   ) " +
                 " )";
        Query<Object[]> query = getSession().createQuery(queryString, Object[].class);
        query.setParameter("env", env);

        List<Object[]> queryResultList = query.list();
        for (Object[] queryResult : queryResultList) {
            // Rows hold the resource id first and the component id second, so they are swapped
            // into the constructor's order.
            result.add(new ComponentResourceMapping((UUID) queryResult[1], (UUID) queryResult[0]));
        }
        
        return result;
    }
    
    
    /**
     * Looks up the base resource paths first, then queries the mappings for each base path.
     */
    protected List<ComponentResourceMapping> getEnvironmentComponentResourceMappingsForOtherDbs(Environment env) {

        // Reads the plain path strings of the environment's base resources first, so the mapping
        // query can be bound once per path.
        Query<String> basePathQuery = getSession().createQuery(
                "select   br.path " +
                        "from  Environment as e   " +
                        "join e.baseResources as br " +
                        "where  e = :env", 
                String.class);
        basePathQuery.setParameter("env", env);
        List<String> basePaths = basePathQuery.list();
        List<ComponentResourceMapping> result = new ArrayList<>();
        
        // The same tag-or-role rule, but the path test uses an escaped LIKE for descendants plus
        // equality for the base itself. The path parameters are bound per base path.
        String queryString =
                "select " +
                 " r.id, " +
                 " comp.id " +
                "from " +
                 " Resource as r, " +
                 " Environment as e " +
                 "  join e.application as app " +
                 "  join app.components as comp " +
                 "  left outer join comp.tags as tag " +
                "where " + 
                 "  e  = :env " +
                 "  and r.ghostedDate = 0 " + 
                 "  and ( " +
                 "    r.componentTag = tag " +
                 "    or r.role = comp.resourceRole " +
                 "  ) " +
                 "  and ( " +
                 "    r.path like :child" + databaseUtil.getLikeEscapeClause() +
                 "    or r.path = :path " +
                 "  )";
        // A single query object is reused, and its parameters are rebound on each pass of the loop
        // below.
        Query<Object[]> query = getSession().createQuery(queryString, Object[].class);

        // The HashSet merges repeats from overlapping base paths and from tag join rows. Example:
        // with bases /a and /a/b, the resource /a/b/c matches both but yields one mapping. No base
        // paths means an empty result.
        Set<ComponentResourceMapping> mappings = new HashSet<>();
        for (String path : basePaths) {
            query.setParameter("env", env);
            query.setParameter("child", databaseUtil.escapeLikeExpression(path) + "/%");
            query.setParameter("path", path);

            List<Object[]> queryResultList = query.list();
            for (Object[] queryResult : queryResultList) {
                mappings.add(new ComponentResourceMapping((UUID) queryResult[1], (UUID) queryResult[0]));
            }
        }
        result.addAll(mappings);
        
        return result;
    }
    
    
    public List<Resource> getResourcesForComponent(Environment environment, Component component) {
        List<Resource> result = new ArrayList<>();
        ResourceRole role = component.getResourceRole();
        // The tags are copied into a list so they can be split with subList into chunks of 500.
        List<Tag> tags = new ArrayList<>(component.getTags());
        
        for (Resource resource : environment.getBaseResources()) {
            // each base resource is queried against the full tag list
            List<Tag> remainingTags = tags;
            // With tags, a resource matches by role or by any tag in the current chunk. The result
            // is a plain list, so a resource returned by several chunks or base resources appears
            // once per query that returns it.
            if (!remainingTags.isEmpty()) {
                while (!remainingTags.isEmpty()) {
                    int split = Math.min(remainingTags.size(), ServerConstants.MAX_LIST_QUERY);
                    List<Tag> subList = remainingTags.subList(0, split);
                    // remainingTags is rebound to a view of the rest, while tags itself is
                    // untouched. Each base resource therefore starts again from the full list.
                    remainingTags = remainingTags.subList(split, remainingTags.size());
                    
                    // Escaped so LIKE wildcards in the path are literal. "/%" catches descendants,
                    // and the equality clause catches the base resource itself.
                    String escapedResourcePath = databaseUtil.escapeLikeExpression(resource.getPath());
                    
                    Criteria criteria = generateCriteria(Resource.class);
                    criteria.add(Restrictions.eq("ghostedDate", 0L));
                    criteria.add(Restrictions.or(
                            Restrictions.like("path", escapedResourcePath + "/%"),
                            Restrictions.eq("path", resource.getPath())));
                    criteria.add(Restrictions.or(
                            Restrictions.eq("role", role),
                            Restrictions.in("componentTag", subList)));
                    
                    @SuppressWarnings("unchecked")
                    List<Resource> resources = criteria.list();
                    result.addAll(resources);
                }
            }
            else {
                // The component has no tags, so only the resource role decides a match.
                String escapedResourcePath = databaseUtil.escapeLikeExpression(resource.getPath());
                
                Criteria criteria = generateCriteria(Resource.class);
                criteria.add(Restrictions.eq("ghostedDate", 0L));
                criteria.add(Restrictions.or(
                        Restrictions.like("path", escapedResourcePath + "/%"),
                        Restrictions.eq("path", resource.getPath())));
                criteria.add(Restrictions.eq("role", role));
                @SuppressWarnings("unchecked")
                List<Resource> resources = criteria.list();
                result.addAll(resources);
            }
        }

        return result;
    }
    
    
    /**
     * Deletes every external environment bound to the environment. Each one's property sheet is
     * read before the external environment is deleted and is deleted right after it.
     */
    private void purgeExtEnvironments(Environment env) {
        Criteria extEnvCriteria = getSession().createCriteria(ExternalEnvironment.class);
        extEnvCriteria.add(Restrictions.eq("environment", env));
        @SuppressWarnings("unchecked")
        List<ExternalEnvironment> extEnvList = extEnvCriteria.list();
        
        for (ExternalEnvironment extEnv : extEnvList) {
            PropSheet propSheet = extEnv.getPropSheet();
            getSession().delete(extEnv);
            getSession().delete(propSheet);
        }
    }
    
    
    /**
     * A linear, case-sensitive scan of the application's non-ghosted environments that stops at
     * the first name match.
     */
    private boolean environmentExists(String name, Application application) {
        boolean result = false;
        
        List<Environment> environments = getEnvironmentsForApplication(application);
        for (Environment environment : environments) {
            if (name.equals(environment.getName())) {
                result = true;
                break;
            }
        }
        
        return result;
    }

    
    /**
     * Gives a new environment its own resource copied from the resource template. It checks the
     * user may create it for the template's teams, maps security, attaches it, and then builds
     * default children, syncs and applies inheritance, in that order.
     */
    private void setupBaseResourcesOnCreate(String name, 
            Environment environment, 
            ResourceTemplate template, 
            Resource baseResource,
            SecurityResource envSecResource) {
        
        // Builds the environment's resource from the template's resource and baseResource, named
        // after the environment.
        Resource newResource = resourceFactory.createResourceFromCopy(name, 
                template.getResource(),
                baseResource, 
                null, 
                Collections.emptyMap(), 
                true);
        
        SecurityResource resourceSecResource = newResource.getSecurityResource();
        
        // The team mappings of the template's resource decide which teams the create permission is
        // checked against. The assertion throws if the current user may not create a resource for
        // them.
        List<ResourceForTeam> templateRFT = 
                getSecurityResourceFactory().getResourceTeamMappings(template.getResource().getSecurityResource());
        SecuritySchemaHelper.getInstance().assertUserCanCreate(newResource.getClass(),
                this.getTeamSpaceListMap(templateRFT));
        
        // Maps security from the resource template onto both the environment's and the new
        // resource's security resources, using the security and team factories from the parent.
        new EnvironmentBaseResourceFromResourceTemplateSecurityMapper(template, envSecResource,
                resourceSecResource, getSecurityResourceFactory(), getTeamFactory(),
                "20000000000000000000000100000000").mapSecurity();
        
        environment.addBaseResource(newResource);
        // Records the resource template on the environment. The copying createEnvironment later
        // reads it to choose the resource-template path.
        environment.setResourceTemplate(template);
        
        // Default children are created before the sync and the inheritance step, so both see the
        // complete new subtree.
        newResource.createDefaultChildren();
        
        ResourceSyncService.getInstance().syncResource(newResource);
        
        newResource.applyInheritance();
    }
    

    /** 
     * Copies the environment settings from the given environment template.
     */
    public void updateEnvironmentSettingsFromTemplate(Environment env, EnvironmentTemplate envTemplate) {
        // Only these scalar settings are copied. Properties, resources and approval processes are
        // not touched here.
        env.setColor(envTemplate.getColor());
        env.setLockSnapshots(envTemplate.isLockSnapshots());
        env.setSnapshotLockType(envTemplate.getSnapshotLockType());
        env.setCleanupDaysToKeep(envTemplate.getCleanupDaysToKeep());
        env.setCleanupCountToKeep(envTemplate.getCleanupCountToKeep());
        env.setEnableProcessHistoryCleanup(envTemplate.isEnableProcessHistoryCleanup());
        env.setUseSystemDefaultDays(envTemplate.isUseSystemDefaultDays());
        env.setHistoryDaysToKeep(envTemplate.getHistoryDaysToKeep());
        env.setExemptProcessesString(envTemplate.getExemptProcessesString());
        env.setRequireApprovals(envTemplate.isRequireApprovals());
        env.setNoSelfApprovals(envTemplate.isNoSelfApprovals());
        env.setRequireSnapshot(envTemplate.isRequireSnapshot());
        env.setSnapshotDaysToKeep(envTemplate.getSnapshotDaysToKeep());
    }
    
    
    public void deleteEnvironment(Environment env) {
        Application application = env.getApplication();
        // Both the application-level Manage Environments action and the environment's own Delete
        // action must be allowed before anything is removed.
        application.assertAction("Manage Environments");
        
        env.assertAction("Delete");

        // Triggers are removed with one bulk HQL delete rather than entity by entity.
        Query<?> query = getSession().createQuery(
                "delete from DeploymentTrigger where environment=:env");
        query.setParameter("env", env);
        query.executeUpdate();
        
        applicationWebhookFactory.deleteMappingsForEnvironment(env);
        
        // Delete entries from Blackout table
        List<Blackout> blackouts = getCalendarFactory().getAllBlackoutsForCalendar(env.getCalendar());
        // Every blackout on the environment's calendar is deleted. The calendar itself stays until
        // a purge removes it.
        for (Blackout blackout : blackouts) {
            getCalendarFactory().deleteBlackout(blackout);
        }
        
        // Before mark as deleted, fail any running approvals
        List<ApplicationProcessRequest> appRequestsInProgress =
                getApplicationProcessRequestFactory().getRunningApplicationProcessRequestsWithApprovalsForEnvironment(env);
        for (ApplicationProcessRequest request : appRequestsInProgress) {
            Approval approvalInProgress = request.getApproval();
            // Running requests with approvals are failed in the current user's name. An
            // IllegalStateException means the approval had already finished, so it is logged at
            // trace level and skipped.
            try {
                approvalInProgress.fail(UserLookup.getUser(), 
                        "Approval failed when environment deleted.");
            }
            catch (IllegalStateException e) {
                if (log.isTraceEnabled()) {
                    log.trace("Approval already complete, skipping fail", e);
                }
            }
        }
        List<ComponentProcessRequest> compRequestsInProgress =
                getComponentProcessRequestFactory().getRunningComponentProcessRequestsWithApprovalsForEnvironment(env);
        for (ComponentProcessRequest request : compRequestsInProgress) {
            Approval approvalInProgress = request.getApproval();
            try {
                approvalInProgress.fail(UserLookup.getUser(), 
                        "Approval failed when environment deleted.");
            }
            catch (IllegalStateException e) {
                if (log.isTraceEnabled()) {
                    log.trace("Approval already complete, skipping fail", e);
                }
            }
        }
        // Clears the external approval process link so it no longer points at this environment.
        env.setExternalApprovalProcess(null);
        
        
        // Remove desired inventory requests for Environment
        getDeployInventoryFactory().deleteDesiredEntriesForEnvironment(env.getId());
        
        // Mark as deleted; the remaining cleanup is queued to run after commit.
        env.setGhostedDate(new Date().getTime());
        // The environment stays in the database as ghosted. The further removal in
        // EnvironmentObjectDeleter is handed to the transaction manager to run after commit rather
        // than now.
        UDTxManagerLookup.get().queuePostCommitWork(new EnvironmentObjectDeleter(env));
    }
    
    
    
    /* ****************************************
     * ApplicationProcess Exemption List
     ******************************************/
    
    /**
     * Update Exempt Processes List of Environment.
     * The set contains IDs of ApplicationProcess UUIDs, which must be exemptions for the Environment.
     */
    public void updateExemptProcessList(Environment environment, Set<UUID> idSet) {
        // The application's processes serve as the lookup table for the requested ids.
        List<ApplicationProcess> allAppProcs = environment.getApplication().getApplicationProcessList();
        
        // The current exemptions are copied, so adding and removing below do not change the set
        // used to compute the difference.
        Set<ApplicationProcess> oldSet = new HashSet<>(environment.getExemptProcesses());
        Set<ApplicationProcess> toAdd = new HashSet<>();
        Set<ApplicationProcess> toRemove = new HashSet<>();
        
        // mutates toAdd and toRemove
        findExemptProcessesToAddAndRemove(oldSet, idSet, allAppProcs, toAdd, toRemove);
        
        // Additions are applied before removals. The two sets never overlap, so the order does not
        // affect the final exemption list.
        toAdd.stream().forEach(environment::addExemptProcess);

        toRemove.stream().forEach(environment::removeExemptProcess);
    }
    
    
    /** 
     * @param oldSet current list of exempt processes
     * @param idSet set of ApplicationProcess IDs representing desired list of exempt processes
     * @param allAppProcs list of ApplicationProcesses for finding objects by ID
     * @param toAdd (out-param) ApplicationProcesses that are not currently exempt but need to be
     * @param toRemove (out-param) ApplicationProcesses that are currently exempt but should not be
     * @throws TranslatableException if an ID in idSet matches no ApplicationProcess
     */
    public void findExemptProcessesToAddAndRemove(Set<ApplicationProcess> oldSet, Set<UUID> idSet, List<ApplicationProcess> allAppProcs, Set<ApplicationProcess> toAdd, Set<ApplicationProcess> toRemove) {

        // Collectors.toMap throws IllegalStateException if two processes share an id.
        Map<UUID, ApplicationProcess> idToProcessMap = allAppProcs.stream()
            .collect(Collectors.toMap(AbstractPersistentProcess::getId, process -> process));
        
        // An unknown id throws TranslatableException while the new set is being built, before
        // either out-parameter is changed.
        Set<ApplicationProcess> newSet = idSet.stream()
            .map(id -> {
                ApplicationProcess proc = idToProcessMap.get(id);
                if (proc != null) {
                    return proc;
                }
                throw new TranslatableException("Could not find an Application Process with id matching: %s", id);
            })
            .collect(Collectors.toSet());

        // Example: current {P1, P2} and requested ids for {P2, P3} give toAdd {P3} and toRemove
        // {P1}. An empty id set removes every current exemption.
        toAdd.addAll(newSet);
        toAdd.removeAll(oldSet);

        toRemove.addAll(oldSet);
        toRemove.removeAll(newSet);
    }
    
    
    
    /* ****************************************
     * Deployment Map
     ******************************************/
        
    public List<DesiredInventoryEntry> getDesiredInventory(Environment env) {
        // Reads through the ServiceRegistry-supplied inventory factory, while deleteEnvironment
        // uses the injected deployInventoryFactory field.
        return getInventoryFactory().getDesiredEntriesForEnvironment(env.getId());
    }

    public List<DesiredInventoryEntry> getBatchedDesiredInventory(Environment env, int batchSize, long startDate) {
        // Passes the batch size and start date straight through to the inventory factory along
        // with the environment id.
        return getInventoryFactory().getBatchedDesiredEntriesForEnvironment(
            env.getId(), batchSize, startDate);
    }

    public List<Environment> get10ForExternalApprovalProcess(ExternalApprovalProcess process) {
        // Returns at most 10 non-ghosted environments whose externalApprovalProcess matches, with
        // the process's id bound as the parameter.
        String queryString =
            "from Environment where " +
                " externalApprovalProcess = :process " +
                "  and ghostedDate = 0 ";
        Query<Environment> query = getSession().createQuery(queryString, Environment.class);
        query.setParameter("process", process.getId());
        query.setMaxResults(10);
        return query.list();
    }

    /*************************************************************************
     * Security Interface Methods
     **************************************************************************/

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> 
        getMappedSecurityResources(TeamParam teamParam) {
        // Both security lookups run against the ds_environment table through the ghostable
        // retrievers. A new retriever is built on each call.
        return new GhostableDBMappedSecurityResourceRetriever("ds_environment").
            retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(
            TeamParam team, ResourceRoleParam role, String nameFilterString) {
        return new GhostableDBUnmappedSecurityResourceRetriever("ds_environment").
            retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }

    /*************************************************************************
     * End of Security Interface Methods
     **************************************************************************/
    
    private ResourceFactory getResourceFactory() {
        return this.resourceFactory;
    }
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return this.deployRuntimeFactory;
    }
    
    private DeployInventoryFactory getDeployInventoryFactory() {
        return this.deployInventoryFactory;
    }
    
    private CalendarFactory getCalendarFactory() {
        return this.calendarFactory;
    }

    private ApplicationProcessRequestFactory getApplicationProcessRequestFactory() {
        return this.applicationProcessRequestFactory;
    }

    private ComponentProcessRequestFactory getComponentProcessRequestFactory() {
        return this.componentProcessRequestFactory;
    }
    
    private DeploymentTriggerFactory getDeploymentTriggerFactory() {
        return this.deploymentTriggerFactory;
    }
    
    private PipelineFactory getPipelineFactory() {
        return this.pipelineFactory;
    }

    private DeployInventoryFactory getInventoryFactory() {
        // Looked up from the ServiceRegistry on every call, independently of the
        // deployInventoryFactory passed to the constructor.
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }
}

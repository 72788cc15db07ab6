/*
 * Looks up, creates, soft-deletes and updates versioned environment templates, which are stored
 * under their application template's path in the versioned store. Lookups by id, version or commit
 * go through the versioned session with an id metadata condition; name and path lookups go through
 * a TemplateRetriever built on the same VCUtil instance. Path searches use SQL LIKE patterns made
 * from the two directory constants and a UUID-shaped wildcard. Usage checks and the bulk copy of
 * settings onto environments use the Hibernate session from UDTxManagerLookup. The environment
 * factory is reached through a Supplier, and the resource template factory is used to resolve a
 * template's resource template.
 */
package com.torrotix.ds.subsys.deploy.config.environment_template;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.ds.persistence.database.CriteriaQueryHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.EnvironmentTemplateMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.TemplateMetadataGenerator;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.template.TemplateRetriever;
import com.torrotix.ds.subsys.process.ExternalApprovalProcess;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.ds.web.rest.security.VCMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.VCUnmappedSecurityResourceRetriever;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.query.Query;

public class EnvironmentTemplateFactory
    extends VCFactory
    implements SecurableFactory {

    private static final Logger log = Logger.getLogger(EnvironmentTemplateFactory.class);

    /**
     * Has a leading slash, so it is appended directly to an application template path;
     * APPLICATION_TEMPLATE_DIR has none and begins the patterns that match across all application
     * templates.
     */
    private static final String ENVIRONMENT_TEMPLATE_DIR = "/environmentTemplates";
    private static final String APPLICATION_TEMPLATE_DIR = "applicationTemplates";
    /**
     * Each underscore is a single-character LIKE wildcard, laid out as 8-4-4-4-12 with literal
     * hyphens, so one path segment matches only a 36-character string in UUID form.
     */
    private static final String UUID_SQL_WILDCARD_STRING = "________-____-____-____-____________";

    /**
     * Held as a Supplier and resolved by getEnvironmentFactory on each use, not read in the
     * constructor.
     */
    private final Supplier<EnvironmentFactory> environmentFactory;
    private final TemplateRetriever<EnvironmentTemplate> templateRetriever;
    private final ResourceTemplateFactory resourceTemplateFactory;

    public EnvironmentTemplateFactory(
            SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory,
            Supplier<EnvironmentFactory> environmentFactory,
            ResourceTemplateFactory resourceTemplateFactory) {

        super(securityResourceFactory, teamFactory);
        this.environmentFactory = environmentFactory;
        // Checked after the assignment, but a null still throws NullPointerException and aborts
        // construction, so the field is never null in a built factory.
        Objects.requireNonNull(environmentFactory);
        this.resourceTemplateFactory = resourceTemplateFactory;
        Objects.requireNonNull(resourceTemplateFactory);
        this.templateRetriever = new TemplateRetriever<>(VCUtil.getInstance());
    }

    /**
     * Attempts to retrieve the latest version of an environment template with the given id.
     * If it is present in the database but deleted, this method will return null.
     *
     * @param templateId the id of the template to be retrieved.  May not be null.
     * @return the environment template, or null if the latest version for the id was not found
     * or was deleted.
     */
    public EnvironmentTemplate getEnvironmentTemplateById(UUID templateId) {
        return templateRetriever.getTemplateById(APPLICATION_TEMPLATE_DIR + "/" + UUID_SQL_WILDCARD_STRING
                + ENVIRONMENT_TEMPLATE_DIR + "/" + templateId, templateId);
    }

    /**
     * Attempts to retrieve the latest version of an environment template with the given id.
     * If ignoreDeleted is false, and the template was marked for deletion in the database, null is
     * returned.
     *
     * @param templateId  the id of the template to be retrieved.  May not be null.
     * @param ignoreDeleted true if a template with the passed id will be retrieved even if
     *                      marked as deleted in the database.
     * @return the environment template, or null if the latest version for the id was not found
     * or was deleted.
     */
    public EnvironmentTemplate getEnvironmentTemplateById(UUID templateId, boolean ignoreDeleted) {
        // The id is matched through TemplateMetadataGenerator metadata, not a column;
        // templateId.toString() throws NullPointerException when the id is null.
        List<Persistent> latestPersistents = VCUtil.getInstance().getSession().getLatestPersistentsWithAllMetadata(ignoreDeleted,
                new RecordMetadataCondition(TemplateMetadataGenerator.class, "id", templateId.toString(), RecordMetadataCondition.MetadataComparison.EQ));

        // the factory method already will not retrieve persistents marked as deleted unless ignoreDeleted is true
        EnvironmentTemplate result = null;
        // Exactly one match is required: zero matches and, equally, more than one match both leave
        // the result null instead of choosing one.
        if (latestPersistents.size() == 1) {
            result = (EnvironmentTemplate) latestPersistents.get(0);
        }

        return result;
    }

    /**
     * Attempts to retrieve the environment template with the passed id, and passed version.
     * If a template with that id exists but has a different version (including a
     * deleted template), it will return null.
     *
     * @param templateId the id of the environment template to be retrieved.  May not be null.
     * @param versionNumber the version number of the environment template to be retrieved.
     * @return the environment template, or null if one was not found for the id and version number.
     */
    public EnvironmentTemplate getEnvironmentTemplateByIdAndVersion(UUID templateId, Integer versionNumber) {
        EnvironmentTemplate result = null;

        // a missing version or -1 means the latest version
        if (versionNumber == null || versionNumber.intValue() == -1) {
            // Delegates to the one-argument overload, so the javadoc there applies and a deleted
            // latest version gives null here too.
            result = getEnvironmentTemplateById(templateId);
        }
        else {
            // An explicit version is looked up as that exact version of the id metadata; for
            // example, version 3 of a template whose latest is 5 returns version 3.
            Persistent envTempPersistent = VCUtil.getInstance().getSession().getPersistentWithMetadataAndVersion(versionNumber.intValue(),
                        new RecordMetadataCondition(TemplateMetadataGenerator.class, "id", templateId.toString(), RecordMetadataCondition.MetadataComparison.EQ));
            if (envTempPersistent != null) {
                result = (EnvironmentTemplate) envTempPersistent;
            }
        }

        return result;
    }

    /**
     * Attempts to retrieve the environment template version set to the passed path and version.
     * The path and version represent the version's version metadata, not an arbitrary path/version property
     * on the object (which does not exist).
     *
     * @param path versioning path
     * @param version versioning version
     * @return environment template with the passed path and version.
     */
    public EnvironmentTemplate getEnvironmentTemplateByPathAndVersion(String path, int version) {
        // restore is inherited from VCFactory; the path is versioning metadata, so it has to be
        // the template's stored path, not a name.
        return restore(EnvironmentTemplate.class, path, version);
    }

    /**
     * Attempts to retrieve the version of the environment template with the passed id which was the most
     * recent version created on or before, the time of the passed commit.
     *
     * @param templateId id of the environment template to be retrieved. May not be null.
     * @param commit commit
     * @return the appropriate environment template version
     */
    public EnvironmentTemplate getEnvironmentTemplateByIdAndCommit(UUID templateId, Long commit) {
        // commit.longValue() throws NullPointerException for a null commit, and so does a null
        // templateId, because there is no latest-version fallback here.
        Persistent envTempPersistent = VCUtil.getInstance().getSession().getPersistentWithMetadataAtCommit(
                commit.longValue(),
                new RecordMetadataCondition(TemplateMetadataGenerator.class, "id", templateId.toString(), RecordMetadataCondition.MetadataComparison.EQ));

        EnvironmentTemplate result = null;
        if (envTempPersistent != null) {
            result = (EnvironmentTemplate) envTempPersistent;
        }
        return result;
    }

    /**
     * Builds the LIKE pattern "<app template path>/environmentTemplates/%", so only templates
     * directly or deeper under that application template are searched by name.
     */
    public EnvironmentTemplate getLatestEnvironmentTemplateForName(ApplicationTemplate applicationTemplate, String name) {
        String path = applicationTemplate.getPath() + ENVIRONMENT_TEMPLATE_DIR + "/%";
        return templateRetriever.getLatestTemplateForName(path, name);
    }

    /**
     * Retrieves the version of the environment template in the passed application template's
     * environment templates, with the passed name, and the passed version number.
     *
     * @param applicationTemplate Application Template to retrieve the environment template from.
     *        May not be null, must have a path.
     * @param name Name of the environment template to be retrieved. May not be null.
     * @param versionNumber version number of the environment template to be retrieved.
     * @return the appropriate EnvironmentTemplate
     */
    public EnvironmentTemplate getEnvironmentTemplateByNameAndVersion(ApplicationTemplate applicationTemplate,
                                                                      String name,
                                                                      int versionNumber) {

        // Same path pattern as getLatestEnvironmentTemplateForName; the name and version matching
        // is done by the TemplateRetriever.
        String path = applicationTemplate.getPath() + ENVIRONMENT_TEMPLATE_DIR + "/%";
        return templateRetriever.getTemplateByNameAndVersion(path, name, versionNumber);
    }

    /**
     * Retrieves the version of the environment template in the passed application template's
     * environment templates, with the passed name, which was the most recent version created on
     * or before, the time of the passed commit.
     *
     * @param applicationTemplate Application Template to retrieve the environment template from.
     *        May not be null, must have a path.
     * @param name Name of the environment template to be retrieved.  May not be null.
     * @param commit the commit to use when searching for the correct version.
     * @return the appropriate EnvironmentTemplate
     */
    public EnvironmentTemplate getEnvironmentTemplateByNameAndCommit(ApplicationTemplate applicationTemplate,
                                                                     String name,
                                                                     long commit) {

        // The commit is a primitive here, unlike getEnvironmentTemplateByIdAndCommit, so callers
        // cannot pass null.
        String path = applicationTemplate.getPath() + ENVIRONMENT_TEMPLATE_DIR + "/%";
        return templateRetriever.getTemplateByNameAndCommit(path, name, commit);
    }
    /**
     * Retrieves a list of environment templates for the passed application template,
     * that match the commit in the application template object.
     *
     * @param appTemplate the appTemplate whose environment templates should be retrieved.
     * @return appropriate environment templates.
     */
    public List<EnvironmentTemplate> getEnvironmentTemplates(ApplicationTemplate appTemplate) {
        // Copied into a new ArrayList so the restored collection can be sorted by
        // EnvironmentTemplate's natural ordering without depending on the returned collection
        // being mutable.
        List<EnvironmentTemplate> result = new ArrayList<>();
        // The commit comes from the application template's own persistence data, so an older
        // application template version sees the environment templates as they were at its commit.
        result.addAll(restoreAllInPathForCommit(EnvironmentTemplate.class, appTemplate.getPath() + ENVIRONMENT_TEMPLATE_DIR,
                appTemplate.getPersistenceData().getCommit()));
        Collections.sort(result);
        return result;
    }

    /**
     * Retrieves all the the latest versions of environment templates for the
     * passed application template, without any commit awareness.
     *
     * @param appTemplate the appTemplate whose environment templates should be retrieved.
     * @return appropriate environment templates.
     */
    public List<EnvironmentTemplate> getLatestEnvironmentTemplates(ApplicationTemplate appTemplate) {
        // Unlike getEnvironmentTemplates, this result is not sorted and ignores the application
        // template's commit.
        return restoreAllInPath(EnvironmentTemplate.class, appTemplate.getPath() + ENVIRONMENT_TEMPLATE_DIR);
    }

    public EnvironmentTemplate create(String name,
                                      SecurityResource securityResource,
                                      ApplicationTemplate applicationTemplate,
                                      ResourceTemplate resourceTemplate) {
        // The permission check runs before the template is constructed, so a caller without the
        // action gets an exception and nothing is built or saved.
        applicationTemplate.assertAction("Manage Environment Templates");

        EnvironmentTemplate result = new EnvironmentTemplate(name, securityResource, applicationTemplate, resourceTemplate);

        // Saved right away through saveAndUpdate, so the returned template is already attached to
        // the versioned session.
        saveAndUpdate(result);

        return result;
    }

    /**
     * deletes the passed environmenttemplate, if not in use.
     *
     * @param environmentTemplate The environmentTemplate to be deleted.
     * @throws TranslatableException if the environmentTemplate cannot be deleted because it is in
     *         use.
     */
    public void delete(EnvironmentTemplate environmentTemplate) {
        // Read and Delete on the template itself are checked first; the application template check
        // follows after the owner has been loaded.
        environmentTemplate.assertRead();
        environmentTemplate.assertAction("Delete");

        // The owning application template is fetched as the system user, so loading it does not
        // depend on the caller's own read rights; the finally block restores the caller even if
        // the lookup throws.
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        ApplicationTemplate applicationTemplate;
        try {
            applicationTemplate = environmentTemplate.getApplicationTemplate();
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        // Runs after the caller is restored, so this permission check applies to the real user,
        // not the system user.
        applicationTemplate.assertAction("Manage Environment Templates");

        // Only environments that are not ghosted (ghostedDate 0) and point at this template's id
        // block the delete.
        if (isInUseByEnvironment(environmentTemplate)) {
            throw new TranslatableException("This environment template is currently in use by an environment and cannot be deleted");
        }

        // A soft delete: only the deleted flag in the persistence data is set, so earlier versions
        // stay retrievable by version or commit lookups.
        environmentTemplate.getPersistenceData().setDeleted(true);
    }

    public List<EnvironmentTemplate> getAllTemplateVersionsForPath(String path) {
        return templateRetriever.getAllTemplateVersionsForPath(path);
    }

    public List<EnvironmentTemplate> getAllEnvironmentTemplates() {
        // Yields "applicationTemplates/<uuid-shaped>/environmentTemplates/<uuid-shaped>", so only
        // paths with exactly two UUID-shaped segments in those places match, unlike the trailing
        // "%" used elsewhere.
        String envTemplatePattern = APPLICATION_TEMPLATE_DIR + "/" + UUID_SQL_WILDCARD_STRING +
                                    ENVIRONMENT_TEMPLATE_DIR + "/" + UUID_SQL_WILDCARD_STRING;
        return templateRetriever.getAllTemplates(EnvironmentTemplate.class, envTemplatePattern);
    }

    /**
     * Loads every environment template and filters in memory; an empty id list gives an empty set,
     * and each check is a linear List.contains.
     */
    public Set<EnvironmentTemplate> getEnvironmentTemplatesBySecurityResources(List<String> securityResourceIds) {
        Set<EnvironmentTemplate> result = new HashSet<>();

        Collection<EnvironmentTemplate> environmentTemplates = getAllEnvironmentTemplates();
        for (EnvironmentTemplate template : environmentTemplates) {
            // Compares the template's security resource id string against the list, so ids must be
            // in the same string form.
            if (securityResourceIds.contains(template.getSecurityResourceId())) {
                result.add(template);
            }
        }

        return result;
    }

    /**
     * Returns null both when the caller may not read the resource template and whenever the
     * factory itself returns null, so callers cannot tell the two apart from the result.
     */
    public ResourceTemplate getResourceTemplate(EnvironmentTemplate envTemplate) {
        try {
            return resourceTemplateFactory.getResourceTemplateForId(envTemplate.getResourceTemplateId());
        }
        catch (SecurityException e) {
            log.debug("The user does not have read permissions for this resource template.", e);
            return null;
        }
    }

    public boolean isResourceTemplateInUse(ResourceTemplate template) {
        // The trailing "%" matches any environment template path under any UUID-shaped application
        // template.
        String path = APPLICATION_TEMPLATE_DIR + "/" + UUID_SQL_WILDCARD_STRING +
                ENVIRONMENT_TEMPLATE_DIR + "/%";
        RecordMetadataCondition conditions = new RecordMetadataCondition(EnvironmentTemplateMetadataGenerator.class,
                "resourceTemplateId", template.getId().toString(), RecordMetadataCondition.MetadataComparison.EQ);

        // An existence check against the resourceTemplateId metadata, so no templates are loaded.
        return VCUtil.getInstance().getSession().doesPersistentWithMetadataExistInLikePath(path, conditions);

    }

    public List<EnvironmentTemplate> getEnvironmentTemplatesUsingResourceTemplate(ResourceTemplate template) {
        // Shares the path pattern and metadata lookup of getAllForMetadata with the resource
        // template's id as the value.
        return getAllForMetadata("resourceTemplateId", template.getId().toString());
    }

    public List<EnvironmentTemplate> getAllForExternalApprovalProcess(ExternalApprovalProcess externalApprovalProcess) {
        return getAllForMetadata("externalApprovalProcessId", externalApprovalProcess.getId().toString());
    }

    /**
     * Matches the given EnvironmentTemplateMetadataGenerator key against an exact string value
     * across all application templates.
     */
    private List<EnvironmentTemplate> getAllForMetadata(String keyName, String value) {
        List<EnvironmentTemplate> result = new ArrayList<>();
        String path = APPLICATION_TEMPLATE_DIR + "/" + UUID_SQL_WILDCARD_STRING +
                ENVIRONMENT_TEMPLATE_DIR + "/%";
        RecordMetadataCondition conditions = new RecordMetadataCondition(EnvironmentTemplateMetadataGenerator.class,
                keyName, value, RecordMetadataCondition.MetadataComparison.EQ);

        for (Persistent p : VCUtil.getInstance().getSession().getLatestPersistentsWithAllMetadataInPath(
                path, true, conditions)) {
            // Each persistent is cast to EnvironmentTemplate, which only works because the path
            // pattern limits results to the environment template directory.
            result.add((EnvironmentTemplate)p);
        }
        return result;
    }

    public boolean isInUseByEnvironment(EnvironmentTemplate envTemplate) {
        boolean isInUse = false;

        // Queries the Environment table through the transactional Hibernate session, not the
        // versioned store.
        CriteriaQueryHelper<Environment, Environment> helper = CriteriaQueryHelper
                .create(UDTxManagerLookup.get().getSession(), Environment.class, Environment.class);
        helper.andWhereEqual("ghostedDate", 0L);
        helper.andWhereEqual("templateId", envTemplate.getId());
        // One row is enough to prove use, so the query is capped at a single result.
        helper.setMaxResults(1);

        helper.uniqueResult();
        Environment results = helper.uniqueResult();

        if (results != null) {
            isInUse = true;
        }
        return isInUse;
    }

    /**
     * A bulk HQL UPDATE that copies the template's settings onto every environment with this
     * templateId whose templateVersion is -1, the same value used as "latest" in
     * getEnvironmentTemplateByIdAndVersion; environments pinned to a specific version are left
     * alone.
     */
    public void updateAllEnvironmentsUsingLatestTemplate(EnvironmentTemplate envTemplate) {
        Session session = UDTxManagerLookup.get().getSession();

        // Bulk HQL updates go straight to the database, so Environment objects already loaded in
        // this session keep their old values until they are reloaded.
        Query<?> query = session.createQuery(
                "UPDATE Environment e SET color = :color, "
                + "exemptProcesses = :exemptProcesses, "
                + "lockSnapshots = :lockSnapshots, "
                + "snapshotLockType = :snapshotLockType, "
                + "cleanupDaysToKeep = :cleanupDaysToKeep, "
                + "cleanupCountToKeep = :cleanupCountToKeep, "
                + "enableProcessHistoryCleanup = :enableProcessHistoryCleanup, "
                + "useSystemDefaultDays = :useSystemDefaultDays, "
                + "historyDaysToKeep = :historyDaysToKeep, "
                + "requireApprovals = :requireApprovals, "
                + "noSelfApprovals = :noSelfApprovals, "
                + "requireSnapshot = :requireSnapshot, "
                + "snapshotDaysToKeep = :snapshotDaysToKeep, "
                + "externalApprovalAgent = :approvalAgent, "
                + "externalApprovalAgentPool = :approvalAgentPool, "
                + "externalApprovalProcess = :externalApprovalProcess, "
                + "resourceTemplate = :resourceTemplate "
                + "WHERE templateId = :templateId AND templateVersion = -1");

        query.setParameter("color", envTemplate.getColor());
        // The exempt processes are written as the template's string form, not as a collection.
        query.setParameter("exemptProcesses", envTemplate.getExemptProcessesString());
        query.setParameter("lockSnapshots", envTemplate.isLockSnapshots());
        query.setParameter("snapshotLockType", envTemplate.getSnapshotLockType());
        query.setParameter("cleanupDaysToKeep", envTemplate.getCleanupDaysToKeep());
        query.setParameter("cleanupCountToKeep", envTemplate.getCleanupCountToKeep());
        query.setParameter("enableProcessHistoryCleanup", envTemplate.isEnableProcessHistoryCleanup());
        query.setParameter("useSystemDefaultDays", envTemplate.isUseSystemDefaultDays());
        query.setParameter("historyDaysToKeep", envTemplate.getHistoryDaysToKeep());
        query.setParameter("requireApprovals", envTemplate.isRequireApprovals());
        query.setParameter("noSelfApprovals", envTemplate.isNoSelfApprovals());
        query.setParameter("requireSnapshot", envTemplate.isRequireSnapshot());
        query.setParameter("approvalAgent", envTemplate.getExternalApprovalAgent());
        query.setParameter("approvalAgentPool", envTemplate.getExternalApprovalAgentPool());
        query.setParameter("resourceTemplate", envTemplate.getResourceTemplate());

        // The external approval process is bound by its UUID id, and null clears the reference on
        // the environments when the template has none.
        UUID externalApprovalProcessId = null;
        if (envTemplate.getExternalApprovalProcess() != null) {
            externalApprovalProcessId = envTemplate.getExternalApprovalProcess().getId();
        }
        query.setParameter("externalApprovalProcess", externalApprovalProcessId);
        // Read from the field directly and boxed as a Long for the query parameter.
        query.setParameter("snapshotDaysToKeep", Long.valueOf(envTemplate.snapshotDaysToKeep));
        query.setParameter("templateId", envTemplate.getId());

        query.executeUpdate();
    }

    /**
     * idSet is the wanted set of exempt process ids; the environment factory compares it with the
     * current exempt set and the application template's processes and fills toAdd and toRemove.
     */
    public void updateExemptProcessList(EnvironmentTemplate environmentTemplate, Set<UUID> idSet) {
        List<ApplicationProcess> allAppProcs = environmentTemplate.getApplicationTemplate().getApplicationProcessList();
        Set<ApplicationProcess> oldSet = environmentTemplate.getExemptProcesses();
        Set<ApplicationProcess> toAdd = new HashSet<>();
        Set<ApplicationProcess> toRemove = new HashSet<>();
        getEnvironmentFactory().findExemptProcessesToAddAndRemove(oldSet, idSet, allAppProcs, toAdd, toRemove);
        // Additions are applied before removals; both sets come from one comparison, so the order
        // does not change the final set.
        toAdd.stream().forEach(environmentTemplate::addExemptProcess);
        toRemove.stream().forEach(environmentTemplate::removeExemptProcess);
    }

    public void saveAndUpdate(EnvironmentTemplate envTemplate) {
        // Delegates to the versioned session from VCFactory, which both creates new templates and
        // updates existing ones.
        getSession().saveOrUpdate(envTemplate);
    }

    public SecurityResourceRole getResourceRoleById(UUID id) {
        // Throws IllegalArgumentException rather than passing null on to the role factory.
        if (id == null) {
            throw new IllegalArgumentException("Resource Role Id can not be null");
        }

        SecurityResourceRole result = FactoryLookup.getResourceRoleFactory()
            .getResourceRoleById(id.toString());

        // A role marked deleted is treated the same as a missing one and yields null.
        if (result != null && result.isDeleted()) {
            result = null;
        }

        return result;
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(
            TeamParam teamParam) {
        // The "Environment Template" label selects which security resource type the versioned
        // retriever maps for the team.
        return new VCMappedSecurityResourceRetriever("Environment Template")
            .retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team,
            ResourceRoleParam role, String nameFilterString) {
        // Uses the same "Environment Template" type label, with the role and name filter handed
        // straight to the retriever.
        return new VCUnmappedSecurityResourceRetriever("Environment Template")
            .retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }

    private EnvironmentFactory getEnvironmentFactory() {
        // Resolved on each call, so a Supplier that returns a different factory later is picked up
        // by updateExemptProcessList.
        return environmentFactory.get();
    }
}

/*
 * Finds, creates, deletes and checks application templates kept in a versioned store under the
 * applicationTemplates directory, while questions about the applications that use a template go
 * through Hibernate on the relational session. Lookups by id, version or commit build the path
 * applicationTemplates/<id> and restore from the versioned store; lookups by name hand a
 * UUID-shaped wildcard path to a TemplateRetriever. Deletion refuses a template still referenced
 * by a live application, then deletes its environment templates under the system user before
 * flagging the template itself as deleted. It also supplies the security resources of the
 * "Application Template" type for team mapping.
 */
package com.torrotix.ds.subsys.deploy.config.application_template;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.TemplateMetadataGenerator;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.template.TemplateRetriever;
import com.torrotix.ds.subsys.deploy.tag.Tag;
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

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

public class ApplicationTemplateFactory extends VCFactory implements SecurableFactory {

    private static final String APPLICATION_TEMPLATE_DIR = "applicationTemplates";

    /**
     * In a LIKE pattern each underscore matches exactly one character, so this matches
     * applicationTemplates/ followed by any 36-character name in the 8-4-4-4-12 layout of a UUID
     * string, which is how template paths are built by getPath.
     */
    private static final String APPLICATION_TEMPLATE_WILDCARD_PATH =
        APPLICATION_TEMPLATE_DIR + "/________-____-____-____-____________";


    private final EnvironmentTemplateFactory environmentTemplateFactory;
    /**
     * Shared by every name-based and latest-version lookup; it is built once per factory over the
     * VCUtil singleton.
     */
    private final TemplateRetriever<ApplicationTemplate> templateRetriever;

    public ApplicationTemplateFactory(
            SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory,
            EnvironmentTemplateFactory environmentTemplateFactory) {
        super(securityResourceFactory, teamFactory);

        this.environmentTemplateFactory = environmentTemplateFactory;
        // The factory is required because delete passes every environment template of the deleted
        // application template to it.
        Objects.requireNonNull(environmentTemplateFactory);

        this.templateRetriever =
                new TemplateRetriever<ApplicationTemplate>(VCUtil.getInstance());
    }

    /**
     * @param id ID to use for lookup.
     *
     * @return The latest version.
     */
    public ApplicationTemplate getApplicationTemplateById(UUID id) {
        return templateRetriever.getTemplateById(getPath(id), id);
    }

    /**
     *
     * @param id
     * @param version
     *
     * @return The specific ApplicationTemplate.
     */
    public ApplicationTemplate getApplicationTemplateByIdAndVersion(UUID id, int version) {
        // Restores the stored state of that exact version rather than the latest one.
        return restore(ApplicationTemplate.class, getPath(id), version);
    }

    /**
     *
     * @param id
     * @param commit
     *
     * @return The specific ApplicationTemplate.
     */
    public ApplicationTemplate getApplicationTemplateByIdAndCommit(UUID id, Long commit) {
        // Restores the template as it stood at the given commit of the versioned store.
        return restoreForCommit(ApplicationTemplate.class, getPath(id), commit);
    }

    /**
     * Get the latest version of each ApplicationTemplate.
     *
     * @return The latest version of each ApplicationTemplate.
     */
    public List<ApplicationTemplate> getLatestApplicationTemplates() {
        List<ApplicationTemplate> result = new ArrayList<ApplicationTemplate>();
        // The results are copied into a new ArrayList so that sorting acts on a list owned by this
        // method.
        result.addAll(restoreAllInPath(ApplicationTemplate.class, APPLICATION_TEMPLATE_DIR));
        // Sorting uses ApplicationTemplate's natural ordering, so callers get a stable order
        // rather than store order.
        Collections.sort(result);
        return result;
    }

    /**
     * Gets the latest ApplicationTemplate for a specified template name.
     *
     * @param templateName
     *            name to use for the lookup.
     * @return The latest version of an ApplicationTemplate.
     */
    public ApplicationTemplate getLatestApplicationTemplateForName(String templateName) {
        return templateRetriever.getLatestTemplateForName(
                APPLICATION_TEMPLATE_WILDCARD_PATH, templateName);
    }

    /**
     * Gets a specific ApplicationTemplate for a specified name and version.
     *
     * @param templateName
     * @param version
     *
     * @return The specific ApplicationTemplate.
     */
    public ApplicationTemplate getApplicationTemplateByNameAndVersion(
            String templateName, int version) {
        return templateRetriever.getTemplateByNameAndVersion(
                APPLICATION_TEMPLATE_WILDCARD_PATH, templateName, version);
    }

    /**
     *
     * @param name
     * @param secRes
     *
     * @return a new ApplicationTemplate
     */
    public ApplicationTemplate create(String name, SecurityResource secRes) {
        // The new template is only handed to the versioned session; it is not written out before
        // this method returns.
        ApplicationTemplate result = new ApplicationTemplate(name, secRes);

        getSession().saveOrUpdate(result);

        return result;
    }

    public void delete(ApplicationTemplate applicationTemplate) {
        // The action check runs first, so a caller without the right fails before any usage query
        // or change is made.
        applicationTemplate.assertAction("Delete");

        // A template referenced by any live application is never deleted, and nothing has been
        // changed yet when this exception is thrown.
        if (isInUseByApplication(applicationTemplate)) {
            throw new TranslatableException(
                    "This application template is currently in use by an application "
                    + "and cannot be deleted");
        }

        // We need to get all environment template and delete them too.
        // This runs as the system user; the current user is restored afterwards.
        SecurityUser currentUser = UserLookup.getUser();
        // Environment template deletion may check rights the current user lacks, so it runs as the
        // system user; the finally block restores the original user even when a delete throws.
        UserLookup.setUser(UserLookup.getSystemUser());
        try {

            List<EnvironmentTemplate> environmentTemplatesList =
                    applicationTemplate.getEnvironmentTemplateList();

            if (!environmentTemplatesList.isEmpty()) {
                for (EnvironmentTemplate envTemplate : environmentTemplatesList) {
                    // Each environment template is deleted through its own factory, which applies
                    // that type's deletion rules.
                    environmentTemplateFactory.delete(envTemplate);
                }

            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }

        // The application template is only flagged as deleted in its persistence data rather than
        // removed, and this happens only after all its environment templates were deleted without
        // error.
        applicationTemplate.getPersistenceData().setDeleted(true);
    }

    public boolean isInUseByApplication(ApplicationTemplate appTemplate) {
        // Starts as true and is cleared only when the query finds no matching application.
        boolean result = true;

        Session session = UDTxManagerLookup.get().getSession();
        Criteria criteria = session.createCriteria(Application.class);

        // Only applications whose ghostedDate equals 0 are counted; applications with any other
        // value do not keep a template in use.
        criteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0)));
        criteria.add(Restrictions.eq("templateId", appTemplate.getId()));
        // Limiting to one row lets uniqueResult return a single match instead of throwing when
        // several applications share the template.
        criteria.setMaxResults(1);

        Object singleton = criteria.uniqueResult();
        if (singleton == null) {
            result = false;
        }

        return result;
    }

    /**
     * Verifies that the tag requirements of an application template are satisfied.
     * @param appTemplate Template to verify tag requirements.
     * @param app Application reference.
     *
     * @throws IllegalArgumentException If application is missing a tag requirement.
     */
    public void validateTagRequirements(
            ApplicationTemplate appTemplate, Application app) {
        validateTagRequirements(appTemplate, app.getComponentList());
    }

    /**
     * Verifies that the tag requirements of an application template are satisfied.
     * @param appTemplate Template to verify tag requirements.
     * @param comps Components reference.
     *
     * @throws IllegalArgumentException If application is missing a tag requirement.
     */
    public void validateTagRequirements(
            ApplicationTemplate appTemplate, Collection<Component> comps) {
        // For each requirement the components carrying its tag are counted and tested with
        // isValidAmount. For example, a GREATER_THAN requirement with number 1 and exactly one
        // tagged component fails, because 1 > 1 is false.
        Set<TagRequirement> requirements = appTemplate.getTagRequirements();
        Set<TagRequirement> invalidRequirements = new HashSet<TagRequirement>();
        // Requirements loop
        for (TagRequirement requirement : requirements) {
            Tag tag = requirement.getTag();
            Set<Component> taggedComps = new HashSet<Component>();
            for (Component component : comps) {
                if (component.getTags().contains(tag)) {
                    taggedComps.add(component);
                }
            }
            if (!requirement.isValidAmount(taggedComps.size())) {
                invalidRequirements.add(requirement);
            }
        }
        // All failing requirements are gathered before throwing, so one message names every failed
        // tag, one per line after a blank line; the order follows the HashSet and is not fixed.
        if (!invalidRequirements.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            String errorString = TranslateUtil.getInstance().getValue(
                "Incorrect number of components provided for the following tags on application "
                + "template %s:", appTemplate.getName());
            sb.append(errorString);
            sb.append('\n');
            for (TagRequirement req : invalidRequirements) {
                sb.append('\n');
                sb.append(req.getTag().getName());
            }
            throw new IllegalArgumentException(sb.toString());
        }
    }

    /**
     * Returns true if a processes path exists under the template's path.
     * @param applicationTemplate - the template in question
     * @return true if the template has processes
     */
    public boolean templateHasProcesses(ApplicationTemplate applicationTemplate) {
        // Processes are stored below the template's own path, so their presence is a check for any
        // persisted entry under that subpath.
        String path = applicationTemplate.getPath() + "/processes";
        return VCUtil.getInstance().getSession().persistentExistsUnderPath(path);
    }

    /**
     * Update any applications using an application template to latest with new version of template
     * @param appTemplate - the template that has be updated
     */
    public void updateAllApplicationsUsingLatestTemplate(ApplicationTemplate appTemplate) {
        Session session = UDTxManagerLookup.get().getSession();
        // This bulk HQL update copies four template settings onto matching application rows in one
        // statement. Only applications with templateVersion -1 are changed; those recorded with
        // any other version keep their own values.
        Query<?> query = session.createQuery(
                "UPDATE Application a SET "
                + "enforceCompleteSnapshots = :enforceCompleteSnapshots, "
                + "notificationScheme = :notificationScheme, "
                + "onlyChangedVersions = :onlyChangedVersions, "
                + "useWizard = :useWizard "
                + "WHERE templateId = :templateId AND templateVersion = -1");
        query.setParameter("enforceCompleteSnapshots", appTemplate.isEnforceCompleteSnapshots());
        query.setParameter("notificationScheme", appTemplate.getNotificationScheme());
        query.setParameter("onlyChangedVersions", appTemplate.getOnlyChangedVersions());
        query.setParameter("useWizard", appTemplate.isUseWizard());
        query.setParameter("templateId", appTemplate.getId());

        // As a Hibernate bulk update, this writes straight to the database and does not refresh
        // Application objects already loaded in the session.
        query.executeUpdate();
    }

    public boolean doesApplicationTemplateWithNameExist(String name) {
        // Matches on the name held in template metadata across every UUID-shaped path, without
        // restoring any template.
        return VCUtil.getInstance().getSession()
            .doesPersistentWithMetadataExistInLikePath(APPLICATION_TEMPLATE_WILDCARD_PATH,
                    new RecordMetadataCondition(TemplateMetadataGenerator.class,
                            "name", name, RecordMetadataCondition.MetadataComparison.EQ));
    }

    public void saveOrUpdate(ApplicationTemplate applicationTemplate) {
        getSession().saveOrUpdate(applicationTemplate);
    }

    /**
     * @param name used to restore
     *
     * @return The latest version or null.
     */
    public ApplicationTemplate restoreApplicationTemplateForName(String name) {
        // A linear scan over the sorted latest templates, taking the first whose name equals the
        // argument; null when none matches.
        ApplicationTemplate result = null;

        for (ApplicationTemplate template : getLatestApplicationTemplates()) {
            if (template.getName().equals(name)) {
                result = template;
                break;
            }
        }

        return result;
    }

    /**
     * @return a List containing the latest version of all application templates
     */
    public List<ApplicationTemplate> getAllApplicationTemplates() {
        // Unlike getLatestApplicationTemplates, this goes through the TemplateRetriever with the
        // wildcard path and does no sorting here.
        return templateRetriever.getAllTemplates(
                ApplicationTemplate.class, APPLICATION_TEMPLATE_WILDCARD_PATH);
    }

    /**
     * @param  id  The id of the application template.
     *
     * @return  The persistence path of the application template.
     */
    private String getPath(UUID id) {
        return getPath(id.toString());
    }

    /**
     * @param  id  The id of the application template.
     *
     * @return  The persistence path of the application template.
     */
    private String getPath(String id) {
        // Every template lives directly under the applicationTemplates directory, named by its id
        // string.
        return APPLICATION_TEMPLATE_DIR + "/" + id;
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(
            TeamParam teamParam) {
        // A new retriever is built on each call, scoped to the "Application Template" security
        // resource type.
        return new VCMappedSecurityResourceRetriever(
                "Application Template").retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(
            TeamParam team, ResourceRoleParam role, String nameFilterString) {
        return new VCUnmappedSecurityResourceRetriever(
                "Application Template").retrieveUnmappedSecurityResources(
                        team, role, nameFilterString);
    }
}

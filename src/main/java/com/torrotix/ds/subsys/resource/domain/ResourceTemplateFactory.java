/*
 * Stores and queries resource templates through Hibernate, treating a template as live only while
 * its ghostedDate is 0 and deleting it by stamping that field with the current time. Creating a
 * template with no parent also creates a base Resource and its default children through the
 * injected ResourceFactory. Deletion runs permission and dependency checks (environment templates,
 * blueprint children, resource-template children) before it force-deletes the template's resources
 * and then ghosts it. Team mappings for a root template's base resource are picked from two JSON
 * arrays and saved while the system user is set, with the caller's user put back in finally
 * blocks. The SecurableFactory methods hand off to retrievers built over the ds_resource_template
 * table.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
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

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Session access, entity lookup by id and criteria generation come from DatabaseFactory, which is
 * built with the security resource and team factories.
 */
public class ResourceTemplateFactory extends DatabaseFactory implements SecurableFactory {

    /**
     * Held as a Supplier, and get() is called only inside deleteResourceTemplate, so no
     * EnvironmentTemplateFactory is needed while this object is built.
     */
    private final Supplier<EnvironmentTemplateFactory> environmentTemplateFactory;
    private final ResourceFactory resourceFactory;

    public ResourceTemplateFactory(SecurityResourceFactory securityResourceFactory,
                                    TeamFactory teamFactory,
                                    Supplier<EnvironmentTemplateFactory> environmentTemplateFactory,
                                    ResourceFactory resourceFactory) {
        super(securityResourceFactory, teamFactory);
        // A null supplier or resource factory fails here with a NullPointerException, at
        // construction rather than at first use.
        this.environmentTemplateFactory = Objects.requireNonNull(environmentTemplateFactory);
        this.resourceFactory = Objects.requireNonNull(resourceFactory);
    }

    public ResourceTemplate createResourceTemplate(String name, SecurityResource secResource, ResourceTemplate parent,
                                                   Application application,
                                                   Map<TeamSpace, List<SecurityResourceRole>> rootTeamMappings) {
        // Template-level creation with no application skips this check; with an application, the
        // Manage Blueprints check runs before anything is saved.
        if (application != null) {
            application.assertAction("Manage Blueprints");
        }
        ResourceTemplate template = new ResourceTemplate(name, secResource, parent, application);
        // The template is saved before the base resource is created, because that resource is
        // created with a reference to this template.
        getSession().save(template);

        // If there is no parent then create a base resource for the template along with its children
        if (parent == null) {
            SecurityResource resourceSecResource;
            // A null map falls back to the default teams; a non-null map, even an empty one, is
            // passed through as the explicit team mapping for the base resource's security
            // resource.
            if(rootTeamMappings == null) {
                resourceSecResource = resourceFactory.createResourceForSecuredWithDefaultTeams(Resource.class, name);
            } else {
                resourceSecResource = resourceFactory.createResourceWithTeams(Resource.class, name, rootTeamMappings);
            }
            Resource baseResource = resourceFactory.createResource(name, null, template,
                                                                    resourceSecResource, true);
            // Only a root template gets a base resource and default children; a child template
            // gets neither here.
            baseResource.createDefaultChildren();
        }
        // Flushing pushes the pending inserts to the database before the template is returned, so
        // later queries in the same session see the new rows.
        getSession().flush();
        return template;
    }

    public ResourceTemplate getResourceTemplateForId(UUID id) {
        return getEntityForId(ResourceTemplate.class, id, "ResourceTemplate");
    }

    /**
     * Matches the exact name among live templates, scoped either to the given application or to
     * templates with no application, so a blueprint and a template with the same name are not
     * confused.
     */
    public ResourceTemplate getResourceTemplateForName(String name, Application application) {

        final Criteria criteria = getSession().createCriteria(ResourceTemplate.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        if (application != null) {
            criteria.add(Restrictions.eq("application", application));
        } else {
            criteria.add(Restrictions.isNull("application"));
        }

        // uniqueResult throws if more than one live row matches, so a duplicate name within the
        // same scope surfaces as an exception rather than an arbitrary pick.
        final ResourceTemplate result = (ResourceTemplate) criteria.uniqueResult();
        if (result != null) {
            // Read access is checked on the application for a blueprint and on the template itself
            // otherwise; when nothing matches, no check runs and null is returned.
            if (application != null) {
                application.assertRead();
            } else {
                result.assertRead();
            }
        }
        return result;
    }

    /**
     * Shorthand for a template with no application and no explicit root team mappings, so a root
     * template created this way gets default teams.
     */
    public ResourceTemplate createResourceTemplate(String name, SecurityResource securityResource,
                                                   ResourceTemplate parent) {
        return createResourceTemplate(name, securityResource, parent, null, null);
    }

    /**
     * No ghostedDate filter is applied, so a deleted template can be returned; the one-row limit
     * keeps uniqueResult from throwing when several templates share the definition.
     */
    public ResourceTemplate getResourceTemplateFromPropSheetDef(PropSheetDef propSheetDef) {
        final Criteria criteria = getSession().createCriteria(ResourceTemplate.class);
        criteria.add(Restrictions.eq("propSheetDef", propSheetDef));
        criteria.setMaxResults(1);
        return (ResourceTemplate) criteria.uniqueResult();
    }

    /**
     * Saves without flushing, unlike createResourceTemplate, so the insert is written when the
     * session next flushes.
     */
    public void save(ResourceTemplate resourceTemplate) {
        getSession().save(resourceTemplate);
    }

    /**
     * Returns every live direct child, blueprints and plain templates alike, in no set order.
     */
    public List<ResourceTemplate> getTemplateChildren(ResourceTemplate resourceTemplate) {
        final Criteria criteria = generateCriteria(ResourceTemplate.class);
        criteria.add(Restrictions.eq("parentResourceTemplate", resourceTemplate));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        return criteria.list();
    }

    /**
     * Only live children tied to an application are returned, sorted by name ignoring case and
     * capped at four so the delete check can tell "more than three" apart without loading them
     * all; with ten such children the list holds the first four by name.
     */
    public List<ResourceTemplate> getTemplateBlueprintChildren(ResourceTemplate resourceTemplate) {
        final Criteria criteria = generateCriteria(ResourceTemplate.class);
        criteria.add(Restrictions.eq("parentResourceTemplate", resourceTemplate));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.isNotNull("application"));
        criteria.addOrder(Order.asc("name").ignoreCase());
        criteria.setMaxResults(4);
        return criteria.list();
    }

    /**
     * Same as the blueprint query but for children with no application, with the same
     * case-insensitive sort and four-row cap.
     */
    public List<ResourceTemplate> getTemplateResourceTemplateChildren(ResourceTemplate resourceTemplate) {
        final Criteria criteria = generateCriteria(ResourceTemplate.class);
        criteria.add(Restrictions.eq("parentResourceTemplate", resourceTemplate));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.isNull("application"));
        criteria.addOrder(Order.asc("name").ignoreCase());
        criteria.setMaxResults(4);
        return criteria.list();
    }

    /**
     * Get a master list of all resource templates. This includes both the environment and application
     * resource templates.
     * @return - The list of all resource templates.
     */
    public List<ResourceTemplate> getAllResourceTemplates() {
        // Includes both blueprints and plain templates, since no application filter is applied;
        // the query result is copied into a new ArrayList before it is returned.
        List<ResourceTemplate> result = new ArrayList<>();
        Criteria criteria = generateCriteria(ResourceTemplate.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.addOrder(Order.asc("name").ignoreCase());
        List<ResourceTemplate> resources = criteria.list();
        result.addAll(resources);
        return result;
    }
    /**
     * An already deleted template is ignored, so calling this twice has no further effect. Every
     * check runs before any resource is removed, so a failed check leaves the template and its
     * resources untouched.
     */
    public void deleteResourceTemplate(ResourceTemplate resourceTemplate) {
        if (!resourceTemplate.isDeleted()) {
            resourceTemplate.assertAction("Delete");

            List<EnvironmentTemplate> envTemplateList =
                    environmentTemplateFactory.get().getEnvironmentTemplatesUsingResourceTemplate(resourceTemplate);
            if (envTemplateList.size() > 0) {
                StringBuilder templatesText = new StringBuilder();
                // The separator is empty for the first name only; for templates A and B the text
                // becomes 'A', 'B'.
                String prefix = "";
                for (EnvironmentTemplate envTemplate : envTemplateList) {
                    templatesText.append(prefix);
                    prefix = ", ";
                    templatesText.append("'").append(envTemplate.getName()).append("'");
                }
                throw new TranslatableException("Cannot delete a resource template that is in use by an environment template. Used by: %s", templatesText);
            }
            // Blueprint children are checked before plain template children, so when both kinds
            // exist the error names blueprints.
            assertResourceTemplateNoBlueprintChildren(resourceTemplate);
            assertResourceTemplateNoResourceTemplateChildren(resourceTemplate);
            if (resourceTemplate.getApplication() != null) {
                resourceTemplate.getApplication().assertAction("Manage Blueprints");
            }
            // Resources are removed before the ghost date is set; the millisecond timestamp is
            // nonzero, which drops the template from every query here that filters on ghostedDate
            // 0.
            deleteResourcesOfResourceTemplate(resourceTemplate);
            resourceTemplate.setGhostedDate(new Date().getTime());
        }
    }

    /**
     * Does no permission check of its own and deletes every resource tied to the template through
     * forceDeleteResource, one at a time.
     */
    public void deleteResourcesOfResourceTemplate(ResourceTemplate resourceTemplate) {
        List<Resource> resources = getResourceFactory().getResourcesForResourceTemplate(resourceTemplate);
        for (Resource resource : resources) {
            getResourceFactory().forceDeleteResource(resource);
        }
    }

    public void saveTeamMappingsToRootResource(ResourceTemplate resourceTemplate, boolean templateExists,
                                               JSONArray templateTeamMappings, JSONArray rootTeamMappings)
            throws Exception {
        // A template that has a parent is left alone, so calling this for a child template changes
        // nothing.
        if(resourceTemplate.getParentResourceTemplate() == null) {
            // Only handle teams for a root template
            Resource rootResource = getRootResourceAsAdmin(resourceTemplate);
            // The check applies only when updating an existing template with explicit root
            // mappings; it throws when the schema helper reports no Manage Teams action for the
            // root resource's type.
            if(templateExists && rootTeamMappings != null &&
                    !SecuritySchemaHelper.getInstance().hasAction("Manage Teams",
                            rootResource.getResourceType())) {

                // If the user has resource template permissions but not team management permissions and
                // the root team mappings are non-null, then throw error because they have no permission
                // to edit teams.
                throw new SecurityException("User does not have manage resource teams permissions");
            }
            // When the template exists and no root mappings were sent, chooseTeamMappings returns
            // null and that null is what gets saved.
            saveRootResourceMappingsAsAdmin(rootResource,
                    chooseTeamMappings(templateExists, templateTeamMappings, rootTeamMappings));
        }
    }

    /**
     * Choose the team mappings to be used based on whether the template exists or not and if the root team mappings
     * are null or not. This the behavior of the chosen team mappings can be thought of as follows:<br/><br/>
     *
     * If the template does not exist:<br/>
     *   - If rootTeamMappings are null, then use the templateTeamMappings with resourceRoleId's removed.<br/>
     *   - If rootTeamMappings are non-null, then use rootTeamMappings.<br/><br/>
     *
     * If the template exists:<br/>
     *   - Use rootTeamMappings (may be null).<br/>
     * @param templateExists - Whether the template exists or not.
     * @param templateTeamMappings - The templates team mappings.
     * @param rootTeamMappings - The team mappings of the root resource.
     * @return The chosen team mappings.
     */
    private JSONArray chooseTeamMappings(
            boolean templateExists, JSONArray templateTeamMappings, JSONArray rootTeamMappings)
                    throws JSONException {
        if (templateExists) {
            return rootTeamMappings;
        } else if(rootTeamMappings == null) {
            // Remove the resourceRoleId from each team mapping
            return removeResourceRoleMappingsFromTeamMappings(templateTeamMappings);
        }
        // Reached only for a new template with non-null root mappings, which win over the
        // template's own mappings.
        return rootTeamMappings;
    }

    /**
     * Remove all ResourceRole entries from the team mappings.
     * @param teamMappings The team mappings to remove roles from.
     * @return The team mappings with the resource role entry removed from each team mapping. Returns null if the input
     *          team mappings is null. The input array is modified and returned.
     */
    private JSONArray removeResourceRoleMappingsFromTeamMappings(JSONArray teamMappings) throws JSONException {
        // Null input yields null, which saveTeamMappingsToRootResource then passes on unchanged.
        if (teamMappings == null) {
            return null;
        }
        for (int i = 0; i < teamMappings.length(); i++) {
            // Changes the caller's array in place; getJSONObject throws JSONException if an
            // element is not a JSON object.
            teamMappings.getJSONObject(i).remove("resourceRoleId");
        }
        return teamMappings;
    }

    /**
     * The current user is saved first and restored in finally, so a failure in saving or in
     * applyInheritance still leaves the caller's identity in place.
     */
    private void saveRootResourceMappingsAsAdmin(Resource rootResource, JSONArray teamMappings) throws Exception {
        SecurityUser user = UserLookup.getUser();
        try {
            // Save the mappings as the system user, restoring the current user afterwards
            UserLookup.setUser(UserLookup.getSystemUser());

            getResourceResource().saveTeamMappings(rootResource, teamMappings);
            // Inheritance is applied only after the new mappings are saved, so it works from the
            // updated team set.
            rootResource.applyInheritance();
        }
        finally {
            UserLookup.setUser(user);
        }
    }

    /**
     * The base resource is fetched as the system user, so this lookup does not depend on the
     * caller's rights to the resource; the caller's user is restored even if the lookup throws.
     */
    private Resource getRootResourceAsAdmin(ResourceTemplate resourceTemplate) {
        SecurityUser user = UserLookup.getUser();
        Resource rootResource;
        try {
            // Look up the base resource as the system user, restoring the current user afterwards
            UserLookup.setUser(UserLookup.getSystemUser());

            rootResource = getResourceFactory().getBaseResourceForTemplate(resourceTemplate);
        }
        finally {
            UserLookup.setUser(user);
        }

        return rootResource;
    }

    private ResourceFactory getResourceFactory() {
        return this.resourceFactory;
    }

    private ResourceAPIHelper getResourceResource() {
        // Fetched through the helper's getInstance on every call rather than kept in a field.
        return ResourceAPIHelper.getInstance();
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        // A new retriever over the ds_resource_template table is built for each call; no state is
        // kept between calls.
        return new GhostableDBMappedSecurityResourceRetriever("ds_resource_template")
                .retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role,
                                                               String nameFilterString) {
        // Like the mapped lookup, this builds a fresh retriever on each call and passes the team,
        // role and name filter through to it.
        return new GhostableDBUnmappedSecurityResourceRetriever("ds_resource_template")
                .retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }

    /**
     * The application names in these messages are always present, because the blueprint query
     * keeps only children with a non-null application. With the four-row cap, one to three
     * children are all named, while four means at least four exist, so only the first three are
     * named and the rest are noted as excluded.
     */
    private void assertResourceTemplateNoBlueprintChildren(ResourceTemplate template) {
        List<ResourceTemplate> children = getTemplateBlueprintChildren(template);
        int numChildren = children.size();
        if (numChildren > 0) {
            if (numChildren == 1) {
                ResourceTemplate child1 = children.get(0);
                throw new TranslatableException("Cannot delete a resource template that is a parent of a blueprint. The resource template is a parent of the following blueprint: %s in application %s", child1.getName(), child1.getApplication().getName());
            } else if (numChildren == 2) {
                ResourceTemplate child1 = children.get(0);
                ResourceTemplate child2 = children.get(1);
                throw new TranslatableException("Cannot delete a resource template that is a parent of blueprints. The resource template is a parent of the following blueprints: %s in application %s, %s in application %s", child1.getName(), child1.getApplication().getName(), child2.getName(), child2.getApplication().getName());
            } else if (numChildren == 3) {
                ResourceTemplate child1 = children.get(0);
                ResourceTemplate child2 = children.get(1);
                ResourceTemplate child3 = children.get(2);
                throw new TranslatableException("Cannot delete a resource template that is a parent of blueprints. The resource template is a parent of the following blueprints: %s in application %s, %s in application %s, %s in application %s", child1.getName(), child1.getApplication().getName(), child2.getName(), child2.getApplication().getName(), child3.getName(), child3.getApplication().getName());
            } else {
                ResourceTemplate child1 = children.get(0);
                ResourceTemplate child2 = children.get(1);
                ResourceTemplate child3 = children.get(2);
                throw new TranslatableException("Cannot delete a resource template that is a parent of blueprints. The resource template is a parent of the following blueprints: %s in application %s, %s in application %s, %s in application %s. Other blueprints have been excluded.", child1.getName(), child1.getApplication().getName(), child2.getName(), child2.getApplication().getName(), child3.getName(), child3.getApplication().getName());
            }
        }
    }

    /**
     * Mirrors the blueprint check but names only the children, since these have no application;
     * for children named b, a, C the message lists a, b, C in case-insensitive name order.
     */
    private void assertResourceTemplateNoResourceTemplateChildren(ResourceTemplate template) {
        List<ResourceTemplate> children = getTemplateResourceTemplateChildren(template);
        int numChildren = children.size();
        if (numChildren > 0) {
            if (numChildren == 1) {
                ResourceTemplate child1 = children.get(0);
                throw new TranslatableException("Cannot delete a resource template that is a parent of another resource template. The resource template is a parent of the following resource template: %s", child1.getName());
            } else if (numChildren == 2) {
                ResourceTemplate child1 = children.get(0);
                ResourceTemplate child2 = children.get(1);
                throw new TranslatableException("Cannot delete a resource template that is a parent of other resource templates. The resource template is a parent of the following resource templates: %s, %s", child1.getName(), child2.getName());
            } else if (numChildren == 3) {
                ResourceTemplate child1 = children.get(0);
                ResourceTemplate child2 = children.get(1);
                ResourceTemplate child3 = children.get(2);
                throw new TranslatableException("Cannot delete a resource template that is a parent of other resource templates. The resource template is a parent of the following resource templates: %s, %s, %s", child1.getName(), child2.getName(), child3.getName());
            } else {
                ResourceTemplate child1 = children.get(0);
                ResourceTemplate child2 = children.get(1);
                ResourceTemplate child3 = children.get(2);
                // The cap of four means this branch runs for any count of four or more, and the
                // message notes that further children exist.
                throw new TranslatableException("Cannot delete a resource template that is a parent of other resource templates. The resource template is a parent of the following resource templates: %s, %s, %s. Other children have been excluded.", child1.getName(), child2.getName(), child3.getName());
            }
        }
    }
}

/*
 * Creates, deletes and looks up security resources and their team mappings through the session
 * supplied by BaseFactory. It also builds query filters that restrict results to the resources a
 * user may act on. New resources are saved and then attached to the system team from TeamFactory,
 * and deletion removes the team mappings before the resource itself. The security filter comes in
 * two forms with the same rules: a Hibernate DetachedCriteria built here, and a JPA Predicate
 * built by SecurityPredicateHelper. Both read two system property flags, which are cached per
 * instance on first use, and skip role checks for users that SecurityConfiguration reports as
 * having all permissions.
 */
package com.torrotix.security.persistence;

import com.torrotix.air.vc.LatestVersionEntry;
import com.torrotix.air.vc.metadata.GenericRecordMetadata;
import com.torrotix.ds.persistence.database.CriteriaQueryHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.metadata.SecurityMetadataGenerator;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.ResourceForTeamComparator;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

public class SecurityResourceFactory extends BaseFactory {

    /**
     * System property names read by getBooleanSystemProperty; a value of "true" in any case, with
     * surrounding spaces, turns the feature on, while an unset, blank or other value leaves it
     * off.
     */
    private static final String USE_EXISTS_FOR_TEAM_CRITERIA_KEY = "com.torrotix.security.persistence.SecurityResourceFactory.useExistsForTeamCriteria";
    private static final String USE_RELAXED_READ_CHECK_KEY = "com.torrotix.security.persistence.SecurityResourceFactory.useRelaxedReadCheck";

    private final TeamFactory teamFactory;
    /**
     * Null until first read, then holds the first property value seen for the life of this
     * factory.
     */
    private Boolean useRelaxedReadCheck;
    private Boolean useExistsForTeamCriteria;

    public SecurityResourceFactory(TeamFactory teamFactory) {
        this.teamFactory = Objects.requireNonNull(teamFactory);
    }

    /**
     * Both arguments are checked before anything is saved; the new resource is then added to the
     * system team, passing null as the first argument of addResource.
     */
    public SecurityResource createResource(SecurityResourceType type, String name)
            throws AirSecurityException {
        if (type == null) {
            throw new NullPointerException("Resource Type is required.");
        }
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }

        SecurityResource resource = new SecurityResource(type, name);
        getSession().save(resource);
        
        TeamSpace team = teamFactory.getSystemTeam();
        team.addResource(null, resource);
        
        return resource;
    }

    public void deleteResource(SecurityResource resource) {
        if (resource == null) {
            throw new NullPointerException("Resource was null");
        }
        
        // Mapping rows are deleted one by one before the resource, so that no ResourceForTeam
        // still refers to the resource when it is removed.
        Criteria deleteResourceForTeamCriteria = getSession().createCriteria(ResourceForTeam.class);
        deleteResourceForTeamCriteria.add(Restrictions.eq("resource", resource));
        
        List<ResourceForTeam> deleteResourceForTeamList = deleteResourceForTeamCriteria.list();
        for (ResourceForTeam rft : deleteResourceForTeamList) {
            getSession().delete(rft);
        }
        
        getSession().delete(resource);
    }

    /**
     * @see #getAllActiveResourcesForTeamByResourceType(TeamSpace, SecurityResourceType)
     */
    public List<ResourceForTeam> getAllResourcesForTeamByResource(TeamSpace teamSpace,
            SecurityResource resource) {
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        if (resource == null) {
            throw new NullPointerException("Resource is required.");
        }

        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        // DISTINCT_ROOT_ENTITY collapses repeated copies of the same ResourceForTeam; the list is
        // then sorted in memory, so the comparator alone decides the order returned.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("resource", resource));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));

        List<ResourceForTeam> results = criteria.list();
        Collections.sort(results, new ResourceForTeamComparator());
        return results;
    }

    /**
     * Returns the resource-for-team entries of the given resource type in the given team.
     * @param teamSpace
     * @param resourceType
     * @return the resource-for-team entries of the given type in the team
     */
    public List<ResourceForTeam> getAllResourcesForTeamByResourceType(TeamSpace teamSpace,
            SecurityResourceType resourceType) {
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }

        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        // The alias lets the restriction and the ordering refer to resource.type and resource.name
        // on the joined resource.
        criteria.createAlias("resource", "resource");
        criteria.add(Restrictions.eq("resource.type", resourceType));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));

        // The database orders by resource name, and Collections.sort, being stable, then reorders
        // by the comparator, so rows that the comparator treats as equal keep their name order.
        criteria.addOrder(Order.asc("resource.name"));
        List<ResourceForTeam> results = criteria.list();
        Collections.sort(results, new ResourceForTeamComparator());
        return results;
    }

    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceType(TeamSpace teamSpace,
        SecurityResourceType resourceType) {
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }

        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        // Same join as in getAllResourcesForTeamByResourceType, making resource.type and
        // resource.name usable below.
        criteria.createAlias("resource", "resource");
        criteria.add(Restrictions.eq("resource.type", resourceType));
        // SecurityResource has no active state of its own: a resource is active while the object
        // it secures is not deleted, as ResourceTeamMappingsFactory decides per type. Types
        // without a deleted state keep all their resources.
        switch (resourceType.getName()) {
        case "Agent":
        case "Agent Pool":
        case "Application":
        case "Component":
        case "Environment":
        case "Resource":
        case "Resource Template":
        case "Cloud Connection":
            criteria.add(Subqueries.propertyIn("resource.id", DetachedCriteria
                .forEntityName(FactoryLookup.getResourceTypeFactory().getHibernateNameForType(resourceType))
                .add(Restrictions.eq("ghostedDate", 0L))
                .setProjection(Property.forName("resourceId"))));
            break;
        case "Application Template":
        case "Component Template":
        case "Environment Template":
        case "Process":
        case "External Approval":
        case "Post Processing Script":
            criteria.add(Subqueries.propertyIn("resource.id", DetachedCriteria.forClass(GenericRecordMetadata.class)
                .add(Restrictions.eq("key", "securityResourceId"))
                .add(Restrictions.eq("metadataGeneratorName", SecurityMetadataGenerator.class.getName()))
                .add(Subqueries.propertyIn("record", DetachedCriteria.forClass(LatestVersionEntry.class)
                    .add(Restrictions.eq("deleted", Boolean.FALSE))
                    .setProjection(Property.forName("record"))))
                .setProjection(Property.forName("value"))));
            break;
        default:
            break;
        }
        criteria.add(Restrictions.eq("teamSpace", teamSpace));

        criteria.addOrder(Order.asc("resource.name"));
        List<ResourceForTeam> results = criteria.list();
        Collections.sort(results, new ResourceForTeamComparator());
        return results;
    }

    public SecurityResource getResourceById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }

        // Returns null when no resource has this id.
        return getSession().get(SecurityResource.class, id);
    }

    public SecurityResource getResourceByName(SecurityResourceType type, String name) {
        if (type == null) {
            throw new NullPointerException("type");
        }
        if (name == null) {
            throw new NullPointerException("name");
        }

        Criteria criteria = getSession().createCriteria(SecurityResource.class);
        criteria.add(Restrictions.eq("type", type));
        criteria.add(Restrictions.eq("name", name));

        // Capping at one row makes uniqueResult return the first match, or null, instead of
        // throwing when several resources share type and name.
        criteria.setMaxResults(1);
        return (SecurityResource) criteria.uniqueResult();
    }

    /**
     * Matches the name across every resource type.
     */
    public boolean resourceExists(String name) {
        Criteria criteria = getSession().createCriteria(SecurityResource.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.setMaxResults(1);
        return criteria.uniqueResult() != null;
    }

    /**
     * @param resource
     * @return all resource-for-team entries for the given resource in all teams
     */
    public List<ResourceForTeam> getResourceTeamMappings(SecurityResource resource) {
        // Returns the mappings unordered, and an empty list when the resource belongs to no team.
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.add(Restrictions.eq("resource", resource));
        return criteria.list();
    }

    public Map<SecurityResource, List<ResourceForTeam>> getResourceTeamMappings(
            Set<SecurityResource> resources) {
        Map<SecurityResource, List<ResourceForTeam>> result = new HashMap<SecurityResource, List<ResourceForTeam>>();

        // Working on a copy leaves the caller's set untouched; the sublists below are views of
        // this copy.
        List<SecurityResource> handled = new ArrayList<SecurityResource>(resources);
        while (handled.size() > 0) {
            Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
            // Caps each IN list at 500 resources. Example: 1200 resources are queried as batches
            // of 500, 500 and 200, and the loop stops once the remaining view is empty.
            int split = Math.min(HIBERNATE_MAX_LIST_QUERY, handled.size());
            List<SecurityResource> curList = handled.subList(0, split);
            handled = handled.subList(split, handled.size());

            criteria.add(Restrictions.in("resource", curList));

            List<ResourceForTeam> returnVal = criteria.list();
            for (ResourceForTeam rft : returnVal) {
                // Resources without any mapping get no key, so get returns null for them rather
                // than an empty list; an empty input set runs no query and returns an empty map.
                List<ResourceForTeam> teams = result.get(rft.getResource());
                if (teams == null) {
                    teams = new ArrayList<ResourceForTeam>();
                    result.put(rft.getResource(), teams);
                }

                teams.add(rft);
            }
        }

        return result;
    }

    /**
     * Returns a {@link DetachedCriteria} that finds all resources of a particular type that
     * the specified user has a particular action to.
     *
     * @param user the user who should have access
     * @param action the action the user performs (Read, Create, etc.)
     * @param resourceType name of the type of resource (Application,
     *        AgentPool, etc.)
     * @return {@link DetachedCriteria} for the query
     */
    public DetachedCriteria getCriteriaForResourcesUserHasActionTo(SecurityUser user, Action action,
            SecurityResourceType resourceType) {
        // The subqueries below refer to the outer entity by the alias "resourceForTeam", so that
        // alias and those references must change together.
        DetachedCriteria resourceCriteria = DetachedCriteria.forClass(ResourceForTeam.class,
                "resourceForTeam");
        resourceCriteria.createAlias("resourceForTeam.resource", "rtfResource");
        resourceCriteria.add(Restrictions.eq("rtfResource.type", resourceType));
        resourceCriteria.setProjection(Property.forName("rtfResource.id"));

        // A user with all permissions gets only the type restriction, so every resource of the
        // type matches.
        if (!SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
            // The relaxed check applies only to read actions; any other action always gets the
            // full role check, even when the property is set.
            boolean useRelaxedReadCheck = isUseRelaxedReadCheck() && action.isRead();
            boolean useExistsForTeamCriteria = isUseExistsForTeamCriteria();
            
            // One role subquery serves both the user and the group criteria; it stays null when
            // the relaxed check drops role filtering.
            DetachedCriteria roleCriteria = null;
            if (!useRelaxedReadCheck) {
                roleCriteria = DetachedCriteria.forClass(RoleAction.class, "roleAction");
                roleCriteria.add(Restrictions.eq("roleAction.action", action));
                // The both-null branch is needed because SQL equality with null is never true, so
                // mappings without a resource role would otherwise never match.
                roleCriteria.add(Restrictions.or(Restrictions
                        .eqProperty("roleAction.resourceRole", "resourceForTeam.resourceRole"),
                    Restrictions.and(Restrictions.isNull("roleAction.resourceRole"),
                        Restrictions.isNull("resourceForTeam.resourceRole"))));
                roleCriteria.setProjection(Property.forName("role"));
            }

            DetachedCriteria userTeamCriteria = DetachedCriteria.forClass(UserRoleForTeam.class,
                "uft");
            // In "exists" mode this correlates the subquery to the outer row's team space; in "in"
            // mode the outer restriction compares team spaces instead.
            if (useExistsForTeamCriteria) {
                userTeamCriteria.add(
                        Restrictions.eqProperty("uft.teamSpace", "resourceForTeam.teamSpace"));

            }

            if (roleCriteria != null) {
                userTeamCriteria.add(Subqueries.propertyIn("uft.role", roleCriteria));
            }
            userTeamCriteria.add(Restrictions.eq("uft.user", user));
            // The projected team space is what the "in" form compares; in "exists" mode only the
            // presence of a row matters.
            userTeamCriteria.setProjection(Property.forName("teamSpace"));

            DetachedCriteria groupTeamCriteria = DetachedCriteria.forClass(GroupRoleForTeam.class,
                "gft");
            if (useExistsForTeamCriteria) {
                groupTeamCriteria.add(
                        Restrictions.eqProperty("gft.teamSpace", "resourceForTeam.teamSpace"));
            }

            if (roleCriteria != null) {
                groupTeamCriteria.add(Subqueries.propertyIn("gft.role", roleCriteria));
            }
            groupTeamCriteria.createAlias("gft.group", "group");
            groupTeamCriteria.setProjection(Property.forName("teamSpace"));

            // Joining the group's members and restricting them to the user's id keeps only groups
            // that contain this user.
            DetachedCriteria groupMemberCriteria = groupTeamCriteria.createCriteria("group.users");
            groupMemberCriteria.add(Restrictions.idEq(user.getId()));

            // Either path grants access: a qualifying role held directly or through any group in
            // the resource's team space.
            if (useExistsForTeamCriteria) {
                resourceCriteria.add(Restrictions.or(Subqueries.exists(userTeamCriteria),
                        Subqueries.exists(groupTeamCriteria)));
            }
            else {
                resourceCriteria.add(
                        Restrictions.or(
                                Subqueries.propertyIn("resourceForTeam.teamSpace", userTeamCriteria),
                                Subqueries.propertyIn("resourceForTeam.teamSpace",
                                    groupTeamCriteria)));
            }
        }

        return resourceCriteria;
    }

    /**
     * The root must belong to cq, because the predicate's subquery is built from cq and tests
     * cqRoot's resourceId. The flags are derived exactly as in
     * getCriteriaForResourcesUserHasActionTo, so both filters enforce the same rules.
     */
    public Predicate createSecurityPredicate(
            CriteriaBuilder cb,
            CriteriaQuery<?> cq,
            Root<? extends UDSecured> cqRoot,
            SecurityUser user,
            Action action,
            SecurityResourceType resourceType) {
        if (!cq.getRoots().contains(cqRoot)) {
            throw new IllegalArgumentException("root not part of query");
        }

        SecurityPredicateHelper predicateHelper = new SecurityPredicateHelper(
                cb, cq, cqRoot, user, action, resourceType,
                isUseRelaxedReadCheck() && action.isRead(),
                isUseExistsForTeamCriteria(),
                SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId()));
        return predicateHelper.createPredicate();
    }
    
    /**
     * Builds the predicate from the helper's builder, query and root, then hands it to the
     * helper's addWherePredicate.
     */
    public void addSecurityPredicate(
            CriteriaQueryHelper<?,? extends UDSecured> helper,
            SecurityUser user,
            Action action,
            SecurityResourceType resourceType) {

        Predicate predicate = createSecurityPredicate(
                helper.getCriteriaBuilder(),
                helper.getCriteriaQuery(),
                helper.getRoot(),
                user,
                action,
                resourceType);
            
        helper.addWherePredicate(predicate);
    }

    /**
     * Reads the system property only on the first call and returns the cached value afterwards, so
     * later changes to the property have no effect on this instance.
     */
    private boolean isUseRelaxedReadCheck() {
        Boolean flag = useRelaxedReadCheck;
        if (flag == null) {
            // This check is here so we don't read the system property multiple times if it changes.
            // We remember the first value we see and stick to it.
            useRelaxedReadCheck = flag = getUseRelaxedReadCheckSystemProperty();
        }
        return flag;
    }

    /**
     * Same caching as isUseRelaxedReadCheck, applied to the exists-or-in choice.
     */
    private boolean isUseExistsForTeamCriteria() {
        Boolean flag = useExistsForTeamCriteria;
        if (flag == null) {
            // This check is here so we don't read the system property multiple times if it changes.
            // We remember the first value we see and stick to it.
            useExistsForTeamCriteria = flag = getUseExistsForTeamCriteriaSystemProperty();
        }
        return flag;
    }

    private boolean getUseExistsForTeamCriteriaSystemProperty() {
        return getBooleanSystemProperty(USE_EXISTS_FOR_TEAM_CRITERIA_KEY, false);
    }

    private boolean getUseRelaxedReadCheckSystemProperty() {
        return getBooleanSystemProperty(USE_RELAXED_READ_CHECK_KEY, false);
    }

    /**
     * Trims the value before parsing. Example: " TRUE " becomes "TRUE", which parses as true;
     * "yes" parses as false; an unset or blank value returns defaultValue.
     */
    private boolean getBooleanSystemProperty(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        if ((value != null) && !(value = value.trim()).isEmpty()) {
            return Boolean.parseBoolean(value);
        }
        return defaultValue;
    }
}

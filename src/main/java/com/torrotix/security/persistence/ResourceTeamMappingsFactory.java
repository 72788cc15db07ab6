/*
 * Reports which teams hold which resources, and with which resource roles, for a resource type,
 * and decides whether a resource role is still referenced anywhere. Mapping rows are read in
 * pages: each iterator from ResourceTeamMappings asks the private query method for the next batch
 * of at most fetchSize rows ordered by ResourceForTeam id. Each batch resumes after the last id
 * already returned. The in-use check picks a query shape from the type's name and also looks for
 * open tasks and notification entries tied to the role. ResourceRoleFactory calls it to block
 * deleting such a role.
 */
package com.torrotix.security.persistence;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.HBCompatUtil;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.TypedQuery;

import org.hibernate.query.Query;

public class ResourceTeamMappingsFactory extends BaseFactory {

    /**
     * Immutable view of one query row, with fields in select order: team id, team name, role id,
     * role name, resource id, ResourceForTeam id.
     */
    public class ResourceTeamMapping {

        private final String teamId;
        private final String teamName;
        private final String roleId;
        private final String roleName;
        private final String resourceId;
        private final String resourceForTeamId;

        public ResourceTeamMapping(Object[] fields) {
            teamId = fields[0].toString();
            teamName = fields[1].toString();
            // Role columns can be null because the role is left outer joined. The other columns
            // come from inner joins and are converted with toString directly.
            if (fields[2] != null) {
                roleId = fields[2].toString();
            }
            else {
                roleId = null;
            }

            if (fields[3] != null) {
                roleName = fields[3].toString();
            }
            else {
                roleName = null;
            }

            resourceId = fields[4].toString();
            resourceForTeamId = fields[5].toString();
        }

        public String getTeamId() {
            return teamId;
        }

        public String getTeamName() {
            return teamName;
        }

        public String getRoleId() {
            return roleId;
        }

        public String getRoleName() {
            return roleName;
        }

        public String getResourceId() {
            return resourceId;
        }

        public String getResourceForTeamId() {
            return resourceForTeamId;
        }

    }

    /**
     * Iterable that runs no query itself. Each call to iterator starts a new pass from the first
     * mapping of the type.
     */
    public class ResourceTeamMappings implements Iterable<ResourceTeamMapping> {

        private ResourceTeamMappingsFactory factory;
        private SecurityResourceType type;

        public ResourceTeamMappings(ResourceTeamMappingsFactory factory, SecurityResourceType type) {
            this.factory = factory;
            this.type = type;
        }

        /**
         * Keyset pager: it keeps the ids of the last mapping returned and loads the next batch
         * once the current one is used up.
         */
        private class ResourceForTeamMappingIterator implements Iterator<ResourceTeamMapping> {

            private String lastResourceForTeamId;
            private String lastResourceId;
            private List<ResourceTeamMapping> currentBatch;
            private int currentBatchIndex;

            /**
             * A batch is loaded when none exists or the current one is exhausted, and an empty
             * batch ends iteration. Example with fetchSize 100 and 250 mappings: batches of 100,
             * 100 and 50 are read, then one more query returns nothing and hasNext reports false.
             * Calling hasNext again after the end repeats that empty query.
             */
            @Override
            public boolean hasNext() {
                if (currentBatch == null || currentBatchIndex >= currentBatch.size()) {
                    currentBatch = factory.getResourceTeamMappingsBySecurityType(type, lastResourceForTeamId, lastResourceId);
                    currentBatchIndex = 0;
                }
                return currentBatchIndex < currentBatch.size();
            }

            /**
             * Records the returned mapping's ids before advancing, so the next fetch starts
             * strictly after this mapping.
             */
            @Override
            public ResourceTeamMapping next() {
                if (hasNext()) {
                    ResourceTeamMapping currentMapping = currentBatch.get(currentBatchIndex);
                    lastResourceForTeamId = currentMapping.getResourceForTeamId();
                    lastResourceId = currentMapping.getResourceId();
                    currentBatchIndex++;
                    return currentMapping;
                }

                throw new NoSuchElementException();
            }

        }

        @Override
        public Iterator<ResourceTeamMapping> iterator() {
            return new ResourceForTeamMappingIterator();
        }

    }

    /**
     * Page size used until setFetchSize is called.
     */
    private static final int DEFAULT_FETCH_SIZE = 100;
    /**
     * Read each time a batch is fetched, so a change also applies to the next page of iterators
     * already in progress.
     */
    private int fetchSize = DEFAULT_FETCH_SIZE;
    private final ResourceTypeFactory resourceTypeFactory;

    public ResourceTeamMappingsFactory(ResourceTypeFactory resourceTypeFactory) {
        this.resourceTypeFactory = resourceTypeFactory;
        Objects.requireNonNull(resourceTypeFactory);
    }

    /**
     * Fetch the mappings for the given type.
     * This returns an iterable object of type {@link com.torrotix.security.persistence.ResourceTeamMappingsFactory.ResourceTeamMappings ResourceTeamMappings}.
     */
    public ResourceTeamMappings getResourceTeamMappingsBySecurityType(SecurityResourceType type) {
        // Nothing is queried until the returned object is iterated.
        return new ResourceTeamMappings(this, type);
    }

    /**
     * Sets the number of results to return from the database per fetch.
     * By default this is set to 100 results per fetch.
     *
     * @param fetchSize the number of results per fetch
     */
    public void setFetchSize(int fetchSize) {
        // No range check is made here; the value goes straight to setMaxResults on each fetch.
        this.fetchSize = fetchSize;
    }

    /**
     * Returns a list of ResourceForTeamMappings associated with the type given.
     *
     * @param type the type to fetch the resources of
     * @param lastResourceForTeamId the ResourceForTeam id of the last element of the previous query.
     * @param lastResourceId the Resource id of the last element of the previous query.
     * @return a List of ResourceForTeamMappings or an empty List.
     */
    private List<ResourceTeamMapping> getResourceTeamMappingsBySecurityType(SecurityResourceType type,
            String lastResourceForTeamId, String lastResourceId) {

        // The order of the selected columns must match the indexes read by the ResourceTeamMapping
        // constructor.
        String hqlQuery = "select team.id, team.name, rol.id, rol.name, res.id,rft.id "
            + "from ResourceForTeam rft inner join rft.teamSpace as team "
            + "inner join rft.resource as res "
            + "left outer join rft.resourceRole as rol "
            + "where res.type = :resType ";

        // On the first page both ids are null and no lower bound is added; later pages resume
        // after the last ResourceForTeam id.
        if (lastResourceId != null) {
            hqlQuery += "and rft.id > :lastResourceForTeamId ";
        }
        // Ordering by rft.id ascending makes the greater-than bound a valid resume point, so no
        // row is skipped or repeated between pages.
        hqlQuery += "order by rft.id asc";

        Query<Object[]> query = getSession().createQuery(hqlQuery, Object[].class);
        query.setParameter("resType", type);
        if (lastResourceForTeamId != null) {
            query.setParameter("lastResourceForTeamId", lastResourceForTeamId);
        }
        query.setMaxResults(fetchSize);

        Stream<Object[]> fieldStream = query
            .list()
            .stream();
        Stream<ResourceTeamMapping> mappingStream =
                fieldStream.map(fields -> new ResourceTeamMapping(fields));
        return mappingStream.collect(Collectors.toList());
    }

    /**
     * True when any of three existence queries finds a row: a team mapping that uses the role, an
     * open task mapped to the role id, or a notification entry with the role id.
     */
    public boolean hasActiveResourceTeamMappingsBySecurityResourceRole(SecurityResourceRole role) {
        String queryString = "";
        String taskQueryString;
        String notificationEntryQueryString;
        // The shape of the mapping query depends on how the type's entities are stored, chosen
        // here by the resource type's name; resourceTypeFactory supplies the entity name placed in
        // the query.
        switch (role.getResourceType().getName()) {
        case "Agent":
        case "Agent Pool":
        case "Application":
        case "Component":
        case "Environment":
        case "Resource":
        case "Resource Template":
        case "Cloud Connection":
            // Entity types with a ghostedDate: only mappings on entities whose ghostedDate is 0
            // count as active use.
            queryString =
                "select 1 from Dummy where exists ( " +
                    "select a.id " +
                    " from " + resourceTypeFactory.getHibernateNameForType(role.getResourceType()) + " a " +
                    "   join ResourceForTeam rft on rft.resource=a.resourceId " +
                    " where " +
                    "   a.ghostedDate = 0 AND " +
                    "   rft.resourceRole = :resRole )";

            break;
        case "Agent Relay":
        case "Agent Configuration Template":
        case "Webhook Template":
        case "Secret Store":
        case "Vault AppRole":
            // These types are queried without a ghosted filter, so any mapping on such an entity
            // counts.
            queryString =
                "select 1 from Dummy where exists (  " +
                    "select a.id " +
                    " from " + resourceTypeFactory.getHibernateNameForType(role.getResourceType()) + " a " +
                    "   join ResourceForTeam rft on rft.resource=a.resourceId " +
                    " where " +
                    "   rft.resourceRole = :resRole )";
            break;
        case "Application Template":
        case "Component Template":
        case "Environment Template":
        case "Process":
        case "External Approval":
        case "Post Processing Script":
            // Versioned types: live records are LatestVersionEntry rows not marked deleted, linked
            // to ResourceForTeam through their securityResourceId metadata value.
            queryString = "select 1 from Dummy where exists (  " +
                "select lve.id " +
                " from     LatestVersionEntry lve " +
                " join     GenericRecordMetadata md on lve.record = md.record " +
                " join     ResourceForTeam rft on rft.resource = md.value " +
                " where     lve.deleted = 'N'" +
                "     and md.key = 'securityResourceId'" +
                "     and md.metadataGeneratorName = 'com.torrotix.ds.persistence.versioned.metadata.SecurityMetadataGenerator'" +
                "     and rft.resourceRole = :resRole )";
            break;
        // A type name outside these lists fails the whole check instead of reporting the role as
        // unused.
        default:
            throw new TranslatableException("Failed deleting resource - Invalid resource type: ",
                                            role.getResourceType());
        }
        TypedQuery<Integer> query = getSession().createQuery(queryString, Integer.class);
        query.setParameter("resRole", role);


        // Tasks reference the role by id rather than by entity, so role.getId() is bound here, and
        // only tasks with status OPEN count.
        taskQueryString = "select 1 from Dummy where exists (  " +
                "select trrm.id " +
                " from TaskResourceRoleMapping trrm " +
                "   join trrm.task t " +
                " where t.status = 'OPEN' " +
                "   AND trrm.resourceRoleId = :resRoleId)";

        Query<?> taskQuery = getSession().createQuery(taskQueryString);
        taskQuery.setParameter("resRoleId", role.getId());

        // Any notification entry naming the role id counts, whatever its state.
        notificationEntryQueryString = "select 1 from Dummy where exists (  " +
            "select n.id " +
            " from NotificationEntry n " +
            " where n.resourceRoleId = :resRoleId )";

        Query<?> notificationQuery = getSession().createQuery(notificationEntryQueryString);
        notificationQuery.setParameter("resRoleId", role.getId());

        // Each query is select 1 over exists, giving one row or none, so non-null means found. The
        // || evaluation runs the task query and then the notification query only when the earlier
        // queries found nothing.
        return HBCompatUtil.uniqueResult(query) != null || HBCompatUtil.uniqueResult((TypedQuery) taskQuery) != null || HBCompatUtil.uniqueResult((TypedQuery) notificationQuery) != null;
    }
}

/*
 * Streams every pairing of a group role for a team with one of that group's users, as
 * UserGroupTeamMapping rows. Rows are loaded lazily in batches of fetchSize using keyset
 * pagination. getUserGroupTeamMappings() returns an Iterable whose iterators call the private
 * query method with the last (grt.id, usr.id) pair they returned. Each call runs an HQL join of
 * GroupRoleForTeam with its group, the group's users, the team space and the role, then wraps each
 * row. fetchSize is factory state that every batch query reads.
 */
package com.torrotix.security.persistence;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.query.Query;

public class UserGroupTeamMappingsFactory extends BaseFactory {

    private static final int DEFAULT_FETCH_SIZE = 100;

    /**
     * Maximum number of rows per batch query; setFetchSize changes it for all later queries,
     * including those of iterators already in progress.
     */
    private int fetchSize = DEFAULT_FETCH_SIZE;

    public class UserGroupTeamMapping {
        private final String teamId;

        private final String teamName;

        private final String roleId;

        private final String roleName;

        private final String userId;

        private final String userName;

        private final String email;

        private final String groupId;

        private final String groupName;

        private final String groupRoleForTeamId;

        /**
         * Unpacks one row in the select's column order: team id and name, role id and name, user
         * id, name and email, group id and name, then the GroupRoleForTeam id. Only email may be
         * null; a null in any other column makes toString throw NullPointerException.
         */
        public UserGroupTeamMapping(Object[] fields) {
            this.teamId = fields[0].toString();
            this.teamName = fields[1].toString();
            this.roleId = fields[2].toString();
            this.roleName = fields[3].toString();
            this.userId = fields[4].toString();
            this.userName = fields[5].toString();
            if (fields[6] != null) {
                this.email = fields[6].toString();
            }
            else {
                this.email = null;
            }
            this.groupId = fields[7].toString();
            this.groupName = fields[8].toString();
            this.groupRoleForTeamId = fields[9].toString();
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

        public String getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getEmail() {
            return email;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getGroupRoleForTeamId() {
            return groupRoleForTeamId;
        }
    }

    public class UserGroupTeamMappings implements Iterable<UserGroupTeamMapping> {

        private UserGroupTeamMappingsFactory factory;

        public UserGroupTeamMappings(UserGroupTeamMappingsFactory factory) {
            this.factory = factory;
        }

        /**
         * Each iterator keeps its own cursor and batch, so every iterator() call starts again from
         * the first row. The cursor is the pair from the last element next() returned, which is
         * the batch's last row by the time hasNext loads another.
         */
        private class UserGroupTeamMappingIterator implements Iterator<UserGroupTeamMapping> {

            private String lastGroupRoleForTeamId;

            private String lastUserId;

            private List<UserGroupTeamMapping> currentBatch;

            private int currentBatchIndex;

            @Override
            public boolean hasNext() {
                // A new batch is loaded only once the current one is used up, and an empty batch
                // means no rows remain after the cursor. For example, with fetchSize 100 and 250
                // rows the loads return 100, 100, 50 and then 0.
                if (currentBatch == null || currentBatchIndex >= currentBatch.size()) {
                    currentBatch = factory.getUserGroupTeamMappings(lastGroupRoleForTeamId, lastUserId);
                    currentBatchIndex = 0;
                }

                return currentBatchIndex < currentBatch.size();
            }

            @Override
            public UserGroupTeamMapping next() {
                if (hasNext()) {
                    UserGroupTeamMapping currentMapping = currentBatch.get(currentBatchIndex);
                    // The cursor is updated before advancing so that the next query starts
                    // strictly after this row.
                    lastGroupRoleForTeamId = currentMapping.getGroupRoleForTeamId();
                    lastUserId = currentMapping.getUserId();

                    currentBatchIndex++;

                    return currentMapping;
                }

                throw new NoSuchElementException();
            }

        }

        @Override
        public Iterator<UserGroupTeamMapping> iterator() {
            return new UserGroupTeamMappingIterator();
        }

    }

    public UserGroupTeamMappings getUserGroupTeamMappings() {
        return new UserGroupTeamMappings(this);
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    private List<UserGroupTeamMapping> getUserGroupTeamMappings(String lastGroupRoleForTeamId, String lastUserId) {
        String hqlQuery = "select team.id, team.name, rol.id, rol.name, usr.id, usr.name, usr.email, grp.id, grp.name, grt.id "
                + "from GroupRoleForTeam grt "
                + "inner join grt.group as grp "
                + "inner join grp.users as usr "
                + "inner join grt.teamSpace as team "
                + "inner join grt.role as rol";

        // Continue after the last (grt.id, usr.id) pair, following the sort order
        if (lastGroupRoleForTeamId != null && lastUserId != null) {
            // grt.id alone is not unique per row, because one GroupRoleForTeam joins to every user
            // of its group. The usr.id tie-break resumes inside a group whose users were split
            // across batches. next() sets both values together, so both are null only on the first
            // load.
            hqlQuery += " where ((grt.id > :lastGroupRoleForTeamId)"
                    + " or (grt.id = :lastGroupRoleForTeamId and usr.id > :lastUserId))";
        }

        // The where clause skips exactly the rows already returned only if results come back in
        // this same (grt.id, usr.id) order.
        hqlQuery += " order by grt.id, usr.id asc";

        Query<Object[]> query = getSession().createQuery(hqlQuery, Object[].class);
        // Parameters are bound only when the where clause declares them, because Hibernate rejects
        // binding a name the query does not contain.
        if (lastGroupRoleForTeamId != null && lastUserId != null) {
            query.setParameter("lastGroupRoleForTeamId", lastGroupRoleForTeamId);
            query.setParameter("lastUserId", lastUserId);
        }
        query.setMaxResults(fetchSize);

        Stream<Object[]> fieldStream = query.list().stream();
        Stream<UserGroupTeamMapping> mappingStream = fieldStream.map(fields -> {
            return new UserGroupTeamMapping(fields);
        });
        return mappingStream.collect(Collectors.toList());
    }
}

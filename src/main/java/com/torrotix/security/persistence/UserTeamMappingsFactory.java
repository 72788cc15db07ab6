/*
 * Streams every UserRoleForTeam assignment as a UserTeamMapping with its team, role and user
 * details. Rows are loaded lazily in batches of fetchSize using keyset pagination on urt.id.
 * getUserTeamMappings() returns an Iterable whose iterators call the private query method with the
 * id of the last row they returned. Each call joins UserRoleForTeam with its user, team space and
 * role. fetchSize is factory state that every batch query reads.
 */
package com.torrotix.security.persistence;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.query.Query;

public class UserTeamMappingsFactory extends BaseFactory {

    private static final int DEFAULT_FETCH_SIZE = 100;

    /**
     * Maximum number of rows per batch query; setFetchSize changes it for later queries, including
     * those of iterators already running.
     */
    private int fetchSize = DEFAULT_FETCH_SIZE;

    public class UserTeamMapping {
        private final String teamId;

        private final String teamName;

        private final String roleId;

        private final String roleName;

        private final String userId;

        private final String userName;

        private final String email;

        private final String userRoleForTeamId;

        /**
         * Columns follow the select order, ending with the UserRoleForTeam id. Only email may be
         * null; a null in any other column throws NullPointerException.
         */
        public UserTeamMapping(Object[] fields) {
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
            this.userRoleForTeamId = fields[7].toString();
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

        public String getUserRoleForTeamId() {
            return userRoleForTeamId;
        }
    }

    public class UserTeamMappings implements Iterable<UserTeamMapping> {

        private UserTeamMappingsFactory factory;

        public UserTeamMappings(UserTeamMappingsFactory factory) {
            this.factory = factory;
        }

        /**
         * Each iterator() call gets fresh state and starts from the first row. The cursor is the
         * id of the last element next() returned.
         */
        private class UserTeamMappingIterator implements Iterator<UserTeamMapping> {

            private String lastUserRoleForTeamId;

            private List<UserTeamMapping> currentBatch;

            private int currentBatchIndex;

            @Override
            public boolean hasNext() {
                // A new batch is fetched only once the current one is used up. An empty result
                // marks the end; for example, with fetchSize 100 and 150 rows the loads return
                // 100, 50 and then 0.
                if (currentBatch == null || currentBatchIndex >= currentBatch.size()) {
                    currentBatch = factory.getUserTeamMappings(lastUserRoleForTeamId);
                    currentBatchIndex = 0;
                }

                return currentBatchIndex < currentBatch.size();
            }

            @Override
            public UserTeamMapping next() {
                if (hasNext()) {
                    UserTeamMapping currentMapping = currentBatch.get(currentBatchIndex);
                    // The cursor is recorded before advancing so that the next batch starts
                    // strictly after this row.
                    lastUserRoleForTeamId = currentMapping.getUserRoleForTeamId();

                    currentBatchIndex++;

                    return currentMapping;
                }

                throw new NoSuchElementException();
            }

        }

        @Override
        public Iterator<UserTeamMapping> iterator() {
            return new UserTeamMappingIterator();
        }

    }

    public UserTeamMappings getUserTeamMappings() {
        return new UserTeamMappings(this);
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    private List<UserTeamMapping> getUserTeamMappings(String lastUserRoleForTeamId) {
        String hqlQuery = "select team.id, team.name, rol.id, rol.name, usr.id, usr.name, usr.email, urt.id from UserRoleForTeam urt inner join urt.user as usr inner join urt.teamSpace as team inner join urt.role as rol";

        // urt.id is unique per row, so it alone serves as the cursor. The first load has no cursor
        // and therefore no where clause.
        if (lastUserRoleForTeamId != null) {
            hqlQuery += " where (urt.id > :lastUserRoleForTeamId)";
        }

        // The greater-than cursor skips exactly the rows already returned only while results are
        // sorted by urt.id.
        hqlQuery += " order by urt.id asc";

        Query<Object[]> query = getSession().createQuery(hqlQuery, Object[].class);
        // The parameter is bound only when the where clause declares it.
        if (lastUserRoleForTeamId != null) {
            query.setParameter("lastUserRoleForTeamId", lastUserRoleForTeamId);
        }
        query.setMaxResults(fetchSize);

        Stream<Object[]> fieldStream = query.list().stream();
        Stream<UserTeamMapping> mappingStream = fieldStream.map(fields -> {
            return new UserTeamMapping(fields);
        });
        return mappingStream.collect(Collectors.toList());
    }
}

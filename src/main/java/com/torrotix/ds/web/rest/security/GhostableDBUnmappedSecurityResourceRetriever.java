/*
 * DBUnmappedSecurityResourceRetriever for object tables whose rows are soft-deleted by setting
 * ghosted_date: only rows that are not ghosted (ghosted_date = 0) are listed.
 */
package com.torrotix.ds.web.rest.security;

public class GhostableDBUnmappedSecurityResourceRetriever extends DBUnmappedSecurityResourceRetriever {

    public GhostableDBUnmappedSecurityResourceRetriever(String tableName) {
        super(tableName);
    }

    GhostableDBUnmappedSecurityResourceRetriever(String tableName, String secResourceIdColumnName) {
        super(tableName, secResourceIdColumnName);
    }

    @Override
    protected String getUnmappedResourcesQuery(boolean roleNotNull, String nameSearchFilter) {
        // The outer query ends with the not-exists subquery or the name filter, both plain
        // conditions of its where clause, so one more condition can follow.
        return super.getUnmappedResourcesQuery(roleNotNull, nameSearchFilter)
                + GhostableDBMappedSecurityResourceRetriever.NOT_GHOSTED;
    }
}

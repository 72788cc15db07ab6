/*
 * DBMappedSecurityResourceRetriever for object tables whose rows are soft-deleted by setting
 * ghosted_date: only rows that are not ghosted (ghosted_date = 0) count.
 */
package com.torrotix.ds.web.rest.security;

public class GhostableDBMappedSecurityResourceRetriever extends DBMappedSecurityResourceRetriever {

    static final String NOT_GHOSTED = " and obj.ghosted_date = 0 ";

    public GhostableDBMappedSecurityResourceRetriever(String tableName) {
        super(tableName);
    }

    GhostableDBMappedSecurityResourceRetriever(String tableName, String secResourceIdColumnName) {
        super(tableName, secResourceIdColumnName);
    }

    @Override
    protected String getMappedResourcesQuery() {
        return super.getMappedResourcesQuery() + NOT_GHOSTED;
    }
}

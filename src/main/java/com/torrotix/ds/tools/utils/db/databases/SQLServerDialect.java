/*
 * Limits rows by inserting a top clause right after the first select keyword of the query.
 */
package com.torrotix.ds.tools.utils.db.databases;

import com.torrotix.ds.tools.utils.db.SQLDialect;

public class SQLServerDialect extends SQLDialect {
    public static final int TYPE_SS_SCROLL_STATIC = 1004;
    public static final int TYPE_SS_SCROLL_KEYSET = 1005;
    public static final int TYPE_SS_SCROLL_DYNAMIC = 1006;

    public static final int TYPE_SS_DIRECT_FORWARD_ONLY = 2003;
    public static final int TYPE_SS_SERVER_CURSOR_FORWARD_ONLY = 2004;

    public static final int CONCUR_SS_OPTIMISTIC_CC = 1008;
    public static final int CONCUR_SS_SCROLL_LOCKS = 1009;
    public static final int CONCUR_SS_OPTIMISTIC_CCVAL = 1010;


    @Override
    public boolean isSQLServer() {
        return true;
    }


    @Override
    public String paginate(String sql, int pageSize) {
        // force result size in constructed query
        String select = "select";
        // The search is case-sensitive and stops at the first occurrence of the text select.
        int i = sql.indexOf(select);
        if (i == -1) {
            // A query with no lowercase select cannot be rewritten and is rejected.
            throw new RuntimeException("cannot find pagination insertion point");
        }
        // For example, "select id from t" with 10 gives a split of 6 and the result "select top 10
        // id from t".
        int split = i + select.length();
        StringBuilder sb = new StringBuilder();
        sb.append(sql.substring(0, split));
        sb.append(" top " + pageSize);
        sb.append(sql.substring(split));
        return sb.toString();
    }

    @Override
    public boolean isPrimaryKeyRequiredForUpdatableRowSet() {
        return false;
    }
}

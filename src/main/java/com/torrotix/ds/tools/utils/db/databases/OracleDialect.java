/*
 * Wraps the query as a subselect filtered on rownum, so "select a from t" with 5 becomes "select *
 * from (select a from t) where rownum <= 5".
 */
package com.torrotix.ds.tools.utils.db.databases;

import com.torrotix.ds.tools.utils.db.SQLDialect;

public class OracleDialect extends SQLDialect {
    @Override
    public boolean isOracle() {
        return true;
    }


    @Override
    public String paginate(String sql, int pageSize) {
        return "select * from (" + sql + ") where rownum <= " + pageSize;
    }

    @Override
    public boolean isPrimaryKeyRequiredForUpdatableRowSet() {
        return false;
    }
}

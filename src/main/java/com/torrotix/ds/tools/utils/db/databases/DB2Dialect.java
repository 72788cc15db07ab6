/*
 * Limits rows by appending a fetch first clause; for example, "select a from t" with 5 becomes
 * "select a from t fetch first 5 rows only".
 */
package com.torrotix.ds.tools.utils.db.databases;

import com.torrotix.ds.tools.utils.db.SQLDialect;

public class DB2Dialect extends SQLDialect {
    @Override
    public boolean isDB2() {
        return true;
    }


    @Override
    public String paginate(String sql, int pageSize) {
        return sql + " fetch first " + pageSize + " rows only";
    }

    @Override
    public boolean isPrimaryKeyRequiredForUpdatableRowSet() {
        return false;
    }
}

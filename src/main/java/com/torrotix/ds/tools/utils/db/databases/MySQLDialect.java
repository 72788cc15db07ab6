/*
 * Limits rows with a trailing limit clause, and reports that an updatable row set needs a primary
 * key.
 */
package com.torrotix.ds.tools.utils.db.databases;

import com.torrotix.ds.tools.utils.db.SQLDialect;

public class MySQLDialect extends SQLDialect {
    @Override
    public boolean isMySQL() {
        return true;
    }


    @Override
    public String paginate(String sql, int pageSize) {
        return sql + " limit " + pageSize;
    }

    @Override
    public boolean isPrimaryKeyRequiredForUpdatableRowSet() {
        return true;
    }
}

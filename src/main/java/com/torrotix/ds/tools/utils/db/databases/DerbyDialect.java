/*
 * Reuses the DB2 pagination and flag, but reports itself as Derby, not DB2.
 */
package com.torrotix.ds.tools.utils.db.databases;

public class DerbyDialect extends DB2Dialect {
    @Override
    public boolean isDerby() {
        return true;
    }

    @Override
    public boolean isDB2() {
        return false;
    }
}

/*
 * Maps the database product name reported by JDBC metadata to one dialect subclass. That subclass
 * supplies a row-limiting rewrite of a query and one updatable-row-set flag. Every is* check
 * answers false here, and each subclass overrides only its own.
 */
package com.torrotix.ds.tools.utils.db;

import com.torrotix.ds.tools.utils.db.databases.DB2Dialect;
import com.torrotix.ds.tools.utils.db.databases.DerbyDialect;
import com.torrotix.ds.tools.utils.db.databases.MySQLDialect;
import com.torrotix.ds.tools.utils.db.databases.OracleDialect;
import com.torrotix.ds.tools.utils.db.databases.SQLServerDialect;

public abstract class SQLDialect {
    /**
     * Names are matched exactly or by prefix, case-sensitively; any unlisted name raises a
     * RuntimeException instead of falling back to a default dialect.
     */
    static SQLDialect getInstance(DatabaseInfo info) {
        String db = info.getDatabaseProductName();
        if (db.equals("Oracle")) {
            return new OracleDialect();
        } else if (db.equals("MySQL") || db.equals("MariaDB")) {
            return new MySQLDialect();
        } else if (db.startsWith("Microsoft SQL Server")) {
            return new SQLServerDialect();
        } else if (db.equals("Apache Derby")) {
            return new DerbyDialect();
        } else if (db.startsWith("DB2/")) {
            return new DB2Dialect();
        } else {
            throw new RuntimeException("unsupported or unrecognized database: name=" + db);
        }
    }


    public boolean isSQLServer() {
        return false;
    }

    public boolean isOracle() {
        return false;
    }

    public boolean isMySQL() {
        return false;
    }

    public boolean isDerby() {
        return false;
    }

    public boolean isDB2() {
        return false;
    }


    /**
     * Returns sql changed so that at most pageSize rows come back.
     */
    public abstract String paginate(String sql, int pageSize);

    public abstract boolean isPrimaryKeyRequiredForUpdatableRowSet();
}

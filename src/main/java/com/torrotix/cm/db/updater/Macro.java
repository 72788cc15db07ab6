package com.torrotix.cm.db.updater;

import java.sql.SQLException;

/**
 * Rewrites database-neutral constructs in a SQL statement into the form the connected database
 * understands, before the statement runs.
 */
public interface Macro {

    /**
     * @param sql the statement, not <code>null</code>
     * @return the statement with this macro's constructs expanded; unchanged if it holds none
     * @throws SQLException if the database could not be asked what it needs
     */
    String expand(String sql) throws SQLException;
}

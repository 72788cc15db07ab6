/*
 * Supplies ConnectionWrapper instances; ConnectionTracker implements it and also draws from one.
 */
package com.torrotix.ds.tools.keyrotate;

import java.sql.SQLException;

public interface ConnectionSource {
    ConnectionWrapper get() throws SQLException;
}

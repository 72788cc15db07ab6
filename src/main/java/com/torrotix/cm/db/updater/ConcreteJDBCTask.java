package com.torrotix.cm.db.updater;

import java.sql.Connection;

import org.apache.tools.ant.taskdefs.JDBCTask;

/**
 * Ant JDBC task that exposes its connection so that connections can be
 * created with specified user credentials.
 */
public class ConcreteJDBCTask extends JDBCTask {
    
    /**
     * Widens JDBCTask's protected getConnection() to public so that a provider outside the task
     * hierarchy can open connections.
     */
    public Connection createConnection() {
        return super.getConnection();
    }
}

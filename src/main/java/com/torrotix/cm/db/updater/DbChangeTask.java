package com.torrotix.cm.db.updater;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.JDBCTask;
import org.apache.tools.ant.types.FileSet;

/**
 * The DbChangeTask abstract class allows various classes to stitch into the
 * same process.
 * 
 * The <b>execute</b> method is to be implemented by a subclass to perform any
 * work that the plugin is intended to perform.
 * 
 * The <b>currentVersionSql</b> is used to determine the current version of a 
 * release in the database that is being updated.  
 * If no version information is found then 0 is reported. 
 * 
 * The <b>updateVersionSql</b> is used to update the version
 * of the release that the database shows as the current version.
 * 
 * The <b>deleteVersionSql</b> is used to erase any version of the release that may exist.
 */
public abstract class DbChangeTask extends JDBCTask { 
    
    private File file;
    private FileSet fileset;
    private String currentVersionSql;
    private String deleteVersionSql;
    private String updateVersionSql;
    private String connectionInitSql;
    /**
     * Mirrors the value given to super.setDriver so that getDriverClassName can return it.
     */
    private String driver;

    /**
     * Gets the SQL script to run to initialize the connection
     * @return the SQL
     */
    public String getConnectionInitSql() {
        return connectionInitSql;
    }

    /**
     * Sets the SQL script to run to initialize the connection
     * @param sql the SQL to set
     */
    public void setConnectionInitSql(String sql) {
        this.connectionInitSql = sql;
    }
   
    @Override
    protected Connection getConnection() throws BuildException {
        Connection conn = super.getConnection();
        // The init SQL runs on every connection returned by this method. A null init SQL means no
        // extra statement is run.
        if (conn != null && connectionInitSql != null) {
            try (PreparedStatement stmt = conn.prepareStatement(connectionInitSql)) {
                stmt.execute();
            }
            catch (SQLException e) {
                // A failing init statement fails the build instead of returning an uninitialised
                // connection.
                throw new BuildException("Could not execute connection init sql", e);
            }
        }
        return conn;
    }
    
    /**
     * @return the class name of the JDBC driver being used.
     */
    public String getDriverClassName() {
        return driver;
    }

    /**
     * Sets the JDBC driver to use.
     */
    @Override
    public void setDriver(String driver) {
        // Both are set: the superclass uses the driver to connect, and AntConnectionProvider
        // copies it into library connections.
        super.setDriver(driver);
        this.driver = driver;
    }
    
    /**
     * Gets the SQL to run to get the current version of the db
     * @return the currentVersionSql
     */
    public String getCurrentVersionSql() {
        return currentVersionSql;
    }

    /**
     * Sets the SQL to run to get the current version of the db
     * @param currentVersionSql the currentVersionSql to set
     */
    public void setCurrentVersionSql(String currentVersionSql) {
        this.currentVersionSql = currentVersionSql;
    }

    /**
     * Gets the SQL to run to update the version of the db
     * @return the updateVersionSql
     */
    public String getUpdateVersionSql() {
        return updateVersionSql;
    }

    /**
     * Sets the SQL to run to update the version of the db
     * @param updateVersionSql the updateVersionSql to set
     */
    public void setUpdateVersionSql(String updateVersionSql) {
        this.updateVersionSql = updateVersionSql;
    }

    /**
     * Gets the SQL to run to delete the version of the db
     * @return the deleteVersionSql
     */
    public String getDeleteVersionSql() {
        return deleteVersionSql;
    }

    /**
     * Sets the SQL to run to delete the version of the db
     * @param deleteVersionSql the deleteVersionSql to set
     */
    public void setDeleteVersionSql(String deleteVersionSql) {
        this.deleteVersionSql = deleteVersionSql;
    }
    
    /**
     * Gets the change file that should be run
     * @return the change
     */
    public File getFile() {
        return file;
    }

    /**
     * Sets the change file to run
     * @param file
     */
    public void setFile(File file) {
        this.file = file;
    }   
    
    /**
     * Gets the file set of files to check
     * @return the file set
     */
    public FileSet getFileSet() {
        return fileset;
    }
    
    /**
     * Adds a file set of files to the list of files to check
     * @param fileset the file set
     */
    public void addFileSet(FileSet fileset) {
        // Each call replaces the stored file set, so only the last one added is kept.
        this.fileset = fileset;
    }
    
    /**
     * Performs the work of the task; implemented by subclasses.
     */
    public abstract void execute();

    /*
     * Gets the current version of the database.
     * @param conn requires a valid {@link Connection}.
     * @return the current version of the database using the <code>currentVersionSql</code>.
     * @throws SQLException if using the SQL to obtain the current version throws an error.
     */
    protected int getCurrentVersion(Connection conn) throws SQLException {
        // Only the first column of the first row is read. An empty result gives 0.
        int result = 0;

        try (
            PreparedStatement stmt = conn.prepareStatement(currentVersionSql);
            ResultSet rs = stmt.executeQuery();
        ) {
            if (rs.next()) {
                result = rs.getInt(1);
            }
        }
        
        return result;
    }
    
    /*
     * Sets the current version of the database.
     * @param connProvider provides a valid {@link Connection}.
     * @param version the version to record.
     * @throws SQLException if using the SQL to set the current version throws an error.
     */
    protected void setCurrentVersion(ConnectionProvider connProvider, int version)
    throws SQLException {
        Connection conn = connProvider.getConnection();
        // The delete is optional in this overload. The update SQL must take the version as its
        // only parameter.
        if (deleteVersionSql != null) {
            // Delete all the old versions if it is specified
            try (PreparedStatement stmt = conn.prepareStatement(deleteVersionSql)) {
                stmt.executeUpdate();
            }
        }
        try (PreparedStatement stmt2 = conn.prepareStatement(updateVersionSql)) {
            stmt2.setInt(1, version);
            stmt2.executeUpdate();
        }
        // This commit covers all pending work on the connection, not just the version row.
        conn.commit();
    }
    
    /*
     * Gets the current version of a release.
     * @param conn requires a valid {@link Connection}.
     * @param release the name of the release. A value of <code>null</code>
     * is acceptable.
     * @return the current version of the release using the <code>currentVersionSql</code>,
     * or 0 if it could not be determined; SQL errors are logged.
     */
    protected int getCurrentVersion(Connection conn, String release) throws SQLException {
        // Unlike the overload above, SQL errors are logged and swallowed here. Callers then see 0,
        // as if the release had never been versioned.
        int result = 0;

        try (
            PreparedStatement stmt = conn.prepareStatement(currentVersionSql);
        ) {
            // currentVersionSql must take the release as its first parameter. A null release is
            // bound as given.
            stmt.setString(1, release);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    result = rs.getInt(1);
                }
            }
        }
        catch (SQLException e) {
            log("Unable to determine version for " + release);
        }
        
        return result;
    }
    
    /*
     * Sets the current version of a release.
     * @param connProvider provides a valid {@link Connection}.
     * @param release the name of the release.
     * @param version the version of the release.
     * @throws SQLException if using the SQL to set the current version throws an error.
     */
    protected void setCurrentVersion(ConnectionProvider connProvider, String release, int version)
    throws SQLException {
        Connection conn = connProvider.getConnection();
        // Here deleteVersionSql is always prepared, so it must be set. Both statements take the
        // release as parameter 1, and the update takes the version as parameter 2.
        try (
            PreparedStatement stmt = conn.prepareStatement(deleteVersionSql);
            PreparedStatement stmt2 = conn.prepareStatement(updateVersionSql);
        ) {
            stmt.setString(1, release);
            stmt.executeUpdate();
            stmt2.setString(1, release);
            stmt2.setInt(2, version);
            stmt2.executeUpdate();
            // The delete and update are committed together, along with anything else pending on
            // the connection.
            conn.commit();
        }
    }
    
    /**
     * Gets a list of macros that can be used in conjunction with the execution
     * of change sets.
     * @param connection requires a valid {@link Connection}.
     * @return a list of applicable macros. Never <code>null</code>.
     */
    protected List<Macro> getMacros(Connection connection) {
        // A new list is built on every call. It always holds the MySQLCharOfMacro bound to the
        // given connection.
        List<Macro> macros = new ArrayList<Macro>();
        macros.add(new MySQLCharOfMacro(connection));
        return macros;
    }
}

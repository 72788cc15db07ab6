/*
 * Base of the Java steps that the database updater runs from a change set's <java class> action.
 * The updater builds the task with its no-argument constructor, hands it the open connection, the
 * task's properties, the base directory and the property resolver through the public setters
 * (found by reflection), then calls run(). The updater owns the connection and its transaction.
 */
package com.torrotix.ds.upgrade;

import com.torrotix.cm.db.updater.properties.PropertyResolver;

import java.io.File;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Map;

public abstract class AbstractUpgradeTask {

    protected Connection connection;

    protected Map<String, Object> properties = new Hashtable<String, Object>();

    protected File baseDir;

    protected PropertyResolver propertyResolver;

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    @SuppressWarnings("unchecked")
    public void setProperties(Map properties) {
        this.properties = properties == null ? new Hashtable<String, Object>() : (Map<String, Object>) properties;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
    }

    public File getBaseDir() {
        return baseDir;
    }

    public void setPropertyResolver(PropertyResolver propertyResolver) {
        this.propertyResolver = propertyResolver;
    }

    public PropertyResolver getPropertyResolver() {
        return propertyResolver;
    }

    /**
     * Do the upgrade step on the connection.
     */
    public abstract void run() throws Exception;
}

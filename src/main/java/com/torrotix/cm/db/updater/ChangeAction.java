package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.properties.PropertyResolver;

import java.io.File;
import java.util.Hashtable;

/**
 * Represents a single action that will be executed once for a revision
 * of a database. The action could involve any programmatically type
 * changes, such as running SQL or executing Java code (with or without
 * the inclusion of a JDBC connection).
 */
public interface ChangeAction {

    /**
     * Applies the action.
     * @param connProvider the active connection to the database; never
     *        <code>null</code>.
     * @param properties Ant properties that are available to the action.
     * @param baseDir represents the base directory in which care should be
     *        taken to resolve paths, such as for the location of a SQL file
     *        for execution.
     * @param resolver {@link PropertyResolver} instance used to resolve property
     *        names to values
     * @throws ApplyException if there is a failure to apply the action.
     */
    void apply(
            ConnectionProvider connProvider,
            Hashtable<String, Object> properties,
            File baseDir,
            PropertyResolver resolver)
            throws ApplyException;
}

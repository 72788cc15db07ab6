package com.torrotix.cm.db.updater;

import java.sql.Connection;

import org.apache.tools.ant.Location;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.types.Path;

/**
 * Implementation of {@link ConnectionProvider} that provides Ant-managed
 * connections. The main connection provided is managed by the {@link DbChangeTask}
 * that is provided to the class. The library connections are managed by an Ant
 * {@link ConcreteJDBCTask} that is created specifically for that purpose.
 */
public class AntConnectionProvider implements ConnectionProvider {
    
    private final Connection connection;
    private final DbChangeTask task;
    
    /**
     * Constructor.
     * @param connection requires a non-<code>null</code> connection.
     * @param task requires a non-<code>null</code> {@link DbChangeTask}.
     */
    public AntConnectionProvider(Connection connection, DbChangeTask task) {
        this.connection = connection;
        this.task = task;
    }
    
    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public Connection createConnection(Credentials credentials) {
        // A new helper task is built on every call, so each returned connection is separate from
        // the task's main connection and the caller must close it.
        ConcreteJDBCTask jdbcTask = new ConcreteJDBCTask();
        jdbcTask.setUrl(credentials.getUrl());
        jdbcTask.setUserid(credentials.getUsername());
        jdbcTask.setPassword(credentials.getPassword());
        // Autocommit follows the main task's setting, so library connections behave the same way
        // as the main one on commit.
        jdbcTask.setAutocommit(task.isAutocommit());
        Path classpath = task.getClasspath();
        if (classpath != null) {
            jdbcTask.setClasspath(classpath);
        }
        String driverClassName = task.getDriverClassName();
        if (driverClassName != null) {
            jdbcTask.setDriver(driverClassName);
        }
        String description = task.getDescription();
        if (description != null) {
            jdbcTask.setDescription(description);
        }
        // Each task attribute below is copied only when it is set, so a null leaves the helper
        // task's own default in place.
        Project project = task.getProject();
        if (project != null) {
            jdbcTask.setProject(project);
        }
        Location location = task.getLocation();
        if (location != null) {
            jdbcTask.setLocation(location);
        }
        Target owningTarget = task.getOwningTarget();
        if (owningTarget != null) {
            jdbcTask.setOwningTarget(owningTarget);
        }
        RuntimeConfigurable runtimeConfigurable = task.getRuntimeConfigurableWrapper();
        if (runtimeConfigurable != null) {
            jdbcTask.setRuntimeConfigurableWrapper(runtimeConfigurable);
        }
        String taskName = task.getTaskName();
        if (taskName != null) {
            jdbcTask.setTaskName(taskName);
        }
        String taskType = task.getTaskType();
        if (taskType != null) {
            jdbcTask.setTaskType(taskType);
        }
        String version = task.getVersion();
        if (version != null) {
            jdbcTask.setVersion(version);
        }
        String rdbms = task.getRdbms();
        if (rdbms != null) {
            jdbcTask.setRdbms(rdbms);
        }
        // Only URL, user and password come from the credentials. Driver, classpath, rdbms and
        // version always come from the main task.
        return jdbcTask.createConnection();
    }
}

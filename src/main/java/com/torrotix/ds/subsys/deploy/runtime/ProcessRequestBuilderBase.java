/*
 * Mutable builder state for a process request, shared across threads. It holds the requesting
 * user, the environment and its application, plain and secure properties, the schedule date,
 * recurrence pattern, calendar entry, parent workflow id, external secret store properties and a
 * maintenance mode override. Subclasses read these values back to build the request. Most
 * accessors are synchronized on the builder, so values set on one thread are read consistently on
 * another. reloadObjects swaps the environment and application for copies from the current
 * Hibernate session.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityUser;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.hibernate.Session;

public abstract class ProcessRequestBuilderBase {
    /**
     * Generated once when the builder is created and never reassigned, so getId returns the same
     * value for the builder's whole life.
     */
    private final UUID id = IDGenerator.createID();
    private final SecurityUser user;

    private Environment environment;
    private Application application;
    /**
     * Keeps the caller's map as given, and stays null until setExternalSecretStoreProperties is
     * called.
     */
    private Map<String, String> externalSecretStoreProperties;
    private final Map<String, String> properties = new HashMap<String, String>();
    /**
     * Names from properties whose values are secure; names are only ever added, never removed.
     */
    private final Set<String> secureProperties = new HashSet<String>();
    private Date scheduleDate;
    private String recurrencePattern;
    private CalendarEntry calendarEntry;
    private UUID parentWorkflowId;
    private boolean shouldOverrideMaintenanceMode = false;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors

    public ProcessRequestBuilderBase(SecurityUser user, Environment environment) {
        Check.nonNull(user, "user");
        Check.nonNull(environment, "environment");

        this.user = user;
        this.environment = environment;
        // The application always comes from the environment, so the two start out consistent. No
        // setter changes either one later; only reloadObjects replaces them.
        this.application = environment.getApplication();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Update

    protected synchronized void reloadObjects() {
        // Needs the session that UDTxManagerLookup returns for the current context. Each entity is
        // fetched again by its id so that later reads use instances bound to that session;
        // session.get gives null when no row has that id.
        Session session = UDTxManagerLookup.get().getSession();
        environment = session.get(Environment.class, environment.getId());
        application = session.get(Application.class, application.getId());
    }

    ///////////////////////////////////////////////////////////////////////////
    // Read

    public UUID getId() {
        return id;
    }

    public SecurityUser getUser() {
        return user;
    }

    public synchronized Environment getEnvironment() {
        return environment;
    }

    public synchronized Application getApplication() {
        return application;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Modify

    public synchronized void setProperty(String name, String value, boolean secure) {
        // A name once passed with secure true stays in secureProperties. A later call with secure
        // false overwrites the value but leaves the name marked secure.
        properties.put(name, value);
        if (secure) {
            secureProperties.add(name);
        }
    }

    public synchronized void setExternalSecretStoreProperties(Map<String, String> externalSecretStoreProperties) {
        this.externalSecretStoreProperties = externalSecretStoreProperties;
    }

    public synchronized SecurePropMap getExternalSecretStoreProperties() {
        // Builds a new SecurePropMap on every call, empty when nothing was set, so callers never
        // get null or the stored map itself.
        SecurePropMap result = new SecurePropMap();
        if (externalSecretStoreProperties != null) {
            result.putAll(externalSecretStoreProperties);
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Properties

    public synchronized Map<String, String> getProperties() {
        // Read-only view over the live map, so later setProperty calls show through it.
        return Collections.unmodifiableMap(properties);
    }

    public synchronized Set<String> getSecureProperties() {
        return Collections.unmodifiableSet(secureProperties);
    }

    public synchronized Set<String> getPropertyNames() {
        // Unlike getProperties, this returns the map's own key set view rather than a read-only
        // wrapper, so removing a name from it removes the property.
        return properties.keySet();
    }

    public synchronized String getPropertyValue(String name) {
        return properties.get(name);
    }

    public synchronized boolean isPropertySecure(String name) {
        return secureProperties.contains(name);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Schedule Date

    public synchronized void setScheduleDate(Date scheduleDate) {
        this.scheduleDate = scheduleDate;
    }

    public synchronized Date getScheduleDate() {
        return scheduleDate;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Recurrence Pattern

    public synchronized void setRecurrencePattern(String recurrencePattern) {
        this.recurrencePattern = recurrencePattern;
    }

    public synchronized String getRecurrencePattern() {
        return recurrencePattern;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Calendar Entry

    public synchronized void setCalendarEntry(CalendarEntry calendarEntry) {
        this.calendarEntry = calendarEntry;
    }

    public synchronized CalendarEntry getCalendarEntry() {
        return calendarEntry;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Parent Workflow ID

    public synchronized UUID getParentWorkflowId() {
        return parentWorkflowId;
    }

    public synchronized void setParentWorkflowId(UUID parentWorkflowId) {
        this.parentWorkflowId = parentWorkflowId;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Maintenance mode override

    public synchronized void setOverrideMaintenanceMode(boolean shouldOverrideMaintenanceMode) {
        this.shouldOverrideMaintenanceMode = shouldOverrideMaintenanceMode;
    }

    public synchronized boolean shouldOverrideMaintenanceMode() {
        return this.shouldOverrideMaintenanceMode;
    }
}

/*
 * A saved report: a named, versioned set of query properties owned by a user (or shared, or a
 * system report) that produces its results when run. Reports are stored under reports/<owner>,
 * reports/shared, reports/system or reports/default. Setters mark the report dirty only when the
 * value changes.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface Report extends Persistent {

    UUID getId();

    @Override
    PersistenceData getPersistenceData();

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    /**
     * @return the name of the user who owns the report
     */
    String getOwner();

    void setOwner(String owner);

    Date getCreatedDate();

    void setCreatedDate(Date date);

    boolean isShared();

    void setShared(boolean shared);

    /**
     * @return whether this is one of the reports the server provides
     */
    boolean isSystem();

    /**
     * @return the value of the query property, or null
     */
    String getProperty(String name);

    /**
     * Set a query property; null removes it.
     */
    void setProperty(String name, String value);

    /**
     * Replace all query properties.
     */
    void setProperties(Map<String, String> props);

    void removeProperty(String name);

    List<String> getPropertyNames();

    List<String> getHiddenColumns();

    void setHiddenColumns(List<String> hiddenColumns);

    void addHiddenColumn(String name);

    void removeHiddenColumn(String name);

    /**
     * @return the name of the report's class, which says how to run it
     */
    String getType();

    /**
     * @return epoch milliseconds of the first scheduled run, or 0 if not scheduled
     */
    long getScheduledStartDate();

    void setScheduledStartDate(long startDate);

    String getRecurrencePattern();

    void setRecurrencePattern(String recurrencePattern);

    /**
     * @return the id of the recurring calendar entry that runs the report, or null
     */
    UUID getRecurringEntryId();

    void setRecurringEntryId(UUID recurringEntryId);

    /**
     * Run the report's query with its current properties.
     */
    ReportResults run();
}

/*
 * Aggregates a calendar's one-off entries, recurring entries and blackouts, and is the entry point
 * for creating, removing and querying blackouts. The entry lists live on the entity and are
 * changed in memory. Blackout creation and removal go to the current transaction's session, and
 * blackout lookups go to the CalendarFactory found through FactoryLookup. Entries are linked
 * through join tables that both sides map, one of them as the inverse side, so removal updates
 * both ends of the link.
 * Identity, hashing and the text form rest on the UUID.
 */
package com.torrotix.ds.subsys.calendar.entity;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.calendar.CalendarException;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * Represents a calendar.
 */
@Entity
@Table(name = "cal_calendar")
public class Calendar
    extends AbstractEntity<UUID> {
    
    private static final long serialVersionUID = -3330736582183997193L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    /**
     * Cascade ALL carries saving, merging and deleting the calendar through to these entries as
     * well. This is the inverse side of the link, so the join rows follow CalendarEntry's
     * calendars list, where entries are linked.
     */
    @ManyToMany(mappedBy = "calendars", cascade = CascadeType.ALL)
    private List<CalendarEntry> entries;
    
    @ManyToMany(cascade = CascadeType.ALL)
    @JoinTable(name = "cal_recurring_entry_to_cal", 
        joinColumns = @JoinColumn(name = "calendar_id"), 
        inverseJoinColumns = @JoinColumn(name = "recurring_entry_id"))
    private List<RecurringEntry> recurringEntries;
    
    /**
     * Maps the same calendar_id column that Blackout's calendar field writes. It is loaded lazily,
     * and the blackout methods below query the factory or session instead of reading this list.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "calendar_id")
    private List<Blackout> blackouts;

    /**
     * Create a new calendar.
     * @return new calendar
     */
    public static Calendar create() {
        // Starts with a fresh id and empty, mutable lists, so entries can be added before the
        // calendar is saved.
        return new Calendar(IDGenerator.createID(), new ArrayList<CalendarEntry>(),
                new ArrayList<RecurringEntry>(), new ArrayList<Blackout>());
    }
    
    /**
     * For hibernate
     */
    protected Calendar() {}

    /**
     * Creates a calendar.
     * @param id the calendar id
     */
    protected Calendar(UUID id, List<CalendarEntry> entries,
            List<RecurringEntry> recurringEntries, List<Blackout> blackouts) {
        // Each argument is stored and then checked, so a null throws NullPointerException before
        // the object can be used.
        this.id = id;
        Objects.requireNonNull(id);
        this.entries = entries;
        Objects.requireNonNull(entries);
        this.recurringEntries = recurringEntries;
        Objects.requireNonNull(recurringEntries);
        this.blackouts = blackouts;
        Objects.requireNonNull(blackouts);
    }

    /**
     * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
     */
    @Override
    public UUID getId() {
        return id;
    }
    
    /**
     * Create a scheduled blackout.
     * @param startDate the start of the blackout period
     * @param endDate the end of the blackout period
     * @return created blackout
     * @throw CalendarException if there is a scheduled CalendarEntry during the time
     *        period specified by start and end.
     */
    public Blackout createBlackout(Date startDate, Date endDate)
        throws CalendarException {
        return createBlackout(null, startDate, endDate);
    }
    
    /**
     * Create a scheduled blackout.
     * @param name the name of the blackout
     * @param startDate the start of the blackout period
     * @param endDate the end of the blackout period
     * @return created blackout
     * @throw CalendarException if there is a scheduled CalendarEntry during the time
     *        period specified by start and end.
     */
    public Blackout createBlackout(String name, Date startDate, Date endDate)
        throws CalendarException {

        // check for errors
        if (getCalendarFactory().hasCalendarScheduledEvents(this, startDate, endDate)) {
            // Medium date and time in the default locale, used only to build the error message.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                    DateFormat.MEDIUM);

            throw new CalendarException("There exist entries scheduled between "
                    + dateFormat.format(startDate) + " and " + dateFormat.format(endDate));
        }

        // create
        Blackout result = new Blackout(this, name, startDate, endDate);
        // Runs only after the factory reports no scheduled events between the two dates. The
        // blackout is saved straight through the current session and is not added to the in-memory
        // blackouts list.
        UDTxManagerLookup.get().getSession().save(result);

        return result;
    }

    /**
     * Remove a blackout period from the calendar.
     *
     * @param blackout the blackout object to remove
     * @throws CalendarException if removed blackout does not belong to the calendar
     */
    public void removeBlackout(Blackout blackout) throws CalendarException {
        // Ownership is judged by id equality of the calendars; a blackout from another calendar
        // raises CalendarException and nothing is deleted.
        if (!blackout.getCalendar().equals(this)) {
            throw new CalendarException(blackout + " not found in calendar " + this);
        }
        UDTxManagerLookup.get().getSession().delete(blackout);
    }

    /**
     * Checks if provided date is in Calendar Blackout or not.
     *
     * @param date A date to be checked
     * @return true if date is contained in scheduled blackout
     */
    public boolean isInBlackout(Date date) {
        // Delegates entirely to the factory, so the answer reflects stored blackouts, not the
        // loaded list.
        return getCalendarFactory().isCalendarInBlackout(this, date);
    }

    /**
     * Collects the generated occurrences of every recurring entry within the range, but skips any
     * whose scheduled date equals its parent's own date, so the original occurrence is not
     * reported twice. For example, if a weekly entry scheduled for the first Monday yields
     * instances for three Mondays in the range, the first is dropped and two are returned.
     */
    public List<CalendarEntry> getChildRecurringEntries(Date fromDate, Date toDate) {
        List<CalendarEntry> result = new ArrayList<CalendarEntry>();
        for (RecurringEntry recurringEntry: recurringEntries) {
            for (CalendarEntry childEntry: recurringEntry.getInstances(fromDate, toDate)) {
                // filter out the original entry
                if (!childEntry.getScheduledDate().equals(recurringEntry
                                .getScheduledDate())) {
                    result.add(childEntry);
                }
            }
        }
        return result;
    }
    
    /**
     * @return the unmodifiable entries list
     */
    public List<RecurringEntry> getRecurringEntryList() {
        // A read-only view over the live list, so later additions through addRecurringEntry show
        // up in it.
        return Collections.unmodifiableList(recurringEntries);
    }
    
    /**
     * @return the unmodifiable entries list
     */
    public List<CalendarEntry> getCalendarEntryList() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * Removes the entry
     * 
     * @param entry
     */
    public void removeCalendarEntry(CalendarEntry entry) {
        // Both sides of the many-to-many link are updated, so the calendar's list and the entry's
        // calendars list agree in memory.
        entries.remove(entry);
        entry.removeCalendar(this);
    }
    
    public List<RecurringEntry> getRecurringEntries(Date fromDate, Date toDate) {
        List<RecurringEntry> result = new ArrayList<RecurringEntry>();
        for (RecurringEntry entry: recurringEntries) {
            // Both bounds are exclusive, so an entry scheduled exactly at fromDate or toDate is
            // left out.
            if (entry.getScheduledDate().after(fromDate)
                    && entry.getScheduledDate().before(toDate)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Adds entry to the calendar
     * 
     * @param entry
     */
    public void addRecurringEntry(RecurringEntry entry) {
        // The contains check, which uses id equality, keeps the list free of duplicates.
        if (!recurringEntries.contains(entry)) {
            recurringEntries.add(entry);
        }
        entry.addCalendar(this);
    }

    /**
     * Removes the entry
     * 
     * @param entry
     */
    public void removeRecurringEntry(RecurringEntry entry) {
        recurringEntries.remove(entry);
        entry.removeCalendar(this);
    }

    /**
     * Return all blackouts that conflict with fromDate and toDate.
     *
     * @param fromDate Start date of range
     * @param toDate End date of range
     *
     * @return all blackouts that conflict with fromDate and toDate.
     */
    public List<Blackout> getBlackouts(Date fromDate, Date toDate) {
        // The factory query decides which overlaps count as conflicts.
        return getCalendarFactory().getBlackoutsForCalendar(this, fromDate, toDate);
    }

    /**
     * Return all blackouts for the calendar.
     *
     * @return all blackouts for the calendar
     */
    public List<Blackout> getAllBlackouts() {
        return getCalendarFactory().getAllBlackoutsForCalendar(this);
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Calendar) {
            Calendar other = (Calendar) obj;
            result = other.getId().equals(getId());
        }
        return result;
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + getClass().hashCode();
        // Equal calendars share an id, so they hash alike here, in line with equals.
        hash = hash * 31 + getId().hashCode();
        return hash;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }

    /**
     * @return Returns CalendarFactory instance.
     */
    private CalendarFactory getCalendarFactory() {
        // Looked up on every call rather than held in a field, so no factory reference is
        // persisted or serialized with the entity.
        return FactoryLookup.getCalendarFactory();
    }
}

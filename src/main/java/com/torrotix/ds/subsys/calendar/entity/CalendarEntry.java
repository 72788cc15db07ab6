/*
 * Persists one scheduled event with a name, an epoch-millisecond date, an opaque event data
 * string, and fired and cancelled flags. It links to any number of calendars through the
 * cal_entry_to_calendar table, which it owns and Calendar maps as the inverse side. Rescheduling
 * is guarded by the fired flag and the current time. The fire method moves the entry to fired
 * only once, and cancel only ever sets cancelled. Equality and hashing rest on the generated UUID.
 */
package com.torrotix.ds.subsys.calendar.entity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.subsys.calendar.CalendarException;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Represents a calendar entry.
 */
@Entity
@Table(name = "cal_entry")
public class CalendarEntry
    extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 774397239265549384L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    /**
     * Owns the join table that Calendar's entries list reads as the inverse side, so the join
     * rows follow this list. It has no cascade, so calendars are not saved or deleted through an
     * entry.
     */
    @ManyToMany
    @JoinTable(name = "cal_entry_to_calendar", 
        joinColumns = @JoinColumn(name = "entry_id"), 
        inverseJoinColumns = @JoinColumn(name = "calendar_id"))
    private List<Calendar> calendars;
    
    @NotNull
    @Column(name = "scheduled_date")
    private Long scheduledDate;
    
    @Column(name = "name")
    @Length(max = 255)
    private String name;

    /**
     * Hibernate's yes_no type stores the flag as a Y or N character.
     */
    @NotNull
    @Column(name = "fired")
    @Type(type = "yes_no")
    private boolean fired;

    @NotNull
    @Column(name = "cancelled")
    @Type(type = "yes_no")
    private boolean cancelled;

    /**
     * Required and stored as a large object; the constructor and setter both reject null.
     */
    @NotNull
    @Lob
    @Column(name = "event_data")
    private String eventData;
    
    protected CalendarEntry() {}

    public CalendarEntry(String name, Date scheduledDate, String eventData) {
        // Checked before the id is generated, so a null eventData fails before any field is set; a
        // null scheduledDate fails later at getTime.
        Check.nonNull(eventData, "eventData");

        this.id = IDGenerator.createID();
        calendars = new ArrayList<Calendar>();
        setName(name);
        this.scheduledDate = scheduledDate.getTime();
        this.eventData = eventData;
    }
    
    /**
     * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
     */
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * @return the calendars this entry is part of
     */
    public List<Calendar> getCalendars() {
        // Returns a copy, so callers cannot change the links through it and must use addCalendar
        // and removeCalendar instead.
        List<Calendar> result = new ArrayList<Calendar>();
        result.addAll(calendars);
        return result;
    }
    
    /**
     * Adds entry to the calendar
     * 
     * @param calendar
     */
    public void addCalendar(Calendar calendar) {
        if (!calendars.contains(calendar)) {
            calendars.add(calendar);
        }
    }
    
    /**
     * @param calendar
     */
    public void removeCalendar(Calendar calendar) {
        calendars.remove(calendar);
    }

    /**
     * @return the scheduledDate
     */
    public Date getScheduledDate() {
        Date result = null;
        
        // Null only when the protected no-arg constructor is used and no value has been loaded,
        // since the public constructor always sets it.
        if (scheduledDate != null)
            result = new Date(scheduledDate);
        return result;
    }
    
    /**
     * @param scheduledDate the scheduledDate to set
     */
    public void setScheduledDate(Long scheduledDate) {
        // Fired entries cannot be rescheduled. Otherwise the new time must not be earlier than
        // now: with the clock at 1000 ms, 999 is rejected and 1000 is accepted. A null argument
        // fails at longValue.
        if (fired)
            throw new TranslatableException("Can't reschedule Calendar Entries that have " +
                    "already fired.");
        if (scheduledDate.longValue() < System.currentTimeMillis())
            throw new TranslatableException("Can't reschedule unfired Calendar Entries into " +
                    "the past."); 

        this.scheduledDate = scheduledDate;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        Validate.checkStringForControlCharacters(name);
        this.name = name;
    }

    /**
     * @return the eventData
     */
    public String getEventData() {
        return eventData;
    }

    /**
     * @param eventData the eventData to set
     */
    public void setEventData(String eventData) {
        Check.nonNull(eventData, "eventData");
        this.eventData = eventData;
    }

    /**
     * Cancel the event.
     */
    public void cancel() {
        // No public method clears cancelled again, so cancelling is one-way.
        setCancelled(true);
    }

    /**
     * @return true if this event is cancelled
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * @param cancelled
     */
    private void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * @return true if this event is fired.
     */
    public boolean isFired() {
        return fired;
    }

    /**
     * @param fired
     */
    public void setFired(boolean fired) {
        // Sets the flag without the already-fired check that fire performs.
        this.fired = fired;
    }

    /**
     * Fire this event.
     *
     * @throws CalendarException If event was already fired.
     */
    public void fire()
        throws CalendarException {
        // Lets an entry fire only once: a second call throws and leaves the flag set.
        if (isFired()) {
            throw new CalendarException("Event was fired already on " + getScheduledDate());
        }
        setFired(true);
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof CalendarEntry) {
            CalendarEntry other = (CalendarEntry) obj;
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
        hash = hash * 31 + getId().hashCode();
        return hash;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Includes the name, schedule and flags, so unlike the Calendar and Blackout text forms,
        // this one changes as the entry changes.
        return getClass().getSimpleName() + "#" + getId() + " (" + getName()
                + "@" + getScheduledDate() + ", fired: " + isFired() + ", cancelled: "
                + isCancelled() + ")";
    }
}

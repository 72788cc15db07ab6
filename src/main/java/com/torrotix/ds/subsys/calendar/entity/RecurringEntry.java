/*
 * Persists a recurring calendar event: a first scheduled time in epoch milliseconds, a recurrence
 * pattern whose first character picks the step (M month, W week, D day, H hour), a name, and event
 * data stored encrypted. fire advances the scheduled time by one step, getNextDate walks forward
 * from the scheduled time to the first occurrence after a given date, and getInstances expands the
 * occurrences in a window into CalendarEntry objects carrying the decrypted data. getCrypto falls
 * back to a shared wrapper when the field is null, as after the Hibernate constructor. Equality
 * rests on the id.
 */
package com.torrotix.ds.subsys.calendar.entity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.util.CryptStringUtilWrapper;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Recurring Entry
 *
 */
@Entity
@Table(name = "cal_recurring_entry")
public class RecurringEntry extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 774397239265549384L;

    /**
     * Assigned only by the full constructor.
     */
    @Id
    @Column(name = "id")
    @org.hibernate.annotations.Type(type = "uuid-char")
    private UUID id;

    /**
     * This is the inverse side of the mapping, so under JPA rules the join rows follow Calendar's
     * recurringEntries list, not this one.
     */
    @ManyToMany(mappedBy = "recurringEntries")
    private List<Calendar> calendars;

    /**
     * At least one character is required because incrementFromDate reads the first character to
     * choose the step.
     */
    @NotNull
    @Column(name = "recurrence_pattern")
    @Length(min = 1, max = 255)
    private String recurrencePattern;

    @NotNull
    @Column(name = "scheduled_date")
    private Long scheduledDate;

    @Column(name = "name")
    @Length(max = 255)
    private String name;

    /**
     * Holds ciphertext; plain text goes in and out only through setEventData and getEventData.
     */
    @NotNull
    @Lob
    @Column(name = "event_data")
    private String eventData;

    /**
     * Transient, so it is null after the Hibernate constructor; getCrypto covers that case.
     */
    private transient CryptStringUtilWrapper crypto;

    /**
     * Hibernate Constructor
     */
    protected RecurringEntry() {
    }

    /**
     * Constructor
     *
     * @param scheduledDate
     * @param eventData
     * @param crypto
     */
    protected RecurringEntry(String name, Date scheduledDate, String eventData,
                             String recurrencePattern, CryptStringUtilWrapper crypto) {
        // Both arguments are checked before any field is assigned, so a failed check leaves no
        // half-built entry.
        Check.nonNull(eventData, "eventData");
        Objects.requireNonNull(crypto, "crypto");

        this.id = IDGenerator.createID();
        this.calendars = new ArrayList<>();
        this.setName(name);
        // Unlike setScheduledDate, the constructor does not reject a date earlier than now.
        this.scheduledDate = scheduledDate.getTime();
        this.eventData = crypto.encrypt(eventData);
        this.recurrencePattern = recurrencePattern;
        this.crypto = crypto;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @SuppressWarnings("unused")
    public List<Calendar> getCalendars() {
        // Returns a copy, so callers changing the returned list do not change the mapped
        // collection.
        List<Calendar> result = new ArrayList<>();
        result.addAll(calendars);
        return result;
    }

    @SuppressWarnings("unused")
    public void addCalendar(Calendar calendar) {
        // A calendar already present, by its equals, is not added again.
        if (!calendars.contains(calendar)) {
            calendars.add(calendar);
        }
    }

    @SuppressWarnings("unused")
    public void removeCalendar(Calendar calendar) {
        calendars.remove(calendar);
    }

    /**
     * Get the date associated with this entry
     *
     * @return java util Date
     */
    public Date getScheduledDate() {
        // Returns null only when no date is set, otherwise a new Date each call.
        Date result = null;
        if (scheduledDate != null) {
            result = new Date(scheduledDate);
        }

        return result;
    }

    /**
     * Set the date associated with this entry
     *
     * @param scheduledDate the long value for converting to Timestamp
     */
    public void setScheduledDate(Long scheduledDate) {
        // A time strictly earlier than the current system time is rejected and the stored date is
        // kept.
        if (scheduledDate < System.currentTimeMillis()) {
            throw new TranslatableException("Can't move events to before the current date.");
        }
        this.scheduledDate = scheduledDate;
    }

    /**
     * Get recurrence information
     *
     * @return string pattern
     */
    public String getRecurrencePattern() {
        return recurrencePattern;
    }

    /**
     * set recurrence information
     *
     * @param recurrencePattern string pattern
     */
    public void setRecurrencePattern(String recurrencePattern) {
        this.recurrencePattern = recurrencePattern;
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
        // The name is validated before assignment, so a rejected name leaves the previous one in
        // place.
        Validate.checkStringForControlCharacters(name);
        this.name = name;
    }

    /**
     * Return the calendar entry's eventData
     *
     * @return the eventData
     */
    public String getEventData() {
        // Decrypts on every call; nothing decrypted is cached.
        return getCrypto().decrypt(eventData);
    }

    /**
     * Set the Calendar entry's eventData
     *
     * @param eventData the eventData to set
     */
    public void setEventData(String eventData) {
        Check.nonNull(eventData, "eventData");
        // Plain text is encrypted before it is stored.
        this.eventData = getCrypto().encrypt(eventData);
    }


    /**
     * Fire the Entry.
     */
    public void fire() {
        // Advances exactly one step because getNextDate never returns its argument. Example:
        // daily, scheduled Monday 09:00, gives Tuesday 09:00 however late fire is called.
        Date date = new Date(scheduledDate);
        this.scheduledDate = getNextDate(date).getTime();
    }


    /**
     * Return a list of all calendar entries that occur for this recurring event
     * between the two dates.
     *
     * @param from exclusive
     * @param to   inclusive
     * @return all calendar entries
     */
    public List<CalendarEntry> getInstances(Date from, Date to) {
        List<CalendarEntry> result = new ArrayList<CalendarEntry>();
        // Equal dates are rejected as well as a reversed window.
        if (!from.before(to)) {
            throw new TranslatableException("From (%s) is not before To (%s)", from, to);
        }
        // Decrypted once and shared by every CalendarEntry built below.
        String eventData = getEventData();

        // Example: daily at 10:00, from Monday 10:00, to Wednesday 10:00: the first instance is
        // Tuesday 10:00 since from is excluded, Wednesday 10:00 is kept since to is inclusive, and
        // Thursday ends the loop.
        Date current = getNextDate(from);
        while (!current.after(to)) {
            result.add(new CalendarEntry(name, current, eventData));
            current = incrementFromDate(current);
        }
        return result;
    }

    /**
     * Returns the first date following the provided date the event should run on.
     * It may or may not be the next actual scheduled date.
     *
     * @param start will never be returned.
     * @return the normalized first date after the provided date.
     */
    public Date getNextDate(Date start) {
        // Starts at the stored scheduled time, so if start is earlier than it, the scheduled time
        // itself is returned unchanged.
        Date nextDate = new Date(scheduledDate);
        // Example: hourly, scheduled 10:00, start 12:30 steps 11:00, 12:00, 13:00 and returns
        // 13:00; the number of steps grows with the gap.
        while (!nextDate.after(start)) {
            nextDate = incrementFromDate(nextDate);
        }

        return nextDate;
    }

    private Date incrementFromDate(Date start) {
        // Uses the default time zone, so day, week and month steps keep the local wall-clock time.
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(start);
        // Only the first character decides the step; anything after it is ignored here.
        String recurrenceType = recurrencePattern.substring(0, 1);
        if (recurrenceType.equals("M")) {
            // Calendar.add clamps to the month's end: 31 January plus one month gives the last day
            // of February, and later steps continue from that day.
            calendar.add(java.util.Calendar.MONTH, 1);
        }
        else if (recurrenceType.equals("W")) {
            calendar.add(java.util.Calendar.DATE, 7);
        }
        else if (recurrenceType.equals("D")) {
            calendar.add(java.util.Calendar.DATE, 1);
        }
        else if (recurrenceType.equals("H")) {
            calendar.add(java.util.Calendar.HOUR, 1);
        }
        else {
            // Any other first letter throws, which also stops fire, getNextDate and getInstances.
            throw new RuntimeException("Unexpected recurrence type: " + recurrenceType);
        }
        return calendar.getTime();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof RecurringEntry) {
            RecurringEntry other = (RecurringEntry) obj;
            // Only the ids are compared, so any RecurringEntry instance with the same id is equal.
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
        // The runtime class is mixed in before the id, giving the same hash for equal instances of
        // one class.
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }

    /**
     * Useful for debugging but not producing pretty output.
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName()
                + "#" + getId() + " (" + this.getName()
                + "@" + this.getScheduledDate() + ")";
    }

    /**
     * @return a crypto-string-util wrapper.
     */
    protected CryptStringUtilWrapper getCrypto() {
        // Reads the field once into a local and caches the shared wrapper the first time it is
        // missing.
        CryptStringUtilWrapper w = crypto;
        if (w == null) {
            crypto = w = CryptStringUtilWrapper.INSTANCE;
        }
        return w;
    }

}

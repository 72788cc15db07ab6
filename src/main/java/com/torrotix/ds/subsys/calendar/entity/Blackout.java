/*
 * Persists one named or unnamed blackout window that belongs to a single Calendar and is keyed by
 * a generated UUID. The start and end instants are stored as epoch milliseconds and handed back as
 * fresh Date objects. Equality, hashing and the text form all rest on the id alone.
 */
package com.torrotix.ds.subsys.calendar.entity;

import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Represents a blackout period in a calendar.
 * 
 */
@Entity
@Table(name = "cal_blackout")
public class Blackout
    extends AbstractEntity<UUID> {
    
    private static final long serialVersionUID = -1575948218115721299L;

    /**
     * Assigned in the constructor by IDGenerator rather than by the database, so the id exists
     * before the entity is saved, and it is stored as character text.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;
    
    /**
     * The join column is not updatable, so a saved blackout cannot be moved to another calendar
     * through this field.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name = "calendar_id", updatable = false)
    private Calendar calendar;

    @Column(name = "name")
    @Length(max = 255)
    private String name;

    /**
     * Epoch milliseconds, the same unit the Long setters take; nothing here checks that the start
     * comes before the end.
     */
    @NotNull
    @Column(name = "start_date")
    private Long startDate;
    
    @NotNull
    @Column(name = "end_date")
    private Long endDate;

    /**
     * For hibernate
     */
    protected Blackout() {}

    /**
     * Create a new blackout.
     * 
     * @param calendar the parent calendar
     * @param startDate start date
     * @param endDate end date
     */
    protected Blackout(Calendar calendar, Date startDate, Date endDate) {
        this(calendar, null, startDate, endDate);
    }

    /**
     * Create a new blackout.
     * 
     * @param calendar the parent calendar
     * @param name name
     * @param startDate start date
     * @param endDate end date
     */
    protected Blackout(Calendar calendar, String name, Date startDate, Date endDate) {
        // Both dates are read with getTime, so a null start or end fails here with
        // NullPointerException; the three-argument constructor passes a null name through this
        // path.
        this.id = IDGenerator.createID();
        setName(name);
        this.calendar = calendar;
        this.startDate = startDate.getTime();
        this.endDate = endDate.getTime();
    }

    /**
     * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
     */
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * @return the calendar
     */
    public Calendar getCalendar() {
        return calendar;
    }
    
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        Validate.checkStringForControlCharacters(name);
        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * @return the startDate
     */
    public Date getStartDate() {
        // A new Date is built on each call, so a caller that mutates the returned object leaves
        // the stored value unchanged; a null field yields null.
        Date result = null;
        
        if (startDate != null)
            result = new Date(startDate);
        return result;
    }
    
    /**
     * @param startDate the startDate to set
     */
    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }
    
    /**
     * @return the endDate
     */
    public Date getEndDate() {
        Date result = null;
        
        if (endDate != null)
            result = new Date(endDate);
        return result;
    }
    
    /**
     * @param endDate the endDate to set
     */
    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Blackout) {
            Blackout other = (Blackout) obj;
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
        // Mixes class and id. With hash starting at 1, a class hash of c and an id hash of i give
        // 31*(31 + c) + i, wrapping on int overflow.
        hash = hash * 31 + Blackout.class.hashCode();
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
}

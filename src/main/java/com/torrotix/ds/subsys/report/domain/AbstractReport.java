/*
 * Defines the shared state and behaviour of a saved report: name, description, owner, creation
 * date, sharing flags, a string property map, a list of hidden column names, and an optional
 * recurring schedule. Every setter compares the new value with the old and marks persistenceData
 * dirty only on a real change, so the persistence layer can tell whether a save is needed. The two
 * constructors split creating a new report from rebuilding one from stored data, and both end by
 * asking the report factory for the storage path. Scheduling goes through the system calendar: a
 * recurring "Report" calendar entry is created or deleted, and its id is kept here.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.calendar.entity.RecurringEntry;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractReport implements Report {

    /*
     * Class Constants 
     */
    
    private static final long serialVersionUID = 4901624320119842523L;
    
    /*
     * Class Members
     */
 
    /*
     * Instance Members
     */
    
    // persistence
    private PersistenceData persistenceData = new PersistenceData(this, true);
    
    // required fields
    private UUID id = IDGenerator.createID(); 
    private String name;
    private String description;
    private String owner;
    private Date createdDate;
    private boolean shared = false;
    private boolean system = false;
    /**
     * Final map whose contents are replaced in place rather than the map itself; lookups and names
     * come from this one instance.
     */
    private final Map<String, String> props = new HashMap<>();
    /**
     * Column names the report should hide; addHiddenColumn keeps it free of duplicates, but the
     * constructors and setHiddenColumns copy what they are given as is.
     */
    private List<String> hiddenColumns = new ArrayList<>();
    // recurring report fields
    private UUID recurringEntryId;
    /**
     * Epoch milliseconds of the first scheduled run; 0 together with a null recurrencePattern
     * means no schedule, which is the state removeScheduledReport leaves behind.
     */
    private long scheduledStartDate;
    private String recurrencePattern;

    /*
     * Constructors 
     */
    
    protected AbstractReport() {
        // Do nothing
    }

    /**
     * Builds a new report: name and description must be non-null, the creation date is set to now,
     * and the factory path is requested last, after all fields are assigned, because getPath
     * receives this instance.
     */
    protected AbstractReport(String name, String description, String owner, boolean shared, Map<String, String> props, List<String> hiddenColumns) {
        Check.nonNull(name, "name");
        Check.nonNull(description, "description");
        
        // A new name is always validated; only the loading constructor can skip this step.
        Validate.validateSafePathName(name);
        
        this.name = name;
        this.description = description;
        // A null props map or hiddenColumns list leaves the collection empty instead of failing.
        if(props != null) {
            this.props.putAll(props);
        }
        if(hiddenColumns != null) {
        	this.hiddenColumns.addAll(hiddenColumns);
        }
        this.owner = owner;
        this.createdDate = new Date();
        this.shared = shared;
        
        // The rest is handled by the factory
        this.persistenceData.setPath(getReportFactory().getPath(this));
    }
    
    /**
     * Constructor - creates instance from existing data (ie. when loading something from
     * the DB)
     */
    protected AbstractReport(
            UUID id, 
            String name, 
            String description, 
            String owner, 
            Date createdDate, 
            boolean shared, 
            boolean system, 
            Map<String, String> props,
            List<String> hiddenColumns,
            boolean isRestore) {
        // Rebuilds a report from stored values; unlike the other constructor it keeps the given id
        // and createdDate and also sets the system flag.
        Check.nonNull(name, "name");
        Check.nonNull(description, "description");
        
        // When isRestore is true the name is not checked, so a stored name that would fail
        // validateSafePathName still loads.
        if (!isRestore) {
            Validate.validateSafePathName(name);
        }
        
        this.id = id;
        this.name = name;
        this.description = description;
        if(props != null) {
            this.props.putAll(props);
        }
        if(hiddenColumns != null) {
        	this.hiddenColumns.addAll(hiddenColumns);
        }
        this.owner = owner;
        this.createdDate = createdDate;
        this.shared = shared;
        // The system flag is set only here; it has no setter, so reports built by the other
        // constructor always keep it false.
        this.system = system;
        
        // The rest is handled by the factory
        this.persistenceData.setDirty(false);
        // The dirty flag is cleared first because loaded values match what is already stored; only
        // later setter calls should mark the report for saving.
        this.persistenceData.setPath(getReportFactory().getPath(this));
    }
    
    /*
     * Interface Implementation (Report)
     */
    
    @Override
    public UUID getId() {
        return this.id;
    }
    
    @Override
    public PersistenceData getPersistenceData() {
        return this.persistenceData;
    }
    
    @Override
    public String getOwner() {
        return this.owner;
    }
    
    @Override
    public void setOwner(String owner) {
        // Objects.equals treats two nulls as equal, so setting null over null does not mark the
        // report dirty.
        if (!Objects.equals(this.owner, owner)) {
            this.owner = owner;
            persistenceData.setDirty(true);
        }
    }
    
    @Override
    public Date getCreatedDate() {
        return this.createdDate;
    }
    
    @Override
    public void setCreatedDate(Date date) {
        if (!Objects.equals(this.createdDate, date)) {
            this.createdDate = date;
            persistenceData.setDirty(true);
        }
    }
    
    @Override
    public boolean isShared() {
        return this.shared;
    }
    
    @Override
    public boolean isSystem() {
        return this.system;
    }

    @Override
    public void setShared(boolean shared) {
        if(this.shared != shared) {
            this.shared = shared;
            persistenceData.setDirty(true);
        }
    }
    
    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        if (!Objects.equals(this.name, name)) {
            // The name is validated only when it actually changes, and the field is assigned only
            // after the check returns.
            Validate.validateSafePathName(name);
            this.name = name;
            persistenceData.setDirty(true);
        }
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public void setDescription(String description) {
        if (!Objects.equals(this.description, description)) {
            this.description = description;
            persistenceData.setDirty(true);
        }
    }
    
    @Override
    public String getProperty(String myName) {
        // Delegates with a null default, so a missing key returns null.
        return getProperty(myName, null);
    }
    
    /**
     * A key that is absent and a key mapped to null both yield defaultValue.
     */
    public String getProperty(String name, String defaultValue) {
        String value = props.get(name);
        return (value == null) ? defaultValue : value;
    }
    
    @Override
    public void setProperty(String name, String value) {
        // A differing value is stored, even a null one, and the report is marked dirty.
        if(!Objects.equals(props.get(name), value)) {
            props.put(name, value);
            persistenceData.setDirty(true);
        } else {
            // When the current value already equals null (the key is absent or maps to null), the
            // key is removed and the report is marked dirty either way.
            if(value == null) {
                removeProperty(name);
                persistenceData.setDirty(true);
            }
        }
    }
    
    @Override
    public void setProperties(Map<String, String> props) {
        // Replaces the whole map and always marks dirty, even if the contents are unchanged; a
        // null argument makes putAll throw a NullPointerException.
        this.props.clear();
        this.props.putAll(props);
        
        persistenceData.setDirty(true);
    }
    
    @Override
    public void setHiddenColumns(List<String> hiddenColumns) {
        List<String> newHiddenColumns = new ArrayList<>(hiddenColumns);
        this.hiddenColumns.clear();
        this.hiddenColumns.addAll(newHiddenColumns);
        
        persistenceData.setDirty(true);
    }
    
    @Override
    public void removeProperty(String name) {
        // Marks dirty only when a non-null value was actually removed.
        if (props.remove(name) != null) {
            persistenceData.setDirty(true);
        }
    }
    
    @Override
    public List<String> getPropertyNames() {
        // Returns a fresh copy of the key set, so the caller can change it without touching the
        // report.
        List<String> propNames = new ArrayList<>();
        propNames.addAll(this.props.keySet());
        return propNames;
    }
    
    @Override
    public List<String> getHiddenColumns() {
        // Returns the internal list itself, so edits made through it change the report without
        // setting the dirty flag.
        return hiddenColumns;
    }

    @Override
    public void addHiddenColumn(String name) {
        // The contains check stops duplicates; adding a name that is already there changes nothing
        // and does not mark dirty.
        if(!hiddenColumns.contains(name)) {
            hiddenColumns.add(name);
            persistenceData.setDirty(true);
        }
    }
  
    @Override
    public void removeHiddenColumn(String name) {
        if(hiddenColumns.remove(name)) {
            persistenceData.setDirty(true);
        }
    }
    
    @Override
    public String getType() {
        // Uses the runtime class, so each concrete subclass reports its own fully qualified name.
        return this.getClass().getName();
    }
    
    @Override
    public long getScheduledStartDate() {
        return scheduledStartDate;
    }

    @Override
    public void setScheduledStartDate(long startDate) {
        // The schedule setters only assign the field and never mark dirty; createScheduledReport
        // and removeScheduledReport handle the calendar and the dirty flag.
        this.scheduledStartDate = startDate;
    }

    @Override
    public String getRecurrencePattern() {
        return recurrencePattern;
    }

    @Override
    public void setRecurrencePattern(String recurrencePattern) {
        this.recurrencePattern = recurrencePattern;
    }
    
    @Override
    public UUID getRecurringEntryId() {
        return recurringEntryId;
    }
    
    @Override
    public void setRecurringEntryId(UUID recurringEntryId) {
        this.recurringEntryId = recurringEntryId;
    }
    
    /**
     * Replaces any existing schedule with a new recurring entry on the system calendar, whose
     * payload names the report so that ReportEventListener can find and run it.
     */
    public void createScheduledReport(long startDate, String recurrencePattern) {
        // Removes the old calendar entry first, so a report never holds more than one recurring
        // entry.
        if (recurringEntryId != null) {
            removeScheduledReport();
        }
        
        Date date = new Date(startDate);
        
        Calendar cal = getCalendarFactory().getSystemCalendar();
        JSONObject entryData = new JSONObject();
        try {
            // The event type "Report" is the one ReportEventListener subscribes to, and it reads
            // reportOwner and reportName from this payload.
            entryData.put("event_type_name", "Report");
            entryData.put("reportOwner", this.owner);
            entryData.put("reportName", this.name);
            
            // A JSONException thrown here or above is ignored, so the entry may be created with a
            // partial payload.
            entryData.put("userId", UserLookup.getUser().getId().toString());
        }
        catch (JSONException e) {
            // Ignore
        }
        
        RecurringEntry ent;
        try {
            // The schedule fields are updated only after the calendar accepts the entry; on a
            // blackout conflict the call fails, so the request's transaction rolls back and an
            // old entry removed above is kept.
            ent = getCalendarFactory().createRecurringEntry("Run Report", date, entryData.toString(), recurrencePattern, cal);
            this.scheduledStartDate = startDate;
            this.recurrencePattern = recurrencePattern;
            this.recurringEntryId = ent.getId();
        } catch (CalendarEntryOnBlackoutException e) { // Check to see if there is an entry on the blackout period
            throw new TranslatableException("The report cannot be scheduled to start during a blackout.", e);
        }
        
        persistenceData.setDirty(true);
    }
    
    public void removeScheduledReport() {
        // The calendar entry is looked up by its stored id and deleted before the id is cleared.
        if(recurringEntryId != null) {
            RecurringEntry recurringEntry = getCalendarFactory().getRecurringEntryById(recurringEntryId);
            getCalendarFactory().deleteRecurringEntry(recurringEntry);
            recurringEntryId = null;
        }
        // The schedule fields are always reset and the report marked dirty, even when nothing was
        // scheduled.
        this.scheduledStartDate = 0;
        this.recurrencePattern = null;
        persistenceData.setDirty(true);
    }
    
    public TimeZone getTimeZone(String offset) {
        // Falls back to the JVM default time zone when offset is null or empty.
        TimeZone result = java.util.Calendar.getInstance().getTimeZone();
        
        if(!StringUtils.isEmpty(offset)) {    
            // The offset is parsed as whole minutes; a non-numeric string throws
            // NumberFormatException.
            result = DateRangeHelper.getTimeZoneForOffset(Integer.parseInt(offset));
        }
        
        return result;
    }
    
    /*
    *
    * Shift date if time zone offsets don't match
    *
    * @param date date to shift
    * @param savedOffsetStr saved offset
    * @param currentOffsetStr current browser's offset
    * @return shifted date
    */
   protected long shiftSavedDateForTimeZoneDifference(long date, String savedOffsetStr, String currentOffsetStr) {
       // Both offsets must be present; if either is null or empty the saved date is returned
       // unchanged.
       if(!StringUtils.isEmpty(savedOffsetStr) && 
   !StringUtils.isEmpty(currentOffsetStr)) {
           int savedOffset = Integer.parseInt(savedOffsetStr);
           int currentOffset = Integer.parseInt(currentOffsetStr);
           
           // For example, a date saved at 09:00 under offset -300 and shown under offset 60 keeps
           // 09:00 local time, which moves the instant six hours earlier.
           return DateRangeHelper.accountForTimeZoneDifferenceForDates(savedOffset, currentOffset, date);
       } else {
           return date;
       }
   }
    
    /*
     * Helper Methods
     */
    
    private CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }
    
    private ReportFactory getReportFactory() {
       return FactoryLookup.getReportFactory();
    }
}

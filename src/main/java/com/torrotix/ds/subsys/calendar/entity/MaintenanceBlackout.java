/*
 * Persists a maintenance blackout as a UUID-keyed row holding start and end epoch milliseconds, a
 * fired flag and a name. The constructor and setDateRange both check the range against the clock
 * and against other blackouts returned by the calendar factory, so stored blackouts do not
 * overlap. startMaintenanceBlackout turns on maintenance mode in the system configuration and
 * marks the blackout fired, and endMaintenanceBlackout moves the end to the clock's current
 * instant. Collaborators sit in transient fields: the no-argument constructor fills them from
 * singletons, and the longer constructor takes them as arguments so they can be replaced.
 */
package com.torrotix.ds.subsys.calendar.entity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.time.Clock;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Entity to represent a maintenance blackout period.
 * Date ranges of maintenance blackouts must not overlap.
 */
@Entity
@Table(name = "cal_maintenance_blackout")
public class MaintenanceBlackout extends AbstractEntity<UUID> {

    public static final String SCHEDULED_NAME = "System Maintenance Blackout";
    public static final String UNPLANNED_NAME = "Unplanned System Maintenance Blackout";
    /**
     * Evaluates to 3,600,000, which is one hour when read as milliseconds like the date fields.
     */
    public static final long UNPLANNED_MAINTENANCE_INTERVAL = 60 * 60 * 1000L;
    private static final long serialVersionUID = -1L;
    private static final Logger log = Logger.getLogger(MaintenanceBlackout.class);

    /**
     * Every new instance gets a generated id at construction, including one built through the
     * no-argument constructor.
     */
    @Id
    @Column(name = "id")
    @org.hibernate.annotations.Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    /**
     * Kept as epoch milliseconds; the Date getters wrap a fresh Date on each call, so callers
     * cannot change this value through a returned Date.
     */
    @NotNull
    @Column(name = "start_date")
    private Long startDate;

    @NotNull
    @Column(name = "end_date")
    private Long endDate;

    /**
     * The yes_no type stores the boolean as a Y or N character column.
     */
    @NotNull
    @Column(name = "fired")
    @org.hibernate.annotations.Type(type = "yes_no")
    private boolean fired;

    @Column(name = "name")
    @Length(max = 255)
    private String name;

    /**
     * The four collaborator fields are transient and not mapped to columns, so each constructor
     * must set them before the validation methods run.
     */
    @Transient
    private transient SystemConfiguration systemConfiguration;

    @Transient
    private transient CalendarFactory calendarFactory;

    @Transient
    private transient java.time.Clock clock;

    @Transient
    private transient SecuritySchemaHelper securitySchemaHelper;

    /**
     * Default constructor for Hibernate
     */
    public MaintenanceBlackout() {
        // Instances built this way get the system default-zone clock and the shared singletons for
        // all later checks.
        systemConfiguration = SystemConfiguration.getInstance();
        calendarFactory = FactoryLookup.getCalendarFactory();
        clock = Clock.systemDefaultZone();
        securitySchemaHelper = SecuritySchemaHelper.getInstance();
    }

    /**
     * Full Constructor
     * @param name The Maintenance Blackout name
     * @param startDate Start date of blackout
     * @param endDate End date of blackout
     * @param fired if blackout has fired
     */
    public MaintenanceBlackout(String name, Date startDate, Date endDate, boolean fired) {
        // Delegates with the system default-zone clock and the singleton collaborators, so
        // validation runs against real time and the stored blackouts.
        this(name,
            startDate,
            endDate,
            fired,
            java.time.Clock.systemDefaultZone(),
            SystemConfiguration.getInstance(),
            FactoryLookup.getCalendarFactory(),
            SecuritySchemaHelper.getInstance());
    }

    /**
     * Full Constructor for testing
     * @param name the maintenance blackout name
     * @param startDate start date of maintenance blackout
     * @param endDate end date of maintenance blackout
     * @param fired if blackout has fired or not
     * @param clock clock
     * @param systemConfiguration Ds config
     */
    public MaintenanceBlackout(String name,
                               Date startDate,
                               Date endDate,
                               boolean fired,
                               java.time.Clock clock,
                               SystemConfiguration systemConfiguration,
                               CalendarFactory calendarFactory,
                               SecuritySchemaHelper securitySchemaHelper) {
        // Every field is assigned before the checks below because they read the clock, the
        // calendar factory and this.endDate through getEndDate.
        this.name = name;
        this.startDate = startDate.getTime();
        this.endDate = endDate.getTime();
        this.fired = fired;
        this.clock = clock;
        this.systemConfiguration = systemConfiguration;
        this.calendarFactory = calendarFactory;
        this.securitySchemaHelper = securitySchemaHelper;
        // Only a start strictly after the end is rejected, so a start equal to the end is
        // accepted.
        if (startDate.after(getEndDate())) {
            throw new TranslatableException("Maintenance Blackout start date cannot be after end date");
        }
        // if this is a configured maintenance window, check
        // the date is in the future and there are no conflicts
        if (!fired) {
            // With fired true both checks are skipped, so a start earlier than the clock or a
            // range shared with another blackout is accepted.
            assertDateNotInPast(startDate);
            // check for maintenance blackouts that conflict with the range we're given
            assertRangeDoesntOverlapWithExistingMaintenanceBlackout(startDate.getTime(), endDate.getTime());
        }
    }

    /**
     * Starts the maintenance blackout. I.e. turn on maintenance mode
     */
    protected void startMaintenanceBlackout() {
        log.debug("Starting Maintenance Mode due to Maintenance Blackout");
        // Maintenance mode is enabled before the flag is set, so if the configuration call throws,
        // fired stays false.
        systemConfiguration.setMaintenanceModeEnabled(true, this);
        setFired(true);
    }

    /**
     * Ends the maintenance blackout early
     */
    public void endMaintenanceBlackout() {
        // We only end early for now - no check required
        endDate = clock.instant().toEpochMilli();
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
     */
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * @return The start date of the blackout
     */
    public Date getStartDate() {
        return new Date(startDate);
    }

    /**
     * Get the end date of the blackout
     *
     * @return Date
     */
    public Date getEndDate() {
        return new Date(endDate);
    }

    /**
     * Set the date range of the blackout maintenance window
     * If the current blackout is in progress then we can't modify the start date
     * Neither a changed start date nor the end date can be set in the past
     *
     * @param startDate the date from which the maintenance should be active
     * @param endDate the date at which the maintenance should end
     */
    public void setDateRange(Date startDate, Date endDate) {
        // The permission check comes first, so a caller without the action changes nothing and
        // triggers no further checks.
        securitySchemaHelper.assertAction("Manage Maintenance Mode");
        // The current end is checked against the clock, so a blackout whose end has passed cannot
        // be edited at all.
        assertDateNotInPast(
                getEndDate(),
                TranslateUtil.i18n("Cannot modify a Maintenance Blackout that has already ended.")
        );

        // Date.equals compares milliseconds. Example with the clock at 12:00 and a stored range
        // 11:00 to 13:00: passing start 11:00 and end 14:00 skips this block and succeeds, while
        // passing start 11:30 fails because the stored start 11:00 is already past.
        if (!startDate.equals(getStartDate())) {
            // allow current Maintenance Blackouts to be updated as long as the start date isn't changed
            assertDateNotInPast(
                    getStartDate(),
                    TranslateUtil.i18n("Cannot modify the start date of a Maintenance Blackout in progress")
            );
            // Ensure the maintenance blackout start date can't be set in the past
            assertDateNotInPast(startDate);
        }

        // Ensure the end date can't be set in the past
        assertDateNotInPast(endDate);
        // Ordering is checked only after the past-date checks, so a range that is both in the past
        // and inverted reports the past-date message.
        if (startDate.after(endDate)) {
            throw new TranslatableException("Maintenance Blackout start date cannot be after end date");
        }

        // The overlap check runs against the new range before assignment; this blackout itself is
        // dropped from the result.
        assertRangeDoesntOverlapWithExistingMaintenanceBlackout(startDate.getTime(), endDate.getTime());
        // Both fields are written only after every check passes, so a rejected call leaves the
        // stored range unchanged.
        this.startDate = startDate.getTime();
        this.endDate = endDate.getTime();
    }

    /**
     * @return True if the blackout has already fired; False otherwise
     */
    public boolean isFired() {
        return fired;
    }

    /**
     * Message text for the maintenance mode banner
     *
     * @return String
     */
    public String getMaintenanceModeBannerMessage() {
        // Both dates are formatted with Date.toString, which uses the JVM default time zone.
        return TranslateUtil.i18n("Maintenance Mode was started on: %s and is planned to finish on: %s. During this "
            + "time new processes cannot be requested but running processes will be allowed to complete."
            + " Do not restart the server until all processes have completed.",
            getStartDate().toString(),
            getEndDate().toString());
    }

    /**
     * Set the state of the blackout
     *
     * @param fired true if fired
     */
    protected void setFired(boolean fired) {
        this.fired = fired;
    }

    /**
     * Asserts that the provided date range doesn't overlap
     * with any existing maintenance blackout period
     *
     * @param start The start of the date range
     * @param end The end of the date range
     */
    private void assertRangeDoesntOverlapWithExistingMaintenanceBlackout(long start, long end) {
        // The factory returns the blackouts whose periods overlap the given start and end
        // milliseconds.
        List<MaintenanceBlackout> overlappingBlackouts = calendarFactory.getMaintenanceBlackoutsThatOverlapPeriod(start, end);
        // if we're editing, remove this as we don't need to be compared against ourselves
        overlappingBlackouts.remove(this);
        // Anything left after removing this blackout is a conflict, whether one blackout or
        // several.
        if (!overlappingBlackouts.isEmpty()) {
            throw new TranslatableException("Maintenance Blackout cannot use the provided time range as it conflicts with an existing Maintenance Blackout");
        }
    }

    /**
     * Checks that the date doesn't occur before our clock start time
     *
     * @param date Date to check
     * @param message Message to include in the exception if the date IS in the past
     */
    private void assertDateNotInPast(Date date, String message) {
        // Ensure the maintenance blackout start date can't be set in the past
        if (date.toInstant().isBefore(clock.instant())) {
            // Only a date strictly before the clock's instant fails, so a date equal to now
            // passes.
            throw new TranslatableException(message);
        }
    }

    /**
     * Checks that the date doesn't occur before our clock start time
     *
     * @param date Date to check
     */
    private void assertDateNotInPast(Date date) {
        // Supplies the default translated message used by the constructor and setDateRange for new
        // dates.
        String message = TranslateUtil.i18n("Maintenance Blackout date cannot be set in the past");
        assertDateNotInPast(date, message);
    }

    /**
     * Get the name of the maintenance blackout
     *
     * @return String
     */
    public String getName() {
        return name;
    }
}

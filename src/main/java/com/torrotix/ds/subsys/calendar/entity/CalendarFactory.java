/*
 * Persists and queries calendar data through the Hibernate session inherited from DatabaseFactory:
 * calendars, one-off and recurring entries, per-calendar blackouts and system-wide maintenance
 * blackouts. Creation paths check blackouts first, on every target calendar plus any maintenance
 * blackout covering the instant, and only then build or save the entry, so a rejected entry never
 * reaches the session. Deletion paths detach entities from calendar collections before deleting
 * them. Cancelling an entry's pending process requests goes through the deploy runtime and
 * workflow factories. All time comparisons in queries bind epoch milliseconds taken from
 * Date.getTime(), and the environment factory and database operator are resolved lazily through
 * suppliers.
 */
package com.torrotix.ds.subsys.calendar.entity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.util.CryptStringUtilWrapper;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.query.Query;

/**
 * Reads and writes go through getSession(); no method here opens or commits a transaction itself
 * except startMaintenanceBlackout, which hands its work to the DBOperator.
 */
public class CalendarFactory extends DatabaseFactory {

    private final DeployRuntimeFactory deployRuntimeFactory;
    private final WorkflowFactory workflowFactory;
    private final ApplicationFactory applicationFactory;

    /**
     * Held as a Supplier and resolved on every getEnvironmentFactory() call, not once at
     * construction.
     */
    private final Supplier<EnvironmentFactory> environmentFactory;
    private final ComponentFactory componentFactory;
    /**
     * Resolved on every getDBOperator() call; the shorter constructor supplies
     * DBOperatorLookup::getDBOperator.
     */
    private final Supplier<DBOperator> dbOperator;
    /**
     * Used only by startMaintenanceBlackout, to run its work as the system user.
     */
    private final UserLookupWrapper userLookup;

    /**
     * Fills in the database operator lookup and the shared UserLookupWrapper instance; every other
     * dependency must be passed in.
     */
    public CalendarFactory(SecurityResourceFactory securityResourceFactory,
                           TeamFactory teamFactory,
                           DeployRuntimeFactory deployRuntimeFactory,
                           WorkflowFactory workflowFactory,
                           ApplicationFactory applicationFactory,
                           Supplier<EnvironmentFactory> environmentFactory,
                           ComponentFactory componentFactory) {
        this(securityResourceFactory, teamFactory, deployRuntimeFactory, workflowFactory, applicationFactory,
                environmentFactory, componentFactory, DBOperatorLookup::getDBOperator, UserLookupWrapper.INSTANCE);
    }

    /**
     * Each dependency is stored and then null-checked, so a missing one fails construction with a
     * NullPointerException instead of failing on first use.
     */
    public CalendarFactory(SecurityResourceFactory securityResourceFactory,
                           TeamFactory teamFactory,
                           DeployRuntimeFactory deployRuntimeFactory,
                           WorkflowFactory workflowFactory,
                           ApplicationFactory applicationFactory,
                           Supplier<EnvironmentFactory> environmentFactory,
                           ComponentFactory componentFactory,
                           Supplier<DBOperator> dbOperator,
                           UserLookupWrapper userLookup) {
        super(securityResourceFactory, teamFactory);
        this.deployRuntimeFactory = deployRuntimeFactory;
        Objects.requireNonNull(deployRuntimeFactory);

        this.workflowFactory = workflowFactory;
        Objects.requireNonNull(workflowFactory);

        this.applicationFactory = applicationFactory;
        Objects.requireNonNull(applicationFactory);

        this.environmentFactory = environmentFactory;
        Objects.requireNonNull(environmentFactory);

        this.componentFactory = componentFactory;
        Objects.requireNonNull(componentFactory);

        this.dbOperator = dbOperator;
        Objects.requireNonNull(dbOperator);

        this.userLookup = userLookup;
        Objects.requireNonNull(userLookup);
    }

    public Calendar getCalendarById(UUID id) {
        return getEntityForId(Calendar.class, id, "Calendar");
    }

    /**
     * The system calendar has a fixed id; purgeCalendarAndAllEntriesFromDatabase compares against
     * this calendar to refuse deleting it.
     */
    public Calendar getSystemCalendar() {
        return getCalendarById(UUIDUtil.fromString("00000000-0000-0000-0000-000000000000"));
    }

    /**
     * Returns every blackout owned by the calendar, with no date filter.
     */
    public List<Blackout> getAllBlackoutsForCalendar(Calendar calendar) {
        org.hibernate.query.Query<Blackout> query =
            getSession().createQuery(
                "select "
                + "    distinct b "
                + "from "
                + "    Blackout b "
                + "where "
                + "    b.calendar = :calendar"
                , Blackout.class);

        query.setParameter("calendar", calendar);

        List<Blackout> blackouts = query.list();
        // Returns a fresh ArrayList copy, so callers may change it without touching the Hibernate
        // result list.
        return new ArrayList<>(blackouts);
    }

    /**
     * Loads every CalendarEntry with no filter, fired or not.
     */
    public List<CalendarEntry> getEntries() {
        return createCriteriaQueryHelper(CalendarEntry.class).list();
    }

    /**
     * Joins through the entry's calendars collection, so an entry shared by several calendars
     * matches when any one of them is the given calendar. Only entries that have not fired and
     * whose name equals entryName exactly are returned, and there may be several.
     */
    public List<CalendarEntry> getUnfiredEntriesForCalendarByEntryName(Calendar calendar, String entryName) {
        Session session = getSession();
        org.hibernate.query.Query<CalendarEntry> query = session.createQuery(
            "select e from CalendarEntry e join e.calendars as c where c = :calendar and e.fired = false and e.name = :name ",
            CalendarEntry.class
        );
        query.setParameter("calendar", calendar);
        query.setParameter("name", entryName);
        return query.getResultList();
    }

    /**
     * Same join as the name-filtered variant: every unfired entry linked to this calendar, among
     * possibly others.
     */
    public List<CalendarEntry> getUnfiredEntriesForCalendar(Calendar calendar) {
        Session session = getSession();
        org.hibernate.query.Query<CalendarEntry> query = session.createQuery(
                "select e from CalendarEntry e join e.calendars as c where c = :calendar and e.fired = false ",
                CalendarEntry.class
        );
        query.setParameter("calendar", calendar);
        return query.getResultList();
    }

    /**
     * Create a recurring entry and save it to the database.
     *
     * @param name
     * @param date
     * @param data
     * @param recurrencePattern
     * @param cal
     * @return created recurring entry.
     * @throws CalendarEntryOnBlackoutException
     */
    public RecurringEntry createRecurringEntry(String name, Date date, String data,
            String recurrencePattern, Calendar cal) throws CalendarEntryOnBlackoutException {
        // Delegates to the array overload with a one-element array.
        Calendar[] cals = {cal};
        return createRecurringEntry(name, date, data, recurrencePattern, cals);
    }

    /**
     * Creates a recurring entry and associates it with the calendars.
     *
     * @param name
     * @param date
     * @param data
     * @param recurrencePattern
     * @param cals
     * @return The entry.
     * @throws CalendarEntryOnBlackoutException
     */
    public RecurringEntry createRecurringEntry(String name, Date date,
            String data, String recurrencePattern, Calendar[] cals)
            throws CalendarEntryOnBlackoutException {

        RecurringEntry result = null;
        // Order matters here. A null or empty calendar array and any blackout conflict both throw
        // before the entry is constructed or saved, so nothing reaches the session on failure.
        if (cals == null || cals.length == 0) {
            throw new TranslatableException("Calendar(s) for the Entry must be specified.");
        }
        assertDateNotDuringCalendarBlackout(date, cals);

        // The entry is saved before the calendar links are added. Both sides of the link are set,
        // so the calendar's recurring entries and the entry's calendars agree in memory.
        result = new RecurringEntry(name, date, data, recurrencePattern,CryptStringUtilWrapper.INSTANCE);
        getSession().save(result);

        for (Calendar cal : cals) {
            cal.addRecurringEntry(result);
            result.addCalendar(cal);
        }

        return result;
    }

    /**
     * Create an event entry and save it to the database.
     *
     * @param name
     * @param date
     * @param data
     * @param cal
     * @return
     * @throws CalendarEntryOnBlackoutException
     */
    public CalendarEntry createEntry(String name, Date date, String data, Calendar cal)
            throws CalendarEntryOnBlackoutException {
        // Always enforces blackouts (overrideMaintenanceMode false) and then saves, whereas
        // createUnsavedEntry leaves saving to the caller.
        Calendar[] cals = {cal};
        CalendarEntry entry = createUnsavedEntry(name, date, data, cals, false);

        getSession().save(entry);

        return entry;
    }

    /**
     * Create an event entry and do not save it to the database.
     *
     * @param name
     * @param date
     * @param data
     * @param cals
     * @return
     * @throws CalendarEntryOnBlackoutException
     */
    public CalendarEntry createUnsavedEntry(String name, Date date,
            String data, Calendar[] cals, boolean overrideMaintenanceMode) throws CalendarEntryOnBlackoutException {

        CalendarEntry result = null;
        // Null or empty calendars always throw, even when the blackout checks are overridden.
        if (cals != null && cals.length != 0) {

            // Passing true skips both the calendar-blackout check and the maintenance-blackout
            // check, not only maintenance mode.
            if (overrideMaintenanceMode == false) {
                assertDateNotDuringCalendarBlackout(date, cals);
            }

            // Only the entry side of the calendar link is set here; the calendars' own collections
            // are not updated.
            result = new CalendarEntry(name, date, data);
            for (Calendar calendar : cals) {
                result.addCalendar(calendar);
            }
        }
        else {
            throw new TranslatableException("Calendar(s) for the Entry must be specified.");
        }

        return result;
    }

    /**
     * Gathers the blackouts of every calendar that contain the instant (start and end both set to
     * date) and every maintenance blackout covering it. It then throws once, carrying both lists,
     * so the caller can report all conflicts together. It returns normally only when both lists
     * are empty.
     */
    public void assertDateNotDuringCalendarBlackout(Date date, Calendar[] cals)
            throws CalendarEntryOnBlackoutException {
        List<Blackout> boList = new ArrayList<>();

        for (Calendar calendar : cals) {
            List<Blackout> blackouts = calendar.getBlackouts(date, date);
            for (Blackout blackout : blackouts){
                boList.add(blackout);
            }
        }
        // With start and end equal, the three overlap clauses reduce to startDate <= t <= endDate.
        // Maintenance blackouts apply whatever calendars are given.
        List<MaintenanceBlackout> maintenanceBlackouts = getMaintenanceBlackoutsThatOverlapPeriod(date.getTime(), date.getTime());

        if (!boList.isEmpty() || !maintenanceBlackouts.isEmpty()) {
            throw new CalendarEntryOnBlackoutException("Can't create Entry because of Blackout(s).",
                    boList, maintenanceBlackouts);
        }
    }

    /**
     * Admins get the entry straight away. For other users the event data is parsed as JSON, and
     * the related application, or else the environment and component, is fetched through its
     * factory. The fetched objects are discarded, so those lookups matter here only for what they
     * do besides returning a value, such as throwing. Event data with neither key is returned
     * without any lookup.
     */
    public CalendarEntry getEntryById(UUID id)
            throws JSONException {
        CalendarEntry entry = getEntityForId(CalendarEntry.class,
                id, "CalendarEntry");
        if (UserLookup.isAdmin(UserLookup.getUser())) {
            return entry;
        }

        // The JSONObject constructor throws JSONException when the event data is not JSON object
        // text.
        JSONObject jsonEventData = new JSONObject(entry.getEventData());
        // The application key is checked first; when both keys are present, the component branch
        // is never reached.
        if (jsonEventData.has("activity.app.request.id")) {
            UUID appProcReqId = JSONUtilities.getUUIDFromJsonObject(jsonEventData, "activity.app.request.id");

            ApplicationProcessRequest appProcReq = deployRuntimeFactory.getApplicationProcessRequest(appProcReqId);

            UUID appID = appProcReq.getApplication().getId();
            getApplicationFactory().getApplicationForId(appID);
        } else if (jsonEventData.has("activity.comp.request.id")) {
            UUID compProcReqId = JSONUtilities.getUUIDFromJsonObject(jsonEventData, "activity.comp.request.id");

            ComponentProcessRequest compProcReq = deployRuntimeFactory.getComponentProcessRequest(compProcReqId);

            UUID environmentID = compProcReq.getEnvironment().getId();
            getEnvironmentFactory().getEnvironmentForId(environmentID);


            UUID compID =  compProcReq.getComponent().getId();
            getComponentFactory().getComponentForId(compID);

        }


        return entry;
    }

    /**
     * Session.get with LockOptions.UPGRADE takes a pessimistic row lock that is held until the
     * surrounding transaction ends. It returns null when no row has this id.
     */
    public CalendarEntry getLockedEntryById(UUID id) {
        return getSession().get(CalendarEntry.class, id, LockOptions.UPGRADE);
    }

    public RecurringEntry getRecurringEntryById(UUID id) {
        return getEntityForId(RecurringEntry.class,
                id, "RecurringEntry");
    }

    /**
     * Same pessimistic lock as getLockedEntryById, applied to a recurring entry.
     */
    public RecurringEntry getLockedRecurringEntryById(UUID id) {
        return getSession().get(RecurringEntry.class, id, LockOptions.UPGRADE);
    }

    /**
     * Deletes a calendar entry.
     *
     * @param entry
     */
    public void deleteCalendarEntry(CalendarEntry entry) {
        // Fired entries are never deleted; the check runs before the session delete, so nothing
        // changes on failure.
        if (entry.isFired()) {
            throw new RuntimeException("Cannot delete a calendar entry which has already fired.");
        }

        getSession().delete(entry);
    }

    /**
     * Returns true only when at least one process request row was deleted; requests that are kept
     * but marked cancelled do not count. Both requests are looked up before the fired check. The
     * component request is handled fully before the application request is examined, so an
     * exception from the application branch comes after any component-side changes have already
     * been made in the session.
     */
    public boolean deleteRequestsForCalendarEntry(CalendarEntry entry) {
        boolean result = false;

        ComponentProcessRequest compRequest = deployRuntimeFactory
                .getComponentProcessRequestForCalendarEntry(entry);
        ApplicationProcessRequest appRequest = deployRuntimeFactory
                .getApplicationProcessRequestForCalendarEntry(entry);

        if (entry.isFired()) {
            throw new RuntimeException(
                    "Cannot delete a calendar entry which has already fired.");
        }

        // component process request
        if (compRequest != null) {
            // check if traceId is null
            if (compRequest.getTraceId() != null) {
                // A non-null trace id blocks the whole call, leaving the request untouched.
                throw new RuntimeException(
                        "Cannot delete a calendar entry if the process request has been initiated.");
            }

            // With an approval, the request is kept. An unfinished approval has its workflow
            // cancelled and is then failed as the current user, and the request's property sheet
            // gets an error value. Without an approval, the request is deleted.
            Approval approval = compRequest.getApproval();
            if (approval != null) {
                if (!approval.isFinished()) {
                    try {
                        // If cancelling the workflow throws, the approval is not failed and the
                        // call aborts with a wrapped RuntimeException.
                        getWorkflowFactory().cancelApprovalWorkflow(approval);
                    }
                    catch (Exception e) {
                        throw new RuntimeException(
                                "Cannot delete a calendar entry, "
                                        + "failed to cancel the approval request for the component process request.",
                                e);
                    }
                    approval.failApproval(UserLookup.getUser(), "Process request was cancelled.");
                }
                compRequest.getPropSheet().setPropValue("error", "Process request was cancelled");
            }
            else {
                result = true;
                getSession().delete(compRequest);
            }
        }

        // application process request
        if (appRequest != null) {
            // check if traceId is null
            if (appRequest.getTraceId() != null) {
                throw new RuntimeException(
                        "Cannot delete a calendar entry if the process request has been initiated.");
            }

            Approval approval = appRequest.getApproval();

            // Used only when there is no approval, to tell the deployment's root request apart
            // from other application requests.
            DeploymentRequest deploymentRequest = appRequest.getDeploymentRequest();

            if (approval != null) {
                if (!approval.isFinished()) {
                    try {
                        getWorkflowFactory().cancelApprovalWorkflow(approval);
                    }
                    catch (Exception e) {
                        throw new RuntimeException(
                                "Cannot delete a calendar entry, "
                                        + "failed to cancel the approval request for the application process request.",
                                e);
                    }
                    approval.failApproval(UserLookup.getUser(), "Process request was cancelled.");
                }
                appRequest.getPropSheet().setPropValue("error", "Process request was cancelled");
            }
            else if (deploymentRequest.getRootRequest().equals(appRequest)) {
                // The root request of its deployment is kept and marked CANCELED with an error
                // property instead of being deleted; any other application request without an
                // approval is deleted.
                appRequest.getPropSheet().setPropValue("error", "Process request was cancelled");
                appRequest.setResult(ExecutionResult.CANCELED);
            }
            else {
                result = true;
                getSession().delete(appRequest);
            }
        }

        return result;
    }

    /**
     * Deletes a recurring entry event.
     *
     * @param entry
     */
    public void deleteRecurringEntry(RecurringEntry entry) {
        // Each calendar drops its reference first, so no loaded calendar keeps pointing at the
        // deleted entry.
        for (Calendar calendar : entry.getCalendars()) {
            calendar.removeRecurringEntry(entry);
        }

        getSession().delete(entry);
    }

    /**
     * Gets a Blackout by id.
     *
     * @param id
     * @return
     */
    public Blackout getBlackoutById(UUID id) {
        return getEntityForId(Blackout.class, id, "Blackout");
    }

    /**
     * Deletes a Blackout.
     *
     * @param blackout
     */
    public void deleteBlackout(Blackout blackout) {
        // Removes only the Blackout row; no calendar collection is updated in this method.
        getSession().delete(blackout);
    }

    /**
     * Returns true if the Calendar is during a blackout at the given time, false otherwise.
     *
     * @param calendar
     * @param date
     * @return
     */
    public boolean isCalendarInBlackout(Calendar calendar, Date date) {
        // Both bounds are inclusive, so a blackout that starts or ends exactly at date counts.
        // setMaxResults(1) keeps uniqueResult from failing when several blackouts match, and only
        // the presence of a match is tested.
        Query<?> query = getSession().createQuery(
                "from Blackout b where b.calendar = :calendar and b.startDate <= :date and b.endDate >= :date");
        query.setParameter("calendar", calendar);
        query.setParameter("date", date.getTime());
        query.setMaxResults(1);

        return query.uniqueResult() != null;
    }

    public boolean isEnvironmentInBlackout(Environment environment, Date date) {
        // Joins from the environment to its calendar's blackouts. Any matching row means the
        // environment is blacked out at date, with the same inclusive bounds as
        // isCalendarInBlackout.
        Query<?> query = getSession().createQuery(
                "from "
                + "    Environment env "
                + "    join env.calendar.blackouts as b "
                + "where "
                + "    env = :environment "
                + "    and b.startDate <= :date "
                + "    and b.endDate >= :date");

        query.setParameter("environment", environment);
        query.setParameter("date", date.getTime());
        query.setMaxResults(1);

        return query.uniqueResult() != null;
    }

    public void assertEnvironmentNotInBlackout(Environment environment, Date date) {
        if (isEnvironmentInBlackout(environment, date)) {
            // TranslatableException is unchecked here, since this method declares no throws
            // clause.
            throw new TranslatableException("The given environment is under a blackout.");
        }
    }

    public void assertEnvironmentNotInBlackout(Environment environment) {
        // Checks the current moment.
        assertEnvironmentNotInBlackout(environment, new Date());
    }

    /**
     * Returns true if the calendar has unfired entries between the given dates.
     *
     * @param calendar
     * @param fromDate
     * @param toDate
     * @return
     */
    public boolean hasCalendarScheduledEvents(Calendar calendar, Date fromDate, Date toDate) {
        // The expression ":calendar in elements(e.calendars)" matches entries linked to this
        // calendar among possibly others. Only unfired entries whose scheduledDate lies in the
        // inclusive range count, and a single match is enough.
        Query<?> query = getSession()
                .createQuery("select "
                        + "    e "
                        + "from "
                        + "    CalendarEntry e "
                        + "where "
                        + "    :calendar in elements(e.calendars) "
                        + "    and e.fired = false "
                        + "    and e.scheduledDate >= :fromDate "
                        + "    and e.scheduledDate <= :toDate");

        query.setParameter("calendar", calendar);
        query.setParameter("fromDate", fromDate.getTime());
        query.setParameter("toDate", toDate.getTime());
        query.setMaxResults(1);

        return (query.uniqueResult() != null);
    }

    /**
     * Gets all entries between the given dates.
     *
     * @param fromDate
     * @param toDate
     * @return
     */
    public List<CalendarEntry> getEntriesByDate(Date fromDate, Date toDate) {
        // Returns fired and unfired entries from every calendar whose scheduledDate lies in the
        // inclusive range; distinct removes duplicate rows.
        org.hibernate.query.Query<CalendarEntry> query =
            getSession().createQuery(
                "select "
                + "    distinct e "
                + "from "
                + "    CalendarEntry e "
                + "where "
                + "    e.scheduledDate >= :fromDate "
                + "    and e.scheduledDate <= :toDate"
                , CalendarEntry.class);

        query.setParameter("fromDate", fromDate.getTime());
        query.setParameter("toDate", toDate.getTime());

        return query.list();
    }

    /**
     * The constructor expression builds EventScheduleInfo directly from id and scheduledDate, so
     * no CalendarEntry entities are loaded. endDate is exclusive and in epoch milliseconds, and
     * fired or cancelled entries are left out. For example, with endDate 1000 an unfired entry at
     * 999 is included but one at 1000 is not.
     */
    public List<EventScheduleInfo> getScheduleInfoForUnfiredEventsBeforeDate(long endDate) {
        final String queryString = "select new com.torrotix.ds.subsys.calendar.entity.EventScheduleInfo"
                                   + "(e.id, e.scheduledDate)"
                                   + " from CalendarEntry e"
                                   + " where e.fired = false and e.cancelled = false and e.scheduledDate < :endDate";
        org.hibernate.query.Query<EventScheduleInfo> query =
                getSession().createQuery(queryString, EventScheduleInfo.class);

        query.setParameter("endDate", endDate);
        return query.list();
    }

    /**
     * Gets all recurring entries.
     *
     * @return
     */
    public List<RecurringEntry> getAllRecurringEntries() {

        return getAllEntities(RecurringEntry.class);
    }

    /**
     * Gets all recurring entries between the given dates.
     *
     * @param fromDate
     * @param toDate
     * @return
     */
    public List<RecurringEntry> getRecurringEntriesByDate(Date fromDate, Date toDate) {
        // Inclusive range on scheduledDate, with no calendar filter.
        Query<RecurringEntry> query = getSession().createQuery(
                "from "
                + "    RecurringEntry e "
                + "where "
                + "    e.scheduledDate >= :fromDate "
                + "    and e.scheduledDate <= :toDate"
                , RecurringEntry.class);

        query.setParameter("fromDate", fromDate.getTime());
        query.setParameter("toDate", toDate.getTime());

        return query.list();
    }

    /**
     * Same projection as for one-off entries, with an exclusive endDate but no fired or cancelled
     * filter.
     */
    public List<EventScheduleInfo> getScheduleInfoForRecurringEventsBeforeDate(long endDate) {
        final String queryString = "select new com.torrotix.ds.subsys.calendar.entity.EventScheduleInfo"
                                   + "(e.id, e.scheduledDate)"
                                   + " from RecurringEntry e"
                                   + " where e.scheduledDate < :endDate";
        org.hibernate.query.Query<EventScheduleInfo> query =
                getSession().createQuery(queryString, EventScheduleInfo.class);

        query.setParameter("endDate", endDate);
        return query.list();
    }

    /**
     * Gets all blackouts for the given dates.
     *
     * @param fromDate
     * @param toDate
     * @return
     */
    public List<Blackout> getBlackoutsByDate(Date fromDate, Date toDate) {
        // A blackout is returned if it starts in the range, ends in the range, or strictly spans
        // it. For example, with range 10..20, a blackout of 15..30 matches the first clause, 5..15
        // the second and 5..25 the third, while 21..30 matches none.
        org.hibernate.query.Query<Blackout> query =
            getSession().createQuery(
                "select "
                + "    distinct b "
                + "from "
                + "    Blackout b "
                + "where "
                + "    (b.startDate >= :fromDate and b.startDate <= :toDate) "
                + "    or (b.endDate >= :fromDate and b.endDate <= :toDate) "
                + "    or (b.startDate < :fromDate and b.endDate > :toDate)"
                , Blackout.class);

        query.setParameter("fromDate", fromDate.getTime());
        query.setParameter("toDate", toDate.getTime());

        return query.list();
    }

    /**
     * Gets all blackouts for the calendar and period of time.
     *
     * @param calendar
     * @param fromDate
     * @param toDate
     * @return
     */
    public List<Blackout> getBlackoutsForCalendar(Calendar calendar, Date fromDate, Date toDate) {
        // Same three overlap clauses as getBlackoutsByDate, limited to one calendar. The outer
        // parentheses are needed so the calendar condition applies to every clause, because AND
        // binds tighter than OR.
        org.hibernate.query.Query<Blackout> query =
            getSession().createQuery(
                "select "
                + "    distinct b "
                + "from "
                + "    Blackout b "
                + "where "
                + "    b.calendar = :calendar "
                + "    and ("
                + "        b.startDate >= :fromDate and b.startDate <= :toDate "
                + "        or b.endDate >= :fromDate and b.endDate <= :toDate "
                + "        or b.startDate < :fromDate and b.endDate > :toDate "
                + "    )"
                , Blackout.class);

        query.setParameter("calendar", calendar);
        query.setParameter("fromDate", fromDate.getTime());
        query.setParameter("toDate", toDate.getTime());

        List<Blackout> blackouts = query.list();
        // Returned as a fresh ArrayList copy.
        return new ArrayList<>(blackouts);
    }

    /**
     * Gets the environment belonging to a calendar.
     *
     * @param calendar
     * @return the environment for the calendar, or null
     */
    public Environment getEnvironmentForCalendar(Calendar calendar) {
        // Returns the first environment using this calendar, or null when none does.
        Query<Environment> query = getSession().createQuery(
                "from Environment e where e.calendar = :calendar", Environment.class);
        query.setParameter("calendar", calendar);
        query.setMaxResults(1);

        return query.uniqueResult();
    }

    /**
     * The permission is checked before the blackout is constructed, so a denied caller saves
     * nothing. The fourth constructor argument is false here and true in
     * createUnplannedMaintenanceBlackout.
     */
    public MaintenanceBlackout createMaintenanceBlackout(String name, Date startDate, Date endDate){
        SecuritySchemaHelper.getInstance()
                .assertAction("Manage Maintenance Mode");
        MaintenanceBlackout result = new MaintenanceBlackout(name, startDate, endDate, false);
        getSession().save(result);

        return result;
    }

    /**
     * Makes no permission check, unlike the planned variant. The window starts now and ends
     * 3,600,000 ms (one hour) later: created at t=0, it ends at t=3600000.
     */
    public MaintenanceBlackout createUnplannedMaintenanceBlackout() {

        Date currentTime = new Date();

        MaintenanceBlackout result = new MaintenanceBlackout(
            TranslateUtil.i18n("Unplanned System Maintenance Blackout"),
            currentTime,
            new Date(currentTime.getTime() + 3600000),
            true
        );

        getSession().save(result);

        return result;
    }

    /**
     * The permission check comes before the delete, so a denied caller changes nothing.
     */
    public void deleteMaintenanceBlackout(MaintenanceBlackout maintenanceBlackout){
        SecuritySchemaHelper.getInstance()
                .assertAction("Manage Maintenance Mode");
        getSession().delete(maintenanceBlackout);
    }

    public MaintenanceBlackout getMaintenanceBlackoutById(UUID id){
        return getEntityForId(MaintenanceBlackout.class,
                id, "MaintenanceBlackout");
    }

    /**
     * Standard interval overlap with inclusive ends: a blackout matches when it has not fired,
     * starts no later than endTime and ends no earlier than startTime. For example, the period
     * 100..200 matches 150..300 and 50..100 but not 201..300.
     */
    public List<MaintenanceBlackout> getUnfiredMaintenanceBlackoutsForPeriod(long startTime, long endTime){
        String hql = "from MaintenanceBlackout mb where mb.fired = false and mb.startDate <= :endTime and mb.endDate >= :startTime ";
        Query<MaintenanceBlackout> query = getSession().createQuery(hql, MaintenanceBlackout.class);
        query.setParameter("startTime", startTime);
        query.setParameter("endTime", endTime);
        return query.list();
    }

    /**
     * Matches blackouts, fired or not, that cover startTime, cover endTime, or lie wholly inside
     * the period. For example, with period 100..200, 50..120 matches the first clause, 180..250
     * the second and 120..180 the third.
     */
    public List<MaintenanceBlackout> getMaintenanceBlackoutsThatOverlapPeriod(long startTime, long endTime){
        String hql = "from MaintenanceBlackout mb where " +
                     "(mb.startDate <=  :startTime and mb.endDate >= :startTime) or " +
                     "(mb.startDate <=  :endTime and mb.endDate >= :endTime)" +
                     "or (mb.startDate >= :startTime and mb.endDate <= :endTime )";
        Query<MaintenanceBlackout> query = getSession().createQuery(hql, MaintenanceBlackout.class);
        query.setParameter("startTime", startTime);
        query.setParameter("endTime", endTime);
        return query.list();
    }

    public List<MaintenanceBlackout> getAllMaintenanceBlackouts(){

        Query<MaintenanceBlackout> query =
                getSession().createQuery("from MaintenanceBlackout", MaintenanceBlackout.class);
        return query.getResultList();
    }

    /**
     * Runs synchronously through the DBOperator as the system user and blocks, without responding
     * to interrupts, until the work completes. The blackout is re-read by id inside that work and
     * started only if it exists and has not fired, so a repeated or late call does nothing.
     */
    public void startMaintenanceBlackout(UUID maintenanceBlackoutId) {
        getDBOperator().runSync(null, txContext -> userLookup.impersonateSystem(() -> {
            MaintenanceBlackout blackout = getSession().get(MaintenanceBlackout.class, maintenanceBlackoutId);
            if (blackout != null && !blackout.isFired()) {
                blackout.startMaintenanceBlackout();
            }
        })).syncUninterruptibly();
    }

    public int cancelOutdatedMaintenenceBlackoutEvents(long startTime) {
        // This bulk HQL update runs in the database. It marks as fired every unfired blackout
        // whose endDate is before startTime and returns the number of rows changed. Entities
        // already loaded in the session keep their old fired value, and a blackout ending exactly
        // at startTime stays unfired.
        Query<?> query = getSession().createQuery("update MaintenanceBlackout set fired = true where fired = false and endDate < :time");
        query.setParameter("time", startTime);
        return query.executeUpdate();
    }

    //Be careful using this method - purges an entire calendar any associated entries from the database
    public void purgeCalendarAndAllEntriesFromDatabase(Calendar calendar ) {
        // Requires a user holding all permissions, and the system calendar is refused, both before
        // anything is deleted. Blackouts, one-off entries and recurring entries are deleted before
        // the calendar row itself.
        boolean isAdmin = SecurityConfiguration.getInstance().isUserWithAllPermissions(UserLookup.getUser().getId());

        if (!isAdmin) {
            throw new AirSecurityException("Requires Admin user");
        }

        if(calendar.equals(getSystemCalendar())) {
            throw new IllegalArgumentException("Cannot delete system calendar");
        }

        for(Blackout blackout : calendar.getAllBlackouts()){
            deleteBlackout(blackout);
        }

        purgeCalendarEntriesFromDatabaseForCalendar(calendar);
        purgeRecurringEntriesFromDatabaseForCalendar(calendar);

        getSession().delete(calendar);
    }

    private void purgeCalendarEntriesFromDatabaseForCalendar(Calendar calendar) {
        // The list is copied so the loop is not affected if removeCalendarEntry changes the
        // calendar's own collection. Each entry is detached from every calendar it belongs to, not
        // only this one, and then deleted, so entries shared with other calendars disappear from
        // those calendars as well.
        List<CalendarEntry> calendarEntries = new ArrayList<>(calendar.getCalendarEntryList());

        for(CalendarEntry entry : calendarEntries){
            for (Calendar cal : entry.getCalendars()) {
                cal.removeCalendarEntry(entry);
            }

            getSession().delete(entry);
        }
    }

    private void purgeRecurringEntriesFromDatabaseForCalendar(Calendar calendar) {
        // Same copy, detach and delete pattern, applied to recurring entries.
        List<RecurringEntry> recurringEntries = new ArrayList<>(calendar.getRecurringEntryList());

        for(RecurringEntry entry : recurringEntries) {

            for (Calendar cal : entry.getCalendars()) {
                cal.removeRecurringEntry(entry);
            }

            getSession().delete(entry);
        }
    }


    private WorkflowFactory getWorkflowFactory() {
        return workflowFactory;
    }

    private ApplicationFactory getApplicationFactory() {
        return applicationFactory;
    }

    /**
     * Resolves the supplier on each call.
     */
    private EnvironmentFactory getEnvironmentFactory() {
        return environmentFactory.get();
    }

    private ComponentFactory getComponentFactory() {
        return componentFactory;
    }

    /**
     * Resolves the supplier on each call.
     */
    private DBOperator getDBOperator() {
        return dbOperator.get();
    }
}

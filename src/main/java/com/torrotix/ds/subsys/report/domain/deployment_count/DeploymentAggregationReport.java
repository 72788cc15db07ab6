/*
 * Builds a deployment report table with one row per application environment and one column per
 * day, week or month, each cell holding a deployment count, an average duration or a total
 * duration. Every setting lives as a string in the property map inherited from AbstractReport and
 * is parsed again on each getter call, so a getter always reflects the latest setProperty. run()
 * resolves the application ids and the date window, queries reporting requests once, groups them
 * by environment, then fills a fresh bucket list per environment and turns each bucket into a cell
 * through getRowValueForBucket. Subclasses choose the aggregation type and the default status
 * filter, and may narrow includeApplicationProcessRequest.
 */
package com.torrotix.ds.subsys.report.domain.deployment_count;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ReportingApplicationProcessRequest;
import com.torrotix.ds.subsys.report.domain.AbstractReport;
import com.torrotix.ds.subsys.report.domain.DateRangeHelper;
import com.torrotix.ds.subsys.report.domain.ReportResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Concrete subclasses supply only the aggregation type and the default status criteria; all date,
 * bucket and row logic is shared here.
 */
public abstract class DeploymentAggregationReport extends AbstractReport {

    private static final long serialVersionUID = -8691328200237809168L;
    private static final Logger log = Logger.getLogger(DeploymentAggregationReport.class);

    public static final String DEPLOYMENT_COUNT_REPORT_TYPE = "deploymentCount"; //$NON-NLS-1$

    /**
     * Keys into the inherited property map; APPLICATION is read by getApplicationIds as a comma
     * list that may be wrapped in brackets and double quotes.
     */
    public static final String APPLICATION = "application"; //$NON-NLS-1$
    public static final String AGGREGATE_TYPE = "aggregation"; //$NON-NLS-1$
    public static final String TIME_UNIT = "time_unit"; //$NON-NLS-1$
    public static final String START_DATE = "startDate"; //$NON-NLS-1$
    public static final String END_DATE = "endDate"; //$NON-NLS-1$
    public static final String DATE_RANGE = "dateRange"; //$NON-NLS-1$
    /**
     * TIMEZONE_OFFSET is the zone used for all bucket and range math, while SAVED_TIMEZONE_OFFSET
     * is paired with it to shift custom dates that were stored under another offset.
     */
    public static final String TIMEZONE_OFFSET = "timezoneOffset"; //$NON-NLS-1$;
    public static final String STATUS_CRITERIA = "statusCriteria"; //$NON-NLS-1$;
    public static final String SAVED_TIMEZONE_OFFSET = "savedTimezoneOffset"; //$NON-NLS-1$;

    /**
     * Stored by name under TIME_UNIT and mapped to a Calendar field by
     * getCalendarFieldForTimeUnitInput, which then drives bucket stepping and naming.
     */
    public enum DeploymentCountTimeUnit {
        TIME_UNIT_DAY,
        TIME_UNIT_WEEK,
        TIME_UNIT_MONTH
    }

    /**
     * COUNT also makes run query unstarted deployments and lets executing requests pass the status
     * filter; the duration types do neither.
     */
    public enum DeploymentAggregationType {
        COUNT,
        DURATION_AVERAGE,
        DURATION_SUM;
    }

    /**
     * BOTH falls to the default branch of includeApplicationProcessRequestByStatus and admits
     * every request that passes the executing check.
     */
    public enum DeploymentStatusCriteria {
        SUCCESS,
        FAILURE,
        BOTH
    }

    public DeploymentAggregationReport(String name, String description, String owner, boolean shared,
            Map<String, String> props, List<String> hiddenColumns) {

        super(name, description, owner, shared, props, hiddenColumns);
    }

    public DeploymentAggregationReport(UUID id, String name, String description, String owner,
            Date createdDate, boolean shared, boolean system, Map<String, String> props,
            List<String> hiddenColumns, boolean isRestore) {

        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns, isRestore);
    }

    /**
     * Returns the ids named in the APPLICATION property, or every application's id when that
     * property is absent.
     */
    public List<UUID> getApplicationIds() {
        List<UUID> result = new ArrayList<UUID>();
        String applicationIdsString = getProperty(APPLICATION);
        // StringUtils.remove keeps a null as null, so a missing property still reaches the
        // all-applications branch; for example ["a","b"] becomes a,b before the split.
        applicationIdsString = StringUtils.remove(applicationIdsString, "]");
        applicationIdsString = StringUtils.remove(applicationIdsString, "[");
        applicationIdsString = StringUtils.remove(applicationIdsString, "\"");
        if (applicationIdsString != null) {
            // turn from list input string to actual list
            for (String applicationIdString : applicationIdsString.split(",")) {
                // Blank pieces, such as after a trailing comma, are skipped, so a present but
                // empty property yields an empty list rather than all applications.
                String trimmedID = StringUtils.trimToNull(applicationIdString);
                if (trimmedID != null) {
                    result.add(UUIDUtil.fromString(trimmedID));
                }
            }
        }
        else {
            //if applicationIds are null, then grab all ids from the table
            Application app;
            // Falls back to every application from the factory, so an unset filter reports on all
            // of them.
            List<Application> applications = getApplicationFactory().getAllApplications();
            for (Application anApplication : applications) {
                app = anApplication;
                result.add(app.getId());
            }
        }
        return result;
    }

    public DeploymentCountTimeUnit getTimeUnit() {
        // Month is the default when the property is empty; a stored name that is not an enum
        // constant makes valueOf throw IllegalArgumentException.
        DeploymentCountTimeUnit timeUnit = DeploymentCountTimeUnit.TIME_UNIT_MONTH;
        String timeUnitString = getProperty(TIME_UNIT);
        if (!StringUtil.isEmpty(timeUnitString)) {
            timeUnit = DeploymentCountTimeUnit.valueOf(timeUnitString);
        }
        return timeUnit;
    }

    public void setTimeUnit(DeploymentCountTimeUnit timeUnit) {
        setProperty(TIME_UNIT, timeUnit.toString());
    }

    public DeploymentStatusCriteria getStatusCriteria() {
        // The subclass default applies whenever the property is null or empty, the same fallback
        // setStatusCriteria uses for a null argument.
        DeploymentStatusCriteria statusCriteria = getDefaultStatusCriteria();
        String statusCriteriaString = getProperty(STATUS_CRITERIA);
        if (!StringUtil.isEmpty(statusCriteriaString)) {
            statusCriteria = DeploymentStatusCriteria.valueOf(statusCriteriaString);
        }
        return statusCriteria;
    }

    public void setStatusCriteria(DeploymentStatusCriteria statusCriteria) {
        setProperty(STATUS_CRITERIA,
                statusCriteria == null ? getDefaultStatusCriteria().toString() : statusCriteria.toString());
    }

    public void setStartDate(Long date) {
        setProperty(START_DATE, date.toString());
    }

    public void setEndDate(Long date) {
        setProperty(END_DATE, date.toString());
    }

    /**
     * For a custom or missing range the stored epoch millis are returned, adjusted for the offset
     * change; for a named range the end is computed fresh for the current zone.
     */
    public Long getEndDate() {
        Long result = null;
        if (getDateRange() == null || getDateRange().equals(DateRangeHelper.DateRange.custom)) {
            if (getProperty(END_DATE) != null) {
                result = Long.valueOf(getProperty(END_DATE));
                // Moves the stored instant by the difference between the offset it was saved under
                // and the current one, so the same wall-clock date is kept.
                result = shiftSavedDateForTimeZoneDifference(result, getProperty(SAVED_TIMEZONE_OFFSET), getProperty(TIMEZONE_OFFSET));
            }
        }
        else {
            result = DateRangeHelper.getEndDateForDateRange(getDateRange(), getTimeZone(getProperty(TIMEZONE_OFFSET)));
        }
        return result;
    }

    /**
     * Mirrors getEndDate: the stored custom start, shifted by the offset difference, or the start
     * that DateRangeHelper derives from the named range.
     */
    public Long getStartDate() {
        Long result = null;
        if (getDateRange() == null || getDateRange().equals(DateRangeHelper.DateRange.custom)) {
            if (getProperty(START_DATE) != null) {
                result = Long.valueOf(getProperty(START_DATE));
                result = shiftSavedDateForTimeZoneDifference(result, getProperty(SAVED_TIMEZONE_OFFSET), getProperty(TIMEZONE_OFFSET));
            }
        }
        else {
            result = DateRangeHelper.getStartDateForDateRange(getDateRange(), getTimeZone(getProperty(TIMEZONE_OFFSET)));
        }
        return result;
    }

    /**
     * Null when no range is stored; otherwise valueOf throws for a name that is not a DateRange
     * constant.
     */
    public DateRangeHelper.DateRange getDateRange(){
        DateRangeHelper.DateRange result = null;
        if (getProperty(DATE_RANGE) != null) {
            result = DateRangeHelper.DateRange.valueOf(getProperty(DATE_RANGE));
        }
        return result;
    }

    @Override
    public ReportResults run() {
        List<UUID> applicationIds = getApplicationIds();
        DeploymentAggregationType type = getAggregationType();
        DeploymentCountTimeUnit timeUnit = getTimeUnit();
        int calendarField = getCalendarFieldForTimeUnitInput(timeUnit);
        boolean getUnstartedDeployments = false;
        // Unstarted deployments are fetched only for counting; duration aggregations leave them
        // out of the query.
        if (DeploymentAggregationType.COUNT.equals(type)) {
            getUnstartedDeployments = true;
        }

        /*
         * query put here, queries for list of deployments based on the startDate
         * endDate and applicationIds
         * we will get back a list of ApplicationProcessRequests (deployments+more info)
         * within the daterange, for the specific applications we chose
         */

        String plugin = getProperty("plugin");
        List<ReportingApplicationProcessRequest> requests = null;
        long queryStart = System.currentTimeMillis();
        // A non-empty plugin property is passed as a query filter; otherwise that argument is
        // null, as in the else branch.
        if (!StringUtils.isEmpty(plugin)) {
            requests =
                    getDeployRuntimeFactory().getReportingApplicationProcessRequests(applicationIds, null,
                            null, plugin, getStartDate(), getEndDate(), getUnstartedDeployments);
        }
        else {
            requests =
                    getDeployRuntimeFactory().getReportingApplicationProcessRequests(applicationIds, null,
                            null, null, getStartDate(), getEndDate(), getUnstartedDeployments);
        }
        long queryEnd = System.currentTimeMillis();
        long queryDuration = queryEnd - queryStart;
        log.debug("Queried " + requests.size() + " in " + queryDuration + " ms."); //$NON-NLS-1$ //$NON-NLS-2$

        // organize AppProcReqs/environments in a map
        EnvironmentDeploymentsMap deploymentMap = new EnvironmentDeploymentsMap();
        long envStart = System.currentTimeMillis();
        // Groups the flat request list by environment so each one gets its own row.
        for (ReportingApplicationProcessRequest request : requests) {
            deploymentMap.add(request);
        }
        long envEnd = System.currentTimeMillis();
        long envDuration = envEnd - envStart;

        log.debug("Env setup in " + envDuration + " ms."); //$NON-NLS-1$ //$NON-NLS-2$

        // init buckets (columns) for each environment
        long bucketInitStart = System.currentTimeMillis();

        // Ten buckets are used when either end of the window is open; with both dates set the
        // count spans the window inclusively.
        int numberOfBuckets = 10; // default value
        if (getStartDate() != null && getEndDate() != null) {
            numberOfBuckets = DeploymentCountReportBucket.getNumberOfBuckets(getStartDate(), getEndDate(), calendarField, getTimeZone(getProperty(TIMEZONE_OFFSET)));
        }

        // Both bounds describe the newest bucket; with an end date they come from the period
        // containing it, and createBuckets walks backwards from there.
        long latestBucketStart = getStartForCalendarUnitAndStartEndDatesAndBuckets(calendarField, getEndDate(), getStartDate(), numberOfBuckets);
        long latestBucketEnd = getEndForCalendarUnitAndStartEndDatesAndBuckets(calendarField, getEndDate(), getStartDate(), numberOfBuckets);

        // Built once here only to get the column names; the counts of this list are never used.
        DeploymentCountReportBucketList envBucketList = DeploymentCountReportBucket.createBuckets(latestBucketStart, latestBucketEnd, calendarField, numberOfBuckets, getTimeZone(getProperty(TIMEZONE_OFFSET)));

        List<String> bucketColumnNames = envBucketList.getBucketNames();
        // The two fixed columns go in front so the row layout below lines up: index 0 application,
        // 1 environment, then buckets.
        bucketColumnNames.add(0, TranslateUtil.getInstance().getValue("Application")); //$NON-NLS-1$;
        bucketColumnNames.add(1, TranslateUtil.getInstance().getValue("Environment")); //$NON-NLS-1$;
        ReportResults results = new ReportResults(bucketColumnNames);
        long bucketInitEnd = System.currentTimeMillis();
        long bucketInitDuration = bucketInitEnd - bucketInitStart;
        log.debug("Bucket setup in " + bucketInitDuration + " ms."); //$NON-NLS-1$ //$NON-NLS-2$

        for (EnvironmentDeployments envDeployments : deploymentMap.getEnvironmentDeployments()) {
            // A fresh list per environment, so counts and durations never carry over between rows.
            envBucketList = DeploymentCountReportBucket.createBuckets(latestBucketStart, latestBucketEnd, calendarField, numberOfBuckets, getTimeZone(getProperty(TIMEZONE_OFFSET)));
            long earliestBucketStart = envBucketList.getEarliestBucketStart();

            List<ReportingApplicationProcessRequest> envDeploymentRequests =
                    envDeployments.getRequests();
            long processRequestsStart = System.currentTimeMillis();
            for (ReportingApplicationProcessRequest envDeploymentRequest : envDeploymentRequests) {
                // A deployment that never started is placed by its scheduled time instead.
                Long time = envDeploymentRequest.getStartedTime();
                if (time == null) {
                    time = envDeploymentRequest.getScheduledTime();
                }
                // Requests older than the oldest bucket are dropped here; placing the rest in a
                // bucket is left to the bucket list.
                if (time >= earliestBucketStart && includeApplicationProcessRequest(envDeploymentRequest)) {
                    long duration = envDeploymentRequest.getDurationInMillis();
                    envBucketList.addToBucket(time, duration);
                }
            }
            long processRequestsEnd = System.currentTimeMillis();
            log.debug("Processed environment requests in " + (processRequestsEnd - processRequestsStart) + " ms."); //$NON-NLS-1$ //$NON-NLS-2$
            // Sized as two label cells plus one per bucket, matching the header built above.
            Object[] rowValues = new Object[numberOfBuckets + 2];// application, env name and each bucket's
                                                                 // count
            int rowIndex = 0;
            rowValues[rowIndex++] = envDeployments.getApplicationName();
            rowValues[rowIndex++] = envDeployments.getEnvironmentName();
            for (DeploymentCountReportBucket bucket : envBucketList.getBuckets()) {
                rowValues[rowIndex++] = getRowValueForBucket(bucket, type);
            }
            results.addRow(rowValues);
        }
        return results;
    }

    /**
     * Maps the time unit to a Calendar field; the same field constant is later used for
     * Calendar.add stepping and as the switch key in the bucket class.
     */
    protected int getCalendarFieldForTimeUnitInput(DeploymentCountTimeUnit timeUnit) {
        int calendarField;
        switch (timeUnit) {
        case TIME_UNIT_DAY:
            calendarField = Calendar.DAY_OF_YEAR;
            break;

        case TIME_UNIT_WEEK:
            calendarField = Calendar.WEEK_OF_YEAR;
            break;

        case TIME_UNIT_MONTH:
            calendarField = Calendar.MONTH;
            break;

        default:
            throw new IllegalArgumentException(timeUnit + " is not a recognized time unit supported by this report."); //$NON-NLS-1$
        }
        return calendarField;
    }

    /**
     * Renders the cell as a string: the bucket's count, its sum of durations divided by count, or
     * its plain sum of durations.
     */
    protected String getRowValueForBucket(
            DeploymentCountReportBucket bucket,
            DeploymentAggregationType type) {
        switch (type) {
        case COUNT:
            return String.valueOf(bucket.getCount());
        case DURATION_AVERAGE:
            return String.valueOf(bucket.getAverageDuration());
        case DURATION_SUM:
            return String.valueOf(bucket.getDuration());
        default:
            throw new IllegalArgumentException("Unrecognized aggregation type: " + type); //$NON-NLS-1$
        }
    }

    /**
     * Picks how to find the newest bucket's start: the current period with no dates, start date
     * plus the bucket count with only a start, and otherwise the period holding the end date.
     */
    protected long getStartForCalendarUnitAndStartEndDatesAndBuckets(int calendarUnit, Long endDate, Long startDate, Integer buckets) {
        long result = 0;
        if (endDate == null && startDate == null) {
            result = getStartForCalendarUnit(calendarUnit);
        }
        else if (endDate == null) {
            // use startDate + delta(number of "buckets") to get starting bucket
            result = getStartForCalendarUnitAndStartDate(calendarUnit, startDate, buckets);
        }
        else if (startDate == null) {
            // use endDate to get starting bucket
            result = getStartForCalendarUnitAndEndDate(calendarUnit, endDate);
        }
        else {
            // case: both startDate & endDate !=null
            // use endDate to get starting bucket
            result = getStartForCalendarUnitAndEndDate(calendarUnit, endDate);
        }
        return result;
    }

    /**
     * Start of the current day, week or month in the report's zone, with the time set to midnight.
     */
    protected long getStartForCalendarUnit(int calendarUnit) {
        Calendar calendar = Calendar.getInstance(getTimeZone(getProperty(TIMEZONE_OFFSET)));
        if (Calendar.DAY_OF_YEAR == calendarUnit) {
            // no changes!
        }
        else if (Calendar.WEEK_OF_YEAR == calendarUnit) {
            // The first day of the week comes from the calendar's locale, so a week may begin on
            // Sunday or Monday.
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        }
        else if (Calendar.MONTH == calendarUnit) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        }
        else {
            throw new IllegalArgumentException(calendarUnit + " is not a recognized calendar unit supported by this report."); //$NON-NLS-1$
        }
        // reset time to all zeros
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Start of the period lying buckets units after startDate, relying on a lenient Calendar to
     * roll overflowing fields into later years.
     */
    protected long getStartForCalendarUnitAndStartDate(int calendarUnit, Long startDate, Integer buckets) {
        Calendar cal = Calendar.getInstance(getTimeZone(getProperty(TIMEZONE_OFFSET)));
        Calendar startCal = Calendar.getInstance(getTimeZone(getProperty(TIMEZONE_OFFSET)));
        startCal.setTimeInMillis(startDate);
        // The year is set before the day, week or month so that, for example, day of year 364 plus
        // 5 resolves to day 369 and rolls into January of the following year.
        cal.set(Calendar.YEAR, startCal.get(Calendar.YEAR));

        // increase the cal by number of buckets based on the dateRange
        if (Calendar.DAY_OF_YEAR == calendarUnit) {
            cal.set(Calendar.DAY_OF_YEAR, startCal.get(Calendar.DAY_OF_YEAR) + buckets);
        }
        else if (Calendar.WEEK_OF_YEAR == calendarUnit) {
            cal.set(Calendar.WEEK_OF_YEAR, startCal.get(Calendar.WEEK_OF_YEAR) + buckets);
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        }
        else if (Calendar.MONTH == calendarUnit) {
            // Month overflow rolls too: November (10) plus 3 gives 13, read as February of the
            // following year, then the first day of that month.
            cal.set(Calendar.MONTH, startCal.get(Calendar.MONTH) + buckets);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        }
        else {
            throw new IllegalArgumentException(calendarUnit + " is not a recognized calendar unit supported by this report."); //$NON-NLS-1$
        }

        // Forces the calendar to resolve the fields set so far into a normalized date before the
        // time-of-day fields are changed.
        cal.getTimeInMillis();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        return cal.getTimeInMillis();
    }

    protected long getStartForCalendarUnitAndEndDate(int calendarUnit, Long endDate) {
        // With zero buckets this is simply the start of the day, week or month containing endDate.
        return getStartForCalendarUnitAndStartDate(calendarUnit, endDate, 0);
    }

    /**
     * Same case split as the start version, producing the newest bucket's inclusive last instant
     * instead of its first.
     */
    protected long getEndForCalendarUnitAndStartEndDatesAndBuckets(int calendarUnit, Long endDate, Long startDate, Integer buckets) {
        long result = 0;
        if (endDate == null && startDate == null) {
            result = getEndForCalendarUnit(calendarUnit);
        }
        else if (endDate == null) {
            // use startDate + delta (number of buckets from startDate) to get ending bucket
            result = getEndForCalendarUnitAndStartDate(calendarUnit, startDate, buckets);
        }
        else if (startDate == null) {
            // use endDate to get ending bucket
            result = getEndForCalendarUnitAndEndDate(calendarUnit, endDate);
        }
        else {
            // case: both startDate & endDate !=null
            // use endDate to get ending bucket
            result = getEndForCalendarUnitAndEndDate(calendarUnit, endDate);
        }
        return result;
    }

    /**
     * End of the current day, week or month at 23:59:59.999 in the report's zone.
     */
    protected long getEndForCalendarUnit(int calendarUnit) {
        Calendar calendar = Calendar.getInstance(getTimeZone(getProperty(TIMEZONE_OFFSET)));
        if (Calendar.DAY_OF_YEAR == calendarUnit) {
            // no changes!
        }
        else if (Calendar.WEEK_OF_YEAR == calendarUnit) {
            calendar.set(Calendar.DAY_OF_WEEK, lastDayOfWeek(calendar));
        }
        else if (Calendar.MONTH == calendarUnit) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        else {
            throw new IllegalArgumentException(calendarUnit + " is not a recognized calendar unit supported by this report."); //$NON-NLS-1$
        }
        // reset time to max millisecond/hour
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        return calendar.getTimeInMillis();
    }

    /**
     * The day before the calendar's first day of the week, the last day of that week.
     */
    private static int lastDayOfWeek(Calendar calendar) {
        return (calendar.getFirstDayOfWeek() + 5) % 7 + 1;
    }

    /**
     * Last millisecond of the period lying buckets units after startDate, relying on a lenient
     * Calendar to roll overflowing fields into later years, as the start version does.
     */
    protected long getEndForCalendarUnitAndStartDate(int calendarUnit, Long startDate, Integer buckets) {
        Calendar cal = Calendar.getInstance(getTimeZone(getProperty(TIMEZONE_OFFSET)));

        Calendar startCal = Calendar.getInstance(getTimeZone(getProperty(TIMEZONE_OFFSET)));
        startCal.setTimeInMillis(startDate);
        cal.set(Calendar.YEAR, startCal.get(Calendar.YEAR));

        // increase the cal by number of buckets based on the dateRange
        if (Calendar.DAY_OF_YEAR == calendarUnit) {
            cal.set(Calendar.DAY_OF_YEAR, startCal.get(Calendar.DAY_OF_YEAR) + buckets);
        }
        else if (Calendar.WEEK_OF_YEAR == calendarUnit) {
            cal.set(Calendar.WEEK_OF_YEAR, startCal.get(Calendar.WEEK_OF_YEAR) + buckets);
            cal.set(Calendar.DAY_OF_WEEK, lastDayOfWeek(cal));
        }
        else if (Calendar.MONTH == calendarUnit) {
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.MONTH, startCal.get(Calendar.MONTH) + buckets);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        else {
            throw new IllegalArgumentException(calendarUnit + " is not a recognized calendar unit supported by this report."); //$NON-NLS-1$
        }

        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));

        return cal.getTimeInMillis();
    }

    protected long getEndForCalendarUnitAndEndDate(int calendarUnit, Long endDate) {
        // With zero buckets this is the last millisecond of the period containing endDate, for
        // example March 31 23:59:59.999 for a monthly end date in March.
        return getEndForCalendarUnitAndStartDate(calendarUnit, endDate, 0);
    }

    /**
     * Hook for subclasses to add more filtering; by default only the status criteria apply.
     */
    protected boolean includeApplicationProcessRequest(
            ReportingApplicationProcessRequest request) {
        return includeApplicationProcessRequestByStatus(request);
    }

    protected boolean includeApplicationProcessRequestByStatus(ReportingApplicationProcessRequest request) {
        boolean includeApplicationProcess = false;

        // Executing requests count only for COUNT; duration aggregations see only requests that
        // are no longer running.
        if (request.getRawStatus() != ExecutionStatus.EXECUTING
                || getAggregationType() == DeploymentAggregationType.COUNT) {
            switch (getStatusCriteria()) {
            case SUCCESS:
                includeApplicationProcess = request.isSuccess();
                break;
            case FAILURE:
                includeApplicationProcess = request.isFailed();

                // For FAILURE, a deployment whose scheduled time has passed without a start time
                // also counts as failed, even if isFailed is false.
                if (request.getStartedTime() == null
                        && request.getScheduledTime() < System.currentTimeMillis()) {
                    // include scheduled deployments that were never started
                    includeApplicationProcess = true;
                }
                break;
            // BOTH, the only other constant, accepts every request reaching this point.
            default:
                includeApplicationProcess = true;
            }
        }

        return includeApplicationProcess;
    }


    /**
     * Looked up from FactoryLookup on each call rather than held in a field.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    /**
     * Chooses which value every bucket cell shows and whether unstarted or executing requests are
     * considered.
     */
    protected abstract DeploymentAggregationType getAggregationType();

    /**
     * Used by getStatusCriteria when no criteria is stored and by setStatusCriteria when given
     * null.
     */
    protected abstract DeploymentStatusCriteria getDefaultStatusCriteria();
}

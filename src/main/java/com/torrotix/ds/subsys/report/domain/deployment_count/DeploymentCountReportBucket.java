/*
 * Holds one time-slice column of the report: a named half-open time range with a running count of
 * deployments and their summed duration. Static helpers create a whole list of these for a window,
 * count how many a window needs, and choose the date format that names each column after the
 * bucket's start in the report's zone.
 */
package com.torrotix.ds.subsys.report.domain.deployment_count;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.security.UserPreferences;
import com.torrotix.ds.util.Validate;
import com.torrotix.security.SecurityUser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class DeploymentCountReportBucket {

    /**
     * Walks backwards from the newest bucket, giving each older bucket the next one's start as its
     * end, then reverses so the list runs oldest first; for months with the newest at Mar 1, three
     * buckets become Jan, Feb and Mar.
     */
    static DeploymentCountReportBucketList createBuckets(long latestBucketStart, long latestBucketEnd, int calendarField, int numberOfBuckets, TimeZone timeZone) {
        DateFormat nameDateFormat = getDateFormatForCalendarField(calendarField, timeZone);

        Calendar bucketStart = Calendar.getInstance(timeZone);
        Calendar bucketEnd = Calendar.getInstance(timeZone);

        bucketStart.setTimeInMillis(latestBucketStart);
        bucketEnd.setTimeInMillis(latestBucketEnd);

        DeploymentCountReportBucketList bucketList = new DeploymentCountReportBucketList();

        for (int index = 0; index < numberOfBuckets; index++) {
            String name = nameDateFormat.format(bucketStart.getTime());

            bucketList.addBucket(new DeploymentCountReportBucket(name,
                    bucketStart.getTimeInMillis(), bucketEnd.getTimeInMillis()));

            // The following older bucket ends where this one started, so buckets meet without gaps
            // or overlap.
            bucketEnd.setTimeInMillis(bucketStart.getTimeInMillis());
            // bucketStart subtract 1 day, 1 week or 1 month based on the calendarField
            bucketStart.add(calendarField, -1);
        }
        bucketList.reverseOrder();
        return bucketList;
    }


    // figure out number of buckets by knowing the start, end date and the time units
    static int getNumberOfBuckets(long startDate, long endDate, int calendarField, TimeZone timeZone) {
        // Returns zero for a field other than day, week or month.
        int numBuckets = 0;
        Calendar startCal = Calendar.getInstance(timeZone);
        Calendar endCal = Calendar.getInstance(timeZone);
        // DST start adds 1 hr to startDate if true
        long hour = 3600000L;
        // we want to keep the same date, but add an hour due to DST clock change
        if (startCal.getTimeZone().inDaylightTime(new Date(startDate))) {
            // Both dates get the same hour added when in daylight time, so the whole-day division
            // below is not cut short by a 23-hour day.
            startDate = startDate + hour;
        }
        // DST end end date also adds 1 hr
        if (endCal.getTimeZone().inDaylightTime(new Date(endDate))) {
            endDate = endDate + hour;
        }
        startCal.setTimeInMillis(startDate);
        endCal.setTimeInMillis(endDate);

        if (Calendar.DAY_OF_YEAR == calendarField) {
            // Whole days between the dates plus one; Jan 1 00:00 to Jan 7 23:59:59.999 gives 6
            // plus 1, seven buckets.
            numBuckets = (int)((endCal.getTimeInMillis() - startCal.getTimeInMillis()) / (1000 * 60 * 60 * 24)) + 1; // adding one to always show plus one bucket
        }
        else if (Calendar.WEEK_OF_YEAR == calendarField) {
            // Whole weeks between the first days of the two dates' weeks plus one, rounded so an
            // hour of DST or the time of day does not matter; a date in late December that falls in
            // week 1 of the next year, or a year of 53 weeks, counts like any other week.
            startCal.set(Calendar.DAY_OF_WEEK, startCal.getFirstDayOfWeek());
            endCal.set(Calendar.DAY_OF_WEEK, endCal.getFirstDayOfWeek());
            numBuckets = (int)Math.round((endCal.getTimeInMillis() - startCal.getTimeInMillis()) / (1000 * 60 * 60 * 24 * 7.0)) + 1;
        }
        else if (Calendar.MONTH == calendarField) {
            //add 1 into this because user wants to see dateRange they selected inclusive
            numBuckets = endCal.get(Calendar.MONTH) - startCal.get(Calendar.MONTH) + 1;
            // Crossing years adds 12 per year: November (10) to February (1) gives 1 - 10 + 1 =
            // -8, plus 12 = 4 buckets.
            if (endCal.get(Calendar.YEAR) != startCal.get(Calendar.YEAR)) {
                numBuckets = numBuckets + (12 * (endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR)));
            }
        }
        return numBuckets;
    }


	/**
	 * Uses the user's saved date pattern, or the locale's medium date pattern when none is set,
	 * for day and week names; month names always use month and year.
	 */
	static DateFormat getDateFormatForCalendarField(int calendarField, TimeZone timeZone) {
		Locale currentLocale = TranslateUtil.getInstance().getCurrentLocale();
		DateFormat dateFormat;
		SecurityUser user = UserLookup.getUser();
		UserPreferences preferences = UserLookup.getPreferences(user);
		String datePattern = preferences.getDatePattern();

		if (datePattern == null) {
			SimpleDateFormat dateFormatObject = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM, currentLocale);
			datePattern = dateFormatObject.toPattern();
		}

		if (Calendar.DAY_OF_YEAR == calendarField) {
			dateFormat = new SimpleDateFormat(datePattern, currentLocale);
		}
		else if (Calendar.WEEK_OF_YEAR == calendarField) {
			// The translated template wraps the date pattern with a quoted literal, so week
			// columns read as that text followed by the week's start date.
			String weekString = TranslateUtil.getInstance().getValue("'Week of' %s", datePattern); //$NON-NLS-1$
			dateFormat = new SimpleDateFormat(weekString, currentLocale);
		}
		else if (Calendar.MONTH == calendarField) {
			dateFormat = new SimpleDateFormat("MMM yyyy", currentLocale); //$NON-NLS-1$
		}
		else {
			throw new IllegalArgumentException(calendarField + " is a unrecognized value to get a date format."); //$NON-NLS-1$
		}

		// Names are rendered in the report's zone so a column label matches the boundary the
		// bucket was built from.
		dateFormat.setTimeZone(timeZone);

		return dateFormat;
	}



    /**
     * Name comes from the bucket's start; the two bounds form a half-open range checked by
     * isInBucket.
     */
    private final String name;
    private final long startInclusive;
    private final long endExclusive;

    /**
     * Running totals, starting at zero, that addToBucket updates and the getters report.
     */
    private int count = 0;
    private long duration = 0;

    DeploymentCountReportBucket(String name, long startInclusive, long endExclusive) {
        // The name must pass the control-character check, since it can come from a user-defined
        // date pattern.
        Validate.checkStringForControlCharacters(name);
        this.name = name;
        this.startInclusive = startInclusive;
        this.endExclusive = endExclusive;
    }

    String getName() {
        return this.name;
    }

    long getStartInclusive() {
        return this.startInclusive;
    }

    long getEndExclusive() {
        return this.endExclusive;
    }

    int getCount() {
        return this.count;
    }

    long getDuration() {
        return this.duration;
    }

    /**
     * Zero deployments yield 0.0 instead of a division by zero; durations 1000, 2000 and 6000 give
     * 9000 / 3 = 3000.0.
     */
    double getAverageDuration() {
        return this.getCount() == 0 ? 0.0 :
            (double)this.getDuration() / this.getCount();
    }

    /**
     * Start inclusive, end exclusive, so a timestamp equal to the end belongs to the next bucket.
     */
    boolean isInBucket(long timestamp) {
        return this.startInclusive <= timestamp && this.endExclusive > timestamp;
    }

    /**
     * Only accumulates; choosing the bucket that covers the timestamp is left to the caller.
     */
    void addToBucket(long timestamp, long duration) {
        count++;
        this.duration += duration;
    }
}

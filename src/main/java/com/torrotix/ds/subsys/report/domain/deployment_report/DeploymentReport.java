/*
 * Builds a table of application process requests. run asks the deploy runtime factory for requests
 * matching an optional application, component, version and plugin inside a date window. It then
 * passes each request through includeApplicationProcessRequest and turns the kept ones into rows.
 * All filters come from the report's string properties. The window comes from getStartDate and
 * getEndDate, which read either a named range or custom millisecond bounds shifted between the
 * saved and current time zone offsets.
 */
package com.torrotix.ds.subsys.report.domain.deployment_report;

import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ReportingApplicationProcessRequest;
import com.torrotix.ds.subsys.report.domain.AbstractReport;
import com.torrotix.ds.subsys.report.domain.DateRangeHelper;
import com.torrotix.ds.subsys.report.domain.ReportResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class DeploymentReport extends AbstractReport {

    public static final String DEPLOYMENT_REPORT_TYPE = "deploymentReport";
    public static final String TIMEZONE_OFFSET = "timezoneOffset";
    public static final String SAVED_TIMEZONE_OFFSET = "savedTimezoneOffset";
    
    private static final long serialVersionUID = -8691328200237809168L;

    public DeploymentReport(String name, String description, String owner, boolean shared, Map<String, String> props,
            List<String> hiddenColumns) {
        super(name, description, owner, shared, props, hiddenColumns);
    }

    public DeploymentReport(UUID id, String name, String description, String owner, Date createdDate,
            boolean shared, boolean system, Map<String, String> props, List<String> hiddenColumns, boolean isRestore) {
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns, isRestore);
    }

    @Override
    public ReportResults run() {
        List<String> columns = new ArrayList<String>();
        columns.add("application");
        columns.add("environment");
        columns.add("dateScheduled");
        columns.add("dateStarted");
        columns.add("dateEnded");
        columns.add("user");
        columns.add("status");
        columns.add("applicationRequestId");
        columns.add("duration");
        columns.add("formattedDateScheduled");
        columns.add("formattedDateStarted");
        columns.add("formattedDateEnded");
        

        ReportResults results = new ReportResults(columns);

        String app = getProperty("app");
        String plugin = getProperty("plugin");
        String componentId = getProperty("component");
        String versionId = getProperty("version");
        // An empty or missing app property leaves applicationIds empty, and the empty list is
        // still passed to the query.
        UUID appId = !StringUtils.isEmpty(app) ? UUIDUtil.fromString(app) : null;

        List<UUID> applicationIds = new ArrayList<UUID>();
        if (appId != null) {
            applicationIds.add(appId);
        }

        List<ReportingApplicationProcessRequest> requests;
        // The two branches differ only in the plugin argument, which becomes null when the
        // property is empty. An empty string therefore never reaches the query.
        if (!StringUtils.isEmpty(plugin)) {

            requests = this.getDeployRuntimeFactory().getReportingApplicationProcessRequests(
                applicationIds, componentId, versionId, plugin, this.getStartDate(),
                this.getEndDate(), true);
        }
        else {
            requests = this.getDeployRuntimeFactory().getReportingApplicationProcessRequests(
                applicationIds, componentId, versionId, null, this.getStartDate(), this
                    .getEndDate(), true);
        }

        for (ReportingApplicationProcessRequest request : requests) {
            if (includeApplicationProcessRequest(request)) {
                String userDisplayName = request.getUserName();
                // When the actual name differs from the login name, both are shown. For example,
                // actualName "Admin User" with userName "admin" gives "Admin User (admin)".
                // Otherwise the plain user name is used.
                if (!StringUtils.isEmpty(request.getActualName())
                    && !request.getUserName().equals(request.getActualName())) {
                    userDisplayName = request.getActualName() + " (" + request.getUserName() + ")";
                }
                results.addRow(request.toRow(userDisplayName));
            }
        }

        return results;

    }

    /**
     * The env, user and status filters form an else-if chain, and a property that is empty is
     * ignored. Status is compared as the string form of getStatus(). The date checks run
     * regardless of that chain, and either one can also exclude the request.
     */
    protected boolean includeApplicationProcessRequest(ReportingApplicationProcessRequest request) {
        String env = getProperty("env");
        String user = getProperty("user");
        String status = getProperty("status");
        boolean result = true;

        // Check filter criteria to determine if the request should be included
        if (StringUtils.isNotEmpty(env)
            && !StringUtils.equals(request.getEnvId(), env)) {
            result = false;
        }
        else if (StringUtils.isNotEmpty(user)
            && !StringUtils.equals(request.getUserId(), user)) {
            result = false;
        }
        else if (StringUtils.isNotEmpty(status)
            && !StringUtils.equals(String.valueOf(request.getStatus()), status)) {
            result = false;
        }

        // The bounds are recomputed from the properties for every request. A scheduled time
        // exactly equal to either bound is kept, so the window is inclusive at both ends.
        if (request.getScheduledTime() > this.getEndDate()) {
            result = false;
        }

        if (request.getScheduledTime() < this.getStartDate()) {
            result = false;
        }

        return result;
    }

    /**
     * Defaults to Long.MAX_VALUE, so with neither date_hi nor dateRange set, the upper bound
     * excludes nothing.
     */
    public Long getEndDate() {
        String date = getProperty("date_hi");
        String dateRange = getProperty("dateRange");
        Long result = Long.MAX_VALUE;

        if (StringUtils.isNotEmpty(date) || StringUtils.isNotEmpty(dateRange)) {
            // A custom or missing range uses the stored date_hi millis, shifted by the difference
            // between the saved and current time zone offsets. Any other named range is computed
            // by DateRangeHelper in the time zone derived from the current offset.
            if (StringUtils.isEmpty(dateRange) || DateRangeHelper.DateRange.valueOf(dateRange).equals(DateRangeHelper.DateRange.custom)) {
                if (StringUtils.isNotEmpty(date)) {
                    result = Long.valueOf(date);
                    result = shiftSavedDateForTimeZoneDifference(result, getProperty(SAVED_TIMEZONE_OFFSET), getProperty(TIMEZONE_OFFSET));
                }
            }
            else {
                result = DateRangeHelper.getEndDateForDateRange(DateRangeHelper.DateRange.valueOf(dateRange), getTimeZone(getProperty(TIMEZONE_OFFSET)));  
            }
        }

        return result;
    }

    public Long getStartDate() {
        // Defaults to 0, so an unset window starts at the epoch. Otherwise it follows the same
        // logic as getEndDate, using date_low.
        Long result = 0l;
        String date = getProperty("date_low");
        String dateRange = getProperty("dateRange");

        if (StringUtils.isNotEmpty(date) || StringUtils.isNotEmpty(dateRange)) {
            if (StringUtils.isEmpty(dateRange) || DateRangeHelper.DateRange.valueOf(dateRange).equals(DateRangeHelper.DateRange.custom)) {
                if (StringUtils.isNotEmpty(date)) {
                    result = Long.valueOf(date);
                    result = shiftSavedDateForTimeZoneDifference(result, getProperty(SAVED_TIMEZONE_OFFSET), getProperty(TIMEZONE_OFFSET));
                }
            }
            else {
                result = DateRangeHelper.getStartDateForDateRange(DateRangeHelper.DateRange.valueOf(dateRange), getTimeZone(getProperty(TIMEZONE_OFFSET)));  
            }
        }

        return result;
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}

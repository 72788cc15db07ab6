/*
 * Serves report definitions over REST under /report/: listing, fetching, saving, deleting,
 * scheduling, running them as JSON and exporting results as CSV. Each endpoint gets a Report from
 * the ReportFactory by name, either the generic, shared or system lookup, then serializes it with
 * the toJSON helpers, which are also used to return saved and scheduled reports. Running a named
 * report also creates or updates the caller's RecentReportRecord through updateLastRunForReport.
 * Deleting a report, or finding a recent record whose report is gone, purges that report's
 * history. Ad hoc reports are built per request from a type's default report, with query
 * parameters overriding its properties.
 */
package com.torrotix.ds.web.rest.report;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.report.domain.AbstractReport;
import com.torrotix.ds.subsys.report.domain.RecentReportRecord;
import com.torrotix.ds.subsys.report.domain.RecentReportRecordFactory;
import com.torrotix.ds.subsys.report.domain.Report;
import com.torrotix.ds.subsys.report.domain.ReportFactory;
import com.torrotix.ds.subsys.report.domain.ReportResults;
import com.torrotix.ds.subsys.report.domain.security_report.AbstractSecurityReport;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/report/")
public class ReportResource {

    /**
     * Characters rejected in report names by saveReport. Names are later used as the {reportName}
     * path segment, where '/' would split the segment and '#' or '&' carry their own URL meaning.
     */
    private static final String[] illegalReportNameCharacters = { "#", "/", "&" };

    /**
     * Injected per request and read by getReportResults and getOffsetReportResultsAsCsv; the ad
     * hoc and system endpoints take their own UriInfo parameter, which shadows this field.
     */
    @Context
    protected UriInfo uriInfo;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllReports() throws Exception {
        List<Report> reports = getReportFactory().getAllReports();

        return toJSON(reports);
    }

    @GET
    @Path("recent")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getMyRecentReports() throws Exception {
        SecurityUser user = getUser();
        List<Report> reports = new ArrayList<Report>();
        // Each recent record is resolved only by its name through the generic lookup; the record's
        // type is used only when purging. A record whose report no longer exists has its history
        // deleted here, so stale entries are pruned when this list is read rather than returned.
        for (RecentReportRecord recentReport: getRecentReportsForUser(user)) {
            String type = recentReport.getReportType();
            String name = recentReport.getReportName();
            Report report = getReportFactory().getReportForName(name);
            if (null == report) {
                deleteHistoryForReport(type, name);
            }
            else {
                reports.add(report);
            }
        }
        return toJSON(reports);
    }

    @GET
    @Path("mine")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getMyReports() throws Exception {
        SecurityUser user = getUser();
        List<Report> reports = getReportFactory().getAllReports();
        // Filters the factory's list in place through the iterator, which avoids a
        // ConcurrentModificationException but relies on that list supporting remove.
        // StringUtils.equals is null-safe, so a report with a null owner is dropped for any user
        // who has a name.
        ListIterator<Report> itr = reports.listIterator();
        while(itr.hasNext()) {
            Report r = itr.next();
            if(!StringUtils.equals(r.getOwner(), user.getName())) {
                itr.remove();
            }
        }
        return toJSON(reports);
    }

    @GET
    @Path("shared")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSharedReports() throws Exception {
        List<Report> reports = getReportFactory().getAllSharedReports();

        return toJSON(reports);
    }

    @GET
    @Path("system")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSystemReports() throws Exception {
        List<Report> reports = getReportFactory().getAllSystemReports();

        return toJSON(reports);
    }

    @GET
    @Path("{reportName}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getReport(@PathParam("reportName") String reportName) throws Exception {
        // A null return from a JAX-RS method is sent as 204 No Content rather than 404; the shared
        // and system lookups below behave the same way.
        Report report = getReportFactory().getReportForName(reportName);
        if (report == null) {
            return null;
        }
        else {
            return toJSON(report);
        }
    }

    @GET
    @Path("shared/{reportName}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSharedReport(@PathParam("reportName") String reportName) throws Exception {
        Report report = getReportFactory().getSharedReportForName(reportName);
        if (report == null) {
            return null;
        }
        else {
            return toJSON(report);
        }
    }

    @GET
    @Path("system/{reportName}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSystemReport(@PathParam("reportName") String reportName) throws Exception {
        Report report = getReportFactory().getSystemReportForName(reportName);
        if (report == null) {
            return null;
        }
        else {
            return toJSON(report);
        }
    }

    @GET
    @Path("adHoc")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject runAdHocReport(@Context UriInfo uriInfo) throws Exception {
        JSONObject result = new JSONObject();
        // Passing true decodes the query values before they become report properties.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters(true);

        Report report = generateAdHocReport(queryParameters);
        // The report is run before its metadata is serialized, so the returned "report" entry
        // reflects any properties set by generateAdHocReport.
        ReportResults reportResults = report.run();

        JSONArray items = new JSONArray();
        reportResults.toJson(items);
        result.append("items", items);
        JSONObject reportMetadata = toJSON(report);
        result.append("report", reportMetadata);
        return result;
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveReport(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        final String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        // Any single occurrence rejects the whole save before other fields are read; for example
        // "Q1/Q2 sales" fails on '/'.
        for (final String illegalCharacter : illegalReportNameCharacters) {
            if (name.contains(illegalCharacter)) {
                throw new TranslatableException("The report name contains illegal characters."
                        + " Please refrain from using '#', '/' and '&' in your report names.");
            }
        }
        final String description = JSONUtilities.getStringFromJsonObject(submittedJson,
                "description");
        // Boolean.TRUE.equals turns a missing or null "shared" value into false instead of failing
        // on unboxing.
        final boolean shared = Boolean.TRUE.equals(JSONUtilities.getBooleanFromJsonObject(
                submittedJson, "shared"));
        final String reportType = JSONUtilities.getStringFromJsonObject(submittedJson,
            "reportType");
        JSONArray propsArray = JSONUtilities.getJsonArrayFromJsonObject(
            submittedJson, "properties");
        Map<String, String> properties = new HashMap<String, String>();
        // Each array entry must have string "name" and "value" members, the same shape toJSON
        // writes. A later entry with the same name overwrites an earlier one in the map.
        for (int i = 0; i < propsArray.length(); i++) {
            JSONObject prop = propsArray.getJSONObject(i);
            // A timezoneOffset property is also stored as savedTimezoneOffset, keeping the offset
            // in force at save time under a second key; getReportResults may later overwrite
            // timezoneOffset from a query parameter. For example, {name: "timezoneOffset", value:
            // "-300"} yields both savedTimezoneOffset=-300 and timezoneOffset=-300.
            if (prop.getString("name").equals("timezoneOffset")) {
                properties.put("savedTimezoneOffset", prop.getString("value"));
            }
            properties.put(prop.getString("name"), prop.getString("value"));
        }
        JSONArray columnsArray = JSONUtilities.getJsonArrayFromJsonObject(
                submittedJson, "hiddenColumns");
        List<String> columns = new ArrayList<String>();
        // hiddenColumns is optional; when absent the report is saved with an empty column list.
        if (columnsArray != null) {
            for (int i = 0; i < columnsArray.length(); i++) {
                String column = columnsArray.getString(i);
                columns.add(column);
            }
        }
        Report report = getReportFactory().updateOrCreateReport(reportType, name, description,
                shared, properties, columns);

        return toJSON(report);
    }

    @DELETE
    @Path("{reportName}")
    public void deleteReport(@PathParam("reportName") String reportName) {
        // The result is cast to AbstractReport for its scheduling and persistence hooks. An
        // unknown name is a silent no-op, and a void method answers 204.
        AbstractReport report = (AbstractReport) getReportFactory().getReportForName(reportName);

        if (report != null) {
            // The schedule is removed and the report soft-deleted through its persistence flag
            // rather than removed, then its run history is purged.
            report.removeScheduledReport();
            report.getPersistenceData().setDeleted(true);
            deleteHistoryForReport(report);
        }
    }

    @Path("{reportName}/results")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getReportResults(@PathParam("reportName") String reportName) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters(true);
        Report report = getReportFactory().getReportForName(reportName);
        if (report == null) {
            // Unlike getReport, a missing report here yields 404 instead of an empty response.
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        //modify report properties
        if (queryParameters.get("timezoneOffset") != null) {
            report.setProperty("timezoneOffset", queryParameters.get("timezoneOffset").get(0));
        }

        ReportResults reportResults = report.run();
        reportResults.toJson(items);
        JSONObject reportMetadata = toJSON(report);

        // Recorded only after a successful run, so a failing run leaves the caller's recent list
        // unchanged.
        updateLastRunForReport(getUser(), report);

        result.append("report", reportMetadata);
        result.append("items", items);

        return result;
    }

    @Path("shared/{reportName}/results")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSharedReportResults(@PathParam("reportName") String reportName) throws Exception {
        JSONObject result = new JSONObject();
        // Shared reports run with their stored properties; query parameters, including
        // timezoneOffset, are not applied here.
        Report report = getReportFactory().getSharedReportForName(reportName);
        if (report == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        JSONArray items = new JSONArray();
        ReportResults reportResults = report.run();
        reportResults.toJson(items);

        updateLastRunForReport(getUser(), report);

        JSONObject reportMetadata = toJSON(report);
        result.append("items", items);
        result.append("report", reportMetadata);

        return result;
    }

    @Path("system/{reportName}/results")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSystemReportResults(
            @PathParam("reportName") String reportName,
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo) throws Exception {
        Response.ResponseBuilder response = Response.ok();

        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();

        Report report = getReportFactory().getSystemReportForName(reportName);
        if (report == null) {
            // A missing system report is answered with 403 rather than the 404 used by the other
            // results endpoints.
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Security reports receive the servlet request and URI info before running, and may use
        // them while producing results.
        if (report instanceof AbstractSecurityReport) {
            ((AbstractSecurityReport)report).setRequest(request);
            ((AbstractSecurityReport)report).setUriInfo(uriInfo);
        }

        ReportResults reportResults = report.run();

        // A null result leaves items as an empty array instead of failing.
        if (reportResults != null) {
            reportResults.toJson(items);
        }

        updateLastRunForReport(getUser(), report);

        // Security reports return the bare items array with a Content-Range header supplied by the
        // report. Other system reports return the usual object holding report metadata and items.
        if (report instanceof AbstractSecurityReport) {
            response.entity(items).header("Content-Range",
                    ((AbstractSecurityReport)report).getContentRangeString());
        }
        else {
            JSONObject reportMetadata = toJSON(report);
            result.append("report", reportMetadata);
            result.append("items", items);
            response.entity(result);
        }

        return response.build();
    }

    @Path("{reportName}/csv")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response getReportResultsAsCsv(
        @PathParam("reportName") String reportName) throws Exception {
        // Delegates with "generic" so the plain path uses getReportForName.
        return getOffsetReportResultsAsCsv("generic", reportName);
    }

    @Path("{offset}/{reportName}/csv")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response getOffsetReportResultsAsCsv(
            @PathParam("offset") String offset,
            @PathParam("reportName") String reportName) throws Exception {

        Report report = null;
        // The offset segment only selects which lookup to use: "generic", "system" or "shared";
        // any other value throws instead of returning 404.
        if (offset.equals("generic")) {
            report = getReportFactory().getReportForName(reportName);
        }
        else if (offset.equals("system")) {
            report = getReportFactory().getSystemReportForName(reportName);
        }
        else if (offset.equals("shared")) {
            report = getReportFactory().getSharedReportForName(reportName);
        }
        else {
            throw new TranslatableException("offset %s is not valid!", offset);
        }
        if (report == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters(true);
        // Null when no hiddenColumns parameter is given; repeated parameters give several columns
        // to leave out of the CSV.
        List<String> hiddenColumnsList = queryParameters.get("hiddenColumns");

        ReportResults reportResults = report.run();

        // get csv for hidden columns parameter
        StreamingOutput stream = reportResults.getCSVStreamer(report.getType(), hiddenColumnsList);

        // Spaces become underscores in the download name, so "Monthly Sales" is sent as
        // Monthly_Sales-report.csv.
        if (reportName != null) {
            reportName = reportName.replace(" ", "_") + "-report";
        }
        else {
            reportName = "reportResults";
        }

        return Response.ok(stream, MediaType.TEXT_PLAIN_TYPE).header(
            "Content-Disposition",
            "attachment; filename=\"" + reportName + ".csv\"").build();
    }

    @GET
    @Path("adHoc/csv")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getAdHocReportAsCsv(@Context UriInfo uriInfo) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters(true);

        // Hidden columns come from the report itself, set by generateAdHocReport from the
        // hiddenColumns query values.
        Report report = generateAdHocReport(queryParameters);
        ReportResults reportResults = report.run();
        StreamingOutput stream = reportResults.getCSVStreamer(
                report.getType(), report.getHiddenColumns());

        return Response.ok(stream, MediaType.TEXT_PLAIN_TYPE).
                header("Content-Disposition", "attachment; filename=\"" + report.getName() + ".csv\"").build();
    }

    Report generateAdHocReport(MultivaluedMap<String, String> queryParameters) {
        // Slashes are stripped from the type before lookup, so type=a/b looks up the default
        // report for "ab".
        String reportType = queryParameters.getFirst("type");

        if (reportType != null ) {
            reportType = reportType.replace("/", "");
        }

        Report report = reportType == null ? null : getReportFactory().getDefaultReportForType(reportType);
        Check.nonNull(report, "No default report for '" + reportType + "' found.");
        String reportName = "reportResults";
        if (report != null) {
            reportName = report.getName();
            if (reportName != null) {
                reportName = reportName.replace(" ", "_") + "-report";
            }
        }

        // Override any default properties of the default report with user supplied inputs
        for (String key : queryParameters.keySet()) {
            // Don't just blindly set all the properties, some are special internal to the ReportResource controller.
            if (!key.equals("hiddenColumns")) {
                String commaSepValues = "";
                for (String value: queryParameters.get(key)) {
                    String trimmedValue = StringUtils.trimToNull(value);
                    if (trimmedValue != null) {
                        commaSepValues += trimmedValue + ",";
                    }
                }
                commaSepValues = StringUtils.removeEnd(commaSepValues, ",");
                report.setProperty(key, commaSepValues);
            }
        }

        // Give the ad hoc report a unique name.
        report.setName(UUID.randomUUID().toString());
        // The owner is the calling user, so the ad hoc report is attributed to whoever ran it.
        report.setOwner(getUser().getName());

        // Stored as the report's own hidden columns, which getAdHocReportAsCsv passes to the CSV
        // streamer.
        List<String> hiddenColumns = queryParameters.get("hiddenColumns");
        if (hiddenColumns != null) {
            report.setHiddenColumns(hiddenColumns);
        }
        // Reset after all the property, name, owner and column changes above, so those changes
        // leave the ad hoc report marked unmodified.
        report.getPersistenceData().setDirty(false);

        return report;
    }

    /**
     * Protected so the current-user lookup can be overridden, for example by a subclass.
     */
    protected SecurityUser getUser() {
        return UserLookup.getUser();
    }

    @PUT
    @Path("{reportName}/scheduledReport")
    @Produces(MediaType.APPLICATION_JSON)
    public Response editScheduledReport(@PathParam("reportName")  String reportName, String input)
            throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        AbstractReport report = (AbstractReport) getReportFactory().getReportForName(reportName);
        // Only reports found by the generic name lookup can be scheduled; any other name gets this
        // error.
        if (report == null) {
            throw new TranslatableException("Default system reports cannot be scheduled.");
        }
        final boolean stopSchedulingReport = JSONUtilities.getBooleanFromJsonObject(submittedJson,
            "stopSchedulingReport");

        // When stopSchedulingReport is true, the recurrence fields are not read at all.
        if (stopSchedulingReport) {
            report.removeScheduledReport();
        }
        else {
            final String recurrencePattern = JSONUtilities.getStringFromJsonObject(submittedJson,
                "recurrencePattern");
            // startDate is read as a long and passed straight to createScheduledReport together
            // with the recurrence pattern.
            final long startDate = JSONUtilities.getLongFromJsonObject(submittedJson, "startDate");

            report.createScheduledReport(startDate, recurrencePattern);
        }

        // Mark the report as modified
        report.getPersistenceData().setDirty(true);

        return Response.ok().entity(toJSON(report)).build();
    }

    /**
     * Factories are looked up on each call rather than held in fields.
     */
    private ReportFactory getReportFactory() {
        return FactoryLookup.getReportFactory();
    }

    private RecentReportRecordFactory getReportHistoryFactory() {
        return FactoryLookup.getRecentReportRecordFactory();
    }

    /**
     * Finds the caller's history record by user, report type and name, creates one if none exists,
     * then stamps it with the current time. Repeat runs therefore update a single record instead
     * of adding new ones.
     */
    protected void updateLastRunForReport(SecurityUser user, Report report) {
        RecentReportRecordFactory histFactory = getReportHistoryFactory();
        RecentReportRecord rec = histFactory.getForUserAndReport(
            user, report.getType(), report.getName());

        if (null == rec) {
            rec = histFactory.create(user, report.getType(), report.getName());
        }

        rec.setLastRun(new Date());
    }

    protected void deleteHistoryForReport(Report report) {
        deleteHistoryForReport(report.getType(), report.getName());
    }

    /**
     * Removal is keyed only by type and name with no user argument, unlike the per-user lookup in
     * updateLastRunForReport.
     */
    protected void deleteHistoryForReport(String reportType, String reportName) {
        RecentReportRecordFactory histFactory = getReportHistoryFactory();
        histFactory.deleteAllForReport(reportType, reportName);
    }

    protected List<RecentReportRecord> getRecentReportsForUser(SecurityUser user) {
        RecentReportRecordFactory histFactory = getReportHistoryFactory();
        return histFactory.getLatestReportsForUser(user);
    }

    /**
     * Keeps the input order and serializes each report with toJSON(Report).
     */
    protected JSONArray toJSON(List<? extends Report> reports) throws JSONException {
        JSONArray result = new JSONArray();
        for (Report report : reports) {
            result.put(toJSON(report));
        }
        return result;
    }

    /**
     * Properties are written as an array of name/value objects in getPropertyNames order, the same
     * shape saveReport reads. "created" is the creation date as epoch milliseconds from getTime(),
     * or null when the report has none.
     */
    protected JSONObject toJSON(Report report) throws JSONException {
        JSONArray properties = new JSONArray();
        for (String propName : report.getPropertyNames()) {
            properties.put(new JSONObject()
                .put("name", propName)
                .put("value", report.getProperty(propName)));
        }
        JSONArray hiddenColumns = new JSONArray();
        for (String columnName: report.getHiddenColumns()) {
            hiddenColumns.put(columnName);
        }

        Long createdDate = null;
        if (report.getCreatedDate() != null) {
            createdDate = report.getCreatedDate().getTime();
        }

        return new JSONObject()
                .put("name", report.getName())
                .put("description", report.getDescription())
                .put("owner", report.getOwner())
                .put("type", report.getType())
                .put("created", createdDate)
                .put("shared", report.isShared())
                .put("system", report.isSystem())
                .put("properties", properties)
                .put("hiddenColumns", hiddenColumns);
    }
}

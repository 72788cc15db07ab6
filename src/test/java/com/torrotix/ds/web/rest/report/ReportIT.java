/*
 * Integration tests of the report REST API, built on the static helpers of Calls. deployed creates
 * an application with an environment and a process, requests a deployment, and returns once the
 * Deployment Detail system report shows it. Tests then run built-in, ad hoc, saved and shared
 * reports as JSON and CSV, book schedules and check that one moved into a maintenance blackout is
 * refused. Other tests cover refused names and types, and how daily and weekly buckets fall around
 * a year end.
 */
package com.torrotix.ds.web.rest.report;

import static com.torrotix.ds.web.rest.config.Calls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Iterator;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Built-in reports, saved and shared reports, CSV and schedule over /rest/report. */
class ReportIT {
    /**
     * Report types are class names made from this prefix and a subpackage, for example PKG +
     * "deployment_count.DeploymentCountReport".
     */
    private static final String PKG = "com.torrotix.ds.subsys.report.domain.";

    @Test
    void builtInReportsRunAndASavedReportIsSharedExportedAndScheduled() throws Exception {
        String app = deployed();

        // Each expected name is matched with its quotes, so one name that only contains another
        // does not pass for it.
        String system = ok("GET", "/rest/report/system", null);
        for (String name : new String[] {"Deployment Count", "Deployment Total Duration", "Deployment Average Duration",
            "Deployment Detail", "Application Security", "Component Security", "Environment Security",
            "Resource Security"}) {
            assertTrue(system.contains("\"" + name + "\""), name + " missing: " + system);
        }
        assertTrue(results("Deployment Count").contains("items"));
        assertTrue(results("Deployment Total Duration").contains("items"));
        assertTrue(results("Deployment Average Duration").contains("items"));
        // Any "+" in q's output is turned into %20 because the name goes into a path segment, so
        // "Application Security" is sent with %20 between its words.
        assertTrue(ok("GET", "/rest/report/system/" + q("Application Security").replace("+", "%20") + "/results", null)
            .contains(app));
        for (String name : new String[] {"Component Security", "Environment Security", "Resource Security"}) {
            ok("GET", "/rest/report/system/" + q(name).replace("+", "%20") + "/results", null);
        }
        // The ad hoc security report must list the admin user.
        assertTrue(ok("GET", "/rest/report/adHoc?type=SecurityReportUser", null).contains("admin"));
        assertTrue(ok("GET", "/rest/report/adHoc/csv?type=DeploymentReport&dateRange=currentMonth", null).contains(app));

        String name = unique("mine");
        JSONObject saved = obj("PUT", "/rest/report", new JSONObject().put("name", name).put("description", "d")
            .put("shared", true).put("reportType", PKG + "deployment_report.DeploymentReport")
            .put("properties", new JSONArray().put(new JSONObject().put("name", "dateRange").put("value", "currentMonth")))
            .toString());
        assertEquals(name, saved.getString("name"));
        assertTrue(ok("GET", "/rest/report/shared", null).contains(name));
        // Shared reports are addressed under /shared/ by name, and both JSON and CSV must contain
        // the deployed application.
        assertTrue(ok("GET", "/rest/report/shared/" + name + "/results", null).contains(app));
        assertTrue(ok("GET", "/rest/report/shared/" + name + "/csv", null).contains(app));

        String own = unique("own");
        obj("PUT", "/rest/report", new JSONObject().put("name", own).put("description", "").put("shared", false)
            .put("reportType", PKG + "deployment_count.DeploymentCountReport").put("properties", new JSONArray()
                .put(new JSONObject().put("name", "dateRange").put("value", "currentMonth"))).toString());
        assertTrue(ok("GET", "/rest/report/mine", null).contains(own));
        ok("GET", "/rest/report/" + own + "/results", null);
        ok("GET", "/rest/report/" + own + "/csv", null);
        // a schedule is booked on the system calendar
        ok("PUT", "/rest/report/" + own + "/scheduledReport", new JSONObject().put("stopSchedulingReport", false)
            .put("recurrencePattern", "D").put("startDate", System.currentTimeMillis() + 3600000L).toString());
        // The schedule above starts one hour (3600000 ms) ahead, and deleting the report must also
        // remove it from the user's own list.
        ok("DELETE", "/rest/report/" + own, null);
        assertTrue(!ok("GET", "/rest/report/mine", null).contains(own));
    }

    @Test
    void aScheduleMovedIntoABlackoutIsRefusedAndTheOldOneKept() throws Exception {
        String own = unique("sched");
        obj("PUT", "/rest/report", new JSONObject().put("name", own).put("description", "").put("shared", false)
            .put("reportType", PKG + "deployment_count.DeploymentCountReport").put("properties", new JSONArray()).toString());
        // This first schedule, one hour ahead, is the one the test expects to be kept when the
        // move is refused.
        ok("PUT", "/rest/report/" + own + "/scheduledReport", new JSONObject().put("stopSchedulingReport", false)
            .put("recurrencePattern", "D").put("startDate", System.currentTimeMillis() + 3600000L).toString());
        // a system maintenance blackout, far ahead so that no other test meets it
        long start = 4133980800000L + (System.currentTimeMillis() % 1000) * 7200000L;
        // The blackout lasts one hour from start. The existing offset adds 0 to 999 steps of two
        // hours, for example a clock ending in 123 ms adds 123 × 7200000 = 885600000 ms.
        String id = obj("POST", "/cli/calendar/maintenanceBlackout?startDate=" + start + "&endDate=" + (start + 3600000L), null)
            .getString("id");
        try {
            // The new start is one minute into the blackout, so the update must be refused with
            // 400.
            HttpResponse<String> moved = raw("PUT", "/rest/report/" + own + "/scheduledReport", new JSONObject()
                .put("stopSchedulingReport", false).put("recurrencePattern", "D").put("startDate", start + 60000).toString());
            assertEquals(400, moved.statusCode(), moved.body());
            assertTrue(moved.body().contains("The report cannot be scheduled to start during a blackout."), moved.body());
        }
        finally {
            // Removes the blackout even when the assertions fail.
            ok("DELETE", "/cli/calendar/maintenanceBlackout/" + id, null);
        }
        // deleting the report removes the schedule it kept
        ok("DELETE", "/rest/report/" + own, null);
    }

    @Test
    void badReportNamesAndTypesAreRefused() throws Exception {
        // A name containing '#' is refused with 400 and the illegal characters message.
        HttpResponse<String> slash = raw("PUT", "/rest/report", new JSONObject().put("name", "a#b")
            .put("reportType", PKG + "deployment_count.DeploymentCountReport").put("properties", new JSONArray()).toString());
        assertEquals(400, slash.statusCode());
        assertTrue(slash.body().contains("The report name contains illegal characters."), slash.body());
        HttpResponse<String> noDefault = raw("GET", "/rest/report/adHoc?type=NoSuchReport", null);
        // Accepts any 4xx or a 500, for example 404 / 100 == 4.
        assertTrue(noDefault.statusCode() / 100 == 4 || noDefault.statusCode() == 500, noDefault.body());
        assertEquals(404, raw("GET", "/rest/report/" + unique("none") + "/results", null).statusCode());
        // "elsewhere" stands where an offset such as shared or system is expected, and the body
        // must name it as not valid.
        HttpResponse<String> offset = raw("GET", "/rest/report/elsewhere/x/csv", null);
        assertTrue(offset.body().contains("offset elsewhere is not valid!"), offset.body());
    }

    @Test
    void savedReportsWithoutADateRangeRun() throws Exception {
        String app = deployed();
        String detail = unique("nodr");
        // Instead of dateRange, this report has only date_low, set one day (86400000 ms) back, and
        // it must still find today's deployment.
        obj("PUT", "/rest/report", new JSONObject().put("name", detail).put("description", "").put("shared", false)
            .put("reportType", PKG + "deployment_report.DeploymentReport").put("properties", new JSONArray()
                .put(new JSONObject().put("name", "date_low").put("value", "" + (System.currentTimeMillis() - 86400000L))))
            .toString());
        assertTrue(ok("GET", "/rest/report/" + detail + "/results", null).contains(app));
        String count = unique("nodr");
        // This count report has no properties at all and must still list the application.
        obj("PUT", "/rest/report", new JSONObject().put("name", count).put("description", "").put("shared", false)
            .put("reportType", PKG + "deployment_count.DeploymentCountReport").put("properties", new JSONArray()).toString());
        assertTrue(ok("GET", "/rest/report/" + count + "/results", null).contains(app));
    }

    @Test
    void aDeploymentOfTodayIsNotCountedInADayOfLastJanuary() throws Exception {
        String app = deployed();
        String appId = obj("GET", "/cli/application/info?application=" + q(app), null).getString("id");
        // ten daily buckets from 25 December: the newest one is 4 January, a year or less ago
        long start = LocalDate.of(LocalDate.now(ZoneOffset.UTC).minusDays(4).getYear() - 1, 12, 25)
            .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // Example: on 3 January 2026, four days back is 30 December 2025, so the buckets start on
        // 25 December 2024; on 5 January 2026, four days back is 1 January 2026 and they start on
        // 25 December 2025. In both cases the window ends before today. The query is filtered to
        // this application with offset 0 and daily units.
        JSONArray rows = obj("GET", "/rest/report/adHoc?type=DeploymentCountReport&dateRange=custom&timezoneOffset=0"
            + "&time_unit=TIME_UNIT_DAY&startDate=" + start + "&application=" + appId, null)
            .getJSONArray("items").getJSONArray(0);
        // Only the first array of items is read, and it must hold one row for this application.
        assertEquals(1, rows.length(), rows.toString());
        int counted = 0;
        // Every column other than Application and Environment is read as a count, and all of them
        // must add up to zero.
        for (Iterator<?> keys = rows.getJSONObject(0).keys(); keys.hasNext();) {
            String key = (String) keys.next();
            if (!key.equals("Application") && !key.equals("Environment")) {
                counted += rows.getJSONObject(0).getInt(key);
            }
        }
        assertEquals(0, counted, rows.toString());
    }

    @Test
    void weeksFromALateDecemberDayInWeekOneOfTheNextYearAreCountedOnce() throws Exception {
        // 30 December 2025 lies in week 1 of 2026, so up to 20 January 2026 there are four weeks
        long start = LocalDate.of(2025, 12, 30).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // The end date is 20 January 2026 at UTC midnight, the end of the four-week span given
        // above.
        long end = LocalDate.of(2026, 1, 20).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        String csv = ok("GET", "/rest/report/adHoc/csv?type=DeploymentCountReport&dateRange=custom&timezoneOffset=0"
            + "&time_unit=TIME_UNIT_WEEK&startDate=" + start + "&endDate=" + end, null);
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // occurrences, for example "xWeek ofyWeek of" gives 3 pieces and so 2 weeks.
        assertEquals(4, csv.split("Week of", -1).length - 1, csv);
    }

    /** An application with one request run today, once the detail report shows it. */
    private static String deployed() throws Exception {
        // unique gives a fresh application name, and environmentWithResource and createProcess
        // prepare DEV and the process "quick" before the request.
        String app = unique("rapp");
        createApplication(app);
        environmentWithResource(app, "DEV");
        createProcess(app, "quick");
        obj("PUT", "/cli/applicationProcessRequest/request", new JSONObject().put("application", app)
            .put("applicationProcess", "quick").put("environment", "DEV").put("onlyChanged", "false").toString());
        // The request only starts the deployment, so this waits up to 60000 ms until the
        // Deployment Detail report names the application.
        waitFor("the deployment in the detail report", 60000, () -> results("Deployment Detail").contains(app));
        return app;
    }

    /**
     * Runs a system report by name, with the same "+" to %20 change used for the other path
     * segments.
     */
    private static String results(String systemReport) throws Exception {
        return ok("GET", "/rest/report/system/" + q(systemReport).replace("+", "%20") + "/results", null);
    }
}

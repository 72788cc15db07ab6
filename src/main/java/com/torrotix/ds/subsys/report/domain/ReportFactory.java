/*
 * Stores and looks up reports in a versioned store under paths of the form
 * reports/<namespace>/<name>, where the namespace is a user name, shared, system or default.
 * Almost every lookup first asserts the Reports Tab action for the current user, then delegates to
 * the inherited restore or restoreAllInPath. Creation resolves the report class from its name,
 * builds it through a reflected constructor and saves it in the inherited session. Reports of type
 * SecurityReportUser also need the Manage Security action, both to be created and, through
 * filterForRead, to be read.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.report.domain.security_report.user.SecurityReportUser;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ReportFactory extends VCFactory {
    private static final Logger log = Logger.getLogger(ReportFactory.class);
    
    public ReportFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }
    
    /**
     * Lists only the current user's own namespace, reports/<user name>, and drops any report
     * flagged as system; shared reports come from getAllSharedReports instead.
     */
    public List<Report> getAllReports() {
        SecurityUser user = UserLookup.getUser();
        SecuritySchemaHelper.getInstance().assertAction("Reports Tab");
        List<Report> result = new ArrayList<Report>();
        result.addAll(restoreAllInPath(Report.class, getVCBasePath() + "/" + user.getName()));
        return result.stream()
                .filter(report -> !report.isSystem())
                .collect(Collectors.toList());
    }
    
    /**
     * Returns everything under reports/shared with no filtering by system flag or owner.
     */
    public List<Report> getAllSharedReports() {
        SecuritySchemaHelper.getInstance().assertAction("Reports Tab");
        List<Report> result = new ArrayList<Report>();
        result.addAll(restoreAllInPath(Report.class, getVCBasePath() + "/shared"));
        return result;
    }
    
    /**
     * Keeps only reports whose isSystem flag is set, so a non-system entry stored under
     * reports/system is left out.
     */
    public List<Report> getAllSystemReports() {
        SecuritySchemaHelper.getInstance().assertAction("Reports Tab");
        List<Report> result = new ArrayList<Report>();
        result.addAll(restoreAllInPath(Report.class, getVCBasePath() + "/system"));
        return result.stream()
                .filter(Report::isSystem)
                .collect(Collectors.toList());
    }

    /**
     * Checks the action without throwing, so a report can be hidden rather than the whole call
     * refused.
     */
    private boolean hasManageSecurity() {
        return SecuritySchemaHelper.getInstance().hasAction("Manage Security", null);
    }

    /**
     * Throws through SecuritySchemaHelper when the current user lacks Manage Security;
     * createReport calls this before building a SecurityReportUser report.
     */
    private void assertManageSecurity() {
        SecuritySchemaHelper.getInstance().assertAction("Manage Security");
    }

    /**
     * Looks up reports/shared/<name>; updateOrCreateReport treats a null or deleted result from
     * here as a report that does not exist.
     */
    public Report getSharedReportForName(String name) {
        SecuritySchemaHelper.getInstance().assertAction("Reports Tab");
        Report result = null;
        result = restore(Report.class, getVCBasePath() + "/shared/" + name);
        return result;
    }

    /**
     * Reads reports/system/<name> directly; unlike getAllSystemReports, the isSystem flag is not
     * checked here.
     */
    public Report getSystemReportForName(String name) {
        SecuritySchemaHelper.getInstance().assertAction("Reports Tab");
        Report result = null;
        result = restore(Report.class, getVCBasePath() + "/system/" + name);
        return result;
    }

    /**
     * Loads the template at reports/default/<name> and returns a copy from copyReportObject rather
     * than the restored object itself; the result is null when there is no template or the copy
     * fails.
     */
    public Report getDefaultReportForName(String name) {
        SecuritySchemaHelper.getInstance().assertAction("Reports Tab");
        Report result = null;
        Report intermediate = null;
        intermediate = restore(Report.class, getVCBasePath() + "/default/" + name);
        if (intermediate != null) {
            result = copyReportObject(intermediate);
        }

        return result;
    }

    // Copies the report by writing and re-reading it, dropping encoded NUL characters on the way
    private Report copyReportObject(Report original) {
        Report result = null;

        if (original != null) {
            // Both streams are closed by try-with-resources, and the whole serialized report is
            // held in memory between the write and the restore.
            try (ByteArrayOutputStream tempStream = new ByteArrayOutputStream()) {
                ReportVCHelper helper = new ReportVCHelper();
                helper.write(original, tempStream);

                // The bytes are decoded as UTF-8 before the literal text is removed and re-encoded
                // afterwards, because the helper restores from bytes; for example, a value
                // serialized as ab&#0;c is read back as abc.
                byte[] inBytes = tempStream
                    .toString(StandardCharsets.UTF_8)
                    .replace("&#0;", "")
                    .getBytes(StandardCharsets.UTF_8);

                try (InputStream tempInStream = new ByteArrayInputStream(inBytes)) {
                    result = helper.restore(tempInStream);
                }
            }
            catch (Exception e) {
                // Any failure while writing, cleaning or restoring is absorbed here, and the
                // method then returns null, the same result as for a null original.
                log.error("Error copying report!", e);
            }
        }

        return result;
    }

    /**
     * The path includes the caller's user name, so the same report name can exist separately for
     * each user.
     */
    public Report getReportForName(String name) {
        SecurityUser user = UserLookup.getUser();
        SecuritySchemaHelper.getInstance().assertAction("Reports Tab");
        Report result = null;
        result = restore(Report.class, getVCBasePath() + "/" + user.getName() + "/" + name);
        return result;
    }

    /**
     * Attempt to load the report with the specified name from the owner's namespace.
     *
     * @param owner The report's owner.
     * @param name The name of the report to load.
     * @return The report with the specified name, or null if none was found.
     */
    public Report getReportForOwnerAndName(String owner, String name) {
        // Unlike the other getters, this makes no Reports Tab check; ReportScheduledEvent calls it
        // after switching the current user to the owner.
        Report result = null;
        result = restore(Report.class, getVCBasePath() + "/" + owner + "/" + name);
        return result;
    }
    /**
     * @param type Report type
     * @param name The name of the report
     * @param description
     * @param shared
     * @param props The properties of the report
     * @param hiddenColumns
     * @return The existing or newly created report with the given values applied.
     * @throws Exception 
     */
    public Report updateOrCreateReport(String type, String name, String description,
            boolean shared, Map<String, String> props, List<String> hiddenColumns) throws Exception {
        Report report = null;

        // The shared flag selects the namespace to search: reports/shared for shared reports, or
        // the caller's own name for private ones.
        if (shared){
            report = getSharedReportForName(name);
        } else {
            report = getReportForName(name);
        }

        // A report that is found but marked deleted counts as missing, so a new report is created
        // under the same name.
        if (report == null || report.getPersistenceData().isDeleted()) {
            // exact matching report not found, create one
            report = createReport(type, name, description, shared, props, null);
        }

        // These setters run on both the found and the newly created report; createReport passes
        // null for properties and hidden columns to the constructor, so the values set here are
        // the ones the report ends up with.
        report.setDescription(description);
        report.setShared(shared);
        report.setProperties(props);
        report.setHiddenColumns(hiddenColumns);
        return report;
    }

    @SuppressWarnings("unchecked")
    public Report createReport(String type, String name, String description,
            boolean shared, Map<String, String> props, List<String> hiddenColumns)
        throws Exception {
        AbstractReport report = null;
        // type must be a fully qualified class name; a ClassNotFoundException reaches the caller
        // unwrapped here, whereas restoreReport wraps it.
        Class<? extends AbstractReport> clazz = (Class<? extends AbstractReport>) Class.forName(type);
        
        // Because equals is used, only the exact SecurityReportUser class triggers the check.
        if (clazz.equals(SecurityReportUser.class)) {
            assertManageSecurity();
        }
        
        SecurityUser user = UserLookup.getUser();

        Constructor<? extends AbstractReport> constructor =
                getShortReportConstructor(clazz);

        // The arguments follow getShortReportConstructor: name, description, the current user's
        // name as owner, shared, then null for the Map and the List.
        report = constructor.newInstance(name, description, user.getName(), shared, null, null);

        // saveOrUpdate attaches the new object to the session, so later changes such as those made
        // by updateOrCreateReport apply to that same persistent instance.
        getSession().saveOrUpdate(report);
        return report;
    }
    
    /**
     * Replaces a SecurityReportUser report with null unless the current user holds Manage
     * Security; every other value, null included, passes through unchanged.
     */
    @Override
    protected <T> T filterForRead(T report) {
        if (report instanceof SecurityReportUser) {
            if (!hasManageSecurity()) {
                return null;
            }
        }

        return report;
    }

    @SuppressWarnings("unchecked")
    public Report restoreReport(UUID id, String type, String name, String description,
            Date createdDate, boolean shared, boolean system,
            Map<String, String> props, List<String> hiddenColumns,
            long startDate, String recurrencePattern, UUID recurringEntryId) {
        AbstractReport report = null;
        Class<? extends AbstractReport> clazz = null;

        try {
            clazz = (Class<? extends AbstractReport>) Class.forName(type);
        }
        catch (ClassNotFoundException e) {
            // A bad type name becomes an unchecked exception carrying the escaped type, which is
            // why restoreReport declares no checked exceptions.
            throw new RuntimeException("could not find report class: type="
                    + StringUtil.escapeJava(type), e);
        }

        // The owner always comes from the current user, since there is no owner parameter; the
        // restored report belongs to whoever calls this method.
        SecurityUser user = UserLookup.getUser();
        Constructor<? extends AbstractReport> constructor = null;

        try {
            constructor = getLongReportConstructor(clazz);
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException("could not find report constructor: type="
                    + StringUtil.escapeJava(type), e);
        }

        try {
            // (id, name, description, owner, createdDate, shared, system,
            // props, hiddenColumns, useId)
            report = constructor.newInstance(id, name, description,
                    user.getName(), createdDate, shared, system, props,
                    hiddenColumns, true);

            // Scheduling fields are not constructor arguments and are set afterwards; a failure in
            // these setters is wrapped the same way as a construction failure.
            report.setScheduledStartDate(startDate);
            report.setRecurrencePattern(recurrencePattern);
            report.setRecurringEntryId(recurringEntryId);
        }
        catch (Exception e) {
            throw new RuntimeException("could not construct report: type="
                    + StringUtil.escapeJava(type), e);
        }

        getSession().saveOrUpdate(report);

        return report;
    }
    
    /**
     * Keeps only the text after the last dot, so com.example.FooReport is looked up as
     * reports/default/FooReport; a name without dots is used whole.
     */
    public Report getDefaultReportForType(String reportType) {
        String[] parts = reportType.split("\\.");
        String actualType = parts[parts.length-1];
        
        return getDefaultReportForName(actualType);
    }

    /**
     * Root of every path this factory builds; all the namespaces sit directly beneath it.
     */
    public String getVCBasePath() {
        return "reports";
    }
    
    /**
     * Gives reports/shared/<name> for shared reports and reports/<owner>/<name> otherwise; the
     * system flag plays no part.
     */
    public String getPath(Report report) {
        String namespace;
        if (report.isShared()) {
            namespace = "shared";
        }
        else {
            namespace = report.getOwner();
        }
        return getVCBasePath() + "/" + namespace + "/" +  report.getName();
    }

    /**
     * Matches a declared constructor taking name, description, owner, shared, a Map and a List in
     * that order, the order createReport passes them; throws NoSuchMethodException if the class
     * has no such constructor.
     */
    public Constructor<? extends AbstractReport> getShortReportConstructor(Class<? extends AbstractReport> clazz)
        throws NoSuchMethodException {
        return clazz.getDeclaredConstructor(new Class[]{String.class,
                String.class,
                String.class,
                boolean.class,
                Map.class,
                List.class});
    }

    /**
     * Matches the ten-argument constructor used by restoreReport, whose argument order is listed
     * at that call.
     */
    public Constructor<? extends AbstractReport> getLongReportConstructor(Class<? extends AbstractReport> clazz)
        throws NoSuchMethodException {
        return clazz.getDeclaredConstructor(new Class[]{UUID.class,
                String.class,
                String.class,
                String.class,
                Date.class,
                boolean.class,
                boolean.class,
                Map.class,
                List.class,
                boolean.class});
    }
}

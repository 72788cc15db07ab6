/*
 * Looks up, creates, copies and deletes application processes, which are versioned records stored
 * under an application's or application template's "/processes" path. Reads go through the
 * version-control session from VCUtil in three ways: by path, by name or id metadata, or pinned to
 * a template commit when an application is bound to a specific template version. Application lists
 * also merge in template processes and, optionally, blueprint processes from the pattern factory.
 * Deletion runs a fixed sequence of HQL and native SQL deletes on the session from
 * UDTxManagerLookup, clearing triggers, future requests and their calendar data before the process
 * is flagged deleted. Duplication finds a free "(copy)" name, creates the process and then copies
 * settings from the original.
 */
package com.torrotix.ds.subsys.deploy.config.application_process;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefTreeResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.pattern.config.PatternApplicationProcessFactory;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.activity.EachTagIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RootActivityValidator;
import com.torrotix.ds.subsys.process.AbstractProcessVCFactory;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.web.cli.rest.deploy.PropDefAPIHelper;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StringType;

/**
 * Extends AbstractProcessVCFactory, whose helpers (restoreAllInPath, restoreAllInPathForCommit,
 * restore, restoreForCommit, getCommits, getMissingPropertiesJSON) supply the versioned reads used
 * throughout this class.
 */
public class ApplicationProcessFactory extends AbstractProcessVCFactory {
    private static final Logger log = Logger.getLogger(ApplicationProcessFactory.class);

    private final ApplicationTemplateFactory applicationTemplateFactory;
    private final ApplicationFactory applicationFactory;
    private final PatternApplicationProcessFactory patternApplicationProcessFactory;
    /**
     * In this class it is used for LIKE handling: escaping the path prefix in the name lookup and
     * appending the escape clause to the recurring-entry query.
     */
    protected final DatabaseUtil dbUtil;

    /**
     * All three factories are mandatory, so requireNonNull throws NullPointerException at
     * construction rather than at first use.
     */
    public ApplicationProcessFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory,
            ApplicationTemplateFactory applicationTemplateFactory, ApplicationFactory applicationFactory,
            PatternApplicationProcessFactory patternApplicationProcessFactory) {
        super(securityResourceFactory, teamFactory);
        this.applicationTemplateFactory = requireNonNull(applicationTemplateFactory);
        this.applicationFactory = requireNonNull(applicationFactory);
        this.patternApplicationProcessFactory = requireNonNull(patternApplicationProcessFactory);
        dbUtil = new DatabaseUtil();
    }

    /**
     * Collects the processes of every application and of the latest version of every template.
     * Applications are loaded with loadExternal false, so blueprint processes from the pattern
     * factory are not included. Template processes are read at each template's own commit. A
     * process owned by a template is listed once for the template and once more for each
     * application bound to it.
     */
    public List<ApplicationProcess> getAllApplicationProcesses() {
        List<ApplicationProcess> result = new ArrayList<>();
        List<Application> applicationList = applicationFactory.getAllApplications();
        List<ApplicationTemplate> templateList = applicationTemplateFactory.getLatestApplicationTemplates();
        for (Application application : applicationList) {
            List<ApplicationProcess> applicationProcesses = this.getApplicationProcesses(application, false);
            result.addAll(applicationProcesses);
        }
        for (ApplicationTemplate template : templateList) {
            result.addAll(this.getApplicationProcesses(template));
        }
        return result;
    }

    /**
     * Convenience overload that always includes blueprint processes from the pattern factory.
     */
    public List<ApplicationProcess> getApplicationProcesses(Application application) {
        return getApplicationProcesses(application, true);
    }

    /**
     * Merges the application's own processes with those of its template, then sorts by
     * ApplicationProcess's natural order. A template version of null or -1 means the application
     * follows the template's head processes. Any other value pins them to the commit of the
     * template returned by getApplicationTemplate; for example, version 4 reads the template's
     * processes path at that commit rather than at head.
     */
    public List<ApplicationProcess> getApplicationProcesses(Application application, boolean loadExternal) {
        List<ApplicationProcess> result = new ArrayList<>();
        result.addAll(restoreAllInPath(ApplicationProcess.class, application.getPath() + "/processes"));
        if (application.getApplicationTemplateId() != null) {
            ApplicationTemplate template = application.getApplicationTemplate();
            String templateProcessesPath = template.getPath() + "/processes";
            Integer tmplVersion = application.getApplicationTemplateVersion();
            if (tmplVersion!=null && tmplVersion!=-1) {
                long templateCommit = template.getPersistenceData().getCommit();
                result.addAll(restoreAllInPathForCommit(ApplicationProcess.class, templateProcessesPath, templateCommit));
            }
            else {
                result.addAll(restoreAllInPath(ApplicationProcess.class, templateProcessesPath));
            }
        }

        // The pattern factory appends into result, so it runs before sorting and its entries are
        // ordered together with the stored ones.
        if(loadExternal) {
            getPatternsApplicationProcessFactory().addUcdpBlueprintsAsApplicationProcesses(application, result);
        }

        Collections.sort(result);
        return result;
    }

    /**
     * Returns only the head versions stored under the application's own path: no template
     * processes, no blueprints and no sorting.
     */
    public List<ApplicationProcess> getOwnedApplicationProcesses(Application application) {
        return restoreAllInPath(ApplicationProcess.class, application.getPath() + "/processes");
    }

    /**
     * Reads the processes as of this template instance's commit, so an older template version
     * yields its processes as they were at that commit. The result is sorted.
     */
    public List<ApplicationProcess> getApplicationProcesses(ApplicationTemplate appTemplate) {
        List<ApplicationProcess> result = new ArrayList<>();
        result.addAll(restoreAllInPathForCommit(ApplicationProcess.class, appTemplate.getPath() + "/processes",
                appTemplate.getPersistenceData().getCommit()));
        Collections.sort(result);
        return result;
    }

    /**
     * Unlike the overload above, this ignores the template's commit and returns the head versions
     * of its processes, unsorted.
     */
    public List<ApplicationProcess> getLatestApplicationProcesses(ApplicationTemplate appTemplate) {
        return restoreAllInPath(ApplicationProcess.class, appTemplate.getPath() + "/processes");
    }

    /**
     * Two-stage lookup by exact name under a processes path. The session cache is searched first
     * with String.equals, so that stage is case-sensitive. On a miss, a metadata query matches
     * records under the path whose process name metadata equals name. Zero matches and several
     * matches both give null.
     */
    private ApplicationProcess getApplicationProcessForName(String baseProcessPath, String name) {
        Session session = VCUtil.getInstance().getSession();

        Predicate<ApplicationProcess> matchingProcessByName  =
                p -> name.equals(p.getName());
        ApplicationProcess result = session.getLatestPersistentsOfTypeInPathFromCache(ApplicationProcess.class, baseProcessPath,
                matchingProcessByName).stream().findAny().orElse(null);
        if(result == null){
            // The base path is escaped so any LIKE wildcard characters in it match literally. The
            // appended "/%" then selects every record beneath the base path, but not a record at
            // the base path itself.
            String path = dbUtil.escapeLikeExpression(baseProcessPath) + "/%";

            List<Persistent> latestPersistents = session.getLatestPersistentsWithAllMetadataInPath(path, true,
                    new RecordMetadataCondition[]{new RecordMetadataCondition(ProcessMetadataGenerator.class,"name",
                            name, RecordMetadataCondition.MetadataComparison.EQ)});

            //there should be at most one of this record
            if (latestPersistents.size() == 1) {
                result = (ApplicationProcess) latestPersistents.get(0);
            }
        }
        return result;
    }

    /**
     * An application's own process wins over a template process of the same name. The template is
     * consulted only when nothing is found and a template id is set, and that lookup uses head
     * versions regardless of the application's pinned template version.
     */
    public ApplicationProcess getApplicationProcessForName(Application application, String name) {
        ApplicationProcess result = getApplicationProcessForName(application.getPath() + "/processes", name);
        if (result == null && application.getApplicationTemplateId() != null) {
            result = getApplicationProcessForName(application.getApplicationTemplate(), name);
        }

        return result;
    }

    public ApplicationProcess getApplicationProcessForName(ApplicationTemplate appTemplate, String name) {
        return getApplicationProcessForName(appTemplate.getPath() + "/processes", name);
    }

    /**
     * When the template version is pinned (neither null nor -1), the process is first read at the
     * template's commit, so a template process is returned as it was in that template version.
     */
    public ApplicationProcess getApplicationProcessForIdAndTemplate(Application application, UUID applicationProcessId) {
        ApplicationProcess applicationProcess = null;
        Integer appTemplateVersion = application.getApplicationTemplateVersion();
        if (appTemplateVersion!=null && appTemplateVersion!=-1) {
            ApplicationTemplate template = application.getApplicationTemplate();
            long commitNum = template.getPersistenceData().getCommit();
            applicationProcess = getApplicationProcessForCommit(applicationProcessId, commitNum);
        }
        // fall back to searching for the process without specifying which template instance might hold it
        if (applicationProcess==null) {
            applicationProcess = getApplicationProcessForId(applicationProcessId);
        }
        return applicationProcess;
    }

    /**
     * Lets the superclass's generic process operations resolve ids through the same metadata
     * lookup, including its assertRead step.
     */
    @Override
    protected PersistentProcess getPersistentProcessForId(UUID id) {
        return getApplicationProcessForId(id);
    }

    /**
     * Finds the latest record whose process id metadata equals the UUID's string form. Any result
     * other than exactly one match returns null, and a single match is passed through assertRead
     * before it is returned. A null applicationProcessId throws NullPointerException at toString.
     */
    public ApplicationProcess getApplicationProcessForId(UUID applicationProcessId) {
        List<Persistent> latestPersistents = VCUtil.getInstance().getSession()
                .getLatestPersistentsWithAllMetadata(
                        new RecordMetadataCondition[]{new RecordMetadataCondition(ProcessMetadataGenerator.class,
                                "id", applicationProcessId.toString(), RecordMetadataCondition.MetadataComparison.EQ)});

        ApplicationProcess result = null;
        if (latestPersistents.size() == 1) {
            result = (ApplicationProcess) latestPersistents.get(0);
            if (result!=null) {
                result.assertRead();
            }
        }
        return result;
    }

    /**
     * A version of -1 means latest. Otherwise the head record's relative version is compared with
     * the request, and when they differ the record at the same path is restored at the requested
     * version and passed through assertRead. For example, with latest version 5, a request for 3
     * restores version 3, while a request for 5 returns the head record unchanged. The id must
     * resolve at head first, so an id with no latest record returns null for any version.
     */
    public ApplicationProcess getApplicationProcessForId(UUID applicationProcessId, Integer version) {
        ApplicationProcess result = getApplicationProcessForId(applicationProcessId);
        if (result!=null) {
            int latestVersion = result.getPersistenceData().getRelativeVersion();
            if (version!=-1 && latestVersion!=version) {
                String path = result.getPersistenceData().getPath();
                result = restore(ApplicationProcess.class, path, version);
                if (result!=null) {
                    result.assertRead();
                }
            }
        }
        return result;
    }

    /**
     * Follows the same pattern as the version overload, keyed by commit number. The head record
     * supplies the path, and restoreForCommit reads that path at the requested commit when it
     * differs from the head commit. There is no -1 shortcut here.
     */
    public ApplicationProcess getApplicationProcessForCommit(UUID applicationProcessId, Long commit) {
        ApplicationProcess result = getApplicationProcessForId(applicationProcessId);
        if (result!=null) {
            long latestCommit = result.getPersistenceData().getCommit();
            if (latestCommit!=commit) {
                String path = result.getPersistenceData().getPath();
                result = restoreForCommit(ApplicationProcess.class, path, commit);
            }
        }
        return result;
    }

    /**
     * Restores directly by path and version, with no id lookup and no assertRead.
     */
    public ApplicationProcess getApplicationProcessForPath(String path, Integer version) {
        return restore(ApplicationProcess.class, path, version);
    }

    /**
     * Names come from the session's id-to-name lookup; an id missing from the returned map yields
     * null.
     */
    public String getApplicationProcessNameForId(UUID applicationProcessId) {
        HashMap<UUID, String> metadata = VCUtil.getInstance().getSession()
                .getProcessNamesFromIds(Collections.singletonList(applicationProcessId));
        return metadata.get(applicationProcessId);
    }

    public HashMap<UUID, String> getApplicationProcessNamesForIds(List<UUID> applicationProcessIds) {
        return VCUtil.getInstance().getSession().getProcessNamesFromIds(applicationProcessIds);
    }

    /**
     * Re-exposes the superclass method publicly, typed to ApplicationProcess.
     */
    public List<Commit> getCommits(ApplicationProcess applicationProcess) {
        return super.getCommits(applicationProcess);
    }

    /**
     * The permission check runs before the process is built, so a caller without the action causes
     * nothing to be passed to saveOrUpdate. The returned process has already been saved this way,
     * and copyProcessSettings then sets its fields afterwards.
     */
    public ApplicationProcess createApplicationProcess(Application application, String name) {
        application.assertAction("Manage Processes");
        ApplicationProcess result = new ApplicationProcess(application, name);
        getSession().saveOrUpdate(result);

        return result;
    }

    /**
     * Template counterpart of the overload above, checked against the template's permission.
     */
    public ApplicationProcess createApplicationProcess(ApplicationTemplate appTemplate, String name) {
        appTemplate.assertAction("Manage Processes");
        ApplicationProcess result = new ApplicationProcess(appTemplate, name);
        getSession().saveOrUpdate(result);

        return result;
    }

    /**
     * Permission is checked against the owning application when the process has an application id,
     * otherwise against its template. Triggers and future requests are deleted outright, while the
     * process itself is only flagged deleted in its persistence data.
     */
    public void deleteApplicationProcess(ApplicationProcess applicationProcess) {
        if(applicationProcess.getApplicationId() != null) {
            applicationProcess.getApplication().assertAction("Manage Processes");
        } else {
            applicationProcess.getApplicationTemplate().assertAction("Manage Processes");
        }

        // delete any dependent items of this process
        Query<?> query = UDTxManagerLookup.get().getSession().createQuery(
                "delete from DeploymentTrigger where applicationProcessId=:id");
        // The HQL bulk delete removes every DeploymentTrigger whose applicationProcessId equals
        // this process id, so no trigger is left pointing at a process flagged deleted.
        query.setParameter("id", applicationProcess.getId());
        query.executeUpdate();

        // Past requests are kept; only those whose calendar entry is scheduled after the current
        // time are removed.
        deleteFutureRequestsForApplicationProcess(applicationProcess);

        applicationProcess.getPersistenceData().setDeleted(true);
    }

    /**
     * delete future requests that have a specific application
     */
    public void deleteFutureRequestsForApplicationProcessOfSpecifiedApplication(ApplicationProcess process, Application application) {
        // Get all future requests of the process and keep only those for the given application
        List<ApplicationProcessRequest> allFutureRequests = getFutureApplicationProcessRequestsForProcess(process);
        // Requests are matched by Application.equals against each request's application. The
        // recurring calendar entries of the whole process are still removed by
        // deleteFutureProcessRequests, independent of this filter.
        List<ApplicationProcessRequest> applicationFutureRequests = new ArrayList<>();
        for (ApplicationProcessRequest request : allFutureRequests) {
            if (application.equals(request.getApplication())) {
                applicationFutureRequests.add(request);
            }
        }
        deleteFutureProcessRequests(process, applicationFutureRequests);
    }

    /**
     * delete all future requests for a process
     */
    public void deleteFutureRequestsForApplicationProcess(ApplicationProcess process) {
        // Passes every future request of the process, so all of them and their calendar data are
        // removed.
        List<ApplicationProcessRequest> futureRequests = getFutureApplicationProcessRequestsForProcess(process);
        deleteFutureProcessRequests(process, futureRequests);
    }

    /**
     * Delete future requests specified
     *
     * @param process the ApplicationProcess from which the future requests were gotten (for any recurring requests)
     */
    private void deleteFutureProcessRequests(ApplicationProcess process, List<ApplicationProcessRequest> futureRequests) {
        // delete the calendar mappings, recurring entries and version selectors of the requests,
        // then the requests themselves and finally their calendar entries

        List<UUID> entryIDs = getFutureCalendarEntryIdsFor(futureRequests);
        // Calendar entry ids must be read first, because their query joins through the request
        // rows that are deleted further down; afterwards the ids could no longer be found. The
        // mapping rows referring to those entries are removed here, before the entries themselves
        // at the end.
        deleteCalendarEntryToCalendarMappings(entryIDs);
        // Recurring entries are found by the process id in their event data, not by
        // futureRequests, so this step runs even when the request list is empty.
        deleteRecurringEntriesFor(process);
        // Version selectors reference the requests through vs.request, so they are removed before
        // the requests.
        deleteVersionSelectorsFor(futureRequests);

        //delete future application process requests
        if (futureRequests.isEmpty()) {
            // An empty list skips the delete, since the IN parameter list cannot be bound empty.
            if (log.isTraceEnabled()) {
                log.trace("There is nothing to delete from rt_app_process_request");
            }
        } else {
            Query<?> query = UDTxManagerLookup.get().getSession()
                    .createQuery("DELETE FROM ApplicationProcessRequest AS apr WHERE apr IN :aprs");
            // The request entities are bound directly, and Hibernate compares them by identifier
            // in the IN clause.
            query.setParameterList("aprs", futureRequests);
            int numRowsDeleted = query.executeUpdate();
            if (log.isTraceEnabled()) log.trace("Deleted " + numRowsDeleted + " rows from rt_app_process_request");
        }
        // Calendar entries go last, after their mappings and the requests that referenced them are
        // gone.
        if (!entryIDs.isEmpty()) {
            Query<?> query = UDTxManagerLookup.get().getSession()
                    .createQuery("DELETE FROM CalendarEntry WHERE id IN :ids");
            query.setParameterList("ids", entryIDs);
            int numRowsDeleted = query.executeUpdate();
            if (log.isTraceEnabled()) log.trace("Deleted " + numRowsDeleted + " rows from cal_entry");
        } else {
            if (log.isTraceEnabled()) {
                log.trace("There is nothing to delete from cal_entry");
            }
        }
    }

    /**
     * Retrieves ids of CalendarEntry objects referenced by the specified applicationProcessRequests
     * that are to be deleted
     * @param requests list of ApplicationProcessRequests
     * @return a list of ids (UUIDs)
     */
    private List<UUID> getFutureCalendarEntryIdsFor(List<ApplicationProcessRequest> requests) {
        if (requests.isEmpty()) {
            if (log.isTraceEnabled()) {
                log.trace("Skipping getFutureCalendarEntryIdsFor() because no AppicationProcessRequests were specified.");
            }
            // Can't call list() with an empty list param for creating a dynamic list in a SQL query
            return new ArrayList<>();
        } else {
            // This is an inner join, so a request without a calendar entry contributes no id.
            Query<UUID> query = UDTxManagerLookup.get().getSession()
                    .createQuery("SELECT ce.id " +
                            "FROM ApplicationProcessRequest AS apr " +
                            "JOIN apr.calendarEntry AS ce " +
                            "WHERE apr IN :requests", UUID.class);
            query.setParameterList("requests", requests);
            return query.list();
        }
    }


    /**
     * delete mappings between given calendar entry ids and a calendar
     * @param entryIds list of ids
     */
    private void deleteCalendarEntryToCalendarMappings(List<UUID> entryIds) {
        if (entryIds.isEmpty()) {
            if (log.isTraceEnabled()) {
                log.trace("There is nothing to delete from cal_entry_to_calendar");
            }
        } else {
            // the ids are stored as strings in this table
            List<String> entryIdStrings = new ArrayList<>();
            for (UUID id : entryIds) {
                entryIdStrings.add(id.toString());
            }

            // Hibernate replaces {h-schema} with the configured default schema, so the same native
            // SQL works with or without a schema prefix.
            Query<?> query = UDTxManagerLookup.get().getSession().createNativeQuery("DELETE " +
                            "FROM {h-schema}cal_entry_to_calendar " +
                            "WHERE entry_id IN :ids");

            query.setParameterList("ids", entryIdStrings, StringType.INSTANCE);
            int numRowsDeleted = query.executeUpdate();
            if (log.isTraceEnabled()) log.trace("Deleted " + numRowsDeleted + " rows from cal_entry_to_calendar");
        }
    }

    /**
     * delete any recurring calendar event entries for the given process
     * @param process the process whose recurring entries are deleted
     */
    private void deleteRecurringEntriesFor(ApplicationProcess process) {
    	// find recurring entries for the given application process id
        NativeQuery<String> q1 = UDTxManagerLookup.get().getSession()
                .createNativeQuery("SELECT id " +
                        "FROM {h-schema}cal_recurring_entry " +
                        "WHERE event_data LIKE :procIdPattern" + dbUtil.getLikeEscapeClause());
        // The id column is read as a string scalar, which is also the type the delete queries
        // below bind the ids with.
        q1.addScalar("id", StringType.INSTANCE);
        // Matches any event_data text containing the fragment "applicationProcessId":" immediately
        // followed by the id, so the key must be written with no space after the colon. The UUID's
        // toString has only hex digits and hyphens, so it adds no LIKE wildcards to the pattern.
        q1.setParameter("procIdPattern", "%\"applicationProcessId\":\"" + process.getId().toString() + "%");
        List<String> recurringEntryIds = q1.list();

        if(recurringEntryIds.isEmpty()){
            if (log.isTraceEnabled()) {
                log.trace("There is nothing to delete from cal_recurring_entry_to_cal");
                log.trace("There is nothing to delete from cal_recurring_entry");
            }
        }
        else {
            // delete the mappings from the recurring event to the calendar
        	NativeQuery<?> q2 = UDTxManagerLookup.get().getSession()
        			.createNativeQuery("DELETE FROM {h-schema}cal_recurring_entry_to_cal WHERE recurring_entry_id IN :ids");
        	// Mappings from recurring entries to calendars are deleted before the recurring
        	// entries they point at.
        	q2.setParameterList("ids", recurringEntryIds, StringType.INSTANCE);
            int numRowsDeleted = q2.executeUpdate();
            if (log.isTraceEnabled()) log.trace("Deleted " + numRowsDeleted + " rows from cal_recurring_entry_to_cal");
        	
        	// delete the recurring event entry
        	NativeQuery<?> q3 = UDTxManagerLookup.get().getSession()
        			.createNativeQuery("DELETE FROM {h-schema}cal_recurring_entry WHERE id IN :ids");
        	q3.setParameterList("ids", recurringEntryIds, StringType.INSTANCE);
            numRowsDeleted = q3.executeUpdate();
            if (log.isTraceEnabled()) log.trace("Deleted " + numRowsDeleted + " rows from cal_recurring_entry");
        }
    }

    /**
     * "Future" means the request's calendar entry scheduledDate is strictly later than the current
     * time in epoch milliseconds, so a request scheduled at exactly now, or earlier, is not
     * returned. The path expression apr.calendarEntry is an implicit inner join, which also
     * excludes requests without a calendar entry.
     */
    public List<ApplicationProcessRequest> getFutureApplicationProcessRequestsForProcess(ApplicationProcess process) {
        Query<ApplicationProcessRequest> query = UDTxManagerLookup.get().getSession()
                .createQuery(" SELECT apr " +
                        "FROM ApplicationProcessRequest apr " +
                        "WHERE apr.applicationProcessId = :id " +
                        "AND apr.calendarEntry.scheduledDate > :now", ApplicationProcessRequest.class);
        query.setParameter("id", process.getId());
        query.setParameter("now", Calendar.getInstance().getTimeInMillis());

        return query.list();
    }

    /**
     * Uses the same version rule as getApplicationProcessForId(UUID, Integer), but starts from a
     * process already in hand, with no id lookup and no assertRead. A version of -1, or equal to
     * the current relative version, returns process itself; any other version restores that path
     * at that version. A null process returns null.
     */
    public ApplicationProcess getSpecificVersionOfApplicationProcess(ApplicationProcess process, Integer version) {
        ApplicationProcess result = process;
        if (process!=null) {
            int latestVersion = process.getPersistenceData().getRelativeVersion();
            if (version!=-1 && latestVersion!=version) {
                String path = process.getPersistenceData().getPath();
                result = restore(ApplicationProcess.class, path, version);
            }
        }
        return result;
    }

    /**
     * Removes VersionSelector entities by request, then the native mapping rows from requests to
     * versions. Does nothing for an empty list, since neither IN clause can be bound empty.
     */
    private void deleteVersionSelectorsFor(List<ApplicationProcessRequest> requests) {
        Query<?> query;
        List<String> aprIds;
        int numRowsDeleted;
        
        if (requests.isEmpty()) {
            if (log.isTraceEnabled()) {
                log.trace("There is nothing to delete from rt_version_selector of rt_app_proc_req_to_version");
            }
        } else {
            //delete version selectors of the requests
            query = UDTxManagerLookup.get().getSession()
                    .createQuery("DELETE FROM VersionSelector AS vs WHERE vs.request IN :aprs");
            query.setParameterList("aprs", requests);
            numRowsDeleted = query.executeUpdate();
            if (log.isTraceEnabled()) log.trace("Deleted " + numRowsDeleted + " rows from rt_version_selector");

            // mappings in the database are keyed by the string value applicationProcessRequestId
            aprIds = new ArrayList<>(requests.size());
            for (ApplicationProcessRequest request : requests) {
                aprIds.add(request.getId().toString());
            }
            
            // delete the mappings between the requests and versions

            query = UDTxManagerLookup.get().getSession()
                    .createNativeQuery("DELETE FROM {h-schema}rt_app_proc_req_to_version WHERE app_process_request_id IN :ids");
            query.setParameterList("ids", aprIds, StringType.INSTANCE);
            numRowsDeleted = query.executeUpdate();
            if (log.isTraceEnabled()) log.trace("Deleted " + numRowsDeleted + " rows from rt_app_proc_req_to_version");
        }
    }

    /**
     * Tries the original name, then "<name> (copy)", "<name> (copy 2)" and so on, checking both
     * the application and its template until a name is free. For example, with "Deploy" and
     * "Deploy (copy)" taken, copyCount 1 finds "Deploy (copy)" in use, and copyCount 2 gives
     * "Deploy (copy 2)", which is used if free. Those forms are before translation.
     */
    public ApplicationProcess createDuplicateProcess(Application application, ApplicationProcess originalProcess) {
        String originalName = originalProcess.getName();
        String applicationProcessName = originalName;

        ApplicationProcess existingName = getApplicationProcessForName(application,applicationProcessName);
        boolean exists = (existingName != null);
        int copyCount = 1;
        while (exists) {
            applicationProcessName = getNextName(originalName, copyCount);
            ApplicationProcess existingCopyName = getApplicationProcessForName(application, applicationProcessName);
            exists = (existingCopyName != null);
            copyCount++;
        }

        ApplicationProcess newProcess = this.createApplicationProcess(application, applicationProcessName);
        return copyProcessSettings(newProcess, originalProcess);
    }

    /**
     * Template counterpart of the overload above; names are checked only against the template's
     * processes.
     */
    public ApplicationProcess createDuplicateProcess(ApplicationTemplate appTemplate, ApplicationProcess originalProcess) {
        String originalName = originalProcess.getName();
        String applicationProcessName = originalName;

        ApplicationProcess existingName = getApplicationProcessForName(appTemplate,applicationProcessName);
        boolean exists = (existingName != null);
        int copyCount = 1;
        while (exists) {
            applicationProcessName = getNextName(originalName, copyCount);
            ApplicationProcess existingCopyName = getApplicationProcessForName(appTemplate, applicationProcessName);
            exists = (existingCopyName != null);
            copyCount++;
        }

        ApplicationProcess newProcess = this.createApplicationProcess(appTemplate, applicationProcessName);
        return copyProcessSettings(newProcess, originalProcess);
    }

    /**
     * Requires the process-management action on the owning application or template, then updates
     * the matching prop def, or adds one, in the process's prop sheet from the JSON. The process
     * is flagged dirty because the change is made on the prop sheet def rather than through a
     * setter of the process.
     */
    public void savePropDef(ApplicationProcess applicationProcess, JSONObject propDefJson) throws JSONException {
        assertManageProcesses(applicationProcess);
        PropSheetDef group = applicationProcess.getPropSheetDef();
        PropDef propDef = PropDefAPIHelper.getInstance().getOrCreatePropDefInGroup(group, propDefJson);
        PropDefResource.getInstance().setValuesFromJSON(propDef, propDefJson);
        applicationProcess.getPersistenceData().setDirty(true);
    }

    /**
     * Removing a name that is not present leaves the sheet unchanged, yet the process is still
     * flagged dirty.
     */
    public void deletePropDef(String propertyName, ApplicationProcess applicationProcess) {
        assertManageProcesses(applicationProcess);
        PropSheetDef group = applicationProcess.getPropSheetDef();
        PropDef propDef = group.getPropDef(propertyName);
        if (propDef != null) {
            group.removePropDef(propDef);
        }
        applicationProcess.getPersistenceData().setDirty(true);
    }

    /**
     * Overload without an environment, passing null as the environment to the full version.
     */
    public JSONArray getUnfilledProperties(ApplicationProcess process, Application application,
                                           Snapshot snapshot) throws Exception {
        return getUnfilledProperties(process, application, snapshot, null);
    }

    /**
     * Gets the unfilled property json objects of the prop definitions that aren't inherently filled from the
     * given parameters
     * @param process The process to be deployed
     * @param application The Application process is associated with
     * @param snapshot The snapshot process may be causing deployment on
     * @param environment The environment for the process, if one has been given
     * @return a flat array of the unfilled property definitions, including the tag selections of tag iterator steps
     */
    public JSONArray getUnfilledProperties(ApplicationProcess process, Application application,
                                           Snapshot snapshot, Environment environment) throws Exception {
        // Starts from the process's own unfilled definitions for this application, snapshot and
        // environment, flattened to a JSON array, then appends one synthetic entry per
        // tag-iterator step.
        PropSheetDefTree unfilledProperties = process.getUnfilledProperties(application, snapshot, environment);
        JSONArray result = PropSheetDefTreeResource.getInstance().getFlatPropDefArray(unfilledProperties);

        Activity rootActivity = process.getActivityGraph().getRootActivity();
        if (rootActivity != null) {
            // Each EachTagIteratorActivity descendant adds a required ORDERED_TAG_MULTI_SELECT
            // definition named "<step>/activity.tag.ids", labelled "<step>/" plus the translated
            // "tags", with the step's tags as allowedValues. For example, a step named Restart
            // yields the name "Restart/activity.tag.ids". A graph with no root activity adds
            // nothing.
            for (EachTagIteratorActivity activity : rootActivity.getDescendantsWithClass(EachTagIteratorActivity.class)) {
                PropSheetDef propSheetDef = new PropSheetDef(activity.getName());
                PropDef tagPropDef = propSheetDef.createPropDef(PropDef.PropDefType.ORDERED_TAG_MULTI_SELECT, activity.getName() + "/activity.tag.ids");
                tagPropDef.setLabel(activity.getName() + "/" + TranslateUtil.i18n("tags"));
                tagPropDef.setRequired(true);
                JSONObject tagPropDefJson = PropDefResource.getInstance().toJSON(tagPropDef, JSONOutputType.BASIC);
                tagPropDefJson.put("allowedValues", new TagResource().toJSON(activity.getTags()));
                result.put(tagPropDefJson);
            }
        }

        return result;
    }

    /**
     * A copyCount of 1 uses the "%s (copy)" form and larger counts use "%s (copy N)"; for example,
     * count 3 on "Deploy" gives "Deploy (copy 3)" before translation.
     */
    private String getNextName(String originalName, int copyCount) {
        String result = "";
        if (copyCount == 1) {
            result = TranslateUtil.getInstance().getValue("%s (copy)", originalName);
        } else {
            result = TranslateUtil.getInstance().getValue("%s (copy %s)", originalName, copyCount);
        }
        return result;
    }

    /**
     * Runs both validator assertions on the original's root activity before attaching it to
     * newProcess. A failed assertion throws after the new process has already been passed to
     * saveOrUpdate. The remaining settings are set from the original's getters as they return
     * them.
     */
    private ApplicationProcess copyProcessSettings(ApplicationProcess newProcess, ApplicationProcess originalProcess) {
        newProcess.setInventoryManagementType(originalProcess.getInventoryManagementType());
        Activity rootActivity = originalProcess.getActivityGraph().getRootActivity();
        RootActivityValidator validator = new RootActivityValidator(rootActivity);
        validator.assertValid();
        validator.assertPermissionToSubprocessesForNewProcess();
        newProcess.getActivityGraph().setRootActivity(rootActivity);
        newProcess.setPropSheetDef(originalProcess.getPropSheetDef());
        newProcess.setRequiredRoleId(originalProcess.getRequiredRoleId());
        newProcess.setVersionPresets(originalProcess.getVersionPresets());
        newProcess.setOfflineAgentHandling(originalProcess.getOfflineAgentHandling());
        newProcess.setDescription(originalProcess.getDescription());
        return newProcess;
    }

    private PatternApplicationProcessFactory getPatternsApplicationProcessFactory() {
        return patternApplicationProcessFactory;
    }

    /**
     * Applies the same ownership rule as deleteApplicationProcess: the application when the
     * process has an application id, otherwise the template.
     */
    private void assertManageProcesses(ApplicationProcess process) {
        if (process.getApplicationId() != null) {
            process.getApplication().assertAction("Manage Processes");
        } else {
            process.getApplicationTemplate().assertAction("Manage Processes");
        }
    }

    /**
     * Takes the application from env, so env must not be null. The unfilled properties, including
     * the tag selections of tag-iterator steps, are then compared with givenProperties by
     * getMissingPropertiesJSON.
     */
    public List<String> getMissingRequiredProcessProperties(ApplicationProcess applicationProcess,
                                                            Snapshot snap, Environment env, JSONObject givenProperties) throws Exception {
        JSONArray missing = getUnfilledProperties(applicationProcess, env.getApplication(), snap, env);
        return getMissingPropertiesJSON(givenProperties, missing);
    }
}

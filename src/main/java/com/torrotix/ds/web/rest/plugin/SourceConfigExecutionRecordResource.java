/*
 * Exposes REST endpoints over source config execution records: paged JSON tables of one
 * component's records, of its unfinished ones, and of every unfinished record, plus per-execution
 * property data, a completion flag and cancellation. Each table endpoint builds a
 * HibernateTableFilter from the request, adds restrictions to its criteria, runs it, and wraps the
 * page in an object with totalRecords and records. Each record is rendered through toJSON from the
 * AbstractResource base, which uses getBasicJSON and getExtendedJSON defined here. The extended
 * part briefly switches the thread's user to the system user to look up agent log files. Records
 * are fetched by UUID through the factory from FactoryLookup.
 */
package com.torrotix.ds.web.rest.plugin;

import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.HibernateTableFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.plugin.source.SourceConfigExecutionService;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

/**
 * Every method path below is relative to /sourceConfigExecutionRecord.
 */
@Path("/sourceConfigExecutionRecord")
public class SourceConfigExecutionRecordResource extends AbstractResource<SourceConfigExecutionRecord> {

    /**
     * Used only to report an IOException when listing a record's log files.
     */
    private static final Logger log = Logger.getLogger(SourceConfigExecutionRecordResource.class);

    /**
     * Returns one component's records, filtered, sorted and paged as the request parameters direct
     * the HibernateTableFilter.
     */
    @GET
    @Path("/{componentId}/table")
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public JSONObject getSourceConfigHistory(@PathParam("componentId") ComponentParam componentParam, @Context HttpServletRequest request) throws Exception {
        HibernateTableFilter<SourceConfigExecutionRecord> filter =
                new HibernateTableFilter<SourceConfigExecutionRecord>(request, SourceConfigExecutionRecord.class);

        // assertRead is called before the criteria are built, so its check applies before any
        // record is read.
        Component component = componentParam.getValue();
        component.assertRead();

        Criteria criteria = filter.createCriteria();

        // Narrows the filter's query to this component's id; the conditions the filter took from
        // the request still apply.
        criteria.add(Restrictions.eq("componentId", component.getId()));
        
        // getResult runs the criteria, and both totalRecords and the results list below come from
        // this one result object.
        QueryResult<SourceConfigExecutionRecord> resultData = filter.getResult(criteria);

        JSONObject result = new JSONObject();

        result.put("totalRecords", resultData.getTotalRecords());

        JSONArray records = new JSONArray();

        for (SourceConfigExecutionRecord record : resultData.getResults()) {
            records.put(toJSON(record, JSONOutputType.ALL));
        }

        result.put("records", records);

        return result;
    }

    /**
     * Works like the table endpoint, but also restricts status so that only WAITING or EXECUTING
     * records are returned.
     */
    @GET
    @Path("/{componentId}/table/running")
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public JSONObject getUnfinishedSourceConfigHistory(@PathParam("componentId") ComponentParam componentParam,
            @Context HttpServletRequest request) throws Exception {
        HibernateTableFilter<SourceConfigExecutionRecord> filter = new HibernateTableFilter<SourceConfigExecutionRecord>(request,
                SourceConfigExecutionRecord.class);

        Component component = componentParam.getValue();
        component.assertRead();

        Criteria criteria = filter.createCriteria();

        criteria.add(Restrictions.eq("componentId", component.getId()));
        // Either status matches, and records in any other status are excluded.
        criteria.add(Restrictions.or(Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.WAITING), Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING)));

        QueryResult<SourceConfigExecutionRecord> resultData = filter.getResult(criteria);

        JSONObject result = new JSONObject();

        result.put("totalRecords", resultData.getTotalRecords());

        JSONArray records = new JSONArray();

        for (SourceConfigExecutionRecord record : resultData.getResults()) {
            records.put(toJSON(record, JSONOutputType.ALL));
        }

        result.put("records", records);

        return result;
    }

    /**
     * Lists unfinished records across all components, so instead of a per-component read check it
     * first asserts the "Settings Tab" action.
     */
    @GET
    @Path("/table/all")
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public JSONObject getAllUnfinishedSourceConfigHistory(@Context HttpServletRequest request) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        
        HibernateTableFilter<SourceConfigExecutionRecord> filter = 
                new HibernateTableFilter<SourceConfigExecutionRecord>(request, SourceConfigExecutionRecord.class);

        Criteria criteria = filter.createCriteria();

        criteria.add(Restrictions.or(Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.WAITING), 
                Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING)));

        QueryResult<SourceConfigExecutionRecord> resultData = filter.getResult(criteria);

        JSONObject result = new JSONObject();

        result.put("totalRecords", resultData.getTotalRecords());

        JSONArray records = new JSONArray();

        for (SourceConfigExecutionRecord record : resultData.getResults()) {
            records.put(toJSON(record, JSONOutputType.ALL));
        }

        result.put("records", records);

        return result;
    }

    /**
     * Nests the component and the agent by way of their own resources' toJSON, and gives the
     * status as its enum name string.
     */
    @Override
    protected JSONObject getBasicJSON(SourceConfigExecutionRecord record) throws Exception {
        JSONObject result = new JSONObject();

        result.put("taskInfo", record.getTaskInfo());
        result.put("component", new ComponentResource().toJSON(record.getComponent()));
        result.put("agent", new AgentResource().toJSON(record.getAgent()));

        result.put("status", record.getExecutionStatus().toString());
        result.put("startTime", record.getStartTime());
        result.put("endTime", record.getEndTime());

        result.put("id", record.getId());

        return result;
    }

    /**
     * Adds only errorLogExists, which is set to true when the agent log files for this record's id
     * include one named log.txt; otherwise the object stays empty.
     */
    @Override
    protected JSONObject getExtendedJSON(SourceConfigExecutionRecord record) throws JSONException {
        JSONObject json = new JSONObject();

        File files[] = null;
        // The caller's user is saved so the finally block can restore it even if the lookup
        // throws, while the lookup itself runs as the system user.
        SecurityUser currentUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            AgentLogFileService agentLogFileService =
                    ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
            try {
                // Log files are keyed by the record id string; an IOException is logged and leaves
                // files null, which the check below treats as no logs.
                files = agentLogFileService.getLogFiles(record.getId().toString());
            }
            catch (IOException e) {
                // no log files
                log.error(e.getMessage(), e);
            }
        }
        finally {
            // Restoring the user here keeps the system user from carrying over into the rest of
            // the request on this thread.
            UserLookup.setUser(currentUser);
        }

        if (files != null) {
            for (File file : files) {
                if (file.getName().equals("log.txt")) {
                    json.put("errorLogExists", true);
                }
            }
        }

        return json;
    }

    /**
     * Fetches the record by the UUID parsed from the path and returns its stored property data
     * wrapped in a JSON array.
     */
    @GET
    @Path("/{executionId}/properties")
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public JSONArray getSourceConfigHistoryProperties(@PathParam("executionId") String executionId) throws Exception {
        SourceConfigExecutionRecord record = getSourceConfigExecutionRecordFactory().getExecutionRecordForId(UUIDUtil.fromString(executionId));
        record.getComponent().assertRead();

        return new JSONArray(record.getPropertyData());
    }

    /**
     * Returns the record's own completion flag as an object with a single boolean field,
     * completed.
     */
    @GET
    @Path("/{executionId}/completed")
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public JSONObject isSourceConfigExecutionCompleted(@PathParam("executionId") String id) throws Exception {
        SourceConfigExecutionRecord record =
                getSourceConfigExecutionRecordFactory().getExecutionRecordForId(UUIDUtil.fromString(id));

        JSONObject completedObject = new JSONObject();
        completedObject.put("completed", record.isSourceConfigExecutionCompleted());

        return completedObject;
    }

    // PUT cancel
    @PUT
    @Path("/{executionId}/cancel")
    public void cancelExecutionRecord(@PathParam("executionId") String id) {
        // Cancelling requires the "Manage Versions" action, which is checked before the record is
        // loaded; the execution service then cancels the plugin execution for that record.
        SecuritySchemaHelper.getInstance().assertAction("Manage Versions");
        SourceConfigExecutionRecord record =
                getSourceConfigExecutionRecordFactory().getExecutionRecordForId(UUIDUtil.fromString(id));
        SourceConfigExecutionService.getInstance().cancelPluginExecution(record);
    }

    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }
}

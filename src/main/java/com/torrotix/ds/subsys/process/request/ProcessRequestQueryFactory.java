/*
 * Builds the Hibernate queries that delete process requests and the rows that depend on them:
 * property values and sheets, property context mappings, workflow metadata, trace ids queued in
 * DeletableTrace, calendar entries, and lookups of child generic requests. Where a delete needs a
 * join, MySQL gets a native multi-table DELETE and other databases get HQL with a subquery.
 * Templates name the request entity or table through a placeholder filled from a
 * ProcessRequestType, and id lists are bound through setters that first check that the query text
 * names the parameter. The factory only builds queries on the current session and binds their
 * lists; the caller picks the order of execution and runs them.
 */
package com.torrotix.ds.subsys.process.request;

import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.subsys.process.request.ProcessRequestBaseFactory.ProcessRequestType;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.hibernate.query.Query;
import org.hibernate.type.UUIDCharType;

class ProcessRequestQueryFactory {

    /**
     * Parameter names shared by the query templates and the setters below; a query has to
     * reference the matching name, or binding fails.
     */
    static final String CONTEXTS_PARAM = "contexts";
    static final String REQUESTS_PARAM = "requests";
    static final String CAL_ENTRIES_PARAM = "calEntries";

    /**
     * Marker replaced by the entity or table name of a ProcessRequestType; every template given to
     * the inject methods must contain it.
     */
    private static final String PLACEHOLDER = "$PLACEHOLDER";

    /**
     * Fixed at construction; chooses between the native MySQL form and the HQL form of the join
     * deletes.
     */
    private final boolean mysql;
    private final UDTxManagerReference txman;

    ProcessRequestQueryFactory() {
        // Detects MySQL once and uses the shared transaction manager reference.
        this(new DatabaseUtil().isUsingMySQL(), UDTxManagerReference.INSTANCE);
    }

    ProcessRequestQueryFactory(boolean mysql, UDTxManagerReference txman) {
        this.mysql = mysql;
        this.txman = Objects.requireNonNull(txman);
    }

    public Query<?> createPropValueDeleteQuery() {
        if (mysql) {
            // Native form deleting from ps_prop_value joined to rt_property_context; Hibernate
            // replaces {h-schema} with the configured default schema.
            return createSQLQuery(
                "delete pv from " +
                "  {h-schema}ps_prop_value as pv " +
                "  inner join {h-schema}rt_property_context as cxt on pv.prop_sheet_id = cxt.prop_sheet_id" +
                " where " +
                "  cxt.id in :contexts");
        } else {
            // Deletes every property value whose sheet belongs to one of the listed property
            // contexts.
            return createHQLQuery(
                "delete from" +
                "  PropValue pv where" +
                "  pv.propSheet in (" +
                "    select" +
                "      cxt.propSheet" +
                "    from" +
                "      PropertyContext cxt" +
                "    where" +
                "      cxt.id in (:contexts)" +
                "  )");
        }
    }

    public Query<?> createPropSheetDeleteQuery() {
        if (mysql) {
            // Removes the property sheets themselves, found through the contexts that point at
            // them; their values are the job of createPropValueDeleteQuery.
            return createSQLQuery(
                "delete ps from" +
                "  {h-schema}ps_prop_sheet as ps" +
                "  inner join {h-schema}rt_property_context as cxt on ps.id = cxt.prop_sheet_id" +
                " where" +
                "  cxt.id in :contexts");
        } else {
            return createHQLQuery(
                "delete from" +
                "  PropSheet ps where" +
                "  ps in (" +
                "    select" +
                "      cxt.propSheet" +
                "    from" +
                "      PropertyContext cxt" +
                "    where" +
                "      cxt.id in (:contexts)" +
                "  )");
        }
    }

    public Query<?> createPropertyContextMappingDeleteQuery() {
        if (mysql) {
            // Deletes the group mapping rows that reference the listed contexts, by join on MySQL
            // and by subquery elsewhere.
            return createSQLQuery(
                "delete pgxt from" +
                "  {h-schema}rt_property_context_group_map as pgxt" +
                "  inner join {h-schema}rt_property_context as cxt on pgxt.property_context_id = cxt.id" +
                " where" +
                "  cxt.id in :contexts");
        } else {
            return createHQLQuery(
                "delete from" +
                "  PropertyContextGroupMapping map where" +
                "  map.propertyContext in (" +
                "    select" +
                "      cxt" +
                "    from" +
                "      PropertyContext cxt" +
                "    where" +
                "      cxt.id in (:contexts)" +
                "  )");
        }
    }

    public Query<?> createWorkflowTraceQueuedDeleteQuery(ProcessRequestType type) {
        // Copies the metadata ids of the listed requests into DeletableTrace rather than deleting
        // the traces here; the not-null filter skips requests that have no metadata.
        return createHQLQuery(injectHQLEntityName(type,
            "insert into DeletableTrace (id) " +
            "  select" +
            "    pr.metadata.id" +
            "  from" +
            "    $PLACEHOLDER pr" +
            "  where" +
            "    pr.id in (:requests)" +
            "    and pr.metadata.id is not null"));
    }

    public Query<String> createGetExternalApprovalRequestIDsQuery(ProcessRequestType type) {
        // Only the first part goes through placeholder injection; the name and length filters are
        // appended after it, and length 36 keeps only values as long as a textual UUID.
        return createHQLQuery(injectHQLEntityName(type,
            "select pv.value " +
            "  from" +
            "    $PLACEHOLDER pr" +
            "    join PropValue pv on pr.context.propSheet = pv.propSheet" +
            "  where" +
            "    pr.id in (:requests) "
        ) +
            "    and pv.name = 'externalApproval/request.id'" +
            "    and length(pv.value) = 36 ", String.class);
    }

    public Query<?> createExternalApprovalWorkflowTraceQueuedDeleteQuery(ProcessRequestType type) {
        // Same queueing as createWorkflowTraceQueuedDeleteQuery, but for the external approval
        // metadata.
        return createHQLQuery(injectHQLEntityName(type,
            "insert into DeletableTrace (id) " +
            "  select" +
            "    pr.externalApprovalMetadata.id" +
            "  from" +
            "    $PLACEHOLDER pr" +
            "  where" +
            "    pr.id in (:requests)" +
            "    and pr.externalApprovalMetadata.id is not null"));
    }

    public Query<?> createWorkflowMetadataDeleteQuery(ProcessRequestType type) {
        if (mysql) {
            // The MySQL form joins on the trace_id column of the request table, so the table name,
            // not the entity name, is injected.
            return createSQLQuery(
                injectSQLTableName(type, "delete wm from" +
                    "  {h-schema}wf_workflow_metadata as wm" +
                    "  inner join {h-schema}$PLACEHOLDER as pr on pr.trace_id = wm.workflow_trace_id" +
                    " where" +
                    "  pr.id in :requests"));
        } else {
            return createHQLQuery(
                injectHQLEntityName(type, "delete from" +
                    "  WorkflowMetadata where" +
                    "  id in (" +
                    "    select" +
                    "      pr.metadata.id" +
                    "    from" +
                    "      $PLACEHOLDER pr" +
                    "    where" +
                    "      pr.id in (:requests)" +
                    "  )"));
        }
    }

    public Query<?> createExternalApprovalWorkflowMetadataDeleteQuery(ProcessRequestType type) {
        if (mysql) {
            // Like the MySQL branch of createWorkflowMetadataDeleteQuery, but the join uses
            // external_approval_trace_id.
            return createSQLQuery(
                injectSQLTableName(type,"delete wm from" +
                    "  {h-schema}wf_workflow_metadata as wm" +
                    "  inner join {h-schema}$PLACEHOLDER as pr on" +
                    "  pr.external_approval_trace_id = wm.workflow_trace_id" +
                    " where" +
                    "  pr.id in :requests"));
        } else {
            return createHQLQuery(
                injectHQLEntityName(type, "delete from" +
                    "  WorkflowMetadata where" +
                    "  id in (" +
                    "    select" +
                    "      pr.externalApprovalMetadata.id" +
                    "    from" +
                    "      $PLACEHOLDER pr" +
                    "    where" +
                    "      pr.id in (:requests)" +
                    "  )"));
        }
    }

    public Query<?> createRequestDeleteQuery(ProcessRequestType type) {
        // Deletes the request rows of the given type by id.
        return createHQLQuery(
            injectHQLEntityName(type, "delete from $PLACEHOLDER pr where pr.id in (:requests)"));
    }

    public Query<java.util.UUID> createChildGenericRequestsQuery(ProcessRequestType parentType) {
        // The parent column name comes from ProcessRequest for the parent type and is concatenated
        // into the HQL as a property name; the query returns generic requests whose parent is one
        // of the listed requests.
        String parentColumn = ProcessRequest.getParentRequestColumn(parentType);
        return createHQLQuery(
            " select pr.id " +
            " from ProcessRequest pr " +
            " where " +
            "     pr." + parentColumn + " is not null " +
            "     and pr." + parentColumn + " in (:requests)", UUID.class);
    }

    public Query<java.util.UUID> createPropertyContextQuery(ProcessRequestType type) {
        // Returns the ids of the property contexts held by the listed requests, ready to be bound
        // as :contexts.
        return createHQLQuery(
            injectHQLEntityName(type,
                "select" +
                "  cxt.id from" +
                "  PropertyContext cxt where" +
                "  cxt in (" +
                "    select" +
                "      pr.context" +
                "    from" +
                "      $PLACEHOLDER pr" +
                "    where pr.id in (:requests)" +
                "  )"), UUID.class);
    }

    public Query<java.util.UUID> createCalEntryQuery(ProcessRequestType type) {
        // Returns the calendar entry ids of the listed requests, ready to be bound as :calEntries.
        return createHQLQuery(
            injectHQLEntityName(type,
                "select" +
                "  cal.id from" +
                "  CalendarEntry cal where" +
                "  cal in (" +
                "    select" +
                "      pr.calendarEntry" +
                "    from" +
                "      $PLACEHOLDER pr" +
                "    where" +
                "      pr.id in (:requests)" +
                "  )"), UUID.class);
    }

    public Query<?> createPropertyContextDeleteQuery() {
        return createHQLQuery("delete from PropertyContext cxt where cxt.id in (:contexts)");
    }

    public Query<?> createCalEntryDeleteQuery() {
        return createHQLQuery("delete from CalendarEntry where id in (:calEntries)");
    }

    public Query<?> createCalEntryMappingDeleteQuery() {
        // Native SQL on every database, removing the calendar links of the listed entries.
        return createSQLQuery("delete from {h-schema}cal_entry_to_calendar where entry_id in :calEntries");
    }

    public void setRequestsParam(Query<?> q, List<java.util.UUID> requests) {
        setParamList(q, REQUESTS_PARAM, requests);
    }

    public void setContextsParam(Query<?> q, List<java.util.UUID> contexts) {
        setParamList(q, CONTEXTS_PARAM, contexts);
    }

    public void setCalEntriesParam(Query<?> q, List<java.util.UUID> calEntries) {
        setParamList(q, CAL_ENTRIES_PARAM, calEntries);
    }

    private void setParamList(Query<?> q, String param, List<java.util.UUID> values) {
        Objects.requireNonNull(param);
        Objects.requireNonNull(values);

        // Example: binding contexts to a query from createRequestDeleteQuery throws here, because
        // its text holds :requests and not :contexts.
        String qs = q.getQueryString();
        if (!qs.contains(":" + param)) {
            throw new RuntimeException(
                String.format("template missing parameter reference: param=[:%s] template=[%s]", param, qs));
        }
        // UUIDCharType binds each UUID in its character form.
        q.setParameterList(param, values, UUIDCharType.INSTANCE);
    }

    private Query<?> createSQLQuery(String queryText) {
        // Each query is created on whatever session the transaction manager returns at call time,
        // so it has to be executed within that session.
        return txman.getSession().createNativeQuery(queryText);
    }

    private Query<?> createHQLQuery(String queryText) {
        return txman.getSession().createQuery(queryText);
    }

    private <T> Query<T> createHQLQuery(String queryText, Class<T> resultType) {
        return txman.getSession().createQuery(queryText, resultType);
    }

    private String injectSQLTableName(ProcessRequestType type,  String template) {
        return populateTemplate(type.getTableName(), template);
    }

    private String injectHQLEntityName(ProcessRequestType type,  String template) {
        return populateTemplate(type.getEntityName(), template);
    }

    private String populateTemplate(String replacement, String template) {
        // Fails fast when a template lacks the marker, so no query is ever built with the literal
        // placeholder still in it.
        if (!template.contains(PLACEHOLDER)) {
            throw new RuntimeException(
                String.format("template missing entity/table placeholder: placeholder=[%s] replacement=[%s] template=[%s]",
                    PLACEHOLDER, replacement, template));
        }
        // replace substitutes every occurrence of the marker, not only the first.
        return template.replace(PLACEHOLDER, replacement);
    }

}

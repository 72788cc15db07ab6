/*
 * Shared deletion logic for application, component and generic process requests. A concrete
 * factory passes IDs and a ProcessRequestType. The type decides which entity, table and parent
 * column ProcessRequestQueryFactory builds queries for, and whether calendar entries and external
 * approvals apply. Work goes chunk by chunk: dependent IDs are gathered first, child and approval
 * generic requests are removed by recursion, and then rows are deleted in dependency order.
 */
package com.torrotix.ds.subsys.process.request;

import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.ChunkUtil;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.hibernate.query.Query;

/**
 * Abstract base class for the process request factories.
 */
abstract class ProcessRequestBaseFactory extends DatabaseFactory {

    /**
     * Builds every HQL query that deleteProcessRequestsBase runs and binds their ID list
     * parameters.
     */
    private final ProcessRequestQueryFactory queryFactory;

    enum ProcessRequestType {
        APPLICATION_PROCESS_REQUEST(ApplicationProcessRequest.class),
        COMPONENT_PROCESS_REQUEST(ComponentProcessRequest.class),
        GENERIC_PROCESS_REQUEST(ProcessRequest.class);

        private final Class<?> clazz;

        ProcessRequestType(Class<?> clazz) {
            this.clazz = clazz;
            Objects.requireNonNull(clazz);
        }

        String getTableName() {
            return clazz.getAnnotation(Table.class).name();
        }

        String getEntityName() {
            return clazz.getName();
        }

        /**
         * Generic requests have no calendar entry, so the calendar lookup and calendar deletes are
         * skipped for them.
         */
        boolean hasCalendarEntries() {
            return this != GENERIC_PROCESS_REQUEST;
        }

        /** Application and component process requests have external approvals, generic ones do not */
        boolean hasExternalApprovals() {
            return this != GENERIC_PROCESS_REQUEST;
        }
    }

    ProcessRequestBaseFactory(
            SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory,
            ProcessRequestQueryFactory queryFactory) {
        super(securityResourceFactory, teamFactory);
        
        this.queryFactory = queryFactory;
        Objects.requireNonNull(queryFactory);
    }

    protected ProcessRequestBaseFactory(
            SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory) {
        // The default wiring creates its own query factory, while the package-private constructor
        // accepts one from outside.
        this(securityResourceFactory, teamFactory, new ProcessRequestQueryFactory());
    }

    protected abstract Logger getLog();

    @SuppressWarnings("unchecked")
    protected void deleteProcessRequestsBase(List<UUID> requestIds, ProcessRequestType type) {
        Logger log = getLog();
        // ChunkUtil splits the IDs into lists sized for an IN clause, and each chunk is deleted
        // completely before the next one starts.
        for (List<UUID> requests : ChunkUtil.chunkInClause(requestIds)) {
            if (log.isTraceEnabled()) {
                log.trace("Requests for process deletion: " + requests.size());
                log.trace(String.format("Requests for process deletion: type=%s count=%d", type, requests.size()));
            }

            // Collect the property contexts of the requests
            Query<UUID> contextQuery = queryFactory.createPropertyContextQuery(type);
            queryFactory.setRequestsParam(contextQuery, requests);
            // Context IDs are read before the requests are deleted, because the request rows are
            // what link to them.
            List<UUID> contexts = contextQuery.list();
            if (log.isTraceEnabled()) {
                log.trace(String.format("Queried rows for property contexts: type=%s count=%d", type, contexts.size()));
            }

            // Collect the calendar entries of the requests
            List<UUID> calEntries = Collections.emptyList();
            // Calendar entry IDs are likewise captured while the requests still exist.
            if (type.hasCalendarEntries()) {
                Query<UUID> calEntryQuery = queryFactory.createCalEntryQuery(type);
                queryFactory.setRequestsParam(calEntryQuery, requests);
                calEntries = calEntryQuery.list();
                if (log.isTraceEnabled()) {
                    log.trace(String.format("Queried rows for calendar entries: type=%s count=%d", type, calEntries.size()));
                }
            }

            // Delete all the child generic process requests
            Query<UUID> childGenericProcsQuery = queryFactory.createChildGenericRequestsQuery(type);
            queryFactory.setRequestsParam(childGenericProcsQuery, requests);        
            // Child generic requests are deleted first and recursively, so each nested level is
            // removed before its parent's rows.
            deleteProcessRequestsBase(childGenericProcsQuery.getResultList(), ProcessRequestType.GENERIC_PROCESS_REQUEST);

            List<Query<?>> requestDeleteQueries = new ArrayList<>();
            if (type.hasExternalApprovals()) {
                // Delete the generic process requests of the external approvals, ignoring IDs that are not UUIDs
                Query<String> externalApprovalRequestIdsQuery = queryFactory.createGetExternalApprovalRequestIDsQuery(type);
                queryFactory.setRequestsParam(externalApprovalRequestIdsQuery, requests);        
                // Approval request IDs are stored as strings, and values that are not UUIDs are
                // dropped instead of failing the parse.
                List<UUID> externalApprovalRequestIds = externalApprovalRequestIdsQuery.list().stream()
                    .filter(UUIDUtil::isUUID)
                    .map(UUID::fromString)
                    .collect(Collectors.toList());

                // The approvals' own generic requests are removed by the same recursion before
                // their trace and metadata rows.
                deleteProcessRequestsBase(externalApprovalRequestIds, ProcessRequestType.GENERIC_PROCESS_REQUEST);

                requestDeleteQueries.addAll(Arrays.asList(
                        // workflow trace and metadata of the external approvals
                        queryFactory.createExternalApprovalWorkflowTraceQueuedDeleteQuery(type),
                        queryFactory.createExternalApprovalWorkflowMetadataDeleteQuery(type))
                        );
            }
            requestDeleteQueries.addAll(Arrays.asList(
                    // workflow trace and metadata of the requests, then the requests themselves
                    queryFactory.createWorkflowTraceQueuedDeleteQuery(type),
                    queryFactory.createWorkflowMetadataDeleteQuery(type),
                    queryFactory.createRequestDeleteQuery(type)));

            // The deletes run in list order: approval trace and metadata, then the requests'
            // trace, metadata and finally the requests themselves.
            for (Query<?> q : requestDeleteQueries) {
                queryFactory.setRequestsParam(q, requests);        
                int n = q.executeUpdate();
                if (log.isTraceEnabled()) {
                    log.trace(String.format("Affected rows for requests: type=%s count=%d", type, n));
                }
            }


            // Property values, sheets, context mappings and contexts are deleted in that order,
            // bound to the IDs collected earlier; this step is skipped when none were found.
            if (contexts.isEmpty() == false) {
                for (Query<?> q : Arrays.asList(            
                        queryFactory.createPropValueDeleteQuery(),
                        queryFactory.createPropSheetDeleteQuery(),
                        queryFactory.createPropertyContextMappingDeleteQuery(),
                        queryFactory.createPropertyContextDeleteQuery())) {
                    queryFactory.setContextsParam(q, contexts);        
                    int n = q.executeUpdate();
                    log.trace(String.format("Affected rows for property contexts: type=%s count=%d", type, n));
                }
            }          

            if (calEntries.isEmpty() == false) {
                // Mappings are removed before the calendar entries they reference.
                for (Query<?> q : Arrays.asList(            
                        queryFactory.createCalEntryMappingDeleteQuery(),
                        queryFactory.createCalEntryDeleteQuery())) {
                    queryFactory.setCalEntriesParam(q, calEntries);        
                    int n = q.executeUpdate();
                    if (log.isTraceEnabled()) {
                        log.trace(String.format("Affected rows for calendar entries: type=%s count=%d", type, n));
                    }
                }
            }
        }
    }
}

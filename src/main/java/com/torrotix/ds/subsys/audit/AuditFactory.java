/*
 * Records audit events and per-request call logs on background threads, and purges old rows of
 * both kinds. Each create call first passes needsAudit. It then wraps its arguments in a Runnable
 * that the shared thread pool runs on its own thread, opening a fresh transaction, saving one
 * entity and committing. The executor field is shared by every create call; stop shuts it down,
 * and start replaces it only once it has been shut down. Cleanup runs on the caller's session
 * instead: audit entries are deleted in nested batches under a lock, request entries in repeated
 * batches of 500.
 */
package com.torrotix.ds.subsys.audit;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.SecuredHandle;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityAuditFactory;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

public class AuditFactory extends DatabaseFactory implements SecurityAuditFactory {

    /**
     * Identifier of the lock taken by deleteAllAuditEntriesBeforeDate, so only one cleanup holding
     * it runs at a time.
     */
    public static final UUID AUDIT_LOG_CLEANUP_LOCK = UUIDUtil.fromString("0f77567e-c82f-46bb-906e-0b4634aa3ff2");
    
    private static Logger log = Logger.getLogger(AuditFactory.class);

    /**
     * Carries one audit event from the caller's thread to a pool thread. Its constructors set
     * either user or userName, never both, and set either objHandle or the three plain obj
     * strings.
     */
    private static class AuditFactoryWriteRunnable implements Runnable {
        private SecurityUser user;
        private String userName;
        private String eventType;
        private String description;
        private String objType;
        private String objName;
        private String objId;
        private SecuredHandle objHandle;
        private String status;
        private boolean deletable;
        private String ipAddress;

        private AuditFactoryWriteRunnable(SecurityUser user, String eventType,
                String description, String objType, String objName, String objId,
                String status, boolean deletable, String ipAddress) {
            super();

            this.user = user;
            this.eventType = eventType;
            this.deletable = deletable;
            this.description = description;
            this.objType = objType;
            this.objName = objName;
            this.objId = objId;
            this.status = status;
            this.ipAddress = ipAddress;
        }

        private AuditFactoryWriteRunnable(String userName, String eventType,
                String description, String objType, String objName, String objId,
                String status, boolean deletable, String ipAddress) {
            super();

            this.userName = userName;
            this.eventType = eventType;
            this.deletable = deletable;
            this.description = description;
            this.objType = objType;
            this.objName = objName;
            this.objId = objId;
            this.status = status;
            this.ipAddress = ipAddress;
        }

        /**
         * objType, objName and objId stay null here; run derives them from objHandle instead.
         */
        private AuditFactoryWriteRunnable(SecurityUser user, String eventType,
                String description, SecuredHandle objHandle, String status,
                boolean deletable, String ipAddress) {
            super();

            this.user = user;
            this.eventType = eventType;
            this.deletable = deletable;
            this.description = description;
            this.objHandle = objHandle;
            this.status = status;
            this.ipAddress = ipAddress;
        }

        @Override
        public void run() {
            // This runs on a pool thread, so forceBegin opens a transaction of its own rather than
            // joining the caller's. forceEnd in the finally closes it even when save throws and
            // commit is skipped.
            TxManager txMan = UDTxManagerLookup.get();
            txMan.forceBegin();
            try {
                String objType = this.objType;
                String objName = this.objName;
                String objId = this.objId;
                // A handle overrides the plain fields: the type becomes the handle type's simple
                // class name, and the handle's name and id are used.
                if (objHandle != null) {
                    objType = objHandle.getType().getSimpleName();
                    objName = objHandle.getName();
                    objId = objHandle.getId();
                }

                AuditEntry result = null;
                // A user object takes precedence; otherwise the entry is recorded under userName,
                // which is null when a null SecurityUser was passed in.
                if (user != null) {
                    result = new AuditEntry(user, eventType, description, objType,
                            objName, objId, status, ipAddress);
                }
                else {
                    result = new AuditEntry(userName, eventType, description, objType,
                            objName, objId, status, ipAddress);
                }
                result.setDeletable(deletable);
                UDTxManagerLookup.get().getSession().save(result);
                txMan.commit();
            }
            finally {
                txMan.forceEnd();
            }
        }
    }

    /**
     * Builds its RequestAuditEntry at construction, so the entry's id exists before the write
     * runs; getId lets the submitter return that id through the Future.
     */
    private static final class AuditFactoryRequestWriteRunnable
            implements Runnable {

        private final RequestAuditEntry entry;

        private AuditFactoryRequestWriteRunnable(SecurityUser user, String url, String fullUrl,
                long date, long duration, String method) {
            entry = new RequestAuditEntry(user, url, fullUrl, date, duration, method);
        }

        @Override
        public void run() {
            TxManager txMan = UDTxManagerLookup.get();
            txMan.forceBegin();
            try {
                UDTxManagerLookup.get().getSession().save(entry);
                txMan.commit();
            }
            finally {
                txMan.forceEnd();
            }
        }

        UUID getId() {
            return entry.getId();
        }
    }

    /**
     * Read with Boolean.getBoolean, so auditing is off only when this system property equals
     * "true", ignoring case.
     */
    static final String DISABLE_AUDIT_LOG = "com.torrotix.ds.subsys.audit.AuditFactory.disableAuditLog";
    /**
     * Number of days of request entries to keep; a missing or non-numeric value falls back to 30.
     */
    static final String DAYS_TO_KEEP_REST_LOG = "com.torrotix.ds.subsys.audit.AuditFactory.daysToKeepRestLog";

    /**
     * Evaluates to "READ"; needsAudit compares event types to it case-sensitively.
     */
    final static String READ = "Read".toUpperCase();
    protected ExecutorService executor;

    public AuditFactory(SecurityResourceFactory securityResourceFactory,
                        TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
        // Pool of 10 core and up to 20 daemon threads, with idle extra threads retired after 300
        // seconds. ThreadPoolExecutor grows past 10 threads only once the 1024-slot queue is full.
        // When 20 threads are busy and the queue is full, DiscardOldestPolicy drops the oldest
        // queued write to make room, so callers never block.
        NamedThreadFactory threadFactory = new NamedThreadFactory("AuditFactory", NamedThreadFactory.ThreadMode.DAEMON);
        BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable> (1024);
        executor = new ThreadPoolExecutor (10, 20, 300, TimeUnit.SECONDS,
                workQueue, threadFactory,
                new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    /**
     * Stops accepting tasks, lets queued ones run, and waits up to 30 seconds for them; work still
     * pending after that is not waited for. Call start to accept writes again.
     */
    public void stop() {
        executor.shutdown();
        try {
            executor.awaitTermination(30, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            log.error("Interrupted while stopping auditing executor", e);
            // Restore the interrupted status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Audits as the current thread's user and marks the entry non-deletable, so
     * deleteAllAuditEntriesBeforeDate never removes it.
     */
    public void createUndeletableAuditEntry(String eventType, String description, String objType,
            String objName, String objId, String status) {

        createAuditEntry(UserLookup.getUser(), eventType, description, objType, objName, objId,
                          status, false, null);
    }

    @Override
    public void createAuditEntry(SecurityUser user, String eventType,
            String description, String objType, String objName, String objId,
            String status) {

        createAuditEntry(user, eventType, description, objType, objName, objId, status, true, null);
    }

    /**
     * The handle's type, name and id are read later on the pool thread, not on the caller's
     * thread.
     */
    public void createAuditEntry(SecurityUser user, String eventType, 
            String description, SecuredHandle objHandle, String status) {
        if (needsAudit(user, eventType)) {
            Runnable runner = new AuditFactoryWriteRunnable(user, eventType, 
                    description, objHandle, status, true, null);
            executor.execute(runner);
        }
    }

    /**
     * Full form that the SecurityUser overloads above funnel into. When needsAudit rejects the
     * event, nothing is queued.
     */
    void createAuditEntry(SecurityUser user, String eventType,
            String description, String objType,
            String objName, String objId, String status, boolean deletable, String ipAddress) {

        if (needsAudit(user, eventType)) {
            Runnable runner = new AuditFactoryWriteRunnable(user, eventType, 
                    description, objType, objName, objId, status, deletable, ipAddress);
            executor.execute(runner);
        }
    }

    /**
     * For callers without a SecurityUser. Passing null to needsAudit means the system-user check
     * never applies, but the disable property and the READ rule still do.
     */
    public void createAuditEntry(String userName, String eventType,
            String description, String objType,
            String objName, String objId, String status, boolean deletable, String ipAddress) {

        if (needsAudit(null, eventType)) {
            Runnable runner = new AuditFactoryWriteRunnable(userName, eventType, 
                    description, objType, objName, objId, status, deletable, ipAddress);
            executor.execute(runner);
        }
    }

    /**
     * The checks run in order, and later ones override earlier ones. The disable property wins
     * outright. Next, system users are skipped, and so are READ events when SystemConfiguration
     * has read entries turned off. Finally, login, logout and "Audit Log", matched ignoring case,
     * are audited even for system users. For example, a system user's "LOGIN" returns true, but
     * any event returns false once the property is set.
     */
    public boolean needsAudit(SecurityUser user, String eventType) {
        boolean needsAudit = true;
        if (Boolean.getBoolean(DISABLE_AUDIT_LOG)) {
            return false;
        }
        if (user != null && user.isSystem()) { // No auditing for system events
            needsAudit = false;
        }
        if (READ.equals(eventType) && !SystemConfiguration.getInstance()
                .isAuditLogReadEntriesEnabled()) {
            needsAudit = false;
        }
        if (StringUtils.equalsAnyIgnoreCase(eventType, "login", "logout", "Audit Log")) { // Always audit login, logout and audit log events
            needsAudit = true;
        }
        return needsAudit;
    }
    
    /**
     * The Future resolves to the new entry's id once the save has run; the id is fixed before the
     * task is queued. No needsAudit check applies to request entries.
     */
    public Future<UUID> createRequestAuditEntry(SecurityUser user, String url, String fullUrl,
            long date, long duration, String method){
        AuditFactoryRequestWriteRunnable runner = new AuditFactoryRequestWriteRunnable(user, 
                url, fullUrl, date, duration, method);
        return executor.submit(runner, runner.getId());
    }

    /**
     * The cutoff is the current local time minus the configured retention in days; only deletable
     * entries older than that are removed.
     */
    public void deleteOldAuditEntries() {
        int daysToKeepAuditLog = SystemConfiguration.getInstance().getAuditLogRetentionLength();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1 * daysToKeepAuditLog);
        // Delete records older than the retention length
        deleteAllAuditEntriesBeforeDate(calendar.getTimeInMillis());
    }

    /**
     * Returns at most 500,000 ids of deletable entries whose date is strictly earlier than time,
     * in epoch milliseconds.
     */
    private List<UUID> getBatchOfAuditEntriesBeforeDate(Long time) {
        Query<UUID> query = getSession().createQuery("select id from AuditEntry where date < :time "
                + "and deletable = true", UUID.class);
        query.setParameter("time", time);
        query.setMaxResults(500000);
        return query.list();
    }

    /**
     * Runs only while holding AUDIT_LOG_CLEANUP_LOCK; if tryLock fails, a TranslatableException is
     * thrown instead of waiting. Deletes run in the caller's transaction, which is committed and
     * restarted after each 10,000 deletes.
     */
    public void deleteAllAuditEntriesBeforeDate(Long time) {
        TxManager txMan = UDTxManagerLookup.get();
        HALockManager lockManager = UDHALockManagerLookup.get();
        lockManager.createLock(AUDIT_LOG_CLEANUP_LOCK);
        if (lockManager.tryLock(AUDIT_LOG_CLEANUP_LOCK)) {
            try {
                Query<?> query = getSession().createQuery("delete from AuditEntry where id in :ids");
                List<UUID> selected = getBatchOfAuditEntriesBeforeDate(time);
                int initialSelectSize = selected.size();
                // Commit 10,000 at a time,
                // execute in batches of 500,
                // and query 500,000 at a time
                while (!selected.isEmpty()) {
                    // Each pass takes up to 10,000 ids, deletes them 500 per statement, then
                    // commits. For example, 23,000 ids give passes of 10,000, 10,000 and 3,000,
                    // and the last pass runs 6 statements of 500.
                    for (int i = 0; i < initialSelectSize; i += 10000) {
                        int commitSize = Math.min(selected.size(), 10000);
                        List<UUID> toCommit = selected.subList(0, commitSize);
                        // selected and toCommit are subList views over the query result; trimming
                        // them from the front walks the list without copying it.
                        selected = selected.subList(commitSize, selected.size());
                        for (int j = 0; j < commitSize; j += ServerConstants.MAX_LIST_QUERY) {
                            int executeSize = Math.min(toCommit.size(), ServerConstants.MAX_LIST_QUERY);
                            List<UUID> toExecute = toCommit.subList(0, executeSize);
                            toCommit = toCommit.subList(executeSize, toCommit.size());
                            query.setParameterList("ids", toExecute);
                            query.executeUpdate();
                        }
                        txMan.commitAndBegin();
                    }
                    // A full batch of 500,000 means more rows may remain, so the query runs again.
                    // A smaller batch held everything, so selected is now empty and the while loop
                    // ends.
                    if (initialSelectSize == 500000) {
                        selected = getBatchOfAuditEntriesBeforeDate(time);
                        initialSelectSize = selected.size();
                    }
                }
            }
            finally {
                // Released even if a delete or commit throws.
                lockManager.unlock(AUDIT_LOG_CLEANUP_LOCK);
            }
        } else {
            throw new TranslatableException("Cannot cleanup audit log. Cleanup may already be in "
                    + "progress.");
        }
    }
    
    public void deleteOldRestCallLogEntries() {
        String daysToKeepRestLog = System.getProperty(DAYS_TO_KEEP_REST_LOG, "30");
        deleteOldRestCallLogEntries(NumberUtils.toLong(daysToKeepRestLog, 30));
    }
    
    public void deleteOldRestCallLogEntries(long daysToKeepRestLogs){
        // Computed in long arithmetic; for example, 30 days gives 2,592,000,000 ms, which would
        // overflow an int.
        long millisToDelete = daysToKeepRestLogs * 24 * 60 * 60 * 1000;
        long date = System.currentTimeMillis() - millisToDelete;
        List<UUID> oldRestCallIds = null;
        //Query until a batch comes back smaller than the limit
        while (oldRestCallIds == null || oldRestCallIds.size() == 500) {
            Criteria criteria = generateCriteria(RequestAuditEntry.class);
            criteria.add(Restrictions.lt("date", date));
            criteria.setProjection(Projections.id());
            criteria.setMaxResults(500);
            oldRestCallIds = criteria.list();
            if (!oldRestCallIds.isEmpty()) {
                //Delete the limited set of request entries found
                String queryString = "delete from RequestAuditEntry where id in :idList";
                Query<?> query = getSession().createQuery(queryString);
                query.setParameterList("idList", oldRestCallIds);
                query.executeUpdate();
                TxManager txMan = UDTxManagerLookup.get();
                txMan.commitAndBegin();
                if (log.isTraceEnabled()) {
                    log.trace("Deleted " + oldRestCallIds.size() + " request entries.");
                }
            }
        }
    }

    /**
     * A null role is named after the resource type, so a type named "Team" gives "Standard Team".
     */
    @Override
    public String getResourceRoleName(SecurityResourceRole role,
            SecurityResourceType resourceType) {

        String roleName = null;
        if (role != null) {
            roleName = role.getName();
        }
        else {
            roleName = String.format("Standard %s", resourceType.getName());
        }
        return roleName;
    }

    /**
     * Rebuilds the executor with the constructor's settings only after stop has shut it down; on a
     * running executor it does nothing.
     */
    public void start() {
        if (executor.isShutdown()){
            NamedThreadFactory threadFactory = new NamedThreadFactory("AuditFactory", NamedThreadFactory.ThreadMode.DAEMON);
            BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable> (1024);
            executor = new ThreadPoolExecutor (10, 20, 300, TimeUnit.SECONDS,
                    workQueue, threadFactory,
                    new ThreadPoolExecutor.DiscardOldestPolicy());
        }
    }
}

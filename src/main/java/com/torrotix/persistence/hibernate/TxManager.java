/*
 * Keeps one Hibernate session and one physical transaction per thread, and lets callers nest
 * begin/commit/end pairs so that only the outermost pair opens, commits or rolls back. Each
 * thread's TxState, held in a ThreadLocal, records the session guard, the transaction, the nesting
 * depth and queues of work to run before commit, after commit and after teardown. begin() opens
 * the session and transaction at depth zero and otherwise only raises the depth. commit() commits
 * only at depth 1. end() lowers the depth and, on reaching zero, rolls back if no commit happened,
 * closes the session and resets the state. Callers pair each begin() with end(), calling commit()
 * before end() to keep their changes.
 */
package com.torrotix.persistence.hibernate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;

public class TxManager implements TxManagerReference {
    private static final Logger log = Logger.getLogger(TxManager.class);

    /**
     * Shared by all threads; each outermost begin() opens a new session from it, and close()
     * closes it for every thread.
     */
    private final SessionFactory factory;
    /**
     * Each thread sees its own TxState; initialValue() gives a thread an empty one on its first
     * get().
     */
    private final ThreadLocal<TxState> state;
    /**
     * Fetch profile names enabled on every new session; being copy-on-write, it lets threads
     * opening sessions iterate while another thread adds a name.
     */
    private final Set<String> backCompatFetchProfiles;

    /**
     * Mutable record of one thread's logical transaction, reached through the owning ThreadLocal,
     * so its fields carry no synchronization.
     */
    static class TxState {
        private TxManagerSessionGuard session;
        private Transaction tx;
        /**
         * Count of unmatched begin() calls: 0 means nothing begun, and 1 is the outermost level,
         * where commit and teardown happen.
         */
        private int nesting;
        /**
         * True from the physical begin until a commit succeeds, so teardown rolls back only work
         * that was never committed.
         */
        private boolean needsRollback;
        /**
         * Set while pre-commit work runs, so the TxManager methods can refuse calls that would
         * commit or end the outer transaction from inside it.
         */
        private boolean inPreCommitWork;
        /**
         * Exceptions kept only for their stack traces of where begin, commit and rollback were
         * called; resetAndBugCheck() dumps them.
         */
        private List<Exception> eventPoints;
        private List<Runnable> preCommitWork;
        private List<Runnable> postCommitWork;
        private List<Runnable> finallyWork;
        /**
         * Weak keys let an entry go away once its SessionLocal key is unreachable; reset() drops
         * the whole map together with the session.
         */
        private WeakHashMap<SessionLocal<?>, Object> sessionLocalMap;

        /**
         * Does nothing unless debug logging is on, so normal runs create no Exception objects; the
         * list is created on first use.
         */
        void logEventPoint(String msg) {
            if (!log.isDebugEnabled()) {
                return;
            }

            if (eventPoints == null) {
                eventPoints = new ArrayList<>();
            }

            eventPoints.add(new Exception(msg));
        }

        void logBeginPoint() {
            logEventPoint("BEGIN POINT");
        }

        void logCommitPoint() {
            logEventPoint("COMMIT POINT");
        }

        void logRollbackPoint() {
            logEventPoint("ROLLBACK POINT");
        }

        //reset() resets all transaction state, rolls back
        //an active transaction and closes the session.
        //It is safe to call reset() at any time.
        void reset() {
            if (log.isDebugEnabled()) {
                log.debug("Resetting TX state");
            }

            // Fields are copied and cleared before any rollback or close, so the state is already
            // empty even if those calls throw.
            TxManagerSessionGuard localSession = session;
            Transaction localTx = tx;

            session = null;
            tx = null;
            nesting = 0;
            needsRollback = false;
            inPreCommitWork = false;
            eventPoints = null;
            sessionLocalMap = null;

            if (log.isDebugEnabled()
                    && preCommitWork != null
                    && !preCommitWork.isEmpty()) {
                log.debug("Discarding pre-commit work that was not executed.");
            }
            preCommitWork = null;

            if (log.isDebugEnabled()
                    && postCommitWork != null
                    && !postCommitWork.isEmpty()) {
                log.debug("Discarding post-commit work that was not executed.");
            }
            postCommitWork = null;

            // The inner finally closes the session even if rollback fails; the catch swallows any
            // throwable so reset() never propagates; the outer finally runs queued finally work
            // after teardown in every case.
            try {
                try {
                    if (localTx != null
                            && localTx.isActive()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Rolling back TX");
                        }

                        localTx.rollback();
                    }
                }
                finally {
                    if (localSession != null
                            && localSession.isOpen()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Closing session");
                        }

                        localSession.close0();
                    }
                }
            }
            catch (Throwable e) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception in reset", e);
                }
                return;
            }
            finally {
                // finallyWork is not nulled above, so this call drains it after the session is
                // closed and no item sees this transaction's session.
                doFinallyWork();
            }
        }

        /**
         * A committed but not yet ended transaction reads as inactive, because tx.isActive() turns
         * false after commit while the session stays open.
         */
        boolean isActive() {
            return (session != null)
                    && (tx != null)
                    && session.isOpen()
                    && tx.isActive();
        }

        //resetAndBugCheck() is the same as reset(),
        //but it logs an error with a stack trace
        //when a transaction is still active.
        void resetAndBugCheck() {
            if (isActive()) {
                // The Exception is created only to put the caller's stack trace in the log.
                log.error("BUG: TX is active", new Exception("STACKTRACE"));

                if (log.isDebugEnabled()) {
                    log.debug("Forcing TX termination");

                    if (eventPoints != null) {
                        log.debug("TX event points:");
                        for (Exception e : eventPoints) {
                            log.debug(e.getMessage(), e);
                        }
                    }
                }
            }

            reset();
        }

        /**
         * Null runnables are ignored; items run in queue order when the outermost commit happens.
         */
        void queuePreCommitWork(Runnable r) {
            if (r != null) {
                if (preCommitWork == null) {
                    preCommitWork = new ArrayList<>();
                }

                preCommitWork.add(r);

                if (log.isDebugEnabled()) {
                    log.debug("Queued pre-commit work: " + r);
                }
            }
        }

        /**
         * Null runnables are ignored; the list is discarded by reset() if the transaction ends
         * without a commit.
         */
        void queuePostCommitWork(Runnable r) {
            if (r != null) {
                if (postCommitWork == null) {
                    postCommitWork = new ArrayList<>();
                }

                postCommitWork.add(r);

                if (log.isDebugEnabled()) {
                    log.debug("Queued post-commit work: " + r);
                }
            }
        }

        /**
         * Unlike the other queues, this one survives reset()'s clearing and is drained at the end
         * of it, so items run after both commit and rollback.
         */
        void queueFinallyWork(Runnable r) {
            if (r != null) {
                if (finallyWork == null) {
                    finallyWork = new ArrayList<>();
                }

                finallyWork.add(r);

                if (log.isDebugEnabled()) {
                    log.debug("Queued finally work: " + r);
                }
            }
        }

        //doPreCommitWork() does NOT swap the current transaction
        //state with an empty one. It does NOT catch any exceptions.
        //Any exceptions thrown will be passed up to the caller.
        void doPreCommitWork() {
            // The depth is captured so that an item which leaves a begin() without its end(), or
            // the reverse, is caught right after it runs.
            int originalNesting = nesting;
            inPreCommitWork = true;

            try {
                // Detaching the list first makes each item run at most once, even if one throws
                // and the caller later resets.
                List<Runnable> localPreCommitWork = preCommitWork;
                preCommitWork = null;

                if (localPreCommitWork != null) {
                    for (Runnable r : localPreCommitWork) {
                        if (log.isDebugEnabled()) {
                            log.debug("Executing pre-commit work: " + r);
                        }

                        r.run();

                        if (originalNesting != nesting) {
                            throw new RuntimeException("BUG: TX nesting level is unbalanced in pre-commit work");
                        }
                    }
                }
            }
            finally {
                inPreCommitWork = false;
            }
        }

        //doPostCommitWork() temporarily swaps the current transaction
        //state with an empty one. It executes each post-commit
        //work item in its own TX state.
        void doPostCommitWork() {
            // The list is detached first; each item then runs against a cleared state, so it must
            // begin its own transaction to reach the database. An exception from an item stops the
            // remaining items, but the finally still restores the original state.
            List<Runnable> localPostCommitWork = postCommitWork;
            postCommitWork = null;

            if (localPostCommitWork != null) {
                //swap out the current transaction state
                //while the post-commit work runs
                TxState temp = new TxState();
                // After this swap, this object holds an empty state and temp holds the committed
                // state with its session still open.
                swap(temp);
                try {
                    for (Runnable r : localPostCommitWork) {
                        //logically reset to hide transaction state
                        clear();
                        try {
                            if (log.isDebugEnabled()) {
                                log.debug("Executing post-commit work: " + r);
                            }

                            r.run();
                        }
                        finally {
                            //do final bug check to ensure
                            //that no transaction state has
                            //been leaked
                            resetAndBugCheck();
                        }
                    }
                }
                finally {
                    //restore the original transaction state
                    temp.swap(this);
                }
            }
        }

        /**
         * Unlike post-commit work, each item's throwable is caught and logged so one failing item
         * does not stop the rest; each item runs on a cleared state and is cleaned up by
         * resetAndBugCheck().
         */
        void doFinallyWork() {
            List<Runnable> localFinallyWork = finallyWork;
            finallyWork = null;

            if (localFinallyWork != null) {
                for (Runnable r : localFinallyWork) {
                    try {
                        //logically reset to hide transaction state
                        clear();
                        try {
                            if (log.isDebugEnabled()) {
                                log.debug("Executing finally work: " + r);
                            }

                            r.run();
                        }
                        finally {
                            //do final bug check to ensure
                            //that no transaction state has
                            //been leaked
                            resetAndBugCheck();
                        }
                    }
                    catch (Throwable t) {
                        log.error("Error running finally work", t);
                    }
                }
            }
        }

        /**
         * Exchanges every field with ts, so a second swap with the same object restores both;
         * doPostCommitWork() relies on this to park the committed state and bring it back.
         */
        void swap(TxState ts) {
            final TxManagerSessionGuard localSesion = session;
            final Transaction localTx = tx;
            final int localNesting = nesting;
            final boolean localNeedsRollback = needsRollback;
            final boolean localInPreCommitWork = inPreCommitWork;
            final List<Exception> localEventPoints = eventPoints;
            final List<Runnable> localPreCommitWork = preCommitWork;
            final List<Runnable> localPostCommitWork = postCommitWork;
            final List<Runnable> localFinallyWork = finallyWork;
            final WeakHashMap<SessionLocal<?>, Object> localSessionLocalMap = sessionLocalMap;

            session = ts.session;
            tx = ts.tx;
            nesting = ts.nesting;
            needsRollback = ts.needsRollback;
            inPreCommitWork = ts.inPreCommitWork;
            eventPoints = ts.eventPoints;
            preCommitWork = ts.preCommitWork;
            postCommitWork = ts.postCommitWork;
            finallyWork = ts.finallyWork;
            sessionLocalMap = ts.sessionLocalMap;

            ts.session = localSesion;
            ts.tx = localTx;
            ts.nesting = localNesting;
            ts.needsRollback = localNeedsRollback;
            ts.inPreCommitWork = localInPreCommitWork;
            ts.eventPoints = localEventPoints;
            ts.preCommitWork = localPreCommitWork;
            ts.postCommitWork = localPostCommitWork;
            ts.finallyWork = localFinallyWork;
            ts.sessionLocalMap = localSessionLocalMap;
        }

        /**
         * Drops references without rolling back or closing anything; the callers here use it only
         * after the previous contents were swapped out or already reset.
         */
        void clear() {
            session = null;
            tx = null;
            nesting = 0;
            needsRollback = false;
            inPreCommitWork = false;
            eventPoints = null;
            preCommitWork = null;
            postCommitWork = null;
            finallyWork = null;
            sessionLocalMap = null;
        }

        /**
         * Returns null until initSessionLocalMap() has run for the current state.
         */
        Map<SessionLocal<?>, Object> getSessionLocalMap() {
            return sessionLocalMap;
        }

        Map<SessionLocal<?>, Object> initSessionLocalMap() {
            if (sessionLocalMap == null) {
                sessionLocalMap = new WeakHashMap<>();
            }

            return sessionLocalMap;
        }

        /**
         * Session-local values count as live while the session is open, even after its transaction
         * has committed.
         */
        boolean isSessionLocalStorageActive() {
            return (session != null) && session.isOpen();
        }
    }

    public TxManager(SessionFactory factory) {
        // Fails at construction on a null factory rather than at the first begin().
        if (factory == null) {
            throw new NullPointerException();
        }

        this.factory = factory;
        this.state = new ThreadLocal<TxState>() {
            protected TxState initialValue() {
                return new TxState();
            }
        };
        this.backCompatFetchProfiles = new CopyOnWriteArraySet<>();
    }

    /**
     * Removes ThreadLocal state.
     * This method MUST NOT be called if a TX is active.
     */
    @Override
    public void removeThreadLocalState() {
        // get() creates an empty state if none exists, so calling this on an idle thread just
        // removes that state.
        TxState ts = state.get();
        if (ts.isActive()) {
            throw new RuntimeException("TX is active");
        }

        // Dropping the TxState also drops any queued work; a later get() starts from an empty
        // state.
        state.remove();
    }

    @Override
    public void close() {
        // After this, an outermost begin() throws TxManagerClosedException; a nested begin() on an
        // already active state does not check.
        factory.close();
    }

    @Override
    public boolean isClosed() {
        return factory.isClosed();
    }

    /**
     * Begins or nests a VM-local TX.
     */
    @Override
    public boolean begin() {
        boolean result;
        TxState ts = state.get();
        // Recorded before the branch, so nested begins also appear in the debug trace.
        ts.logBeginPoint();

        if (!ts.isActive()) {
            //check TX state cleanliness (or bug fest)
            if ((ts.session != null)
                    || (ts.tx != null)
                    || (ts.nesting != 0)) {
                //unable to guarantee consistency
                reset(ts);
                throw new RuntimeException("BUG: TX state is not clean");
            }

            if (log.isDebugEnabled()) {
                log.debug("Beginning TX");
            }

            if (log.isDebugEnabled()) {
                log.debug("Opening new session");
            }

            // Checked before opening; the catch below covers the factory closing between this
            // check and openSession().
            if (isClosed()) {
                throw new TxManagerClosedException("system shutdown in progress");
            }

            Session session;
            try {
                session = factory.openSession();
            }
            catch (IllegalStateException e) {
                if (factory.isClosed()) {
                    throw new TxManagerClosedException("system shutdown in progress", e);
                }
                else {
                    throw e;
                }
            }

            // This guard, not the raw session, is what getSession() hands out and what reset()
            // later closes.
            ts.session = new TxManagerSessionGuard(this, session);
            if (!ts.session.isOpen()) {
                reset(ts);
                throw new RuntimeException("New session not open");
            }

            // Fetch profiles are enabled before the transaction begins.
            initSession(ts.session);

            if (log.isDebugEnabled()) {
                log.debug("Getting current transaction");
            }
            ts.tx = ts.session.getTransaction0();

            if (ts.tx.isActive()) {
                //unable to guarantee consistency
                reset(ts);
                throw new RuntimeException("BUG: TX already active");
            }

            boolean ok = false;
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Beginning physical TX");
                }
                // Depth and needsRollback are set before tx.begin(), so if begin throws,
                // ts.reset() below finds the session and closes it.
                ts.nesting = 1;
                ts.needsRollback = true;

                ts.tx.begin();
                ok = true;
            }
            finally {
                if (!ok) {
                    //begin() failed: roll back and clean up
                    ts.reset();
                }
            }

            // true tells the caller that this call opened the physical transaction at depth 1.
            result = true;
        }
        else {
            // An active state must be at least depth 1; any other value means the counter was
            // corrupted, and the call fails instead of guessing.
            if (ts.nesting <= 0) {
                throw new RuntimeException("BUG: TX nesting level is invalid");
            }

            if (log.isDebugEnabled()) {
                log.debug("Beginning nested TX");
            }

            ts.nesting++;

            // false means this call only nested; for example, a second begin() raises the depth
            // from 1 to 2.
            result = false;
        }

        return result;
    }

    /**
     * Discards this thread's state, rolling back and logging any active transaction, then begins
     * fresh, so the new transaction starts at depth 1.
     */
    @Override
    public void forceBegin() {
        final TxState ts = state.get();
        if (ts.inPreCommitWork) {
            throw new RuntimeException("Cannot modify transaction state in pre-commit work");
        }

        state.get().resetAndBugCheck();

        begin();
    }

    @Override
    public void commit() {
        final TxState ts = state.get();

        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }

        // Inside pre-commit work, a commit at depth above 1 (the work called begin()) is allowed
        // because it only returns; at depth 1 it would re-enter the outer commit.
        if (ts.inPreCommitWork &&
                ts.nesting <= 1) {
            throw new RuntimeException("Cannot modify transaction state in pre-commit work");
        }

        //nesting must be positive
        if (ts.nesting <= 0) {
            throw new RuntimeException("BUG: TX nesting level is invalid");
        }

        ts.logCommitPoint();

        // Example: begin(), begin(), commit() at depth 2 does nothing; only a commit at depth 1
        // reaches the database. The depth is not lowered here, so end() must still follow.
        if (ts.nesting == 1) {
            doFinalCommit();
        }
        else if (log.isDebugEnabled()) {
            log.debug("Skipping commit: in nested TX");
        }
    }

    /**
     * Order matters: pre-commit work runs while the transaction is open so its changes commit with
     * it; needsRollback is cleared only after tx.commit() returns, so a failed commit is still
     * rolled back by end(); post-commit work runs last, outside this transaction. The depth stays
     * 1 for the caller's end().
     */
    protected void doFinalCommit() {
        TxState ts = state.get();

        //pre-commit work gets an active TX state
        ts.doPreCommitWork();

        if (log.isDebugEnabled()) {
            log.debug("Committing TX");
        }

        ts.tx.commit();

        if (log.isDebugEnabled()) {
            log.debug("TX committed without error");
        }

        //VM-local TX is committed; no need to call ts.tx.rollback()
        ts.needsRollback = false;

        //post-commit work gets an empty TX state
        ts.doPostCommitWork();
    }

    @Override
    public void end() {
        doEnd(false);
    }

    @Override
    public void forceEnd() {
        // resetAndBugCheck() is a second teardown after doEnd(true), logging a BUG if anything
        // left the state active.
        doEnd(true);

        state.get().resetAndBugCheck();
    }

    /**
     * Returns the thread-local Hibernate session.
     */
    @Override
    public Session getSession() {
        // The guard is returned as the Session; it throws when no transaction is active, so after
        // commit() at depth 1 there is no session until the next begin().
        return getSessionGuard();
    }

    @Override
    public SessionTimeout getSessionTimeout() {
        return getSessionGuard().getSessionTimeout0();
    }

    @Override
    public boolean isActive() {
        final TxState ts = state.get();
        return ts.isActive();
    }

    @Override
    public void commitAndBegin() {
        // Unlike commit(), this ignores the depth: even inside a nested begin() the physical
        // transaction commits, and a new one starts on the same session with the depth unchanged.
        final TxState ts = state.get();

        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }

        if (ts.inPreCommitWork) {
            throw new RuntimeException("Cannot modify transaction state in pre-commit work");
        }

        if (log.isDebugEnabled()) {
            log.debug("Committing and beginning TX");
        }

        if (log.isDebugEnabled()) {
            log.debug("Committing TX");
        }

        //hand-coded equivalent of
        //doFinalCommit() and begin()
        ts.doPreCommitWork();
        ts.logCommitPoint();

        // If this throws, needsRollback stays true and the state is left for end() to roll back
        // and close.
        ts.tx.commit();

        //physical TX committed; no rollback needed
        ts.needsRollback = false;
        ts.doPostCommitWork();

        if (log.isDebugEnabled()) {
            log.debug("Getting current transaction");
        }
        ts.tx = ts.session.getTransaction0();

        if (ts.tx.isActive()) {
            throw new RuntimeException("BUG: TX already active");
        }

        if (log.isDebugEnabled()) {
            log.debug("Beginning physical TX");
        }

        ts.logBeginPoint();

        //nesting unchanged
        ts.needsRollback = true;

        ts.tx.begin();
    }

    @Override
    public void queuePreCommitWork(Runnable r) {
        final TxState ts = state.get();

        // Requires an active transaction, so nothing can be queued after commit() at depth 1 and
        // before end().
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }

        // The running list has already been detached, so an item queued now would not run with
        // this commit.
        if (ts.inPreCommitWork) {
            throw new RuntimeException("Cannot queue pre-commit work in pre-commit work");
        }

        ts.queuePreCommitWork(r);
    }

    @Override
    public void queuePostCommitWork(Runnable r) {
        final TxState ts = state.get();

        //post-commit work may be queued
        //only when a physical TX is active
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }

        // Accepted at any depth; items run only when the outermost commit succeeds and are
        // discarded if the transaction ends without one.
        ts.queuePostCommitWork(r);
    }

    @Override
    public void queueFinallyWork(Runnable r) {
        final TxState ts = state.get();

        //finally work may be queued
        //only after begin()
        if (ts.nesting <= 0) {
            throw new RuntimeException("TX not begun");
        }

        // The depth check, not isActive(), allows queuing after commit() and before end(); items
        // run at reset whether the transaction committed or rolled back.
        ts.queueFinallyWork(r);
    }

    @Override
    public Criteria getExecutableCriteria(DetachedCriteria detachedCriteria) {
        return getSessionGuard().getExecutableCriteria0(detachedCriteria);
    }

    @Override
    public TxManager getTxManager() {
        return this;
    }


    /**
     * Package-level access to the calling thread's state, created empty if absent.
     */
    TxState getTxState() {
        return state.get();
    }

    /**
     * Initializes a newly-created session for HQL use (e.g., by enabling fetch profiles).
     *
     * @param session The new session.
     */
    protected void initSession(Session session) {
        enableBackCompatFetchProfiles(session);
    }

    /**
     * Enables all back compat fetch profiles on the given session.
     *
     * @param session the session to enable the profiles on.
     *
     * @see #addBackCompatFetchProfile(String)
     */
    protected void enableBackCompatFetchProfiles(Session session) {
        // Called for each new session in begin(), so a profile added later affects only sessions
        // opened afterwards, unless enableBackCompatFetchProfiles() is called.
        for (String profile : backCompatFetchProfiles) {
            session.enableFetchProfile(profile);
        }
    }

    /**
     * Adds a named fetch profile that should be enabled by default on sessions
     * created by this TxManager. <em>This should only be used by back compat
     * code</em> as it can cause occasionally severe performance or behavioral
     * problems while utilizing TX Managers in multiple threads because
     * interactions between an HQL query and any enabled fetch profiles are
     * undetermined.
     *
     * @param profile the profile name to add.
     *
     * @see com.torrotix.persistence.hibernate.TxManagerReference#enableBackCompatFetchProfiles()
     * @see com.torrotix.persistence.hibernate.TxManagerReference#disableBackCompatFetchProfiles()
     */
    public 	void addBackCompatFetchProfile(String profile) {
        // Set.add returns false for a name already present, and that duplicate is rejected rather
        // than ignored.
        if (!backCompatFetchProfiles.add(profile)) {
            throw new IllegalArgumentException("duplicate fetch profile: " + profile);
        }
    }

    @Override
    public void enableBackCompatFetchProfiles() {
        // getSession() throws unless a transaction is active on this thread.
        enableBackCompatFetchProfiles(getSession());
    }

    @Override
    public void disableBackCompatFetchProfiles() {
        for (String profile : backCompatFetchProfiles) {
            getSession().disableFetchProfile(profile);
        }
    }

    /**
     * Example: after begin(), begin(), the first end() takes the depth from 2 to 1 and nothing is
     * rolled back; the second reaches 0 and calls reset(), which rolls back only if no commit
     * cleared needsRollback. An unpaired end() at depth 0, or one inside pre-commit work at depth
     * 1, is logged and ends the whole transaction.
     */
    private void doEnd(boolean forced) {
        final TxState ts = state.get();

        // forceEnd() is refused inside pre-commit work; a plain end() goes on to the depth checks
        // below.
        if (ts.inPreCommitWork) {
            if (forced) {
                throw new RuntimeException("Cannot modify transaction state in pre-commit work");
            }
        }

        ts.logRollbackPoint();

        if (forced) {
            if (ts.nesting != 1) {
                log.error("BUG: forceEnd() not paired with begin()", new Exception("STACKTRACE"));
            }

            // A forced end drops every level at once, logging if the depth was not exactly 1.
            ts.nesting = 0;
        }
        else if (ts.inPreCommitWork
                && ts.nesting <= 1) {
            log.error("BUG: end() not paired with begin() in pre-commit work", new Exception("STACKTRACE"));
            ts.nesting = 0;
        }
        else if (ts.nesting <= 0) {
            //an unpaired end() ends the whole transaction
            log.error("BUG: end() not paired with begin()", new Exception("STACKTRACE"));
            ts.nesting = 0;
        }
        else {
            ts.nesting--;
        }

        if (ts.nesting == 0) {
            reset(ts);
        }
        else if (log.isDebugEnabled()) {
            log.debug("Skipping rollback: in nested TX");
        }
    }

    /**
     * Rollback failures are logged and swallowed, and the finally makes TxState.reset() close the
     * session and run finally work whatever happened here.
     */
    private void reset(TxState ts) {
        try {
            if (ts.needsRollback && ts.tx != null && ts.tx.isActive()) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Rolling back TX");
                    }

                    ts.tx.rollback();
                }
                catch (Throwable t) {
                    log.error("Exception in rollback", t);
                }
            }
            else if (log.isDebugEnabled()) {
                log.debug("Skipping rollback: not required");
            }
        }
        finally {
            ts.reset();
        }
    }

    private TxManagerSessionGuard getSessionGuard() {
        final TxState ts = state.get();

        // This check is what makes getSession(), getSessionTimeout() and getExecutableCriteria()
        // fail outside an active transaction.
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }

        return ts.session;
    }

}

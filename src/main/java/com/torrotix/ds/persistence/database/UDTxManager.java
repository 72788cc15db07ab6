package com.torrotix.ds.persistence.database;

import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.Transaction;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManager;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

/**
 * The deploy server's {@link TxManager}: one per server, installed in {@link UDTxManagerLookup}
 * at startup and reached through {@link UDTxManagerReference}. Each new session gets the back
 * compat fetch profiles registered on this manager.
 *
 * The versioned configuration store rides on the database transaction: a physical transaction
 * begins a versioned-store transaction in this thread's versioned session, the outermost commit
 * writes what the session collected as one commit (made by the current user) before the database
 * commit, and the end of the transaction closes the session.
 */
public class UDTxManager extends TxManager {
    private static final Logger log = Logger.getLogger(UDTxManager.class);

    public UDTxManager(SessionFactory factory) {
        super(factory);
    }

    @Override
    protected void initSession(org.hibernate.Session session) {
        if (log.isTraceEnabled()) {
            log.trace("Initializing session: " + session);
        }
        super.initSession(session);
    }

    @Override
    public boolean begin() {
        boolean began = super.begin();
        if (began) {
            beginVersionedTransaction();
        }
        return began;
    }

    @Override
    protected void doFinalCommit() {
        commitVersionedTransaction();
        super.doFinalCommit();
    }

    @Override
    public void commitAndBegin() {
        commitVersionedTransaction();
        super.commitAndBegin();
        beginVersionedTransaction();
    }

    private void beginVersionedTransaction() {
        if (VCUtil.getInstance().getRepository() == null) {
            return;
        }
        final Session session = VCUtil.getInstance().getSession();
        session.beginTransaction();
        queueFinallyWork(session::close);
    }

    private void commitVersionedTransaction() {
        Session session = VCUtil.getInstance().getExistingSession();
        Transaction transaction = session == null ? null : session.getCurrentTransaction();
        if (transaction != null) {
            transaction.commit(UserLookup.getUser().getName());
        }
    }
}

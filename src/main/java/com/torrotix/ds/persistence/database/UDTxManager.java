package com.torrotix.ds.persistence.database;

import com.torrotix.persistence.hibernate.TxManager;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * The deploy server's {@link TxManager}: one per server, installed in {@link UDTxManagerLookup}
 * at startup and reached through {@link UDTxManagerReference}. Each new session gets the back
 * compat fetch profiles registered on this manager.
 */
public class UDTxManager extends TxManager {
    private static final Logger log = Logger.getLogger(UDTxManager.class);

    public UDTxManager(SessionFactory factory) {
        super(factory);
    }

    @Override
    protected void initSession(Session session) {
        if (log.isTraceEnabled()) {
            log.trace("Initializing session: " + session);
        }
        super.initSession(session);
    }
}

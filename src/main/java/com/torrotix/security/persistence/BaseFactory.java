/*
 * Gives each persistence factory its Hibernate session and transaction manager from a
 * TxManagerReference, by default UDTxManagerReference.INSTANCE. No session is stored here, so
 * every getSession call asks the reference again.
 */
package com.torrotix.security.persistence;

import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.util.Objects;

import org.hibernate.Session;

public abstract class BaseFactory {

    public static final int HIBERNATE_MAX_LIST_QUERY = 500;
    
    private final TxManagerReference txman;
    
    protected BaseFactory() {
        this(UDTxManagerReference.INSTANCE);
    }
    
    protected BaseFactory(TxManagerReference txman) {
        // A null reference fails at construction.
        this.txman = Objects.requireNonNull(txman);
    }

    protected Session getSession() {
        return txman.getSession();
    }
    
    protected TxManager getTxManager() {
        return txman.getTxManager();
    }    
}

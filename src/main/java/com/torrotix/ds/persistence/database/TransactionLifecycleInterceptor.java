/*
 * Hibernate calls afterTransactionBegin and afterTransactionCompletion, which add and remove each
 * Transaction, so the set holds those begun but not yet completed.
 */
package com.torrotix.ds.persistence.database;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Transaction;

/**
 * Keeps track of open transactions.
 */
public class TransactionLifecycleInterceptor extends EmptyInterceptor {
    private static final long serialVersionUID = 4119809935585215081L;
    /**
     * A plain HashSet, returned directly by getOpenTransactions, so callers see the live set as it
     * changes.
     */
    private Set<Transaction> openTransactions = new HashSet<>();

    @Override
    public void afterTransactionCompletion(Transaction tx) {
        openTransactions.remove(tx);
    }

    @Override
    public void afterTransactionBegin(Transaction tx) {
        openTransactions.add(tx);
    }

    public Set<Transaction> getOpenTransactions() {
        return openTransactions;
    }
}

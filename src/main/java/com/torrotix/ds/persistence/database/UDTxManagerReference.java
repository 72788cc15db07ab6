/*
 * Gives TxManagerReference users the static holder's manager through one shared instance; the
 * lookup happens on each call, so IllegalStateException comes only if init has not run by then.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.persistence.hibernate.TxManagerReference;

/**
 * {@link TxManagerReference} implementation backed by {@link UDTxManagerLookup}
 */
public class UDTxManagerReference implements TxManagerReference {
    public static final UDTxManagerReference INSTANCE = new UDTxManagerReference();

    @Override
    public TxManager getTxManager() {
        return UDTxManagerLookup.get();
    }
}

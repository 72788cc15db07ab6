/*
 * Creates SecuredHandleHelper instances for SecuredHandles, giving each one the same session-local
 * audit cache. That shared cache lets deduplication span every handle checked in a session. The
 * singletons and factories are looked up fresh on each create call.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.persistence.versioned.SecuredHandle.Key;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.persistence.hibernate.SessionLocal;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Factory for creating the helpers of {@link SecuredHandle} instances.
 */
public class SecuredHandleHelperFactory {
    /**
     * With the hint of 2 used below this gives an initial capacity of (4*2+1)/3 = 3, enough for
     * two user entries at a 0.75 load factor.
     */
    private static <K, V> Map<K, V> newPresizedMap(final int sizeHint) {
        // Aim for less than 75% utilization.
        return new HashMap<>((4 * sizeHint + 1) / 3);
    }
    
    /**
     * Helper cache to track auditing. See "isFirstAudit" method.
     * Nested map discriminates on action.
     */
    private final SessionLocal<Map<String, Map<String, Set<Key>>>> cacheRef;
    
    /**
     * The session local is bound to the UD transaction manager, so the cache exists only while a
     * session is active and helpers skip deduplication otherwise.
     */
    public SecuredHandleHelperFactory() {
        // Resource shared by all helpers created by this factory.
        cacheRef = new SessionLocal<Map<String, Map<String, Set<Key>>>>(
                UDTxManagerReference.INSTANCE) {
            @Override
            protected Map<String, Map<String, Set<Key>>> initialValue() {
                // Create the data structure just in time.
                return newPresizedMap(2);
            }
        };
    }

    /**
     * The handle must be non-null; the helper constructor rejects null before any check can run.
     */
    public SecuredHandleHelper create(final SecuredHandle handle) {
        return new SecuredHandleHelper(
                handle,
                cacheRef,
                UserLookupWrapper.INSTANCE,
                SecuritySchemaHelper.getInstance(),
                FactoryLookup.getAuditFactory(),
                FactoryLookup.getUserFactory(),
                FactoryLookup.getSecurityResourceFactory());
    }
}

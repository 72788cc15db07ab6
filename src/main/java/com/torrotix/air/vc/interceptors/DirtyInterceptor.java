/*
 * Called by PersistenceData when a persistent turns dirty, before the flag changes; may veto by
 * throwing. Registered with InterceptorRegistry.
 */
package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

public interface DirtyInterceptor {

    void interceptDirty(Persistent persistent);
}

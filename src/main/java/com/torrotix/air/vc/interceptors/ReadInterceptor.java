/*
 * Called for each persistent restored from the versioned store that is not new; may veto access by
 * throwing. Registered with InterceptorRegistry.
 */
package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

public interface ReadInterceptor {

    void interceptRead(Persistent persistent);
}

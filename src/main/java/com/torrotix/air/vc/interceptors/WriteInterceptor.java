/*
 * Called for each dirty persistent of a commit before it is serialized; may adjust it or veto the
 * commit by throwing. Registered with InterceptorRegistry.
 */
package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

public interface WriteInterceptor {

    void interceptWrite(Persistent persistent);
}

package com.torrotix.air.mw.worker;

import com.torrotix.air.mw.common.ShutdownReason;

/**
 * Client hook facility to add custom shutdown handling. Ordinarily, the hook
 * system is one entry per subsystem, invoked in reverse order.
 * <p>
 * The shutdown timer exists to terminate the worker if the hooks take too
 * long to run.
 */
public interface ShutdownHook {
    /**
     * Shuts down the component.
     * @param reason the reason to shut down
     */
    public void shutdown(ShutdownReason reason);
}

/*
 * Background job of a licensing back end that gives back agent licenses that should no longer be
 * held. The provider starts it with the licensing system and stops it on shutdown.
 */
package com.torrotix.ds.subsys.deploy.license;

public interface LicenseCleaner {

    /**
     * Start the background job.
     *
     * @throws IllegalStateException if it is already started
     */
    public void start();

    /**
     * Stop the background job and wait for a pass in progress to finish.
     *
     * @throws IllegalStateException if it was not started
     */
    public void stop();
}

/*
 * Cleaner of the dummy provider. The dummy provider hands out no licenses, so there is nothing to
 * give back; it only keeps the started state so misuse is reported as with the other cleaners.
 */
package com.torrotix.ds.subsys.deploy.license.dummy;

import com.torrotix.ds.subsys.deploy.license.LicenseCleaner;

import org.apache.log4j.Logger;

public class DummyLicenseCleaner implements LicenseCleaner {
    private final static Logger log = Logger.getLogger(DummyLicenseCleaner.class);

    private boolean started;

    @Override
    public synchronized void start() {
        if (started) {
            throw new IllegalStateException("LicenseCleaner already started");
        }
        started = true;
        log.debug("Dummy LicenseCleaner started; no licenses to clean.");
    }

    @Override
    public synchronized void stop() {
        if (!started) {
            throw new IllegalStateException("LicenseCleaner not started");
        }
        started = false;
        log.debug("Dummy LicenseCleaner stopped.");
    }
}

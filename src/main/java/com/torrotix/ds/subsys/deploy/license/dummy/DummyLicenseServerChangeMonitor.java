/*
 * Gives the license server change monitor empty lifecycle methods, so starting, stopping,
 * expecting a change or running it does nothing.
 */
package com.torrotix.ds.subsys.deploy.license.dummy;

import com.torrotix.ds.subsys.deploy.license.LicenseServerChangeMonitor;

public class DummyLicenseServerChangeMonitor extends LicenseServerChangeMonitor {

    @Override
    public synchronized void start() {
    }

    @Override
    public synchronized void stop() {
    }

    @Override
    public void expectChange() {
    }

    @Override
    public void run() {
    }
}

/*
 * Stands in for the license utility with every operation a no-op. It reports itself uninitialized,
 * offers no features and gives UNAVAILABLE as the server license mode. The agent license calls
 * (license, unlicense, change type), along with refresh, reconnect and stop, return without
 * effect.
 */
package com.torrotix.ds.subsys.deploy.license.dummy;

import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.license.LicenseUtil;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;
import com.torrotix.ds.subsys.deploy.license.UCDServerLicenseMode;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class DummyLicenseUtil implements LicenseUtil {

    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public Set<String> getAllFeatures() {
        // The empty set is immutable, so callers cannot add to it.
        return Collections.emptySet();
    }

    @Override
    public void reconnect() {
    }

    @Override
    public void refreshServerLicense() {
    }

    @Override
    public void refreshAgentLicenses() {
    }

    @Override
    public void unlicenseAgent(final Agent agent) {
    }

    @Override
    public void licenseAgent(final Agent agent, UUID requestId) {
    }

    @Override
    public void changeLicenseType(final Agent agent, final UCDAgentLicenseType newLicenseType) {
    }

    @Override
    public UCDServerLicenseMode getUCDServerLicenseMode() {
        return UCDServerLicenseMode.UNAVAILABLE;
    }

    @Override
    public void stop() {
    }
}

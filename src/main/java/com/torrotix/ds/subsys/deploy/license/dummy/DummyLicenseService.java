/*
 * Lets every license check pass. It reports the server as licensed and never in evaluation mode,
 * and both assertAgentsLicensed overloads and assertServerLicensed return without checking
 * anything, so callers get no exception whatever agents they pass.
 */
package com.torrotix.ds.subsys.deploy.license.dummy;

import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.license.LicenseService;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class DummyLicenseService implements LicenseService {

    @Override
    public boolean isServerLicensed() {
        return true;
    }

    @Override
    public void assertAgentsLicensed(final UUID requestId, final Agent... agents) {
        // Do nothing because dummy license service
    }

    @Override
    public boolean isInEvalMode() {
        return false;
    }

    @Override
    public Date getEvalEndDate() {
        // With no evaluation period there is no end date, so callers receive null here.
        return null;
    }

    @Override
    public void assertAgentsLicensed(final UUID requestId, final List<Agent> agents,
        final boolean attemptToLicenseAgents) {
        // Do nothing because DummyLicenseService
    }

    @Override
    public void assertServerLicensed() {
    }
}

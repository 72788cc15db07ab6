/*
 * Checks, before work proceeds, that the given agents may be used under the server's current
 * license mode. PVU and UNAVAILABLE modes apply only the license policy's allowed-type check to
 * each agent. FLOATING and MIXED modes reject unlicensed agents that are not floating, and can
 * queue floating ones for licensing once the current transaction commits. Any other mode fails
 * unless isInEvalMode reports true.
 */
package com.torrotix.ds.subsys.deploy.license.rcl;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.license.LicenseService;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;
import com.torrotix.ds.subsys.deploy.license.UCDServerLicenseMode;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class RCLLicenseService implements LicenseService {
    private final static Logger log = Logger.getLogger(RCLLicenseService.class);

    /**
     * Ensure (an) agent(s) are licensed.
     *
     * @throws TranslatableException when the agent(s) are unlicensed.
     */
    @Override
    public void assertAgentsLicensed(UUID requestId, Agent... agents) {
        // The varargs form always asks for deferred licensing of unlicensed floating agents.
        assertAgentsLicensed(requestId, Arrays.asList(agents), true);
    }

    /**
     * This method checks to ensure that all agents seem to be licensed. Unlicensed floating agents
     * are optionally queued to be licensed after the current transaction commits.
     * @param requestId
     * @param agents
     * @param deferLicensing - set to true to queue licensing of unlicensed floating agents after commit;
     *  otherwise they are left as they are.
     */
    @Override
    public void assertAgentsLicensed(UUID requestId, List<Agent> agents, final boolean deferLicensing) {
        UCDServerLicenseMode mode = SystemConfiguration.getInstance().getLicenseMode();

        // If License type set to PVU or UNAVAILABLE
        if (mode == UCDServerLicenseMode.PVU || mode == UCDServerLicenseMode.UNAVAILABLE) {
            // Checking for licensing in policy terms
            for (Agent agent : agents) {
                 // In these modes isLicensed is not consulted; only the policy's check on each
                 // agent's license type decides.
                 LicenseServiceLookup.getLicensePolicy().assertAllowedLicenseTypeForLicensing(agent.getLicenseType());
            }
        }
        else if (mode == UCDServerLicenseMode.FLOATING || mode == UCDServerLicenseMode.MIXED) {
            boolean valid = true;
            StringBuilder nb = new StringBuilder();
            for (Agent agent : agents) {

                // Licensed agents and agents for which isZOS_RDTAgent is true pass without further
                // checks.
                if (!agent.isLicensed() && !agent.isZOS_RDTAgent()) {
                    // queue the license operation to run after the transaction commits
                    if (agent.getLicenseType() == UCDAgentLicenseType.FLOATING && deferLicensing) {
                        if (log.isDebugEnabled()){
                            log.debug("Licensing agent " + agent.getName() + " asynchronously");
                        }
                        // The lambda captures this agent and requestId; licenseAgent runs only as
                        // post-commit work, so a rolled-back transaction queues no licensing.
                        UDTxManagerLookup.get().queuePostCommitWork(() ->
                                LicenseServiceLookup.getLicensePolicy().licenseAgent(agent, requestId));
                    }
                    // don't complain about trying to license floating agents
                    else if (agent.getLicenseType() != UCDAgentLicenseType.FLOATING) {
                        valid = false;
                        // Every offending agent is gathered, one "name - id" per line, before the
                        // single exception is thrown.
                        nb.append(agent.getName()).append(" - ").append(agent.getId()).append("\n");
                    }
                }
            }

            if (!valid) {
                throw new TranslatableException("The following Agents are unlicensed:\n%s", nb.toString());
            }
        }
        else if (!isInEvalMode()) {
            // not in evaluation mode and server is unlicensed, so stop
            throw new TranslatableException("Server is not licensed!");
        }
    }
}

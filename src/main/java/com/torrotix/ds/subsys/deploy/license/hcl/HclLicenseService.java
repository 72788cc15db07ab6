/*
 * Checks that agents hold licenses. The check is skipped entirely when isInEvalMode is true.
 * Agents whose isZOS_RDTAgent is true are not checked, and any other agent that is not licensed
 * makes the call throw. The varargs overload forwards to the list overload with
 * attemptToLicenseAgents set to false.
 */
package com.torrotix.ds.subsys.deploy.license.hcl;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.license.LicenseService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class HclLicenseService implements LicenseService {

    @Override
    public void assertAgentsLicensed(final UUID requestId, final Agent... agents) {
        assertAgentsLicensed(requestId, Arrays.asList(agents), false);
    }

    @Override
    public void assertAgentsLicensed(final UUID requestId, final List<Agent> agents, final boolean attemptToLicenseAgents) {
        if (isInEvalMode()) {
            return;
        }

        // Example: if agents 3 and 7 are unlicensed and not z/OS RDT agents, the text is
        // "agent-3", a newline, then "agent-7".
        String unlicensedAgents = agents.stream()
                .filter(a -> !a.isLicensed())
                .filter(a -> !a.isZOS_RDTAgent())
                .map(a -> "agent-" + a.getId())
                .collect(Collectors.joining("\n"));
        
        // An empty string means every agent passed; this includes an empty agent list.
        if (!unlicensedAgents.isEmpty()) {
            throw new TranslatableException("The following Agents are unlicensed:\n%s", unlicensedAgents);
        }
    }
}

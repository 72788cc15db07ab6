/*
 * Maintains server and agent license state against the active license service. start opens a
 * transaction, clears invalid agent request records, refreshes the server license and then agent
 * licenses unless in evaluation, and commits. refreshAgentLicenses splits the agents due for
 * refresh using the active LicensePolicy's usable license types: usable agents are licensed after
 * commit, the rest are marked unlicensed in one bulk update. Implementations supply the actual
 * licensing calls.
 */
package com.torrotix.ds.subsys.deploy.license;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A utility class to interact with a Server's {@link LicenseService} object.
 */
public interface LicenseUtil {
    public static final String UNSUPPORTED_ARCH_PROP_DEFAULT = "s390x,s390,ppc64le";
    public static final Logger log = Logger.getLogger(LicenseUtil.class);

    public boolean isInitialized();
    
    public void reconnect();
    
    /**
     * Refresh the license of this server.
     */
    public void refreshServerLicense();
    
    /**
     * Reads the policy and agents through LicenseServiceLookup, so chooseProvider must have run.
     */
    public default void refreshAgentLicenses() {
        if (log.isTraceEnabled()) {
            log.trace("Refreshing agent licenses...");
        }

        TxManager txman = UDTxManagerLookup.get();
        Set<UCDAgentLicenseType> useableLicenseType = LicenseServiceLookup.getLicensePolicy()
        		.getLicenseTypesUsableInLicensing();
        
        List<Agent> agentsToRefresh = FactoryLookup.getAgentFactory().getAgentsToRefreshLicenses();
        Set<UUID> agentsToUnlicense = new HashSet<>();
		for (Agent agent : agentsToRefresh) {
			if (useableLicenseType.contains(agent.getLicenseType())) {
				if (log.isDebugEnabled()) {
	                log.debug("Queueing license operation for agent: " + agent.toString());
	            }
				// Licensing is queued to run after the current transaction commits, so this method
				// needs an active transaction and licenses are not claimed if it rolls back; each
				// call uses the default null owner.
				txman.queuePostCommitWork(() -> licenseAgent(agent));
			} else {
				if (log.isDebugEnabled()) {
	                log.debug(String.format("Selecting agent to be unlicensed:%s, type:%s, useable-types:%s", 
	                		agent.toString(), agent.getLicenseType(), useableLicenseType));
	            }
				// Only the ID is collected so all unusable agents can be cleared in one factory
				// call below.
				agentsToUnlicense.add(agent.getId());
			}
		}
		
		// Bulk unlicense any remaining agents
		if (!agentsToUnlicense.isEmpty()) {
			if (log.isDebugEnabled()) {
	            log.debug("The following agents will be unlicensed: "
						+ agentsToUnlicense.toString());
	        }

			FactoryLookup.getAgentFactory().setLicensed(agentsToUnlicense, false);
		}
    }

    /**
     * Get the platform specific authorized {@link UCDAgentLicenseType}
     * @return The platform-specific authorized {@link UCDAgentLicenseType}.
     */
    public default UCDAgentLicenseType getAuthorizedLicenseType() {
        // Defaults to the AUTHORIZED type; an implementation can return a different
        // platform-specific type.
        return UCDAgentLicenseType.AUTHORIZED;
    }

    /** Acquires a license for a specific agent without an owner ID.
     * 
     * @param ag the agent to license
     */
    public default void licenseAgent(Agent ag) {
        licenseAgent(ag, null);
    }

    /** Acquires a license for a specific agent.
     * 
     * @param ag the agent to license
     * @param ownerId the owner of the license, may be null
     * @throws UCDLicenseException thrown in case something went wrong.
     */
    public void licenseAgent(Agent ag, UUID ownerId) throws UCDLicenseException;

    /**
     * Convenience method for swapping an agents license from one type to another.
     * 
     * @param agent  The agent whose license should have its type modified.
     * @param licenseType  The type of license to apply to the target agent.
     */
    public void changeLicenseType(Agent agent, UCDAgentLicenseType licenseType);
    
    /**
     * Removes the specified agent from the license set.
     * @param ag
     */
    public void unlicenseAgent(Agent ag);
    
    /** Gets all the licenced features of the subsystem.
     * @return
     */
    public Set<String> getAllFeatures();
    
    /**
     * Gets the current server license mode.
     * @return The current license mode
     */
    public UCDServerLicenseMode getUCDServerLicenseMode();
    
    /**
     * If any step throws, commit is skipped and end still runs in the finally block, so the record
     * cleanup and refreshes are not committed.
     */
    public default void start(boolean evalMode) {
        TxManager txman = UDTxManagerLookup.get();
        
        txman.begin();
        try {
            // delete invalid requests if any
            FactoryLookup.getAgentRequestRecordFactory().deleteInvalidAgentRequestRecords();
            
            // In evaluation mode both refreshes are skipped; only the invalid-record cleanup is
            // committed.
            if (!evalMode) {
                refreshServerLicense();
                refreshAgentLicenses();
            }
            
            txman.commit();
        } finally {
            txman.end();
        }
    }
    
    public void stop();
    
    /**
     * Returns license information for specified feature if available
     * @param featureRef Reference to feature about which to return license information
     * @return 
     */
    public default List<LicenseInfo> getLicenseInfo(FeatureReference featureRef) {
        // Implementations without feature details return an empty list rather than null.
        return Collections.emptyList();
    }

    /**
     * These defaults report no connection grace period: inactive, no warning, zero time remaining.
     */
    public default boolean isConnectionGracePeriodActive() {
        return false;
    }
    
    public default boolean isConnectionGracePeriodWarningActive() {
        return false;
    }
    
    public default long getConnectionGracePeriodRemaining() {
        return 0;
    }
}

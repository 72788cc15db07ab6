/*
 * Contract for one licensing back end: it hands out its LicenseService, LicenseCleaner,
 * LicenseUtil and change monitor, and names itself. The default start and stop methods drive those
 * components in a fixed order. Stop also clears the licensed state of every agent the agent
 * factory reports as licensed.
 */
package com.torrotix.ds.subsys.deploy.license;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;

import java.util.List;

@SuppressWarnings("javadoc")
/**
 * Determine which licensing service is in use at runtime.
 *
 */
public interface LicenseServiceProvider {
    /**
     * Gets a reference to the LicenseService. This reference should not be 
     * persisted, as the license service may change from one provider to another 
     * on the fly. See {@link LicenseService} for details
     * 
     * @return a reference to the active LicenseService object
     */
    public LicenseService getLicenseService();

    /**
     * Gets a reference to the LicenseCleaner. This reference should not be 
     * persisted, as the license service may change from one provider to another 
     * on the fly. See {@link LicenseService} for details
     * 
     * @return a reference to the LicenseCleaner associated with the useable LicenseService
     */
    public LicenseCleaner getLicenseCleaner();
    
    /**
     * Gets a reference to the LicenseUtility. This reference should not be 
     * persisted, as the license service may change from one provider to another 
     * on the fly. See {@link LicenseServiceProvider} for details
     * 
     * @return a reference to the active LicenseUtil object
     */
    public LicenseUtil getLicenseUtil();
    
    /**
     * Gets a reference to the {@link LicenseServerChangeMonitor} that monitors for certain operations.
     * 
     * @return A reference to the change monitor.
     */
    public LicenseServerChangeMonitor getLicenseServerChangeMonitor();
    
    /**
     * Get the human readable name of the provider.
     * 
     * @return The name of the provider
     */
    public String getName();
    
    /**
     * Starts the service first, then the utility, which is told whether the service is in
     * evaluation mode and then skips its license refresh, then the cleaner and the change monitor.
     */
    public default void start() {
        getLicenseService().start();
        getLicenseUtil().start(getLicenseService().isInEvalMode());
        getLicenseCleaner().start();
        getLicenseServerChangeMonitor().start();
    }

    /**
     * Stops the cleaner and utility before the service, then the monitor, and only then unlicenses
     * agents.
     */
    public default void stop() {
        getLicenseCleaner().stop();
        getLicenseUtil().stop();
        getLicenseService().stop();
        getLicenseServerChangeMonitor().stop();
        
        // Clean-up and unlicense all agents
        List<Agent> licensedAgents = FactoryLookup.getAgentFactory().getAllLicensedAgents();
        // Every agent the factory reports as licensed is unlicensed one by one, whatever its
        // license type or owner.
        for (Agent agent : licensedAgents) {
            agent.unlicense();
        }
    }
    
}

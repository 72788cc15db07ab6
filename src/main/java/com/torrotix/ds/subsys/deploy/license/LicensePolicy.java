/*
 * Decides which agent license types may be used or set, from the license server's mode and the
 * server vendor, and passes licensing actions to LicenseUtil after checking them. Every rule is
 * worked out again on each call from getUCDServerLicenseMode and SystemConfiguration, so nothing
 * is cached here. The usable set governs licenseAgent. The configurable set, which drops RDT and
 * adds NONE, governs license type changes. serverUrlChanged tells the change monitor that a
 * reconnect is already under way, so the monitor does not reconnect a second time.
 */
package com.torrotix.ds.subsys.deploy.license;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class LicensePolicy {
    
    private LicenseUtil licenseUtil;
    private LicenseServerChangeMonitor monitor;
    private static final Logger log = Logger.getLogger(LicensePolicy.class);
    
    public LicensePolicy(LicenseServiceProvider provider) {
    	this(provider, provider.getLicenseServerChangeMonitor());
    }
    
    /**
     * The monitor is used only by serverUrlChanged; the one-argument constructor takes it from the
     * provider.
     */
    public LicensePolicy(LicenseServiceProvider provider, LicenseServerChangeMonitor monitor) {
    	this.monitor = monitor;
        this.licenseUtil = provider.getLicenseUtil();
    }
    
    /* Returns the permitted UCD AgentLicenseTypes that will be allowed to be used when licensing or relicensing an agent given the current server license mode
     * @return a set of allowable UCDAgentLicenseType given the current server license mode
     * @throws TranslatableException if the server is not recognized as a HCL or IBM server
     */
 	public Set<UCDAgentLicenseType> getLicenseTypesUsableInLicensing() {
    	// The unlicensed check comes first, so an unlicensed server returns an empty set even when
    	// neither vendor check matches; otherwise a server matching neither vendor throws
    	// TranslatableException.
    	SystemConfiguration sysConf = SystemConfiguration.getInstance();
    	if (UCDServerLicenseMode.UNLICENSED.equals(getLicenseUtil().getUCDServerLicenseMode())) { 
    		return new HashSet<UCDAgentLicenseType>(); 
    	} else if (sysConf.isHCLServer()) {
    		// The mode is not consulted on this path; the result is whatever
    		// UCDAgentLicenseType.getHCLAgentLicenseTypes returns.
    		return getAllowedAgentLicenseTypesForHCLServerModes();
    	} else if (sysConf.isIBMServer()) {
    		return getAllowedAgentLicenseTypesForIBMServerModes();
    	} else {
    		throw new TranslatableException("Cannot get allowed agent license types - cannot recognize server vendor name");
    	}
    }
 	 
 	/**
     * Returns the set of allowable license types for an agent to be assigned by an end-user
     * @return The UCDAgentLicenseTypes that are usable Agent configuration by end-users given the current server license mode.
     */
    public Set<UCDAgentLicenseType> getConfigurableLicenseTypes() {
    	// Example: with isIBMServer() true in MIXED mode, the usable set is {AUTHORIZED, FLOATING,
    	// RDT}, so this returns {AUTHORIZED, FLOATING, NONE}. On an unlicensed server it returns
    	// just {NONE}.
    	Set<UCDAgentLicenseType> allowedTypes = getLicenseTypesUsableInLicensing();
    	//remove RDT - we can't assign that 
    	allowedTypes.remove(UCDAgentLicenseType.RDT);
    	//NONE can always be set, to unlicense the agent
    	allowedTypes.add(UCDAgentLicenseType.NONE);
		return allowedTypes;
	}
    
    public boolean isConnected() {
    	return getLicenseUtil().isInitialized();
    }
    
    public boolean isGracePeriodActive() {
    	// False while LicenseUtil is not initialized, without asking about the grace period at
    	// all.
    	return isConnected() && getLicenseUtil().isConnectionGracePeriodActive();
    }
    
    public boolean isGracePeriodWarningActive() {
    	return isConnected() && getLicenseUtil().isConnectionGracePeriodWarningActive();
    }
    
    public long getGracePeriodRemaining() {
    	// Unlike the two checks above, this does not test the connection first.
    	return getLicenseUtil().getConnectionGracePeriodRemaining();
    }
    
    /**
     * Let the policy know that a server url has changed.
     * Tells the change monitor to expect the change, then reconnects.
     */
    public void serverUrlChanged() {
    	// Setting the flag before reconnecting lets the monitor's next poll see the new URL as
    	// expected, clear the flag and skip its own reconnect.
    	monitor.expectChange();
    	reconnect();
    }

    public void reconnect() {
    	getLicenseUtil().reconnect();
    	// The mode is read after reconnect, so the log shows the mode the new connection reports.
    	log.info("Setting Server License Mode: "+getUCDServerLicenseMode());
    }

    public void refreshServerLicense() {
    	getLicenseUtil().refreshServerLicense();
    }

    public void refreshAgentLicenses() {
    	getLicenseUtil().refreshAgentLicenses();
    }
    
    public void licenseAgent(Agent agent) {
    	// Checks the agent's current license type against the usable set. On an unlicensed server
    	// that set is empty, so every call throws TranslatableException before LicenseUtil is
    	// reached.
    	assertAllowedLicenseTypeForLicensing(agent.getLicenseType());    	   	
    	getLicenseUtil().licenseAgent(agent);
    }

    public void licenseAgent(Agent agent, UUID requestId) {
    	assertAllowedLicenseTypeForLicensing(agent.getLicenseType());    	   	
    	getLicenseUtil().licenseAgent(agent, requestId);
    }
    
    /**
     * Applies a new agent license type.
     * @param agent the agent to set the new license strategy for
     * @param type the new agent license strategy
     */
    public void changeLicenseType(Agent agent, UCDAgentLicenseType type) {
    	// Throws before any change is made if the agent is currently RDT or the target type is not
    	// configurable.
    	assertAllowedToChangeType(agent, type); 
        getLicenseUtil().changeLicenseType(agent, type);
    }

    /**
     * Set RDT license type, bypassing the allowed-type checks.
     * @param agent the agent to set to the RDT license type
     */
    public void setRDTLicenseType(Agent agent){
    	// The only path here that can assign RDT, since the configurable set that
    	// changeLicenseType checks never contains it.
    	getLicenseUtil().changeLicenseType(agent, UCDAgentLicenseType.RDT);
    }
    
    public void unlicenseAgent(Agent agent) {
        // Does nothing for an agent that reports it is not licensed.
        if (agent.isLicensed()) {
            getLicenseUtil().unlicenseAgent(agent);
        }
    }
    
    public UCDServerLicenseMode getUCDServerLicenseMode() {
        return getLicenseUtil().getUCDServerLicenseMode();
    }
    
    public LicenseUtil getLicenseUtil() {
        return licenseUtil;
    }
    
    /**
     * Asserts if the agent license type provided is allowable for licensing given the current ServerLicenseMode. Allowable types are determined by which vendor provided the license server.
     * HCL - assert if license is any of the 'HCL' license types in the UCDAgentLicenseType enum
     * IBM - assert if license is any of the 'IBM' license types allowed for the current server mode
     * 
     * @param type the agent license type to ensure is allowed
     * @throws TranslatableException if the agent license is not allowed
     */
    public void assertAllowedLicenseTypeForLicensing(UCDAgentLicenseType type) throws TranslatableException {
    	// Recomputed on every call, so a mode change on the license server takes effect at the
    	// next check; building the set can itself throw when the vendor is not recognised.
    	Set<UCDAgentLicenseType> allowedTypes = getLicenseTypesUsableInLicensing();
    	
		if (!allowedTypes.contains(type)) {
    		throw new TranslatableException("License type: %s is not valid to be used in licensing given the current server license mode. Valid types are: %s", type.toString(), allowedTypes.toString());
    	}
    }
    
	/**
	 * Basic assertion test around if we are allowed to change this license type:
	 * -The agent is not currently of RDT License Type
	 * -The new license type is valid for the current server mode
	 * @param agent the agent whose type is being checked
	 * @param type the new agent license type to ensure is allowed
	 * @throws TranslatableException if the agent type is RDT or the new type is not allowed
	 */
    public void assertAllowedToChangeType(Agent agent, UCDAgentLicenseType type) {
    	// An RDT agent is rejected whatever the target type, NONE included.
    	if (agent.getLicenseType().equals(UCDAgentLicenseType.RDT)) {
    		throw new TranslatableException("Failed to change license type for agent: %s, unable to change agents from RDT type.", agent.toString());	
    	}
    	
    	//also call the regular check as well, both must pass for a license change to be allowable.
    	assertAllowedToChangeType(type);
    }
    
    /**
     * Asserts if the license type it is a configurable value given the current server license mode. Valid types are determined by the ServerLicenseMode and the vendor who produced the server license
     * 
     * @param type the agent license type to ensure is allowed
     * @throws TranslatableException if the agent license is not allowed
     */
    public void assertAllowedToChangeType(UCDAgentLicenseType type) {
    	
    	// Uses the configurable set, not the usable one, so RDT is never accepted and NONE is
    	// accepted whenever the set can be built.
    	Set<UCDAgentLicenseType> allowedTypes = getConfigurableLicenseTypes();
    	
		if (!allowedTypes.contains(type)) {
    		throw new TranslatableException("License type: %s is not a valid type to set given the current server license mode. Valid types are: %s", type.toString(), allowedTypes.toString());	
    	}
    }
    
    /**
     * Retrieves the set of allowable agent license types given the provided mode is set by an HCL server.
     * All supported HCL types are allowable in all of the available server modes
     * 
     * @return the set of allowable agent licenses given the provided mode is set by an HCL server.
     */
    private Set<UCDAgentLicenseType> getAllowedAgentLicenseTypesForHCLServerModes() {
    	return UCDAgentLicenseType.getHCLAgentLicenseTypes();
    }
    
    /**
     * Returns the set of allowable agent license types given the provided mode is set by an IBM server.
     * Allowed type changes based on ServerLicenseMode if it:
     * -is UNAVAILABLE, all IBM agent types are allowable
     * -is MIXED, support specifying AUTHORIZED or FLOATING types for new agents 
     * -is PVU, support specifying PVU types for new agents
     * -is FLOATING, support specifying FLOATING types for new agents
     * @return the set of allowable agent licenses given the provided mode is set by an IBM server.
     */
    private Set<UCDAgentLicenseType> getAllowedAgentLicenseTypesForIBMServerModes() {
    	
    	// A fresh set for the switch cases; the UNAVAILABLE case returns the enum's own set
    	// instead of this one.
    	Set<UCDAgentLicenseType> allowedIBMAgentLicenseTypes = new HashSet<UCDAgentLicenseType>();
    	UCDServerLicenseMode mode = getLicenseUtil().getUCDServerLicenseMode();
    	
    	// Example: PVU mode yields {PVU, RDT}, FLOATING yields {FLOATING, RDT}, and any mode
    	// without a case yields only {RDT}. UNAVAILABLE returns early, so RDT is not added to its
    	// result here.
    	switch (mode) {
    		case UNAVAILABLE: return UCDAgentLicenseType.getIBMAgentLicenseTypes();
    		case MIXED : allowedIBMAgentLicenseTypes.add(UCDAgentLicenseType.AUTHORIZED);
    					 allowedIBMAgentLicenseTypes.add(UCDAgentLicenseType.FLOATING);
    					 break;
    		case PVU   : allowedIBMAgentLicenseTypes.add(UCDAgentLicenseType.PVU);
    					 break;
    		case FLOATING : allowedIBMAgentLicenseTypes.add(UCDAgentLicenseType.FLOATING);
    						break;
    		default : //other modes, NO-OP
    			break;
    	}
    	
    	//always allow RDT to be specified 
    	allowedIBMAgentLicenseTypes.add(UCDAgentLicenseType.RDT);
    	
    	return allowedIBMAgentLicenseTypes; 
    }
    
    /**
     * Retrieves a list of LicenseInfo objects to display current server license usage to end-user.
     * @return the LicenseInfo list
     */
    public List<LicenseInfo> getLicenseUsage() {
        // Rows come out in a fixed order: when isIBMServer() is true, the AUTHORIZED and then the
        // PVU server-license rows come first. They are followed by rows for each usable agent
        // type, in that set's iteration order.
        List<LicenseInfo> result = new ArrayList<LicenseInfo>();

        // Get the IBM / PVU units used (if possible)
        SystemConfiguration sysConfig = SystemConfiguration.getInstance();
        if (sysConfig.isIBMServer()) { 
            List<LicenseInfo> infoList = getLicenseInfo(UCDServerLicenseType.AUTHORIZED);
            result.addAll(infoList);
            
            List<LicenseInfo> pvuInfoList = getLicenseInfo(UCDServerLicenseType.PVU);
            result.addAll(pvuInfoList);
        }
        
        // Get regular licenses (if any)
        for (UCDAgentLicenseType feature : getLicenseTypesUsableInLicensing()) {
        	// Skips types with a null feature string, and NONE, so only types that name a feature
        	// are queried.
        	if (feature.getFeatureString() != null && !UCDAgentLicenseType.NONE.equals(feature)) {
	            List<LicenseInfo> infoList = getLicenseInfo(feature);
	            result.addAll(infoList);
        	}
        }
        
        return result;
    }

    /**
     * Retrieve the license info for a given feature.
     *
     * @param ref the feature reference
     * @return list of license info
     */
    public List<LicenseInfo> getLicenseInfo(FeatureReference ref) {
        // Server and agent license types both reach this as FeatureReference; each may yield
        // several rows, which getLicenseUsage concatenates.
        return getLicenseUtil().getLicenseInfo(ref);
    }
}

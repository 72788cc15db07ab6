/*
 * Runs each AgentMonitorFactory count inside its own transaction taken from UDTxManagerLookup.
 * Every getter follows the same order: begin, query, commit, return, with end in a finally block.
 * If the query throws, commit is skipped but end still runs, and the exception reaches the JMX
 * caller. No state is shared between calls apart from the factory reference taken at construction.
 */
package com.torrotix.ds.monitor.agent;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

public class AgentMonitorDataCollector {

    private final AgentMonitorFactory agentFactory;
    
    public AgentMonitorDataCollector() {
        agentFactory = FactoryLookup.getAgentMonitorFactory();
    }
    
    /**
     * The transaction opened by begin is what gives the factory's query a session, so the factory
     * call must come after begin and before end.
     */
    public long getTotalAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long result = agentFactory.getTotalAgentCount();
            // Commit happens before the return, so the count is handed back only after its
            // read-only transaction has completed normally.
            txman.commit();
            return result;
        }
        finally {
            // end runs on both the success and failure paths, so a failed count never leaves the
            // transaction open for the next caller on this thread.
            txman.end();
        }
    }
    
    public long getConnectingAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long result = agentFactory.getConnectingAgentCount();
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }
    
    public long getOnlineAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long result = agentFactory.getOnlineAgentCount();
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }

    public long getUpgradeRecommendAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long result = agentFactory.getUpgradeRecommendAgentCount();
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }

    public long getUpgradeRequiredAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long result = agentFactory.getUpgradeRequiredAgentCount();
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }
    
    public long getErrorAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long result = agentFactory.getErrorAgentCount();
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }
    
    public long getOfflineAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long result = agentFactory.getOfflineAgentCount();
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }
    
    public long getInstallableAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long result = agentFactory.getInstallableAgentCount();
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }
    
    /**
     * Same pattern as the getters above, delegating to the factory's non-ghosted total.
     */
    public long getActiveAgentCount() {
    	TxManager txman = UDTxManagerLookup.get();
    	txman.begin();
    	try {
        	long result = agentFactory.getActiveAgentCount();
        	txman.commit();
        	return result;
    	}
    	finally {
    		txman.end();
    	}
    }
    
    /**
     * Counts non-ghosted agents whose licensed flag is false, using the same begin, commit and end
     * order.
     */
    public long getUnlicensedAgentCount() {
    	TxManager txman = UDTxManagerLookup.get();
    	txman.begin();
    	try {
        	long result = agentFactory.getUnlicensedAgentCount();
        	txman.commit();
        	return result;
    	}
    	finally {
    		txman.end();
    	}
    }
    
    /**
     * Counts non-ghosted agents whose licensed flag is true; together with the unlicensed count it
     * splits the same agents that the total counts.
     */
    public long getLicensedAgentCount() {
    	
    	TxManager txman = UDTxManagerLookup.get();
    	txman.begin();
    	try {
        	long result = agentFactory.getLicensedAgentCount();
        	txman.commit();
        	return result;
    	}
    	finally {
    		txman.end();
    	}
    }
}

/*
 * Records the outcome of an agent connectivity test: on a timeout, the message is stamped with the
 * current time and stored as the agent's test result inside its own transaction, run as the system
 * user. The nested access object supplies the transaction manager, user lookup and agent factory,
 * so a caller can pass its own through the package-private constructor.
 */
package com.torrotix.ds.subsys.deploy.agent.management;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

class AgentControlAgentConnectivityListener {

    private static final Logger log =
        Logger.getLogger(AgentControlAgentConnectivityListener.class);

    private final UUID agentId;
    private final FactoryAccess factoryAccess;

    static class FactoryAccess implements Serializable {
        
        private static final long serialVersionUID = 1L;
        
        public UserLookupWrapper getUserLookup() {
            return UserLookupWrapper.INSTANCE;
        }
        
        public TxManager getTxManager() {
            return UDTxManagerReference.INSTANCE.getTxManager();
        }
        
        public AgentFactory getAgentFactory() {
            return FactoryLookup.getAgentFactory();
        }
    }
    
    public AgentControlAgentConnectivityListener(UUID agentId) {
        this(agentId, new FactoryAccess());
    }

    /**
     * The null checks run after the assignments, but either null argument throws
     * NullPointerException, so both fields are non-null once construction succeeds.
     */
    AgentControlAgentConnectivityListener(UUID agentId, FactoryAccess factoryAccess) {
        this.agentId = agentId;
        if (agentId == null) {
            throw new NullPointerException();
        }
        this.factoryAccess = factoryAccess;
        if (factoryAccess == null) {
            throw new NullPointerException();
        }
    }

    public void handleTimeOut(String message) {
        updateTestResult(message);
    }
    
    void updateTestResult(String message) {
        TxManager txman = factoryAccess.getTxManager();
        // The outer finally always calls end, even when an exception means commit is never
        // reached.
        txman.begin();
        try {
            UserLookupWrapper userLookup =  factoryAccess.getUserLookup();
            // The previous user is put back in the inner finally, so the caller's identity returns
            // however the update ends.
            SecurityUser oldUser = userLookup.getUser();
            userLookup.setUser(userLookup.getSystemUser());
            try {
                // The agent is fetched without security checks and locked, so a concurrent update
                // to the same agent row waits until this transaction finishes.
                Agent agent = factoryAccess.getAgentFactory().byId(agentId)
                        .fetch(AgentFactory.AgentFetchHint.TEST_RESULT)
                        .withoutSecurity()
                        .lock()
                        .get();
                
                if (agent != null) {
                    // For example, "timed out" becomes the current date string, a newline, then
                    // "timed out".
                    message = new Date().toString() + "\n" + message;
                    agent.setTestResult(message);
                }
                else {
                    log.warn("No agent for test response: " + agentId);
                }
                
                // The flush and commit run even when no agent was found; in that case the commit
                // carries no changes.
                txman.getSession().flush();
                txman.commit();
            }
            finally {
                userLookup.setUser(oldUser);
            }
        }
        finally {
            txman.end();
        }
    }
}

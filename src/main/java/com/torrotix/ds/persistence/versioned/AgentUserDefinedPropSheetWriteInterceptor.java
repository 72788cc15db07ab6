/*
 * On every write of a PropSheet, finds the agent that owns the sheet's versioned path and loads
 * that agent while running as the system user. If the write targets an older version of the sheet,
 * the agent's own properties are removed from it. Otherwise the agent checks its properties with
 * assertPropertiesValid. Writes of any other Persistent are ignored.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.interceptors.WriteInterceptor;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;

import java.util.Objects;
import java.util.UUID;

public class AgentUserDefinedPropSheetWriteInterceptor implements WriteInterceptor {
    private final VCPathHelper vcHelper;
    private final AgentFactory agentFactory;
    private final UserLookupWrapper userLookup;
    
    public AgentUserDefinedPropSheetWriteInterceptor() {
        // Default wiring: the shared path helper, the agent factory from FactoryLookup, and the
        // shared user-lookup wrapper.
        this(VCPathHelper.getInstance(), FactoryLookup.getAgentFactory(), UserLookupWrapper.INSTANCE);
    }
    
    public AgentUserDefinedPropSheetWriteInterceptor(
                    VCPathHelper vcHelper,
                    AgentFactory agentFactory,
                    UserLookupWrapper userLookup) {
        this.vcHelper = vcHelper;
        // Every dependency is required; a null argument makes construction fail with
        // NullPointerException.
        Objects.requireNonNull(vcHelper);
        
        this.agentFactory = agentFactory;
        Objects.requireNonNull(agentFactory);
        
        this.userLookup = userLookup;
        Objects.requireNonNull(userLookup);
    }

    @Override
    public void interceptWrite(Persistent p) {
        if (p instanceof PropSheet) {
            PersistenceData pd = p.getPersistenceData();
            // Only onAgent is overridden, so any other kind of path gets the BasePathAction
            // defaults.
            this.vcHelper.applyActionToPersistent(p, new VCPathHelper.BasePathAction() {
                @Override
                public void onAgent(final String path, final UUID agentId) {
                	userLookup.doAsSystemUser(() -> {
	                    Agent agent = agentFactory.getAgentForId(agentId);
	                    // Any relative version below the version count, except -1, takes the
	                    // removal branch (for example 2 with a count of 5). A value of -1, or 5
	                    // with a count of 5, takes the validation branch.
	                    if ((pd.getRelativeVersion() < pd.getVersionCount())
	                                    && pd.getRelativeVersion() != -1) {
	                        agent.removeAgentPropertiesFromPropSheet((PropSheet)p);
	                    }
	                    else {
	                        agent.assertPropertiesValid();
	                    }
                	});
                }
            });
        }
    }
}

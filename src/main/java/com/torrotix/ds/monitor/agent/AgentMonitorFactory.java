/*
 * Counts Agent rows on the current Hibernate session, always excluding agents whose ghostedDate is
 * non-zero. Status counts share one parameterized HQL query, and the licensed and unlicensed
 * counts use Criteria with a row-count projection. Every query sets FlushMode.MANUAL, so pending
 * changes in the session are not written out before counting. The methods expect a session that is
 * already in a transaction, which AgentMonitorDataCollector opens around each call.
 */
package com.torrotix.ds.monitor.agent;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.Agent.AgentStatus;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

public class AgentMonitorFactory extends DatabaseFactory {

    public AgentMonitorFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    public long getTotalAgentCount() {
        //Count all agents that aren't ghosts.
        String queryString = "select count(*) from Agent where ghostedDate = 0";
        // count(*) always returns exactly one row, so uniqueResult is never null here; reading it
        // as Number avoids depending on the exact numeric type Hibernate returns.
        Query<Number> query = getSession().createQuery(queryString, Number.class);
        query.setHibernateFlushMode(FlushMode.MANUAL);
        Number result = query.uniqueResult();
        
        return result.longValue();
    }
    
    /**
     * For example, with ONLINE this counts rows where ghostedDate is 0 and status is ONLINE;
     * agents in statuses without a getter below are never counted by any of them.
     */
    private long getAgentWithStatus(AgentStatus status) {
        //Count agents with a status not ghosts.
        String queryString = "select count(*) from Agent where ghostedDate = 0" +
        		" and status = :status";
        Query<Number> query = getSession().createQuery(queryString, Number.class);
        query.setHibernateFlushMode(FlushMode.MANUAL);
        // The status is bound as a parameter instead of being written into the query string, so
        // the enum is mapped by Hibernate's own type handling.
        query.setParameter("status", status);
        Number result = query.uniqueResult();
        
        return result.longValue();
    }
    
    /**
     * This is the same query as getTotalAgentCount, so getActiveAgentCount and the total always
     * agree.
     */
    private long getAgents() {
        //Count all agents that aren't ghosts.
        String queryString = "select count(*) from Agent where ghostedDate = 0";
        Query<Number> query = getSession().createQuery(queryString, Number.class);
        query.setHibernateFlushMode(FlushMode.MANUAL);
        Number result = query.uniqueResult();
        
        return result.longValue();
    }
    
    public long getActiveAgentCount() {
    	return getAgents();
    }
    
    public long getConnectingAgentCount() {
        return getAgentWithStatus(AgentStatus.CONNECTING);
    }
    
    public long getOnlineAgentCount() {
        return getAgentWithStatus(AgentStatus.ONLINE);
    }
    
    public long getUpgradeRecommendAgentCount() {
        return getAgentWithStatus(AgentStatus.UPGRADE_RECOMMND);
    }
    
    public long getUpgradeRequiredAgentCount() {
        return getAgentWithStatus(AgentStatus.UPGRADE_REQUIRED);
    }

    public long getErrorAgentCount() {
        return getAgentWithStatus(AgentStatus.ERROR);
    }
    
    public long getOfflineAgentCount() {
        return getAgentWithStatus(AgentStatus.OFFLINE);
    }
    
    public long getInstallableAgentCount() {
        return getAgentWithStatus(AgentStatus.INSTALLABLE);
    }
    
    public long getLicensedAgentCount() {
    	
    	Criteria criteria = getSession().createCriteria(Agent.class);
    	// The 0L literal applies the same ghost filter as the HQL queries' ghostedDate = 0.
    	criteria.add(Restrictions.eq("ghostedDate", 0L));
    	criteria.add(Restrictions.eq("licensed", true));
    	// rowCount turns the criteria into a single count result instead of loading Agent
    	// entities.
    	criteria.setProjection(Projections.rowCount());
    	criteria.setFlushMode(FlushMode.MANUAL);
    	
    	Number result = (Number) criteria.uniqueResult();
    	
    	return result.longValue();
    }
    
    public long getUnlicensedAgentCount() {
    	
    	Criteria criteria = getSession().createCriteria(Agent.class);
    	criteria.add(Restrictions.eq("ghostedDate", 0L));
    	// Differs from getLicensedAgentCount only in this flag value.
    	criteria.add(Restrictions.eq("licensed", false));
    	criteria.setProjection(Projections.rowCount());
    	criteria.setFlushMode(FlushMode.MANUAL);
    	
    	Number result = (Number) criteria.uniqueResult();
    	
    	return result.longValue();
    }
}

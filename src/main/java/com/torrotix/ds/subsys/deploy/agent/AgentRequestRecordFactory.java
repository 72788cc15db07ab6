/*
 * Creates, queries and cleans up AgentRequestRecord rows, each of which ties an agent to a
 * request. A record stays valid while a component process, application process or plain process
 * request with its request id exists and is not closed. deleteInvalidAgentRequestRecords finds the
 * other records and removes them through deleteAgentRequestRecordsById. The lookups report which
 * agents a request uses, whether an agent is in use and how many distinct agents are.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.query.Query;

public class AgentRequestRecordFactory extends DatabaseFactory {
	
	public AgentRequestRecordFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
		super(securityResourceFactory, teamFactory);
	}

	public void deleteInvalidAgentRequestRecords() {
		// delete AgentRequestRecords whose request is closed or missing
		
		Criteria criteria = getSession().createCriteria(
				AgentRequestRecord.class, "arr");

		// one subquery per request type a record can reference, matching only requests that are not closed
		
		DetachedCriteria cpr = DetachedCriteria.forClass(
				ComponentProcessRequest.class, "cpr");
		cpr.createAlias("cpr.metadata", "wf1");
		cpr.add(Restrictions.ne("wf1.status", ExecutionStatus.CLOSED));
		// eqProperty against the outer alias arr makes each subquery correlated, so it is checked
		// against each record's own requestId.
		cpr.add(Restrictions.eqProperty("cpr.id", "arr.requestId"));
		cpr.setProjection(Projections.id());

		DetachedCriteria apr = DetachedCriteria.forClass(
				ApplicationProcessRequest.class, "apr");
		apr.createAlias("apr.metadata", "wf2");
		apr.add(Restrictions.ne("wf2.status", ExecutionStatus.CLOSED));
		apr.add(Restrictions.eqProperty("apr.id", "arr.requestId"));
		apr.setProjection(Projections.id());

		DetachedCriteria pr = DetachedCriteria.forClass(
				ProcessRequest.class, "pr");
		pr.createAlias("pr.metadata", "wf3");
		pr.add(Restrictions.ne("wf3.status", ExecutionStatus.CLOSED));
		pr.add(Restrictions.eqProperty("pr.id", "arr.requestId"));
		pr.setProjection(Projections.id());
		
		// records with no open request of any type
		Conjunction con = Restrictions.conjunction();
		
		// All three must find nothing, so a record survives if any request type still has an open
		// request with its id; a missing request and a closed one are treated alike.
		con.add(Subqueries.notExists(cpr));
		con.add(Subqueries.notExists(apr));
		con.add(Subqueries.notExists(pr));
		
		criteria.add(con);

		// Only ids are fetched, so no record entities are loaded just to be deleted.
		criteria.setProjection(Projections.id());
		
		@SuppressWarnings("unchecked")
		List<UUID> toDelete = criteria.list();
		
		deleteAgentRequestRecordsById(toDelete);

		getSession().flush();
	}

	public AgentRequestRecord createAgentRequestRecord(
			UUID agentId, UUID requestId) {
		AgentRequestRecord result = new AgentRequestRecord(agentId, requestId);
		getSession().save(result);
		return result;
	}

	public void deleteAgentRequestRecordsById(Collection<UUID> ids) {
		// delete in ascending ID order
		List<UUID> idList = new ArrayList<>(ids);
		Collections.sort(idList);
		// One HQL delete is prepared and rebound for each id, issuing one statement per record.
		Query<?> q = getSession().createQuery("delete AgentRequestRecord where id = :id");
		for (UUID id : idList) {
			q.setParameter("id", id);
			q.executeUpdate();
		}
	}

	public List<AgentRequestRecordIdPair> getAgentRequestRecordIdPairsForRequest(
			UUID requestId) {
		List<AgentRequestRecordIdPair> list = new ArrayList<>();
		Query<Object[]> q = getSession().createQuery(
				"select id, agentId from AgentRequestRecord " +
				"where requestId = :requestId", Object[].class);
		q.setParameter("requestId", requestId);

		List<Object[]> results = q.list();
		for (Object[] r : results) {
			list.add(new AgentRequestRecordIdPair((UUID) r[0], (UUID) r[1]));
		}
		return list;
	}

	public UUID getAgentRequestRecordIdForAgentAndRequest(UUID agentId, UUID requestId) {
		Query<UUID> q = getSession().createQuery(
				"select id from AgentRequestRecord " +
				"where agentId = :agentId and requestId = :requestId", UUID.class);
		q.setParameter("agentId", agentId);
		q.setParameter("requestId", requestId);
		// Returns null when no record matches; more than one match makes uniqueResult throw.
		return q.uniqueResult();
	}

	public boolean isAgentInUse(UUID agentId) {
		Query<?> q = getSession().createQuery(
				"select id from AgentRequestRecord where agentId = :agentId");
		q.setParameter("agentId", agentId);
		// Limiting the query to one row lets uniqueResult succeed even when the agent has many
		// records.
		q.setMaxResults(1);
		return q.uniqueResult() != null;
	}

    public int getCountOfInUseAgents() {
		Criteria criteria = getSession().createCriteria(
				AgentRequestRecord.class);
		// Counts agents, not records: records (A, r1), (A, r2) and (B, r1) give 2.
		criteria.setProjection(Projections.countDistinct("agentId"));
		Number num = (Number) criteria.uniqueResult();
		return num.intValue();
    }
}

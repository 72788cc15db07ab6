/*
 * Manages persisted agent pools: creating them with unique names, looking them up, soft-deleting
 * them along with the resources that use them, and picking an agent from a pool to run work.
 * Deleting a pool never removes its row; it sets a ghosted date, and the list queries here keep
 * only rows whose ghosted date is 0. Agent selection runs native SQL that counts each pool
 * member's plugin task requests as its load. It then chooses at random among the least-loaded
 * eligible agents and tries licensed agents first. Security resource lookups for pools are
 * delegated to retrievers keyed on the ds_agent_pool table.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.HBCompatUtil;
import com.torrotix.ds.persistence.database.CriteriaQueryHelper;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Query;
import javax.persistence.criteria.Join;

import org.apache.log4j.Logger;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.IntegerType;
import org.hibernate.type.StringType;

public class AgentPoolFactory extends DatabaseFactory implements SecurableFactory {
	private static final Logger log = Logger.getLogger(AgentPoolFactory.class);

	/**
	 * Statuses whose isFullyFunctional is true, computed once from the enum and bound as enum
	 * values by the HQL check in getStatus.
	 */
	private static final List<Agent.AgentStatus> onlineStatuses =
	        Collections.unmodifiableList(
	            	Arrays.stream(Agent.AgentStatus.values())
	            		.filter(Agent.AgentStatus::isFullyFunctional)
			            .collect(Collectors.toList())
	        );

	/**
	 * The same statuses as names, because the native SQL in getMinLoadAgentIdsFromPool compares
	 * them with the string last_status column.
	 */
	private static final List<String> onlineStatusNames =
		Collections.unmodifiableList(
			onlineStatuses.stream().map(Enum::name).collect(Collectors.toList())
		);

	/**
	 * Breaks ties among equally loaded agents in resolveAgent; it is injected, so a seeded
	 * instance gives repeatable choices.
	 */
	private final Random rand;
	private final ResourceFactory resourceFactory;
	private final AgentFactory agentFactory;

	public AgentPoolFactory(
		        SecurityResourceFactory securityResourceFactory,
		        TeamFactory teamFactory,
		        Random rand,
		        ResourceFactory resourceFactory,
		        AgentFactory agentFactory)
	{
		super(securityResourceFactory, teamFactory);
		
		// All three collaborators are required; a null one fails here with NullPointerException
		// rather than later during a query.
		this.rand = Objects.requireNonNull(rand);
		this.resourceFactory = Objects.requireNonNull(resourceFactory);
		this.agentFactory = Objects.requireNonNull(agentFactory);
	}
	
	public AgentPool createAgentPool(String name, String description, SecurityResource securityResource) {
		// A name already returned by this lookup throws TranslatableException before anything is
		// saved.
		if (getAgentPoolForName(name) != null) {
			throw new TranslatableException("Cannot create an agent pool named %s - a duplicate name exists.", name);
		}
		else {
			AgentPool result = new AgentPool(name, description, securityResource);
			getSession().save(result);
			return result;
		}
	}
	
	public AgentPool createAgentPool(String name, AgentPool source, String description, SecurityResource securityResource) {
		// Goes through the other overload, so the duplicate-name check still applies, then adds
		// every agent currently in source to the new pool.
		AgentPool result = createAgentPool(name, description, securityResource);

		for (Agent agent : source.getAgents()) {
			result.addAgent(agent);
		}
		return result;
	}
	
	public AgentPool getAgentPoolForId(UUID id) {
		return getEntityForId(AgentPool.class, id, "agent pool");
	}
	
	public AgentPool getAgentPoolForName(String name) { 
		return (AgentPool) getUnghostedEntityForName(AgentPool.class, name);
	}
	
	public List<AgentPool> getAllAgentPools() {
		CriteriaQueryHelper<AgentPool, AgentPool> query =
				createCriteriaQueryHelper(AgentPool.class);
		// Ghosted pools carry a nonzero ghostedDate, so 0 keeps only live pools; results are
		// sorted by name.
		query.andWhereEqual("ghostedDate", 0L);
		query.orderByAsc("name");
		return query.list();
	}
	
	public List<AgentPool> getAgentPoolsUsingAgent(Agent agent) {
		CriteriaQueryHelper<AgentPool, AgentPool> query =
				createCriteriaQueryHelper(AgentPool.class);
		// An inner join on the agents collection, so only pools that contain the given agent can
		// match.
		Join<AgentPool, Agent> agents = query.getRoot().join("agents");

		query.andWhereEqual("ghostedDate", 0L);
		query.andWhereEqual(agents.get("id"), agent.getId());
		return query.list();
	}
	
	public void deleteAgentPool(AgentPool agentPool) {
		// Permission is checked as the calling user before switching identities, so a caller
		// without Delete rights fails before any resource is touched.
		agentPool.assertAction("Delete");

		SecurityUser user = UserLookup.getUser();
		// Resources that use the pool are deleted as the system user, so the caller needs no
		// delete rights on each of them.
		UserLookup.setUser(UserLookup.getSystemUser());

		try {
			List<Resource> resourcesUsingPool = resourceFactory.getResourcesUsingAgentPool(agentPool);
			for (Resource resourceUsingAgent : resourcesUsingPool) {
				resourceFactory.deleteResource(resourceUsingAgent, System.currentTimeMillis());
			}
			// Flushing inside the try sends the pending resource deletes to the database while the
			// system user is still set.
			getSession().flush();
		}
		finally {
			// Restores the caller even if a delete or the flush throws; in that case the pool is
			// not ghosted.
			UserLookup.setUser(user);
		}
		// Soft-deletes the pool by stamping the current time in milliseconds, which drops it from
		// every query here that requires ghostedDate = 0.
		agentPool.setGhostedDate(new Date().getTime());
	}
	
	public Map<UUID, Integer> getLoad(AgentPool agentPool) {
		// COUNT on the outer-joined task request column counts only matched rows, so a listed
		// agent with no task requests still appears with load 0.
		final String queryString =
				"SELECT " +
				"   agn.id              id," +
				"   COUNT(ptr.agent_id) agent_load " +
				"FROM " +
				"   {h-schema}ds_agent agn " +
				"JOIN " +
				"   {h-schema}ds_agent_to_pool a2p " +
				"ON " +
				"   agn.id = a2p.agent_id " +
				"LEFT OUTER JOIN " +
				"    {h-schema}ds_plugin_task_request ptr " +
				"ON " +
				"    ptr.agent_id = agn.id " +
				"WHERE " +
				"   a2p.pool_id = :pool_id " +
				"AND agn.ghosted_date = 0 " +
				"   AND agn.last_status IN ( 'ONLINE', " +
				"   'UPGRADE_RECOMMND' ) " +
				"GROUP BY " +
				"   agn.id";

		NativeQuery<Object[]> query = getSession().createNativeQuery(queryString);
		query.addScalar("id", StringType.INSTANCE);
		query.addScalar("agent_load", IntegerType.INSTANCE);
		query.setParameter("pool_id", agentPool.getId().toString());

		// Each row is [id string, count]; rows (a1, 3) and (a2, 0) give {a1=3, a2=0}. Agents the
		// query filters out are absent from the map, not mapped to 0.
		return query.list().stream().collect(
				Collectors.toMap(row -> UUIDUtil.fromString((String) row[0]),
                        row -> (Integer) row[1]));
	}
	
	public Agent resolveAgent(AgentPool agentPool) {
		final UUID id = agentPool.getId();

		// The first pass considers only licensed or floating-license agents; the unlicensed pass
		// runs only when the first finds no candidate.
		List<String> rows = getMinLoadAgentIdsFromPool(id, true);
		if (rows.isEmpty()) {
		    rows = getMinLoadAgentIdsFromPool(id, false);
		}
		
		if (rows.isEmpty()) {
		    // Neither pass found an eligible agent, so callers must handle null.
		    return null;
		}

		// Ties are broken at random: if agents A, B and C have loads 2, 0 and 0, rows is [B, C]
		// and nextInt(2) picks one, spreading work across equally idle agents.
		final UUID agentID = UUIDUtil.fromString(rows.get(rand.nextInt(rows.size())));
		final Agent result = agentFactory.byId(agentID).withoutSecurity().get();

		if (result != null && log.isDebugEnabled()) {
			log.debug("Agent " + result.getName() + " resolved for the pool: " + agentPool.getName());
		}

		return result;
	}

	private List<String> getMinLoadAgentIdsFromPool(UUID id, boolean licensed) {
		// With licensed false, only agents whose licensed column is 'N' qualify; with true, the
		// predicate widens to licensed 'Y' or a floating license type, which needs the extra
		// :floating binding below.
		String licensedPredicate = " AND agn.licensed = :licensed";

		if(licensed){
			licensedPredicate = " AND (   " +
					"agn.licensed = :licensed   " +
					"or agn.license_type = :floating " +
					") ";
		}

		// Derived table l counts task requests for each eligible agent and mini takes the minimum;
		// lo repeats the same per-agent count, and the outer WHERE keeps agents whose count equals
		// that minimum. Both copies must keep the same filters, or the minimum could come from
		// agents lo never returns. Ordering by id gives resolveAgent a stable list to index into.
		final String queryString =
				"SELECT " +
				"   lo.id id " +
				"FROM " +
				"   (" +
				"       SELECT " +
				"           MIN(l.agent_load) minimum_load " +
				"       FROM " +
				"           (" +
				"               SELECT " +
				"                   agn.id              id," +
				"                   COUNT(ptr.agent_id) agent_load " +
				"               FROM " +
				"                   {h-schema}ds_agent agn " +
				"               JOIN " +
				"                   {h-schema}ds_agent_to_pool a2p " +
				"               ON " +
				"                   agn.id = a2p.agent_id " +
				"               LEFT OUTER JOIN " +
				"                   {h-schema}ds_plugin_task_request ptr " +
				"               ON " +
				"                   ptr.agent_id = agn.id " +
				"               WHERE " +
				"                   a2p.pool_id = :pool_id " +
				"                   AND agn.ghosted_date = 0 " +
				"                   AND agn.unavailable = 'N'"+
				licensedPredicate +
				"                   AND agn.last_status IN (:onlineStatusNames) " +
				"               GROUP BY " +
				"                   agn.id " +
				"           ) l " +
				"   ) mini, " +
				"   ( " +
				"       SELECT " +
				"           agn.id              id," +
				"           COUNT(ptr.agent_id) agent_load " +
				"       FROM " +
				"           {h-schema}ds_agent agn " +
				"       JOIN " +
				"           {h-schema}ds_agent_to_pool a2p " +
				"       ON " +
				"           agn.id = a2p.agent_id " +
				"       LEFT OUTER JOIN " +
				"           {h-schema}ds_plugin_task_request ptr " +
				"       ON " +
				"           ptr.agent_id = agn.id " +
				"       WHERE " +
				"           a2p.pool_id = :pool_id " +
				"           AND agn.ghosted_date = 0 " +
				"           AND agn.unavailable = 'N' " +
				"           AND agn.last_status IN (:onlineStatusNames)" +
				licensedPredicate +
				"       GROUP BY " +
				"           agn.id " +
				"   ) lo " +
				"WHERE " +
				"   lo.agent_load = mini.minimum_load " +
				"ORDER BY lo.id asc";

		final NativeQuery<String> query = getSession().createNativeQuery(queryString);
		query.addScalar("id", StringType.INSTANCE);
		// setParameterList expands the IN clause to one bound value per status name.
		query.setParameterList("onlineStatusNames", onlineStatusNames);
		query.setParameter("pool_id", id.toString());
		query.setParameter("licensed", licensed ? "Y" : "N");
		// :floating appears in the SQL only in the licensed variant, so it is bound only then.
		if(licensed) {
			query.setParameter("floating", UCDAgentLicenseType.FLOATING.toString());
		}
		return query.getResultList();
	}

	public Agent.AgentStatus getStatus(AgentPool pool) {
		// The EXISTS subquery tests whether any agent in the pool has a fully functional status;
		// the outer select yields 1 if so and no row otherwise.
		Query q = getSession().createQuery(
				"select 1 from Dummy where   exists (     select 1     from       AgentPool pool       join " +
				"pool.agents agent     where       pool = :pool       and agent.status in (:onlineStatuses)   )");
		q.setParameter("pool", pool);
		q.setParameter("onlineStatuses", onlineStatuses);
		// One qualifying member makes the whole pool ONLINE; an empty pool, or one with no such
		// agent, is OFFLINE.
		if (HBCompatUtil.uniqueResult(q) != null) {
			return Agent.AgentStatus.ONLINE;
		}
		return Agent.AgentStatus.OFFLINE;
	}

	@Override
	public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
		return new GhostableDBMappedSecurityResourceRetriever("ds_agent_pool").retrieveMappedSecurityResources(teamParam);
	}

	@Override
	public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role,
	                                                           String nameFilterString) {
		return new GhostableDBUnmappedSecurityResourceRetriever("ds_agent_pool").retrieveUnmappedSecurityResources(team, role, nameFilterString);
	}
}

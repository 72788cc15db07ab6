/*
 * Persists and queries deployment agents through a Hibernate session, covering creation, lookup,
 * licensing flags, status, deletion by ghosting, and the metadata an agent reports about itself
 * (Java homes, server and relay URLs, and server pins). Most lookups treat an agent as live only
 * while its ghostedDate is 0, so deleted agents stay in the table but drop out of results.
 * Single-agent lookups go through builder objects from byId, byAgentId and byName, which can skip
 * security, add a row lock or eagerly fetch associations before get() runs the query. Large id
 * lists are split into chunks of 500, or by ChunkUtil, so each IN clause stays bounded. License
 * changes and unlicensing on delete are handed to the transaction manager's post-commit queue
 * rather than run inline.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeInfoList;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeListMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.PinInfo;
import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;
import com.torrotix.air.i18n.I18nMessage;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.ChunkUtil;
import com.torrotix.ds.persistence.DuplicateNameException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.PluginLoader;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.subsys.deploy.java.JavaPackageName;
import com.torrotix.ds.subsys.deploy.license.LicensePolicy;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;
import com.torrotix.ds.subsys.deploy.license.UCDServerLicenseMode;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceTypeFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Root;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.type.StringType;
import org.hibernate.type.UUIDCharType;

public class AgentFactory extends DatabaseFactory implements SecurableFactory {
    /**
     * Names of Agent associations that a getter can be asked to fetch together with the agent;
     * attribute() returns the exact property name passed to the base getter's fetch.
     */
    public enum AgentFetchHint {
        CRYPTO_SETTINGS("cryptoSettings"),
        METADATA("metadata"),
        TEST_RESULT("testResult");
        private final String attribute;
        AgentFetchHint(String attribute) {
            this.attribute = Objects.requireNonNull(attribute);
        }
        String attribute() {
            return attribute;
        }
    }


	/**
	 * Used by restartAgents and upgradeAgent to record which agents were signalled or skipped.
	 */
	private static final Logger LOGGER =
		Logger.getLogger(AgentFactory.class);
	private final ResourceFactory resourceFactory;
	/**
	 * Held as a Supplier so the pool factory is resolved only when deleteAgent needs it.
	 */
	private final Supplier<AgentPoolFactory> agentPoolFactory;
    private final ResourceTypeFactory resourceTypeFactory;

    public AgentFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory, Supplier<AgentPoolFactory> agentPoolFactory, ResourceFactory resourceFactory,
            ResourceTypeFactory resourceTypeFactory) {
        super(securityResourceFactory, teamFactory);

        this.agentPoolFactory = Objects.requireNonNull(agentPoolFactory);
        this.resourceFactory = Objects.requireNonNull(resourceFactory);
        this.resourceTypeFactory = Objects.requireNonNull(resourceTypeFactory);
    }

    /**
     * With an id, the existing agent is loaded under a row lock and then renamed; without one, a
     * new agent is created with no endpoint UUID, so it gets the default teams. A null licenseType
     * leaves the stored license type unchanged, while name and description are always overwritten.
     */
    public Agent createOrUpdateAgent(String name, String description, UCDAgentLicenseType licenseType, UUID agentId) {
	    Agent agent;
	    if (agentId != null) {
	        agent = getAgentForIdForUpdate(agentId);
	    }
	    else {
	        agent = createAgent(name, null);
        }

	    agent.setName(name);
	    agent.setDescription(description);

	    if (licenseType != null) {
	        agent.setLicenseType(licenseType);
        }
        return agent;
    }

    public void setImpersonation(Agent agent, String runAsUser, String runAsGroup, String runAsPassword, Boolean runAsSudo, Boolean runAsForce) {
        agent.setImpersonationUser(runAsUser);
        agent.setImpersonationGroup(runAsGroup);
        agent.setImpersonationPassword(runAsPassword);
        agent.setImpersonationSudo(runAsSudo);
        agent.setImpersonationForce(runAsForce);
    }

    public Agent createAgent(String name, String agentUUID, String relayId) {
        return createAgent(name, agentUUID, relayId, null, null);
    }

    /**
     * The duplicate check uses byName, which matches only non-ghosted agents, so a ghosted agent's
     * name can be reused. An agent created without a UUID is secured with the default teams; one
     * created with a UUID gets a security resource with no teams.
     */
    public Agent createAgent(String name, String agentUUID, String relayId, Agent.AgentStatus status, String version) {
		if (getAgentForName(name) != null) {
			throw new DuplicateNameException(new I18nMessage(
					"Cannot create an agent named %1 - a duplicate " +
					"name exists.", name));
		}

        SecurityResource resource;
        if (agentUUID == null) {
            resource = createResourceForSecuredWithDefaultTeams(Agent.class, name);
        }
        else {
            resource = createResourceForSecuredWithoutTeams(Agent.class, name);
        }
		// Relay, version and status are set only when given, so null arguments keep whatever
		// defaults the Agent constructor applies.
		Agent result = new Agent(name, agentUUID, resource);
        if (relayId != null) {
            result.setRelayId(relayId);
        }
        if (version != null) {
            result.setAgentVersion(version);
        }
        if (status != null) {
            result.setAgentStatus(status);
        }
		// Saving here makes the new agent and its security resource part of the current session,
		// to be written at flush or commit.
		getSession().save(result);

		return result;
	}

	public Agent createAgent(String name, String agentUUID) {
	    return createAgent(name, agentUUID, null);
	}
	
	/**
	 * The endpoint id is used both as the UUID string and in the name, so endpoint "abc" yields an
	 * agent named "agent-abc" with agentUUID "abc".
	 */
	public Agent createAgentWithDefaultName(AgentId agent) {
	    String id = agent.getEndpointId();
	    return createAgent("agent-" + id, id);
	}

    public Agent getAgentForId(final UUID id) {
        return byId(id).get();
    }

    public Agent getAgentForIdWithoutSecurity(UUID id) {
        return byId(id).withoutSecurity().get();
    }

    /**
     * Takes a pessimistic row lock through the getter, so callers that modify the agent should
     * call this inside the transaction that will write it.
     */
    public Agent getAgentForIdForUpdate(UUID id) {
        return byId(id).lock().get();
    }

    /**
     * Returns null both when no agent has the id and when the agent exists but has been ghosted.
     */
    public Agent getUnGhostedAgentForId(UUID id) {
	    Agent result = getAgentForId(id);
	    if (result != null && result.isDeleted()) {
	        result = null;
	    }

	    return result;
	}

    public Agent getAgentForName(String name) {
        return byName(name).get();
    }

    public String getSecurityResourceIdForAgentId(UUID id) {
        return getSecurityResourceIdForEntityIdWithoutSecurity(Agent.class, id);
    }

	public String getNameForAgentId(UUID id) {
		return getNameForEntityIdWithoutSecurity(Agent.class, id);
	}

	/**
	 * Ids are de-duplicated through a HashSet and sorted, so each row is locked once and
	 * concurrent callers lock overlapping rows in the same order. The list is then consumed 500 at
	 * a time: 1200 ids give queries of 500, 500 and 200. Only non-ghosted agents are returned.
	 */
	public List<Agent> getAgentsByEndpointIdsForUpdate(Collection<String> endpointIds) {
	    List<Agent> results = new ArrayList<>();
        List<String> endpointIdList = new ArrayList<>(new HashSet<>(endpointIds));

        Collections.sort(endpointIdList);
        while (!endpointIdList.isEmpty()) {
            int split = Math.min(endpointIdList.size(), ServerConstants.MAX_LIST_QUERY);
            List<String> endpoints = endpointIdList.subList(0, split);
            // Reassigning to the tail sublist shrinks the working list without copying until it is
            // empty and the loop ends.
            endpointIdList = endpointIdList.subList(split, endpointIdList.size());
            TypedQuery<Agent> q = getSession()
                    .createQuery("from Agent a where a.ghostedDate = :ghostedDate and a.endpointId in (:endpoints)", Agent.class);
            q.setLockMode(LockModeType.PESSIMISTIC_WRITE);
            q.setParameter("ghostedDate", 0L);
            q.setParameter("endpoints", endpoints);
            results.addAll(q.getResultList());
        }

	    return results;
    }

    /**
     * Ids are consumed 500 at a time through sublists of the caller's list; unlike the endpoint
     * lookup there is no ghosted filter and no de-duplication.
     */
    public List<Agent> getAgentsForIds(List<UUID> ids) {
        List<Agent> result = new ArrayList<>();
        while (!ids.isEmpty()) {
            int end = Math.min(ServerConstants.MAX_LIST_QUERY, ids.size());
            List<UUID> sublist = ids.subList(0, end);
            ids = ids.subList(end, ids.size());

            Criteria rowCountCriteria = getSession().createCriteria(Agent.class);
            rowCountCriteria.add(Restrictions.in("id", sublist));
            result.addAll(rowCountCriteria.list());
        }

        return result;
    }

    /**
     * Counts only non-ghosted agents, so ghosted agents still pointing at the template do not keep
     * it in use.
     */
    public int getNumAgentsUsingConfigTemplate(AgentConfigurationTemplate configTemplate) {
        TypedQuery<Number> q = getSession()
                .createQuery("select count(*) from Agent a where " +
                        "   a.ghostedDate = 0 and " +
                        "   a.configurationTemplate = :configTemplate", Number.class);
        q.setParameter("configTemplate", configTemplate);
        return q.getSingleResult().intValue();
    }

    /**
     * Gets the dynamic group agents for the given teams.
     *
     * @param teams The teams for which to return the agents
     *
     * @return the dynamic group agents created from the agents within the given teams
     */
    public Set<DynamicGroupAgent> getDynamicGroupAgents(List<TeamSpace> teams) {
        // Fails with AirSecurityException unless the current user holds all permissions, before
        // any query runs.
        assertAllPermissions();

        if (teams.isEmpty()) {
            return new HashSet<>();
        }

        List<String> teamIds = teams.stream().map(TeamSpace::getId).collect(Collectors.toList());
        // The HQL constructor expression builds DynamicGroupAgent objects holding only id and
        // name, for agents whose security resource is mapped to any of the given teams.
        TypedQuery<DynamicGroupAgent> query = getSession()
                .createQuery("select " +
                        "  new com.torrotix.ds.subsys.deploy.agent.DynamicGroupAgent( " +
                        "    id, " +
                        "    name) from Agent where " +
                        "  ghostedDate = 0 " +
                        "  and resourceId in ( " +
                        "    select " +
                        "      resource.id " +
                        "    from " +
                        "      ResourceForTeam " +
                        "    where " +
                        "      teamSpace.id in (:teamIds))", DynamicGroupAgent.class);
        Set<DynamicGroupAgent> agents = new HashSet<>();
        // The same query is reused with one team-id chunk bound per pass; collecting into a set
        // merges an agent found through several teams or chunks into one entry.
        for (List<String> idChunk : ChunkUtil.chunkInClause(teamIds)) {
            query.setParameter("teamIds", idChunk);
            agents.addAll(query.getResultList());
        }
        return agents;
    }

    /**
     * Gets the agents for the given dynamic group agents.
     * Dynamic group agents DO NOT provide access to all the agent
     * attributes. Use this to get the operating system and other
     * attributes on the organic agent.
     *
     * @param agents The agents to query
     *
     * @return the organic agents for the given dynamic group agents
     */
    public Set<Agent> getAgentsForDynamicGroupAgents(Collection<DynamicGroupAgent> agents) {
        // Same admin-only rule as getDynamicGroupAgents, enforced before the empty check.
        assertAllPermissions();

        if (agents.isEmpty()) {
            return new HashSet<>();
        }

        List<UUID> agentIds = agents.stream().map(DynamicGroupAgent::getId).collect(Collectors.toList());
        // Loads full Agent entities for the ids carried by the lightweight group agents; there is
        // no ghosted filter here, so the caller's ids decide what comes back.
        TypedQuery<Agent> query = getSession().createQuery("from Agent where id in (:agentIds)", Agent.class);

        Set<Agent> result = new HashSet<>();
        for (List<UUID> idChunk : ChunkUtil.chunkInClause(agentIds)) {
            query.setParameter("agentIds", idChunk);
            result.addAll(query.getResultList());
        }

        return result;
    }

    /**
     * isGhosted true does not mean ghosted-only; it removes the ghostedDate filter, so the count
     * covers live and ghosted agents alike. isZ selects agents by the isZos flag.
     */
    public Number getNumberOfAgentsWithLicense(UCDAgentLicenseType type, boolean isGhosted, boolean isZ) {
        Criteria criteria = getSession().createCriteria(Agent.class);
        criteria.add(Restrictions.eq("licenseType", type));
        criteria.add(Restrictions.eq("isZos", isZ));
        criteria.add(Restrictions.eq("licensed", true));
        if (!isGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }
        return (Number) criteria.setProjection(Projections.rowCount()).uniqueResult();
    }

    /**
     * Returns licensed agents of the type; isGhosted true includes ghosted agents, false limits to
     * live ones.
     */
    public List<Agent> getAgentsWithLicense(UCDAgentLicenseType type, boolean isGhosted) {
        Criteria criteria = getSession().createCriteria(Agent.class);
        criteria.add(Restrictions.eq("licenseType", type));
        criteria.add(Restrictions.eq("licensed", true));
        if (!isGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }
        return criteria.list();
    }

    /**
     * Mirror of getAgentsWithLicense for agents whose licensed flag is false.
     */
    public List<Agent> getAgentsWithoutLicense(UCDAgentLicenseType type, boolean isGhosted) {
        Criteria criteria = getSession().createCriteria(Agent.class);
        criteria.add(Restrictions.eq("licenseType", type));
        criteria.add(Restrictions.eq("licensed", false));
        if (!isGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }
        return criteria.list();
    }

    /**
     * Selects live agents that are either of the two authorized license types or currently flagged
     * as licensed, whatever their type. The enum names are written into the HQL as string
     * literals.
     */
    public List<Agent> getAgentsToRefreshLicenses() {
        TypedQuery<Agent> query = getSession()
                .createQuery("from Agent a where " +
                        "  (a.licenseType = '" + UCDAgentLicenseType.AUTHORIZED + "' " +
                        "    or a.licenseType = '" + UCDAgentLicenseType.HCL_AUTHORIZED + "' " +
                        "    or a.licensed = true) " +
                        "  and ghostedDate = 0", Agent.class);
        return query.getResultList();
    }

    /**
     * Ordered by id so repeated calls return the licensed agents in a stable order.
     */
    public List<Agent> getAllLicensedAgents() {
        Criteria criteria = getSession().createCriteria(Agent.class);
        criteria.add(Restrictions.eq("licensed", true));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.addOrder(Order.asc("id"));
        return criteria.list();
    }

	/**
	 * The server must be in mixed license mode and the caller must hold "Manage Licenses" on the
	 * agent before the license policy call is queued to run post-commit.
	 */
	public void licenseAgent(final Agent agent) {
		assertServerHasAuthorizedLicense();
		agent.assertAction("Manage Licenses");

		LicensePolicy licensePolicy = getLicensePolicy();
		UDTxManagerLookup.get().queuePostCommitWork(() -> licensePolicy.licenseAgent(agent));
	}

	/**
	 * Same mixed-mode check as licenseAgent, but the agent permission required is "Edit Basic
	 * Settings".
	 */
	public void unlicenseAgent(final Agent agent) {
		assertServerHasAuthorizedLicense();
		agent.assertAction("Edit Basic Settings");

		LicensePolicy licensePolicy = getLicensePolicy();
		UDTxManagerLookup.get().queuePostCommitWork(() -> licensePolicy.unlicenseAgent(agent));
	}

	private LicensePolicy getLicensePolicy() {
		return LicenseServiceLookup.getLicensePolicy();
	}

    /**
     * Runs one bulk HQL update per chunk of up to 500 ids and returns the summed count of updated
     * rows. Bulk updates go straight to the database, so Agent objects already in the session keep
     * their old licensed value until reloaded.
     */
    public int setLicensed(Collection<UUID> agentIds, boolean isLicensed) {
        if (agentIds.isEmpty()) {
            return 0;
        }

        int result = 0;
        List<UUID> todo = new ArrayList<>(agentIds);
        while (!todo.isEmpty()) {
            List<UUID> ids = new ArrayList<>(todo.subList(0, Math.min(todo.size(), ServerConstants.MAX_LIST_QUERY)));
            todo.removeAll(ids);
            Query query = getSession()
                    .createQuery("update Agent set " +
                            "licensed = :licensed " +
                            "where " +
                            "id in (:agentIds)")
                    .setParameter("licensed", isLicensed)
                    .setParameter("agentIds", ids);
            result += query.executeUpdate();
        }
        return result;
    }

    /**
     * Uses generateCriteria rather than a raw session criteria, and sorts live agents by name
     * ignoring case.
     */
    public List<Agent> getAllAgents() {
        List<Agent> result = new ArrayList<>();
        Criteria criteria = generateCriteria(Agent.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.addOrder(Order.asc("name").ignoreCase());
        List<Agent> agents = criteria.list();
        result.addAll(agents);
        return result;
    }

	public List<Agent> getAllInstallableAgents() {
		Criteria criteria = getSession().createCriteria(Agent.class);
        criteria.add(Restrictions.eq("status", Agent.AgentStatus.INSTALLABLE));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        return criteria.list();
	}

	public List<Agent> getAllOnlineOrConnectedAgents() {
		Criteria criteria = getSession().createCriteria(Agent.class);
		// CONNECTED_STATUSES is bound as an IN list, so any status in that collection counts as
		// online.
		criteria.add(Restrictions.in("status", Agent.CONNECTED_STATUSES));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
		return criteria.list();
	}
	
	/**
	 * Bulk update of every agent routed through the relay, ghosted or not; returns the number of
	 * rows changed.
	 */
	public int setAgentsToOfflineForRelay(String relayId) {
        Query query = getSession().createQuery("update Agent set " +
                "status = :status where " +
                "relayId = :relayId");
        query.setParameter("status", Agent.AgentStatus.OFFLINE);
        query.setParameter("relayId", relayId);
        return query.executeUpdate();
    }

    /**
     * Only agents currently in a connected status are changed, so agents in other states such as
     * INSTALLABLE keep their status.
     */
    public void markAllAgentsOffline() {
        Query query = getSession().createQuery("update Agent set " +
                "status = :status where " +
                "status in (:connectedStatuses)");
        query.setParameter("status", Agent.AgentStatus.OFFLINE);
        query.setParameter("connectedStatuses", Agent.CONNECTED_STATUSES);
        query.executeUpdate();
    }

	/**
	 * Each agent is handled on its own: a permission failure or signalling error is logged and the
	 * agent added to the returned list, and the loop goes on. An agent with null status has never
	 * contacted the server; it is logged and skipped, but not reported as failed.
	 */
	public List<Agent> restartAgents(List<Agent> agentList) {
        List<Agent> failedAgents = new LinkedList<>();

        for (Agent agent : agentList) {
            try {
                agent.assertAction("Edit Basic Settings");
                if (agent.getAgentStatus() != null) {
                    LOGGER.info("Sending restart signal to agent: " + agent.getName());
                    AgentControlManager.getInstance().sendRestartSignal(agent);
                } else {
                    LOGGER.info("Cannot restart: " + agent.getName() + ". " +
                            "Waiting for agent to make first contact with server.");
                }
            } catch(Exception ex) {
                LOGGER.warn("Unable to restart an agent.", ex);
                failedAgents.add(agent);
            }
        }

        return failedAgents;
	}
	
	/**
	 * The permission and NO_UPGRADE checks throw before any signal is sent; an agent that has not
	 * yet made contact is only logged and no exception is raised.
	 */
	public void upgradeAgent(Agent agent) {
        agent.assertAction("Upgrade Agents");

        if (agent.getFeatures().contains(Agent.Feature.NO_UPGRADE)) {
            throw new TranslatableException("Agent does not support remote upgrade.");
        }
 
        if (agent.getAgentStatus() != null) {
            LOGGER.info("Sending upgrade signal to agent : " + agent.getName());
            AgentControlManager.getInstance().sendUpgradeSignal(agent);
        } else {
            LOGGER.info("Cannot upgrade: " + agent.getName() + ". " +
                    "Waiting for agent to make first contact with server.");
        }
	}

	/**
	 * Deletes the resources using the agent, removes it from all pools,
	 * queues its unlicensing and marks it as ghosted.
	 */
	public void deleteAgent(Agent agent) {
	    // The permission check runs as the calling user, before the switch to the system user
	    // below.
	    agent.assertAction("Delete");

	    SecurityUser user = UserLookup.getUser();
	    // The cleanup that follows runs as the system user; the finally block restores the
	    // original user even if a resource delete or pool removal throws.
	    UserLookup.setUser(UserLookup.getSystemUser());

	    try {
	        // delete resources using the agent
	        List<Resource> resourcesUsingParent = resourceFactory
	                .getResourcesUsingAgent(agent);
	        for (Resource resourceUsingAgent : resourcesUsingParent) {
	            // Each dependent resource is deleted with the current time as its deletion
	            // timestamp.
	            resourceFactory
	                    .deleteResource(resourceUsingAgent, System.currentTimeMillis());
	        }

	        // remove agent from all pools
	        List<AgentPool> poolsUsingAgent = agentPoolFactory.get()
	                .getAgentPoolsUsingAgent(agent);
	        for (AgentPool agentPool : poolsUsingAgent) {
	            agentPool.removeAgent(agent);
	        }

	        agent.setConfigurationTemplate((AgentConfigurationTemplate) null);
	        // Flushing writes the resource deletions, pool removals and cleared template before
	        // the user is switched back.
	        getSession().flush();
	    }
	    finally {
	        UserLookup.setUser(user);
	    }

		// The unlicense call is queued post-commit, and the agent is ghosted only after that, so a
		// delete that fails earlier neither unlicenses nor ghosts the agent.
		UDTxManagerLookup.get().queuePostCommitWork(
		        () -> LicenseServiceLookup.getLicensePolicy().unlicenseAgent(agent));

		// Setting a non-zero ghostedDate is what hides the agent from every query here that
		// filters on ghostedDate 0.
		agent.setGhostedDate(new Date().getTime());
	}

	public List<Agent> getAgentsForTag(Tag tag) {
		List<Agent> result = new ArrayList<>();
        Criteria criteria = generateCriteria(Agent.class);
        // Joins the tags collection under alias t so the restriction can match the tag by id.
        criteria.createCriteria("tags", "t");
        criteria.add(Restrictions.eq("t.id", tag.getId()));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        result.addAll(criteria.list());
        return result;
	}

    public List<Agent> getAgentsForTagAndStatus(Tag tag, Agent.AgentStatus status) {
        List<Agent> result = new ArrayList<>();
        Criteria criteria = generateCriteria(Agent.class);
        criteria.createCriteria("tags", "t");
        criteria.add(Restrictions.eq("t.id", tag.getId()));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("status", status));
        // The list built above is replaced by the criteria result rather than filled.
        result = criteria.list();
        return result;
	}

    /**
     * Collects the security resource ids of the team's Agent-type resources, then loads live
     * agents whose resourceId is in each chunk of up to 500 ids.
     */
    public List<Agent> getAgentsForTeam(TeamSpace team) {
        List<ResourceForTeam> resources =
                team.getResourcesForResourceType(resourceTypeFactory.getResourceTypeByName(Agent.class.getSimpleName()));
        List<String> idList = new ArrayList<>();
        for (ResourceForTeam resource : resources) {
            idList.add(resource.getResource().getId());
        }
        List<Agent> result = new ArrayList<>();
        while (!idList.isEmpty()) {
            List<String> ids = new ArrayList<>(idList.subList(0, Math.min(idList.size(), ServerConstants.MAX_LIST_QUERY)));
            // removeAll also removes duplicate ids that fall outside the current chunk, so each id
            // is queried once.
            idList.removeAll(ids);
            Criteria criteria = generateCriteria(Agent.class);
            criteria.add(Restrictions.in("resourceId", ids));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            result.addAll(criteria.list());
        }
        return result;
    }

	/**
	 * Deletes agent when it is offline. If agent is online, it will set a flag
	 * that will cause agent to delete upon logout.
	 */
	public void deleteAgentWhenOffline(Agent agent) {
	    // An agent with null status (never contacted) or OFFLINE is deleted at once; any other
	    // status only sets deleteOnShutdown and leaves the agent in place.
	    boolean doDeleteOnShutdown = false;
        if (agent.getAgentStatus() != null) {
            if (agent.getAgentStatus() != Agent.AgentStatus.OFFLINE) { 
                agent.setDeleteOnShutdown(true);
                doDeleteOnShutdown = true; 
            }
        }
        
        if (!doDeleteOnShutdown) {
            deleteAgent(agent);
        }
	}

	/**
	 * Finds licensed FLOATING agents whose id is absent from every AgentRequestRecord's agentId,
	 * using a NOT IN subquery. Ghosted agents are not filtered out.
	 */
	public List<Agent> getFloatingAgentsWithNoAgentRequestRecords() {
        Criteria criteria = getSession().createCriteria(Agent.class, "agent");
        criteria.add(Restrictions.eq("licenseType", UCDAgentLicenseType.FLOATING));
        criteria.add(Restrictions.eq("licensed", true));

        DetachedCriteria arrQuery = DetachedCriteria.forClass(AgentRequestRecord.class, "arr");
        arrQuery.setProjection(Projections.property("agentId"));
        criteria.add(Subqueries.propertyNotIn("agent.id", arrQuery));

        return criteria.list();
    }

    /**
     * Endpoint-id lookups bypass the security check and match only live agents, through the
     * AgentByAgentIdGetter where clause.
     */
    public Agent getAgentForEndpointId(String agentEndpointId) {
        return byAgentId(new AgentId(agentEndpointId)).withoutSecurity().get();
    }

    public Agent getAgentForAgentId(AgentId agentId) {
        return byAgentId(agentId).withoutSecurity().get();
    }

    /**
     * Like getAgentForEndpointId, but the row is locked for update.
     */
    public Agent getAgentForEndpointIdForUpdate(String agentEndpointId) {
        return byAgentId(new AgentId(agentEndpointId)).withoutSecurity().lock().get();
    }

    public AgentByIdGetter byId(UUID id) {
        return new AgentByIdGetter(id);
    }

    public AgentByAgentIdGetter byAgentId(AgentId agentId) {
        return new AgentByAgentIdGetter(agentId);
    }

    public AgentByNameGetter byName(String name) {
        return new AgentByNameGetter(name);
    }

    /**
     * Reports whether the property sheet belongs to some agent; uniqueResultOptional throws if
     * more than one agent references the same sheet.
     */
    public boolean isAgentInternalPropertySheet(PropSheet ps) {
        String hql = "from Agent where agentPropSheet = :ps";
        return getSession().createQuery(hql)
                .setParameter("ps", ps)
                .uniqueResultOptional().isPresent();
    }

    /**
     * Id getter whose fetch takes an AgentFetchHint and passes its attribute name to the base
     * class's string-based fetch.
     */
    public class AgentByIdGetter extends DatabaseFactory.ByIdGetter<Agent, AgentByIdGetter> {
        AgentByIdGetter(UUID id) {
            super(Agent.class, id);
        }

        public AgentByIdGetter fetch(AgentFetchHint hint) {
            return super.fetch(hint.attribute());
        }
    }

    /**
     * Shared base for agent getters that build a criteria query expecting one result; G is the
     * concrete subclass so fetch and other builder calls keep returning that subclass for
     * chaining.
     */
    public abstract class AgentSingleResultQueryGetter<G extends AgentSingleResultQueryGetter<G>>
            extends DatabaseFactory.SingleResultQueryGetter<Agent, G> {
        AgentSingleResultQueryGetter() {
            super(Agent.class);
        }

        public G fetch(AgentFetchHint hint) {
            return super.fetch(hint.attribute());
        }
    }

    /**
     * Matches the agent by the endpoint id carried in AgentId, together with ghostedDate 0.
     */
    public class AgentByAgentIdGetter extends AgentSingleResultQueryGetter<AgentByAgentIdGetter> {
        private final AgentId agentId;
        AgentByAgentIdGetter(AgentId agentId) {
            super();
            this.agentId = Objects.requireNonNull(agentId);
        }
        @Override
        protected Expression<Boolean> buildWhereClause(CriteriaBuilder builder,
                Root<Agent> root) {
            return builder.and(
                    builder.equal(root.get("endpointId"), getAgentId().getEndpointId()),
                    builder.equal(root.get("ghostedDate"), 0)
                    );
        }
        protected AgentId getAgentId() {
            return agentId;
        }
    }

    /**
     * Matches by exact name together with ghostedDate 0, which is why createAgent's duplicate
     * check ignores ghosted agents.
     */
    public class AgentByNameGetter extends AgentSingleResultQueryGetter<AgentByNameGetter> {
        private final String name;
        AgentByNameGetter(String name) {
            super();
            this.name = Objects.requireNonNull(name);
        }
        @Override
        protected Expression<Boolean> buildWhereClause(CriteriaBuilder builder,
                Root<Agent> root) {
            return builder.and(
                    builder.equal(root.get("name"), getName()),
                    builder.equal(root.get("ghostedDate"), 0)
                    );
        }
        protected String getName() {
            return name;
        }
    }

    /**
     * Any license mode other than MIXED rejects license and unlicense requests with a translatable
     * error.
     */
    private void assertServerHasAuthorizedLicense() {
        if (SystemConfiguration.getInstance().getLicenseMode() != UCDServerLicenseMode.MIXED) {
            throw new TranslatableException(
                    "Only servers in mixed mode licensing support authorized agent licenses.");
        }
    }

    /**
     * Limiting to one row is enough to answer yes or no and keeps uniqueResult from seeing more
     * than one row.
     */
    public boolean doesUserHaveAccessToAnyAgent() {
        Criteria criteria = generateCriteria(Agent.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.setMaxResults(1);
        if (criteria.uniqueResult() == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns ids only, in a set, for live agents in the given status.
     */
    public Set<UUID> getAgentIdsForStatus(Agent.AgentStatus status) {
        TypedQuery<UUID> q = getSession()
                .createQuery("select id from Agent where ghostedDate = 0 and status = :status", UUID.class);
        q.setParameter("status", status);
        return new HashSet<>(q.getResultList());
    }

    public int getAgentCountForStatus(Agent.AgentStatus status) {
        TypedQuery<Number> q = getSession()
                .createQuery("select count(*) from Agent where ghostedDate = 0 and status = :status", Number.class);
        q.setParameter("status", status);
        return q.getSingleResult().intValue();
    }


    /**
     * Row holder built by the HQL constructor expression in getAgentStatusToCount; the constructor
     * requires both count and status to be non-null.
     */
    static class AgentCount {
        final Number count;
        final Agent.AgentStatus status;

        public AgentCount(Number count, Agent.AgentStatus status) {
            this.count = Objects.requireNonNull(count);
            this.status = Objects.requireNonNull(status);
        }
    }

    /**
     * Groups live agents by status and maps each status to its count; statuses with no agents are
     * absent from the map, not mapped to 0. The nested class is named with its binary name,
     * AgentFactory$AgentCount, which is how the HQL constructor expression finds it.
     */
    public Map<Agent.AgentStatus, Number> getAgentStatusToCount() {
        Map<Agent.AgentStatus, Number> result = new HashMap<>();
        TypedQuery<AgentCount> q = getSession()
                .createQuery(
                        "select "+
                        "  new com.torrotix.ds.subsys.deploy.agent.AgentFactory$AgentCount("+
                        "    count(*), "+
                        "    status) from "+
                        "  Agent where "+
                        "  ghostedDate = 0 group by "+
                        "  status"
                , AgentCount.class);
        for(AgentCount row : q.getResultList()) {
            result.put(row.status, row.count);
        }
        return result;
    }

    static class RelayCount {
        final Number count;
        final Relay.RelayStatus status;

        public RelayCount(Number count, Relay.RelayStatus status) {
            this.count = Objects.requireNonNull(count);
            this.status = Objects.requireNonNull(status);
        }
    }

    /**
     * Same grouping as for agents but over all Relay rows; there is no ghosted filter here.
     */
    public Map<Relay.RelayStatus, Number> getRelayStatusToCount() {
        Map<Relay.RelayStatus, Number> result = new HashMap<>();
        TypedQuery<RelayCount> q = getSession()
                .createQuery(
                        "select "+
                        "  new com.torrotix.ds.subsys.deploy.agent.AgentFactory$RelayCount("+
                        "    count(*), "+
                        "    status) from "+
                        "  Relay group by "+
                        "  status"
                , RelayCount.class);
        for(RelayCount row : q.getResultList()) {
            result.put(row.status, row.count);
        }
        return result;
    }

    /**
     * Both security retrievers are built over the ds_agent table.
     */
    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        return new GhostableDBMappedSecurityResourceRetriever("ds_agent")
                .retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role, String nameFilterString) {
        return new GhostableDBUnmappedSecurityResourceRetriever("ds_agent")
                .retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }

    /**
     * Bulk-deletes the Server2Agent topology rows linking this server to this agent.
     */
    public void removeTopologyRecordForAC2017Agent(ServerId serverId, AgentId agentId) {
        Query q = getSession()
                .createQuery("delete from Server2Agent where fromServerId = :fromServerId " +
                        "      and toAgentId = :toAgentId");
        q.setParameter("fromServerId", serverId);
        q.setParameter("toAgentId", agentId);
        q.executeUpdate();
    }

    /**
     * The member is added to the metadata first and then saved, so it exists both in the metadata
     * collection and in the session.
     */
    public AgentJavaHomeListMember createJavaHomeListMember(AgentMetadata metadata, String name) {
        AgentJavaHomeListMember member = metadata.addJavaHome(name);
        getSession().save(member);
        return member;
    }

    public void updateJavaHomeListMembers(AgentMetadata metadata, JavaHomeListMessage message) {
        updateJavaHomeListMembers(metadata, message.getJavaHomeInfoList());
    }

    /**
     * Makes the agent's stored Java homes match the reported list, keyed by name. Reported names
     * missing locally are created, every reported entry has vendor, version, usable, active and
     * configured copied over, and local entries not reported are removed. A null list, or null
     * members, removes every local entry. Two entries with the same name on either side make
     * Collectors.toMap throw IllegalStateException.
     */
    public void updateJavaHomeListMembers(AgentMetadata metadata, JavaHomeInfoList jhil) {
        Set<AgentJavaHomeListMember> localMembers = metadata.getJavaHomes0();

        String remoteActive = null;
        String remoteConfigured = null;
        List<JavaHomeInfo> remoteMembers = null;

        if (jhil != null) {
            remoteActive = jhil.getActive();
            remoteConfigured = jhil.getConfigured();
            remoteMembers = jhil.getMembers();
        }

        if (remoteMembers == null) {
            remoteMembers = Collections.emptyList();
        }

        Map<String, AgentJavaHomeListMember> local = localMembers.stream().collect(
                Collectors.toMap(AgentJavaHomeListMember::getName, Function.identity()));

        Map<String, JavaHomeInfo> remote = remoteMembers.stream().collect(
                Collectors.toMap(JavaHomeInfo::getName, Function.identity()));

        // Update local members
        for (JavaHomeInfo info : remoteMembers) {
            String name = info.getName();
            AgentJavaHomeListMember member = local.get(name);
            if (member == null) {
                member = createJavaHomeListMember(metadata, name);
            }
            // update member
            member.setVendor(info.getVendor());
            member.setVersion(info.getVersion());
            member.setUsable(info.isUsable());
            // Active and configured flags come from name equality, so if the agent reports active
            // "jdk11" and members "jdk8" and "jdk11", only jdk11 ends up active; a null active
            // name leaves all members inactive.
            member.setActive(name.equals(remoteActive));
            member.setConfigured(name.equals(remoteConfigured));
        }

        // Delete missing members
        localMembers.removeIf(member -> !remote.containsKey(member.getName()));
    }

    /**
     * The count query returns Long, which is unboxed and narrowed to int.
     */
    public int getJavaHomeListMemberCount(AgentMetadata metadata) {
        TypedQuery<Long> q = getSession().createQuery(
                "select count(*) from AgentJavaHomeListMember where metadata = :metadata",
                Long.class);
        q.setParameter("metadata", metadata);
        return (int)(long)q.getSingleResult();
    }

    public List<AgentMaintenanceTask> getMaintenanceTasks(Agent agent) {
        // Newest tasks come first because of the descending createdDate order.
        TypedQuery<AgentMaintenanceTask> q = getSession().createQuery(
                "from AgentMaintenanceTask where agent = :agent order by createdDate desc",
                AgentMaintenanceTask.class);
        q.setParameter("agent", agent);
        return q.getResultList();
    }

    public AgentMaintenanceTask getMaintenanceTask(UUID taskId) {
        return getSession().get(AgentMaintenanceTask.class, taskId);
    }

    public AgentInstallJavaTask getInstallJavaTask(UUID taskId) {
        return getSession().get(AgentInstallJavaTask.class, taskId);
    }

    public AgentInstallJavaTask createInstallJavaTask(Agent agent, AgentCommand command, JavaPackageName packageName) {
        return integrateNewTask(new AgentInstallJavaTask(agent, command, packageName));
    }

    public AgentUninstallJavaTask getUninstallJavaTask(UUID taskId) {
        return getSession().get(AgentUninstallJavaTask.class, taskId);
    }

    public AgentUninstallJavaTask createUninstallJavaTask(Agent agent, AgentCommand command, String marker) {
        return integrateNewTask(new AgentUninstallJavaTask(agent, command, marker));
    }

    public AgentSetJavaHomeTask getSetJavaHomeTask(UUID taskId) {
        return getSession().get(AgentSetJavaHomeTask.class, taskId);
    }

    public AgentSetJavaHomeTask createSetJavaHomeTask(Agent agent, AgentCommand command, String javaHomeName) {
        return integrateNewTask(new AgentSetJavaHomeTask(agent, command, javaHomeName));
    }

    public AgentAddServerPinTask getAddServerPinTask(UUID taskId) {
        return getSession().get(AgentAddServerPinTask.class, taskId);
    }

    public AgentRemoveServerPinTask getRemoveServerPinTask(UUID taskId) {
        return getSession().get(AgentRemoveServerPinTask.class, taskId);
    }

    public AgentAddServerPinTask createAddServerPinTask(Agent agent, AgentCommand command,
            HostName host, String alias, boolean wildcard, X509Certificate certificate) {
        return integrateNewTask(new AgentAddServerPinTask(agent, command,
                host, alias, wildcard, certificate));
    }

    public AgentRemoveServerPinTask createRemoveServerPinTask(Agent agent, AgentCommand command,
            HostName host, SHA256Hash publicKeyFingerprint) {
        return integrateNewTask(new AgentRemoveServerPinTask(agent, command, host, publicKeyFingerprint));
    }

    /**
     * The task is saved and also added to its agent's in-memory maintenance task collection, so
     * the agent loaded in this session sees the new task without a reload.
     */
    private <T extends AgentMaintenanceTask> T integrateNewTask(T task) {
        getSession().save(task);
        task.getAgent().getMaintenanceTasks().add(task);
        return task;
    }

    /**
     * Runs the named query for the server's plugin-list counter and this agent's endpoint. Row
     * index 0 is the server's version and index 1 the agent's. The server row is required, more
     * than two rows is an error, and a missing agent row returns null; the server check runs
     * before the size check.
     */
    public AgentPluginListVersions getPluginListVersions(AgentId agentId) {
        org.hibernate.query.Query<PluginListVersion> q = getSession()
                .createNamedQuery("PluginListVersion-query", PluginListVersion.class);
        // Explicitly cast the UUID to a char when passing to the query
        q.setParameter("counterId", PluginLoader.PLUGIN_VERSION_LIST_COUNTER_ID, UUIDCharType.INSTANCE);

        // Explicitly bind the endpoint id as a string
        q.setParameter("agentEndpointId", agentId.getEndpointId(), StringType.INSTANCE);

        List<PluginListVersion> plvs = q.list();

        boolean agentFound = false;
        boolean serverFound = false;
        for (PluginListVersion plv : plvs) {
            int index = plv.getIndex();
            // index 1 is the agent's list version, index 0 the server's
            if (index == 1) {
                agentFound = true;
            } else if (index == 0) {
                serverFound = true;
            }
        }
        if (!serverFound) {
            // The server's plugin list version is expected to come from seed data
            throw new RuntimeException("BUG: server plugin list version not found; bad seed data?");
        }
        if (plvs.size() > 2) {
            // The query should only return the server and agent rows
            throw new RuntimeException("BUG: more than two plugin list versions");
        }
        if (!agentFound) {
            // The agent is probably new and has no data yet
            return null;
        }
        return new AgentPluginListVersions(plvs);
    }

    public void updateServerUrls(AgentMetadata metadata, List<String> remoteUrls) {
        updateUrls(metadata.getServerUrls0(), remoteUrls);
    }

    public void updateRelayUrls(AgentMetadata metadata, List<String> remoteUrls) {
        updateUrls(metadata.getRelayUrls0(), remoteUrls);
    }

    /**
     * Changes the set in place so it ends up equal to the reported URLs: local {a,b} and remote
     * [b,c] become {a,b,c} after addAll and {b,c} after retainAll. An empty report clears the set.
     */
    private void updateUrls(Set<String> localUrls, List<String> remoteUrls) {
        if (remoteUrls.isEmpty()) {
            localUrls.clear();
        }
        else {
            localUrls.addAll(remoteUrls);
            localUrls.retainAll(remoteUrls);
        }
    }

    /**
     * Syncs stored server pins with the reported ones, keyed by host together with public key
     * fingerprint. New keys create pins, matching keys are updated from the report, and local pins
     * whose key was not reported are removed. Duplicate keys on either side make Collectors.toMap
     * throw IllegalStateException.
     */
    public void updateAgentServerPins(AgentMetadata metadata, List<PinInfo> remotePins) {
        Set<AgentServerPin> localPins = metadata.getServerPins0();

        Map<PinKey, AgentServerPin> localPinMap = localPins.stream().collect(
                Collectors.toMap(PinKey::new, Function.identity()));

        Map<PinKey, PinInfo> remotePinMap = remotePins.stream().collect(
                Collectors.toMap(PinKey::new, Function.identity()));

        // Update the state of the pins from the agent.
        remotePinMap.forEach((key, remotePin) -> {
            AgentServerPin localPin = localPinMap.get(key);
            if (localPin == null) {
                localPin = createAgentServerPin(metadata, remotePin);
            }
            else {
                localPin.updateFromPinInfo(remotePin);
            }
        });

        // Delete local pins that the agent no longer reports.
        localPinMap.keySet().removeAll(remotePinMap.keySet());
        localPins.removeAll(localPinMap.values());
    }

    /**
     * Adds the new pin to the metadata's pin set and throws IllegalArgumentException if the set
     * already holds an equal pin, naming the agent, host and fingerprint.
     */
    protected AgentServerPin createAgentServerPin(AgentMetadata metadata, PinInfo remotePin) {
        AgentServerPin localPin = new AgentServerPin(metadata, remotePin);
        if (!metadata.getServerPins0().add(localPin)) {
            throw new IllegalArgumentException(
                    String.format("duplicate server pin list member: agent=%s host=[%s] pubkeyfp=[%s]",
                            metadata.getAgent().getId(), localPin.getHost(),
                            localPin.getPublicKeyFingerprint()));
        }
        return localPin;
    }

    /**
     * Map key made from a pin's host and public key fingerprint, so stored pins and reported
     * PinInfo records with the same pair are matched.
     */
    static final class PinKey {
        private final HostName host;
        private final SHA256Hash publicKeyFingerprint;
        /**
         * Lazily cached hash code; 0 means not yet computed.
         */
        private int hash;

        PinKey(PinInfo info) {
            this(info.getHost(), info.getPublicKeyFingerprint());
        }

        PinKey(AgentServerPin pin) {
            this(pin.getHost(), pin.getPublicKeyFingerprint());
        }

        private PinKey(HostName host, SHA256Hash publicKeyFingerprint) {
            this.host = Objects.requireNonNull(host);
            this.publicKeyFingerprint = Objects.requireNonNull(publicKeyFingerprint);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;

            if (obj instanceof PinKey) {
                PinKey rhs = (PinKey) obj;
                return host.equals(rhs.host) && publicKeyFingerprint.equals(rhs.publicKeyFingerprint);
            }

            return false;
        }

        @Override
        public int hashCode() {
            // The hash starts at 13 and folds in host and fingerprint with multiplier 31; if the
            // result were 0 it would be recomputed on each call, which gives the same value.
            int h = hash;

            if (h == 0) {
                h = 13;
                h = 31 * h + host.hashCode();
                h = 31 * h + publicKeyFingerprint.hashCode();
                hash = h;
            }

            return h;
        }

        @Override
        public String toString() {
            return String.format("PinKey{host=[%s] pubkeyfp=[%s]}",
                    host, publicKeyFingerprint);
        }
    }

    /**
     * Answers whether pinning this fingerprint for this host stays within the agent's limits:
     * first the number of distinct pinned hosts, then the number of fingerprints pinned for the
     * host. Pins already present count as allowed.
     */
    public boolean isPinSlotFree(Agent agent, HostName host, SHA256Hash publicKeyFingerprint) {
        Objects.requireNonNull(agent);
        Objects.requireNonNull(host);
        Objects.requireNonNull(publicKeyFingerprint);

        // Check the number of permitted unique hosts first.
        AgentMetadata metadata = agent.getMetadata();

        TypedQuery<HostName> hostQ = getSession().createQuery(
                "select distinct" +
                "   p.host from" +
                "   AgentServerPin p where" +
                "   p.metadata = :metadata",
                HostName.class);
        hostQ.setParameter("metadata", metadata);

        Set<HostName> hosts = new HashSet<>(hostQ.getResultList());
        // add returns false for a host already pinned, so the host limit applies only to a new
        // host: with limit 2 and hosts {h1,h2}, asking for h3 gives size 3 and returns false.
        if (hosts.add(host) && hosts.size() > metadata.getServerPinHostLimit()) {
            return false;
        }

        // We have a free host slot. Now check whether we have a free pin slot for our host.
        TypedQuery<SHA256Hash> pinPerHostQ = getSession().createQuery(
                "select" +
                "   p.publicKeyFingerprint from" +
                "   AgentServerPin p where" +
                "   p.metadata = :metadata" +
                "   and p.host = :host",
                SHA256Hash.class);
        pinPerHostQ.setParameter("metadata", metadata);
        pinPerHostQ.setParameter("host", host);

        Set<SHA256Hash> pins = new HashSet<>(pinPerHostQ.getResultList());
        // A fingerprint already pinned for the host returns true; otherwise it fits if the count
        // after adding stays within the per-host limit, so limit 2 with {p1} accepts p2 and limit
        // 2 with {p1,p2} rejects p3.
        return !pins.add(publicKeyFingerprint) ||
               pins.size() <= metadata.getServerPinPerHostLimit();
    }


    /**
     * Checks the current user's id against the security configuration for holding all permissions;
     * anyone else gets AirSecurityException.
     */
    private void assertAllPermissions() {
        boolean isAdmin = SecurityConfiguration.getInstance().isUserWithAllPermissions(UserLookup
                .getUser().getId());
		if (!isAdmin) {
            throw new AirSecurityException(
                    "Running full resource sync requires an Admin role.");
        }
	}

}

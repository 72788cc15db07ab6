/*
 * Data access for Relay entities through the current Hibernate session: lookups by UUID, endpoint
 * id, RelayId and name, plain and filtered listing, creation together with a security resource,
 * deletion, and bulk status changes. Lookups whose results may then be written take a row lock,
 * except when the system property database.type is derby. Some lookups assert read permission on
 * the result, and deletion asserts the Delete action. The class also supplies security resource
 * mappings for the ds_agent_relay table through the mapped and unmapped retrievers.
 */
package com.torrotix.ds.subsys.deploy.relay;

import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.web.rest.security.DBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.DBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.query.Query;

/**
 * Relay factory
 */
public class RelayFactory extends DatabaseFactory implements SecurableFactory {
    /**
     * The logger
     */
    private static final Logger log = Logger.getLogger(RelayFactory.class);

    /**
     * Constructor
     * 
     * @param secFactory  the security resource factory
     * @param teamFactory  the team factory
     */
    public RelayFactory(SecurityResourceFactory secFactory, TeamFactory teamFactory) {
        super(secFactory, teamFactory);
    }

    /**
     * @param id  the relay id
     * @return  the relay
     */
    public Relay getRelay(UUID id) {
        Relay relay;

        try {
            // An IllegalArgumentException from getEntityForId is turned into a null result, so
            // callers must check for null instead of catching.
            relay = getEntityForId(Relay.class, id, "relay");
        }
        catch (IllegalArgumentException e) {
            if (log.isDebugEnabled()) {
                log.error("Could not find relay " + id.toString(), e);
            }
            relay = null;
        }

        return relay;
    }

    /**
     * Same as getRelay(UUID) except in non-Derby DBs this will apply a SELECT FOR UPDATE lock to the relay.
     *
     * @param id The ID of the relay
     * @return The relay
     */
    public Relay getRelayForUpdate(UUID id) {
        // On Derby this is a plain read. Elsewhere the row stays locked until the transaction
        // ends, which is what RelayControlManager's polling loop relies on between commits.
        if (isDerbyDatabase()) {
            return getRelay(id);
        }
        else {
            return getEntityForIdWithLock(Relay.class, id, "relay");
        }
    }

    /**
     * @param endpointId  the relay id
     * @return  the relay
     */
    public Relay getRelay(String endpointId) {
        Query<Relay> q = getSession().createQuery("from Relay r where r.endpointId = :endpointId",
                Relay.class);
        q.setParameter("endpointId", endpointId);
        // LockOptions.UPGRADE takes a pessimistic write lock on the matching row, except on Derby.
        if (!isDerbyDatabase()) {
            q.setLockOptions(LockOptions.UPGRADE);
        }
        // uniqueResult returns null when no relay has this endpoint id and throws if more than one
        // does.
        Relay relay = q.uniqueResult();
        if (relay != null) {
            // Read permission is asserted only when a relay was found, so a missing relay yields
            // null rather than an error.
            relay.assertRead();
        }

        return relay;
    }

    /**
     * @return  the relay with the endpoint id of the given relay id, or null
     */
    public Relay getRelayForRelayId(RelayId relayId) {
        Query<Relay> q = getSession().createQuery("from Relay r where r.endpointId = :endpointId",
                Relay.class);
        q.setParameter("endpointId", relayId.getEndpointId());

        return q.uniqueResult();
    }

    /**
     * @param name  the name to search for
     * @return  the relay
     */
    public Relay getRelayForName(String name) {
        return (Relay) getUnghostedEntityForName(Relay.class, name);
    }

    /**
     * @return  the relays
     */
    @SuppressWarnings("unchecked")
    public List<Relay> getRelayList() {
        Criteria criteria = generateCriteria(Relay.class);
        return criteria.list();
    }

    /**
     * If there's a query param in the request or uri, try to get the list of relays using it
     * 
     * @param request  an HTTP request
     * @param uriInfo  additional parameters
     * @return  the relays matching the filter
     */
    public DeployTableFilter<Relay> getRelayList(HttpServletRequest request, UriInfo uriInfo) {

        return new DeployTableFilter<Relay>(uriInfo, request, Relay.class);
    }

    /**
     * Creates an relay
     * 
     * @param endpointId  the id of the relay
     * @param name  the name of the relay
     * @param version  the version of the relay
     * @param status  the status of the relay
     * @param hostname  the hostname of the relay
     * @param relayHostname  the relay hostname of the relay
     * @param jmsPort the JMS port for the relay
     * 
     * @return the new relay
     */
    public Relay createRelay(String endpointId, String name, String version,
            Relay.RelayStatus status, String hostname, String relayHostname, int jmsPort) {

        // The security resource is created first, without teams and under the relay's name,
        // because the Relay constructor must receive it.
        SecurityResource secResource = createResourceForSecuredWithoutTeams(Relay.class, name);

        Relay relay = new Relay(secResource, endpointId, name, version, status, hostname, relayHostname, jmsPort);
        // Saving the relay also saves its new test result row through the cascade.
        getSession().save(relay);

        return relay;
    }

    /**
     * Create a incomplete relay that is waiting to get the proper data
     *
     * @param endpointId  the id of the relay
     */
    public Relay createUnknownRelay(String endpointId) {
        // Placeholder values: the name is the endpoint id, version "0", OFFLINE status, "unknown"
        // for both hostnames and port 0.
        String name = endpointId;
        String version = "0";
        Relay.RelayStatus status = Relay.RelayStatus.OFFLINE;
        String hostname = "unknown";
        String relayHostname = "unknown";
        int jmsPort = 0;

        return createRelay(endpointId, name, version, status, hostname, relayHostname, jmsPort);
    }

    /**
     * Delete an relay
     * 
     * @param id  the ID of the relay in the database
     */
    public void deleteRelay(UUID id) {
        // An id that matches no relay is silently ignored.
        Relay relay = getRelay(id);
        if (relay != null) {
            deleteRelay(relay);
        }
    }

    /**
     * Delete an relay
     * 
     * @param relay  the relay
     */
    public void deleteRelay(Relay relay) {
        // The permission is checked before anything is removed. The security resource is captured
        // first because it is deleted after the relay.
        relay.assertAction("Delete");

        SecurityResource secRes = relay.getSecurityResource();

        Session session = getSession();
        // Deleting the relay also deletes its test result row through the cascade. Its security
        // resource is deleted next.
        session.delete(relay);
        getSecurityResourceFactory().deleteResource(secRes);
    }

    /**
     * Determine if an relay with a given name exists
     * 
     * @param name  the name of the relay
     * @return  true if relay exists already
     */
    public boolean relayNameExists(String name) {
        return entityExistsWithName(Relay.class, name);
    }

    /**
     * Determine if an relay with a given id exists
     * 
     * @param endpointId  the endpoint id of the relay
     * @return  true if relay exists already
     */
    public boolean relayEndpointIdExists(String endpointId) {
        return entityExistsWithEndpointId(Relay.class, endpointId);
    }

    /**
     * Determine if a relay with a given id exists
     * 
     * @param id  the id of an relay
     */
    boolean relayExists(UUID id) {
        Relay relay = getRelay(id);
        return (relay != null);
    }

    private boolean isDerbyDatabase() {
        // Read on every call and compared without regard to case, so "Derby" also counts. If the
        // property is unset, the result is false and locking is used.
        String dbType = System.getProperty("database.type");
        return "derby".equalsIgnoreCase(dbType);
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        DBMappedSecurityResourceRetriever retriever =
            new DBMappedSecurityResourceRetriever("ds_agent_relay");

        return retriever.retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team,
                                                               ResourceRoleParam role,
                                                               String nameFilterString) {

        DBUnmappedSecurityResourceRetriever retriever =
            new DBUnmappedSecurityResourceRetriever("ds_agent_relay");

        return retriever.retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }

    /**
     * Removes the row that connects an AC 2017 relay to an AC server.
     */
    public void removeTopologyRecordForAC2017Relay(ServerId thisRelayServer, RelayId relayId) {
        // HQL bulk delete executed directly in the database. It does not change Server2Relay
        // objects already loaded in the session.
        Query<?> q = getSession().createQuery(
                "delete from Server2Relay where " +
                "fromServerId = :fromServerId " +
                "and toRelayId = :toRelayId");
        q.setParameter("fromServerId", thisRelayServer);
        q.setParameter("toRelayId", relayId);
        q.executeUpdate();
    }

    /**
     * Marks all online relays as offline.
     */
    public void markAllRelaysOffline() {
        // Bulk update that changes only ONLINE rows and ignores the returned row count. Relay
        // objects already loaded in the session keep their old status in memory.
        Query<?> query = getSession().createQuery("update Relay set status = :offline where status = :online");
        query.setParameter("offline", Relay.RelayStatus.OFFLINE);
        query.setParameter("online", Relay.RelayStatus.ONLINE);
        query.executeUpdate();
    }
}

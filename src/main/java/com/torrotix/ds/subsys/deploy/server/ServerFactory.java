/*
 * Stores and queries server records, server-to-server connections, topology links and frontend
 * server records through the current Hibernate session. Most deletes are soft: a row counts as
 * live while its ghostedDate is 0 and is hidden once it holds a timestamp, so every live lookup
 * filters on ghostedDate 0. ServerConnection and Server2Server rows, by contrast, are removed with
 * bulk HQL deletes. The frontend update methods return true only when exactly one row changed, and
 * two of them also reset ghostedDate to 0, which revives a soft-deleted frontend.
 */
package com.torrotix.ds.subsys.deploy.server;

import com.torrotix.air.agent_topology.domain.Server2Server;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.query.Query;

public class ServerFactory extends DatabaseFactory implements SecurableFactory {
    private final static Logger log = Logger.getLogger(ServerFactory.class);

    public ServerFactory(final SecurityResourceFactory securityResourceFactory,
        final TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * Builds the Server and saves it in the current session, so the row is written when that
     * session flushes; the managed instance is returned for further changes.
     */
    public Server createServer(ServerId serverId, URI webAddress) {
        Server server = new Server(serverId, webAddress);
        getSession().save(server);
        return server;
    }

    public Server getServerForServerId(ServerId serverId) {
        // Only live rows match, so a ghosted server with the same id is ignored; uniqueResult
        // gives null when none match and throws if more than one live row matches.
        Query<Server> q = getSession()
            .createQuery("from Server where serverId=:serverId and ghostedDate = :ghostedDate", Server.class);
        q.setParameter("serverId", serverId);
        q.setParameter("ghostedDate", 0L);
        return q.uniqueResult();
    }

    public List<Server> getServers() {
        // Returns every live server in no particular order, since the query has no order by.
        Query<Server> q = getSession().createQuery("from Server where ghostedDate = :ghostedDate", Server.class);
        q.setParameter("ghostedDate", 0L);
        return q.list();
    }
    
    public void deleteServer(Server server) {
        // Soft delete that only changes the entity in memory; the timestamp reaches the database
        // through Hibernate dirty checking, so the server must be managed by the current session.
        server.setGhostedDate(System.currentTimeMillis());
    }

    /**
     * Unlike servers, connections carry no ghosted filter, so every stored connection is returned.
     */
    public List<ServerConnection> getServerConnections() {
        Query<ServerConnection> q = getSession().createQuery("from ServerConnection", ServerConnection.class);
        return q.list();
    }

    public void removeConnectionsForOwner(ServerId id) {
        // Bulk HQL delete: it runs straight against the database and does not update
        // ServerConnection objects already loaded in the session.
        Query<?> q = getSession().createQuery("delete ServerConnection where owner = :own");
        q.setParameter("own", id);
        q.executeUpdate();
    }

    public boolean hasServerConnection(ServerId ownerId, ServerId fromId, ServerId toId) {
        Query<?> q = getSession().createQuery("from ServerConnection where owner = :ownerId and fromId = :fromId and toId = :toId");
        q.setParameter("fromId", fromId);
        q.setParameter("toId", toId);
        q.setParameter("ownerId", ownerId);
        // Limiting to one row keeps uniqueResult from throwing when duplicate connections exist,
        // so duplicates still yield true.
        q.setMaxResults(1);
        
        return q.uniqueResult() != null;
    }

    /**
     * No duplicate check is done here; callers that need one can test hasServerConnection first.
     */
    public ServerConnection createServerConnection(ServerId ownerId, ServerId fromId, ServerId toId) {
        ServerConnection result = new ServerConnection(ownerId, fromId, toId);
        getSession().save(result);
        return result;
    }

    /**
     * Removes every row matching all three ids, so duplicates go together; a missing connection is
     * not an error.
     */
    public void deleteServerConnection(ServerId ownerId, ServerId fromId, ServerId toId) {
        Query<?> q = getSession().createQuery("delete ServerConnection where owner = :ownerId and fromId = :fromId and toId = :toId");
        q.setParameter("fromId", fromId);
        q.setParameter("toId", toId);
        q.setParameter("ownerId", ownerId);
        q.executeUpdate();
    }

    public void updateServerModifiedDate(ServerId serverId, long modifiedDate) {
        // Only the live row is touched, so a ghosted server keeps its old modifiedDate; an unknown
        // id updates nothing and raises no error.
        Query<?> q = getSession().createQuery("update Server set modifiedDate = :modifiedDate where serverId = :serverId and ghostedDate = :ghostedDate");
        q.setParameter("modifiedDate", modifiedDate);
        q.setParameter("ghostedDate", 0L);
        q.setParameter("serverId", serverId);
        q.executeUpdate();
    }

    public void updateServerLastConnectionDate(ServerId serverId, long connectionDate) {
        // Same live-row filter as updateServerModifiedDate, applied to the last connection time.
        Query<?> q = getSession().createQuery("update Server set last_connection_date = :last_connection_date where serverId = :serverId and ghostedDate = :ghostedDate");
        q.setParameter("last_connection_date", connectionDate);
        q.setParameter("ghostedDate", 0L);
        q.setParameter("serverId", serverId);
        q.executeUpdate();
    }

    public void createTopologyServer2ServerRecord(ServerId fromId, ServerId toId) {
        // The isDebugEnabled guard skips building the formatted string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug(String.format("Adding server2server record: %s->%s", fromId, toId));
        }
        getSession().save(new Server2Server(fromId, toId));
    }

    public void deleteTopologyServer2ServerRecords(ServerId fromId, ServerId toId) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Removing server2server records: %s->%s", fromId, toId));
        }
        // The link is directional: only rows from fromId to toId go, and the reverse pair is left
        // in place.
        Query<?> q = getSession().createQuery("delete from Server2Server where "
                + "  fromServerId = :fromServerId " 
                + "  and toServerId = :toServerId");
        q.setParameter("fromServerId", fromId);
        q.setParameter("toServerId", toId);
        q.executeUpdate();
    }

    public FrontendServer createFrontendServer(UUID id, ServerId serverId, String hostname, String ipAddress, int port) {
        FrontendServer server = new FrontendServer(id, serverId, hostname, ipAddress, port);

        // Saved without checking for an existing frontend with the same serverId;
        // updateFrontendServer is the path that rewrites an existing one.
        getSession().save(server);

        return server;
    }

    public boolean hasFrontendServer(ServerId serverId) {
        // Writes the ghosted filter as a literal 0, matching the parameter form used elsewhere.
        Query<?> q1 = getSession().createQuery("from FrontendServer where serverId = :serverId and ghostedDate = 0");
        q1.setParameter("serverId", serverId);
        q1.setMaxResults(1);
        
        return q1.uniqueResult() != null;
    }

    public boolean updateFrontendServerActiveDate(ServerId serverId) {
        // Applies to the row whether ghosted or not, so a soft-deleted frontend comes back to
        // life; zero rows or duplicate rows both give false.
        Query<?> q = getSession().createQuery("update FrontendServer set ghostedDate = 0, activeDate = :activeDate where serverId = :serverId");
        q.setParameter("serverId", serverId);
        q.setParameter("activeDate", System.currentTimeMillis());
        return q.executeUpdate() == 1;
    }

    public boolean updateFrontendServer(ServerId serverId, String hostname, String ipAddress, int port) {
        // Rewrites the address fields, stamps the active time and revives a ghosted row in one
        // statement; for example, a serverId held by two rows updates both but returns false
        // because the count is 2.
        Query<?> q = getSession().createQuery("update FrontendServer set hostname = :hostname, ipAddress = :ipAddress, port = :port, activeDate = :activeDate, ghostedDate = 0 where serverId = :serverId");
        q.setParameter("serverId", serverId);
        q.setParameter("activeDate", System.currentTimeMillis());
        q.setParameter("hostname", hostname);
        q.setParameter("ipAddress", ipAddress);
        q.setParameter("port", port);
        return q.executeUpdate() == 1;
    }

    public FrontendServer getFrontendServerForServerId(ServerId serverId) {
        Query<FrontendServer> q = getSession().createQuery("from FrontendServer where serverId = :serverId and ghostedDate = 0", FrontendServer.class);
        q.setParameter("serverId", serverId);
        return q.uniqueResult();
    }

    public List<FrontendServer> getFrontendServers() {
        // The permission check runs before any query, so a caller lacking it never reaches the
        // database.
        SecuritySchemaHelper.getInstance().assertAction("View Network Settings");
        Query<FrontendServer> q = getSession().createQuery("from FrontendServer where ghostedDate = 0", FrontendServer.class);
        return q.list();
    }

    public boolean deleteFrontendServer(ServerId serverId) {
        SecuritySchemaHelper.getInstance().assertAction("Edit Network Settings");
        // Soft delete that also resets connectedDate to 0, so a later connectFrontendServer must
        // set it again.
        Query<?> q = getSession().createQuery("update FrontendServer set ghostedDate = :ghostedDate, connectedDate = 0 where serverId = :serverId");
        q.setParameter("ghostedDate", System.currentTimeMillis());
        q.setParameter("serverId", serverId);
        return q.executeUpdate() == 1;
    }

    public boolean connectFrontendServer(ServerId serverId) {
        // Connecting both revives a ghosted row and records the connection time.
        Query<?> q = getSession().createQuery("update FrontendServer set ghostedDate = 0, connectedDate = :connectedDate where serverId = :serverId");
        q.setParameter("connectedDate", System.currentTimeMillis());
        q.setParameter("serverId", serverId);
        return q.executeUpdate() == 1;
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        // Both security methods hand the work to ghost-aware retrievers bound to the ds_server
        // table, so soft-deleted servers are presumably left out of team mappings.
        return new GhostableDBMappedSecurityResourceRetriever("ds_server")
                .retrieveMappedSecurityResources(teamParam);
    }
    
    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role,
            String nameFilterString) {
        return new GhostableDBUnmappedSecurityResourceRetriever("ds_server")
                .retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }

    public boolean isValidServerId(String serverIdString) {
        // The string format is checked first, so a malformed id is rejected without building a
        // ServerId or running any query.
        if (!ServerId.isServerId(serverIdString)) {
            return false;
        }

        ServerId serverId = new ServerId(serverIdString);
        Query<?> frontendQuery = getSession().createQuery("from FrontendServer where serverId = :serverId and ghostedDate = 0");
        frontendQuery.setParameter("serverId", serverId);
        frontendQuery.setMaxResults(1);
        // A live frontend match returns early; for example, an id held only by a live backend
        // Server misses here and is then found by the second query.
        if (frontendQuery.uniqueResult() != null) {
            return true;
        }

        Query<?> backendQuery = getSession().createQuery("from Server where serverId = :serverId and ghostedDate = 0");
        backendQuery.setParameter("serverId", serverId);
        backendQuery.setMaxResults(1);
        // Ghosted servers of either kind make the id invalid, and setMaxResults(1) keeps
        // duplicates from throwing.
        return backendQuery.uniqueResult() != null;
    }
}

/*
 * Reconciles the stored online/offline status of agents and relays with the connection topology
 * held in the top_server2* tables. It also clears this server's own topology rows. A sync pass
 * runs four steps in one caller-supplied transaction: unreachable agents go OFFLINE, reachable
 * OFFLINE agents come back, and then the same two steps run for relays. An endpoint counts as
 * reachable if a server2agent or server2relay row from the local server lists it, or if such a row
 * exists for any server that a local server2server row points to. On MySQL, and always for
 * reconnecting agents, each step reads id and version first and then updates row by row with a
 * version check, while other databases use one bulk native update per step.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DBOperation.TxContext;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.RetryTransactionException;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.relay.Relay;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Tuple;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.hibernate.type.UUIDCharType;

/**
 * The only state is the local server id and the database path choice, both fixed at construction,
 * so one instance can serve many transactions.
 */
public class WebAgentTopologySynchronizer {
    private static final Logger log = Logger.getLogger(WebAgentTopologySynchronizer.class);

    // Set to true to force the sync code to use the non-MySQL version of the code, false to use database detection.
    static final String FORCE_NOT_MYSQL_KEY =
        "com.torrotix.ds.subsys.deploy.agent.comm.WebAgentTopologySynchronizer.forceNotMySQL";

    /**
     * Identity whose outgoing topology rows decide reachability in every query; never null. Native
     * queries bind its getId() value, while the HQL deletes in removeRecords bind the ServerId
     * object itself.
     */
    private final ServerId localId;

    // Whether to use the MySQL-specific select-then-update path instead of bulk native updates.
    private final boolean mysql;

    /**
     * The property is read fresh on each call, trimmed and parsed with Boolean.parseBoolean, so
     * only a case-insensitive "true" forces the generic path. For example " TRUE " trims to
     * "TRUE", parses to true, and the method returns false. Any other value, or no property at
     * all, defers to dbUtil.isUsingMySQL().
     */
    static boolean isMySQL(DatabaseUtil dbUtil) {
        if (Boolean.parseBoolean(
            System.getProperty(FORCE_NOT_MYSQL_KEY, "false").trim()
        )) {
            return false;
        }

        return dbUtil.isUsingMySQL();
    }

    /**
     * Detects the database once, here, so setting the force property later does not change
     * instances that already exist.
     */
    public WebAgentTopologySynchronizer(ServerId localId) {
        this(localId, isMySQL(new DatabaseUtil()));
    }

    /**
     * Lets the caller pick the path directly instead of detecting it. The null check comes after
     * the assignment but still throws before the constructor returns, so no instance with a null
     * id is ever produced.
     */
    WebAgentTopologySynchronizer(ServerId localId, boolean mysql) {
        this.localId = localId;
        Objects.requireNonNull(localId);
        this.mysql = mysql;
    }

    /**
     * Manual flush mode keeps Hibernate from auto-flushing pending entity changes before each
     * query, and the single flush at the end writes them after all four steps. Within each kind,
     * the disconnect step runs before the connect step. A row that the first step sets OFFLINE is
     * by definition unreachable, so the second step never picks it up. A RetryTransactionException
     * from any step leaves the later steps unrun, and the session is left in manual flush mode on
     * return.
     */
    public void synchronizeAgentAndRelayStatuses(TxContext tx) {
        Session session = tx.getSession();
        session.setHibernateFlushMode(FlushMode.MANUAL);
        synchronizeDisconnectedAgents(tx);
        synchronizeConnectedAgents(tx);
        synchronizeDisconnectedRelays(tx);
        synchronizeConnectedRelays(tx);
        session.flush();
    }

    /**
     * Stamps every ONLINE relay with the same millisecond value in one HQL bulk update. It is not
     * limited to relays reachable from the local server. Because the query lacks the versioned
     * keyword, the relays' version column is not incremented, so it never causes the stale checks
     * elsewhere in this class to fail.
     */
    public void updateRelayLastContactTimes(TxContext tx) {
        long now = System.currentTimeMillis();

        if (log.isDebugEnabled()) {
            log.debug("Updating relay last contact times: time=" + now);
        }

        Query<?> update = tx.getSession().createQuery(
                "update "
                + "  Relay "
                + "set "
                + "  lastContact = :now "
                + "where "
                + "  status = :status");
        update.setParameter("now", now);
        update.setParameter("status", Relay.RelayStatus.ONLINE);
        int updateCount = update.executeUpdate();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Updated relay last contact times: time=%d count=%d",
            now, updateCount));
        }
    }

    /**
     * Deletes all three kinds of outgoing topology rows owned by the local server and sums the
     * three delete counts for the debug log. Once the server2server rows are gone, a later sync
     * pass by this server finds no reachable agents or relays at all.
     */
    public void removeRecords(TxContext tx) {
        if (log.isDebugEnabled()) {
            log.debug("Deleting topology records for local server: id=" + localId);
        }

        Session session = tx.getSession();
        // Manual flush mode holds back any pending entity changes until the explicit flush after
        // the three deletes.
        session.setHibernateFlushMode(FlushMode.MANUAL);

        int updateCount = 0;
        Query<?> q = session.createQuery(
            "delete from Server2Server where fromServerId = :fromServerId");
        q.setParameter("fromServerId", localId);
        updateCount += q.executeUpdate();

        q = session.createQuery(
            "delete from Server2Agent where fromServerId = :fromServerId");
        q.setParameter("fromServerId", localId);
        updateCount += q.executeUpdate();

        q = session.createQuery(
            "delete from Server2Relay where fromServerId = :fromServerId");
        q.setParameter("fromServerId", localId);
        updateCount += q.executeUpdate();

        session.flush();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Deleted topology records for local server: id=%s count=%d",
                localId, updateCount));
        }
    }

    /**
     * The generic path is one native update, so it bumps version itself, because native SQL
     * bypasses Hibernate's versioning. Example: the local server S1 has a server2agent row for E1
     * and a server2server row for S2, and S2 has a server2agent row for E2. A non-OFFLINE,
     * non-ghosted agent with endpoint E3 becomes OFFLINE, while agents on E1 and E2 keep their
     * status.
     */
    private void synchronizeDisconnectedAgents(TxContext tx) {
        // TODO : Check if this can be batched.
        // TODO : If I recall correctly, the version increments prevent this.

        if (mysql) {
            synchronizeDisconnectedAgentsMySQL(tx);
            return;
        }

        NativeQuery<?> update = tx.getSession().createNativeQuery(
                "update "
                + "  {h-schema}ds_agent "
                + "set "
                + "  last_status = 'OFFLINE', "
                + "  version = version + 1 "
                + "where "
                + "  last_status != 'OFFLINE' "
                + "  and ghosted_date = 0 " // TODO : Is this necessary?
                + "  and endpoint_id is not null " // TODO : Is the endpoint_id is not null necessary?
                + "  and endpoint_id not in ( "
                + "    select "
                + "      s2a.to_agent_id "
                + "    from "
                + "      {h-schema}top_server2agent s2a "
                + "    where "
                + "      s2a.from_server_id = :fromServerId "
                + "    union all select "
                + "      s2a.to_agent_id "
                + "    from "
                + "      {h-schema}top_server2server s2s "
                + "      inner join {h-schema}top_server2agent s2a on s2s.to_server_id = s2a.from_server_id "
                + "    where "
                + "      s2s.from_server_id = :fromServerId "
                + "  )");
        // Declares that the native query touches the Agent table, so Hibernate limits its cache
        // and auto-flush handling to that entity's query space instead of treating every table as
        // affected.
        update.addSynchronizedEntityClass(Agent.class);
        update.setParameter("fromServerId", localId.getId());
        update.executeUpdate();
    }

    /**
     * Selects id and version, then updates row by row. The versioned HQL update increments
     * version, and the version condition makes the update match nothing if another transaction
     * changed the row after the select. A zero count throws RetryTransactionException and stops
     * the loop, even if earlier rows were already updated in this transaction. The query is built
     * once and its parameters are rebound on each pass.
     */
    private void synchronizeDisconnectedAgentsMySQL(TxContext tx) {
        List<VersionInfo> ids = getVersionInfoForSynchronizeDisconnectedAgentsMySQL(tx);

        if (!ids.isEmpty()) {
            Query<?> update = tx.getSession().createQuery(
                "update "
                + "  versioned Agent "
                + "set "
                + "  status = :status "
                + "where "
                + "  id = :id " // TODO : Is this condition necessary?
                + "  and version = :version");

            for (VersionInfo info : ids) {
                update.setParameter("id", info.id);
                update.setParameter("status", Agent.AgentStatus.OFFLINE);
                update.setParameter("version", info.version);
                int updateCount = update.executeUpdate();

                if (updateCount == 0) {
                    throw new RetryTransactionException("stale agent: id=" + info.id);
                }
            }
        }
    }

    /**
     * Anti-join: each agent is left-joined to the reachable endpoint set, and only rows where the
     * join found nothing (t0.to_agent_id is null) are kept. This is the same set that the generic
     * path's NOT IN selects. Quoted aliases keep their exact case so that Tuple.get can find them.
     */
    private List<VersionInfo> getVersionInfoForSynchronizeDisconnectedAgentsMySQL(TxContext tx) {
        @SuppressWarnings("unchecked")
        NativeQuery<Tuple> select = tx.getSession().createNativeQuery(
            "select distinct "
            + "    a.id as \"id\", "
            + "    a.version as \"version\" "
            + "from "
            + "    {h-schema}ds_agent a "
            + "    left outer join ( "
            + "        select "
            + "             s2a.to_agent_id "
            + "        from "
            + "             {h-schema}top_server2agent s2a "
            + "        where "
            + "             s2a.from_server_id = :fromServerId "
            + "        union all "
            + "        select "
            + "             s2a.to_agent_id "
            + "        from "
            + "             {h-schema}top_server2server s2s "
            + "             inner join {h-schema}top_server2agent s2a on s2s.to_server_id = s2a.from_server_id "
            + "        where "
            + "             s2s.from_server_id = :fromServerId "
            + "    ) t0 on t0.to_agent_id = a.endpoint_id "
            + "where "
            + "    a.last_status != 'OFFLINE' "
            + "    and a.ghosted_date = 0 " // TODO : Is this necessary?
            + "    and a.endpoint_id is not null " // TODO : Is this necessary?
            + "    and t0.to_agent_id is null", Tuple.class);
        select.addSynchronizedEntityClass(Agent.class);

        // Types the scalars so the id column is read through UUIDCharType and the version through
        // LongType. This matches what VersionInfo's tuple getters ask for.
        select.addScalar("id", UUIDCharType.INSTANCE);
        select.addScalar("version", LongType.INSTANCE);
        select.setParameter("fromServerId", localId.getId());

        // Hibernate's stream holds an open result cursor, so try-with-resources closes it.
        // Collecting to a list finishes reading before the same session starts issuing updates.
        try (Stream<Tuple> stream = select.stream()) {
            List<VersionInfo> result = stream
                .map(VersionInfo::fromTupleWithoutAgentVersion)
                .collect(Collectors.toList());
            return result;
        }
    }

    /**
     * Snapshot of one row read by a select: its id, and the version that the later update must
     * still see. agentVersion is filled only by the agent-reconnect queries and is null for relays
     * and for disconnecting agents.
     */
    private static class VersionInfo {
        final UUID id;
        final long version;
        final String agentVersion;

        /**
         * The alias names here must match the quoted aliases in the agent-reconnect selects,
         * including the "agentVersion" case.
         */
        static VersionInfo fromTupleWithAgentVersion(Tuple tuple) {
            return new VersionInfo(
                tuple.get("id", UUID.class),
                tuple.get("version", Long.class),
                tuple.get("agentVersion", String.class)
            );
        }

        /**
         * Used by queries that select no agent_version column; passes null in its place.
         */
        static VersionInfo fromTupleWithoutAgentVersion(Tuple tuple) {
            return new VersionInfo(
                tuple.get("id", UUID.class),
                tuple.get("version", Long.class),
                null
            );
        }

        /**
         * The id is checked after assignment, but the exception still comes before any caller
         * receives the object.
         */
        VersionInfo(UUID id, long version, String agentVersion) {
            this.id = id;
            Objects.requireNonNull(id);
            this.version = version;
            this.agentVersion = agentVersion;
        }
    }

    /**
     * Both database kinds use select-then-update here. The new status is computed per row in Java
     * from that agent's agent_version through Agent.computeStatus, so it cannot be a single fixed
     * value in one bulk statement. Stale rows throw RetryTransactionException exactly as in the
     * MySQL disconnect path.
     */
    private void synchronizeConnectedAgents(TxContext tx) {
        // TODO : Check if this can be batched.

        List<VersionInfo> ids;

        if (mysql) {
            ids = getVersionInfoForSynchronizeConnectedAgentsMySQL(tx);
        } else {
            ids = getVersionInfoForSynchronizeConnectedAgents(tx);
        }

        if (!ids.isEmpty()) {
            Query<?> update = tx.getSession().createQuery(
                "update "
                + "  versioned Agent "
                + "set "
                + "  status = :status "
                + "where "
                + "  id = :id " // TODO : Is this condition necessary?
                + "  and version = :version");

            for (VersionInfo info : ids) {
                update.setParameter("id", info.id);
                // Whatever Agent.computeStatus returns for ONLINE and this agent's version string
                // is written as the status; only the ONLINE base is fixed here.
                update.setParameter("status", Agent.computeStatus(Agent.AgentStatus.ONLINE, info.agentVersion));
                update.setParameter("version", info.version);
                int updateCount = update.executeUpdate();

                if (updateCount == 0) {
                    throw new RetryTransactionException("stale agent: id=" + info.id);
                }
            }
        }
    }

    /**
     * The IN subquery matches each agent row at most once, even when its endpoint is listed under
     * several servers, so no distinct is needed to avoid duplicate ids.
     */
    private List<VersionInfo> getVersionInfoForSynchronizeConnectedAgents(TxContext tx) {
        @SuppressWarnings("unchecked")
        NativeQuery<Tuple> select = tx.getSession().createNativeQuery(
                "select "
                + "  id as \"id\", "
                + "  agent_version as \"agentVersion\", "
                + "  version as \"version\" "
                + "from "
                + "  {h-schema}ds_agent "
                + "where "
                + "  last_status = 'OFFLINE' "
                + "  and ghosted_date = 0 " // TODO : Is this necessary?
                + "  and endpoint_id in ( "
                + "    select "
                + "      s2a.to_agent_id "
                + "    from "
                + "      {h-schema}top_server2agent s2a "
                + "    where "
                + "      s2a.from_server_id = :fromServerId "
                + "    union all select "
                + "      s2a.to_agent_id "
                + "    from "
                + "      {h-schema}top_server2server s2s "
                + "      inner join {h-schema}top_server2agent s2a on s2s.to_server_id = s2a.from_server_id "
                + "    where "
                + "      s2s.from_server_id = :fromServerId "
                + "  )", Tuple.class);
        select.addSynchronizedEntityClass(Agent.class);

        select.addScalar("id", UUIDCharType.INSTANCE);
        select.addScalar("agentVersion", StringType.INSTANCE);
        select.addScalar("version", LongType.INSTANCE);
        select.setParameter("fromServerId", localId.getId());

        try (Stream<Tuple> stream = select.stream()) {
            List<VersionInfo> result = stream
                .map(VersionInfo::fromTupleWithAgentVersion)
                .collect(Collectors.toList());
            return result;
        }
    }

    /**
     * The join keeps agents that found a match (t0.to_agent_id is not null). The union all can
     * yield the same endpoint more than once: for example, E1 is listed under S1 directly and
     * under S2 through a server2server row, which gives two joined rows. Distinct collapses them
     * to one VersionInfo. Without it, the second update of the same id would expect the old
     * version, match nothing and throw RetryTransactionException.
     */
    private List<VersionInfo> getVersionInfoForSynchronizeConnectedAgentsMySQL(TxContext tx) {
        @SuppressWarnings("unchecked")
        NativeQuery<Tuple> select = tx.getSession().createNativeQuery(
            "select distinct "
            + "    a.id as \"id\", "
            + "    a.agent_version as \"agentVersion\", "
            + "    a.version as \"version\" "
            + "from "
            + "    {h-schema}ds_agent a "
            + "    left outer join ( "
            + "        select "
            + "             s2a.to_agent_id "
            + "        from "
            + "             {h-schema}top_server2agent s2a "
            + "        where "
            + "             s2a.from_server_id = :fromServerId "
            + "        union all "
            + "        select "
            + "             s2a.to_agent_id "
            + "        from "
            + "             {h-schema}top_server2server s2s "
            + "             inner join {h-schema}top_server2agent s2a on s2s.to_server_id = s2a.from_server_id "
            + "        where "
            + "             s2s.from_server_id = :fromServerId "
            + "    ) t0 on t0.to_agent_id = a.endpoint_id "
            + "where "
            + "    a.last_status = 'OFFLINE' "
            + "    and a.ghosted_date = 0 " // TODO : Is this necessary?
            + "    and t0.to_agent_id is not null", Tuple.class); // TODO : Is the a.endpoint_id is not null necessary?
        select.addSynchronizedEntityClass(Agent.class);

        select.addScalar("id", UUIDCharType.INSTANCE);
        select.addScalar("agentVersion", StringType.INSTANCE);
        select.addScalar("version", LongType.INSTANCE);
        select.setParameter("fromServerId", localId.getId());

        try (Stream<Tuple> stream = select.stream()) {
            List<VersionInfo> result = stream
                .map(VersionInfo::fromTupleWithAgentVersion)
                .collect(Collectors.toList());
            return result;
        }
    }

    /**
     * Same scheme as the agent version, against ds_agent_relay and its status column. Unlike
     * agents, there is no ghosted_date or endpoint_id null filter here.
     */
    private void synchronizeDisconnectedRelays(TxContext tx) {
        // TODO : Check if this can be batched.
        // TODO : If I recall correctly, the version increments prevent this.

        if (mysql) {
            synchronizeDisconnectedRelaysMySQL(tx);
            return;
        }

        NativeQuery<?> update = tx.getSession().createNativeQuery(
                "update "
                + "  {h-schema}ds_agent_relay "
                + "set "
                + "  status = 'OFFLINE', "
                + "  version = version + 1 "
                + "where "
                + "  status != 'OFFLINE' "
                + "  and endpoint_id not in (" // TODO : Is the endpoint_id is not null necessary?
                + "    select "
                + "      s2r.to_relay_id "
                + "    from "
                + "      {h-schema}top_server2relay s2r "
                + "    where "
                + "      s2r.from_server_id = :fromServerId "
                + "    union all select "
                + "      s2r.to_relay_id "
                + "    from "
                + "      {h-schema}top_server2server s2s "
                + "      inner join {h-schema}top_server2relay s2r on s2s.to_server_id = s2r.from_server_id "
                + "    where "
                + "      s2s.from_server_id = :fromServerId "
                + "  )");
        // Marks the native update as touching the Relay table for Hibernate's cache and flush
        // handling.
        update.addSynchronizedEntityClass(Relay.class);
        update.setParameter("fromServerId", localId.getId());
        update.executeUpdate();
    }

    /**
     * Same select-then-versioned-update loop as for agents, with a fixed OFFLINE status and "stale
     * relay" as the retry message.
     */
    private void synchronizeDisconnectedRelaysMySQL(TxContext tx) {
        List<VersionInfo> ids = getVersionInfoForSynchronizeDisconnectedRelaysMySQL(tx);

        if (!ids.isEmpty()) {
            Query<?> update = tx.getSession().createQuery(
                "update "
                + "  versioned Relay "
                + "set "
                + "  status = :status "
                + "where "
                + "  id = :id " // TODO : Is this condition necessary?
                + "  and version = :version");

            for (VersionInfo info : ids) {
                update.setParameter("id", info.id);
                update.setParameter("status", Relay.RelayStatus.OFFLINE);
                update.setParameter("version", info.version);
                int updateCount = update.executeUpdate();

                if (updateCount == 0) {
                    throw new RetryTransactionException("stale relay: id=" + info.id);
                }
            }
        }
    }

    /**
     * Anti-join keeping non-OFFLINE relays whose endpoint is absent from the reachable set. Each
     * unmatched relay appears exactly once in the result.
     */
    private List<VersionInfo> getVersionInfoForSynchronizeDisconnectedRelaysMySQL(TxContext tx) {
        @SuppressWarnings("unchecked")
        NativeQuery<Tuple> select = tx.getSession().createNativeQuery(
            "select distinct "
            + "    r.id as \"id\", "
            + "    r.version as \"version\" "
            + "from "
            + "    {h-schema}ds_agent_relay r "
            + "    left outer join ( "
            + "        select "
            + "            s2r.to_relay_id "
            + "        from "
            + "            {h-schema}top_server2relay s2r "
            + "        where "
            + "            s2r.from_server_id = :fromServerId "
            + "        union all "
            + "        select "
            + "            s2r.to_relay_id "
            + "        from "
            + "            {h-schema}top_server2server s2s "
            + "            inner join {h-schema}top_server2relay s2r on s2s.to_server_id = s2r.from_server_id "
            + "        where "
            + "            s2s.from_server_id = :fromServerId "
            + "    ) t0 on t0.to_relay_id = r.endpoint_id "
            + "where "
            + "    r.status != 'OFFLINE' "
            + "    and t0.to_relay_id is null",
        Tuple.class);

        select.addSynchronizedEntityClass(Relay.class);

        select.addScalar("id", UUIDCharType.INSTANCE);
        select.addScalar("version", LongType.INSTANCE);
        select.setParameter("fromServerId", localId.getId());

        try (Stream<Tuple> stream = select.stream()) {
            List<VersionInfo> result = stream
                .map(VersionInfo::fromTupleWithoutAgentVersion)
                .collect(Collectors.toList());
            return result;
        }
    }

    /**
     * Relays come online with a fixed status, so unlike agents the generic path can use one bulk
     * native update that sets ONLINE and bumps version itself.
     */
    private void synchronizeConnectedRelays(TxContext tx) {
        if (mysql) {
            synchronizeConnectedRelaysMySQL(tx);
            return;
        }

        NativeQuery<?> update = tx.getSession().createNativeQuery(
                "update "
                + "  {h-schema}ds_agent_relay "
                + "set "
                + "  status = 'ONLINE', "
                + "  version = version + 1 "
                + "where "
                + "  status = 'OFFLINE' "
                + "  and endpoint_id in ("
                + "    select "
                + "      s2r.to_relay_id "
                + "    from "
                + "      {h-schema}top_server2relay s2r "
                + "    where "
                + "      s2r.from_server_id = :fromServerId "
                + "    union all select "
                + "      s2r.to_relay_id "
                + "    from "
                + "      {h-schema}top_server2server s2s "
                + "      inner join {h-schema}top_server2relay s2r on s2s.to_server_id = s2r.from_server_id "
                + "    where "
                + "      s2s.from_server_id = :fromServerId "
                + "  )");
        update.addSynchronizedEntityClass(Relay.class);
        update.setParameter("fromServerId", localId.getId());
        update.executeUpdate();
    }

    /**
     * Per-row versioned update to ONLINE. A zero update count means the relay changed after the
     * select and aborts with RetryTransactionException.
     */
    private void synchronizeConnectedRelaysMySQL(TxContext tx) {
        List<VersionInfo> ids = getVersionInfoForSynchronizeConnectedRelaysMySQL(tx);

        if (!ids.isEmpty()) {
            Query<?> update = tx.getSession().createQuery(
                "update "
                + "  versioned Relay "
                + "set "
                + "  status = :status "
                + "where "
                + "  id = :id " // TODO : Is this condition necessary?
                + "  and version = :version");

            for (VersionInfo info : ids) {
                update.setParameter("id", info.id);
                update.setParameter("status", Relay.RelayStatus.ONLINE);
                update.setParameter("version", info.version);
                int updateCount = update.executeUpdate();

                if (updateCount == 0) {
                    throw new RetryTransactionException("stale relay: id=" + info.id);
                }
            }
        }
    }

    /**
     * Distinct matters here for the same reason as in the MySQL agent-reconnect select. A relay
     * reachable both directly and through a linked server would otherwise be listed twice, and its
     * second update would fail the version check.
     */
    private List<VersionInfo> getVersionInfoForSynchronizeConnectedRelaysMySQL(TxContext tx) {
        @SuppressWarnings("unchecked")
        NativeQuery<Tuple> select = tx.getSession().createNativeQuery(
        "select distinct "
        + "    r.id as \"id\", "
        + "    r.version as \"version\" "
        + "from "
        + "    {h-schema}ds_agent_relay r "
        + "    left outer join ( "
        + "        select "
        + "            s2r.to_relay_id "
        + "        from "
        + "            {h-schema}top_server2relay s2r "
        + "        where "
        + "            s2r.from_server_id = :fromServerId "
        + "        union all "
        + "        select "
        + "            s2r.to_relay_id "
        + "        from "
        + "            {h-schema}top_server2server s2s "
        + "            inner join {h-schema}top_server2relay s2r on s2s.to_server_id = s2r.from_server_id "
        + "        where "
        + "            s2s.from_server_id = :fromServerId "
        + "    ) t0 on t0.to_relay_id = r.endpoint_id "
        + "where "
        + "    r.status = 'OFFLINE' "
        + "    and t0.to_relay_id is not null",
            Tuple.class);

        select.addSynchronizedEntityClass(Relay.class);

        select.addScalar("id", UUIDCharType.INSTANCE);
        select.addScalar("version", LongType.INSTANCE);
        select.setParameter("fromServerId", localId.getId());

        // Result rows are fully read and the cursor closed before the caller begins its updates.
        try (Stream<Tuple> stream = select.stream()) {
            List<VersionInfo> result = stream
                .map(VersionInfo::fromTupleWithoutAgentVersion)
                .collect(Collectors.toList());
            return result;
        }
    }
}

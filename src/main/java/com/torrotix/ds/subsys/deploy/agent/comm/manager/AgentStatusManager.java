/*
 * Keeps track of which agents and relays are connected to this server and writes each connect or
 * disconnect to their database records. It holds the connected ids in two in-memory synchronized
 * sets. Each mark method changes its set and, still holding that set's lock, passes a DBOperation
 * built by MarkOpFactory to DBOperator.runWithConcurrencyConstraint, keyed on the endpoint id.
 * Every transaction checks the set again first, so an operation that no longer matches the live
 * connection state is marked skipped and writes nothing. Online operations load or create the
 * record, refresh its status and metadata, and save a Server2Agent or Server2Relay row. Offline
 * operations set OFFLINE and remove the topology record, and the success and failure callbacks
 * only log the outcome.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.agent_topology.domain.Server2Agent;
import com.torrotix.air.agent_topology.domain.Server2Relay;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRelayInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.PropertyCookieMismatchMessage;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentMetadata;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManagerClosedException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.exception.ConstraintViolationException;

public class AgentStatusManager {
    private static final Logger log = Logger.getLogger(AgentStatusManager.class);

    /**
     * Keys used in the error map that validateNetworkValues returns; the map is then stored on the
     * agent with setErrors.
     */
    static final String HOST_VALIDATION = "hostValidation";
    static final String IP_VALIDATION = "ipValidation";
    
    private final SystemConfiguration systemConfig;
    private final AgentFactory agentFactory;
    private final RelayFactory relayFactory;
    private final UserLookupWrapper userLookup;
    private final DBOperator dbOperator;
    private final ServerId serverId;
    /**
     * Ids of the agents connected right now. The mark methods use this set's own monitor as their
     * lock, and the MarkAgentOnline and MarkAgentOffline transactions read it to decide whether
     * their update is stale.
     */
    private final Set<AgentId> onlineAgents;
    private final Set<RelayId> onlineRelays;
    /**
     * Builds the four operation types, and the package-private constructor can take a different
     * instance in its place.
     */
    private final MarkOpFactory markOpFactory;
    
    public AgentStatusManager(SystemConfiguration systemConfig, AgentFactory agentFactory,
            RelayFactory relayFactory, UserLookupWrapper userLookup, DBOperator dbOperator,
            ServerId serverId) {
        // Passing null as the factory makes the other constructor use a new default MarkOpFactory.
        this(systemConfig, agentFactory, relayFactory, userLookup, dbOperator, serverId, null);
    }
    
    /** A null markOpFactory selects the default factory. */
    AgentStatusManager(SystemConfiguration systemConfig, AgentFactory agentFactory,
            RelayFactory relayFactory, UserLookupWrapper userLookup, DBOperator dbOperator,
            ServerId serverId, MarkOpFactory markOpFactory) {
        // The null is replaced before the requireNonNull checks, so only the other arguments can
        // make construction fail.
        if (markOpFactory == null) {
            markOpFactory = new MarkOpFactory();
        }
        
        this.systemConfig = Objects.requireNonNull(systemConfig);
        this.agentFactory = Objects.requireNonNull(agentFactory);
        this.relayFactory = Objects.requireNonNull(relayFactory);
        this.userLookup = Objects.requireNonNull(userLookup);
        this.dbOperator = Objects.requireNonNull(dbOperator);
        this.serverId = Objects.requireNonNull(serverId);
        this.markOpFactory = Objects.requireNonNull(markOpFactory);
        
        // Collections.synchronizedSet locks on the wrapper itself, so the synchronized blocks
        // below and plain calls such as contains share the same monitor.
        onlineAgents = Collections.synchronizedSet(new HashSet<>());
        onlineRelays = Collections.synchronizedSet(new HashSet<>());
    }
    
    public void markAgentOnline(AgentConnection connection) {
        AgentId id = connection.getAgentId();
        
        // The set change and the hand-off of the operation happen under one lock, so two mark
        // calls cannot interleave between changing the set and submitting their operations.
        synchronized (onlineAgents) {
            onlineAgents.add(id);
            dbOperator.runWithConcurrencyConstraint(id, null,
                    markOpFactory.createMarkAgentOnline(connection));
        }
    }
    
    /**
     * The id leaves the set before the offline operation is submitted. If the agent reconnects
     * before that operation runs, the id is back in the set and MarkAgentOffline skips itself.
     */
    public void markAgentOffline(AgentConnection connection) {
        AgentId id = connection.getAgentId();
        
        synchronized (onlineAgents) {
            onlineAgents.remove(id);
            dbOperator.runWithConcurrencyConstraint(id, null,
                    markOpFactory.createMarkAgentOffline(connection));
        }
    }
    
    public void markRelayOnline(RelayConnection connection) {
        RelayId id = connection.getRelayId();
        
        synchronized (onlineRelays) {
            onlineRelays.add(id);
            dbOperator.runWithConcurrencyConstraint(id, null,
                    markOpFactory.createMarkRelayOnline(connection));
        }
    }

    public void markRelayOffline(RelayConnection connection) {
        RelayId id = connection.getRelayId();
        
        synchronized (onlineRelays) {
            onlineRelays.remove(id);
            dbOperator.runWithConcurrencyConstraint(id, null,
                    markOpFactory.createMarkRelayOffline(connection));
        }
    }

    /**
     * Returns the live set, not a copy, so any change a caller makes also changes what the pending
     * transactions will see.
     */
    Set<AgentId> getModifiableOnlineAgentSet() {
        return onlineAgents;
    }

    Set<RelayId> getModifiableOnlineRelaySet() {
        return onlineRelays;
    }

    /**
     * Check the IP and host name stored for the given Agent against the reported ones
     * 
     * @param agent the agent
     * @param ip the agent IP address
     * @param hostname the agent host name
     * @return a map of errors -- if it is empty, then no errors
     */
    private Map<String, String> validateNetworkValues(Agent agent, String ip, String hostname) {
        Map<String, String> errors = new HashMap<>();
        
        // The stored values come from the agent properties named "ip" and "Hostname".
        String agentIp = agent.getProperty("ip");
        String agentHost = agent.getProperty("Hostname");
        
        if (agentIp != null && !agentIp.trim().equals("")) {
            if (log.isTraceEnabled()) {
                log.trace(String.format(
                        "Validating Agent %s (%s): (%s vs %s), (%s vs %s)",
                        agent.getName(),
                        agent.getId(),
                        agentIp, ip,
                        agentHost, hostname));
            }
            
            // This is an exact, case-sensitive string comparison, so a null reported IP also
            // counts as a mismatch.
            if (!agentIp.equals(ip)) {
                errors.put(IP_VALIDATION,
                        TranslateUtil.i18n(
                                "The given Agent IP (%s) for an agent (%s) does not match the expected ip. (%s)", 
                                ip, agent.getName(), agentIp));
            }
            // isEmpty is true for null or "" but not for whitespace, so a Hostname of " " goes to
            // the equality check instead.
            if (StringUtils.isEmpty(agentHost)) {
                errors.put(HOST_VALIDATION,
                        TranslateUtil.i18n(
                                "The 'Hostname' property for an agent is not set. "
                                    + "The agent will not come online until the 'Hostname' property "
                                    + "is set and the agent is restarted. (s%)",
                                agent.getName()));
            }
            else if (!agentHost.equals(hostname)) {
                errors.put(HOST_VALIDATION,
                        TranslateUtil.i18n(
                                "The given Agent hostname (%s) for an agent (%s) does not match the expected hostname (%s)", 
                                hostname, agent.getName(), agentHost));
            }
        }
        
        return errors;
    }

    /** returns -1 if the given Long is null */
    private long toLong(Long l) {
        // A record with no version is logged as -1, and transactionSuccess then prints it as
        // dbver=0 because it adds one.
        if (l == null) {
            return -1;
        }
        else {
            return l.longValue();
        }
    }
    
    /** Creates DBOperations for connection status updates. */
    class MarkOpFactory {
        /**
         * MarkOpFactory is an inner class, so every operation it builds reads this manager's sets,
         * factories and serverId.
         */
        MarkAgentOffline createMarkAgentOffline(AgentConnection connection) {
            return new MarkAgentOffline(connection);
        }
        
        MarkAgentOnline createMarkAgentOnline(AgentConnection connection) {
            return new MarkAgentOnline(connection);
        }
        
        MarkRelayOffline createMarkRelayOffline(RelayConnection connection) {
            return new MarkRelayOffline(connection);
        }

        MarkRelayOnline createMarkRelayOnline(RelayConnection connection) {
            return new MarkRelayOnline(connection);
        }
    }
    
    /** Common code for agent and relay connection status updates. */
    static abstract class UpdateOperation implements DBOperation {
        /**
         * dbId is set only when a record was found and updated; if it is still null after a
         * non-skipped run, transactionSuccess logs "Object not found".
         */
        protected UUID dbId;
        /**
         * Holds the record version read before the write; transactionSuccess prints dbVersion + 1
         * as dbver.
         */
        protected long dbVersion;
        /**
         * Set when the online-set check shows the update is stale; the transaction then returns
         * before touching the database.
         */
        protected boolean skipped;
        
        protected abstract String getConnectionType();
        protected abstract Object getConnectionId();
        protected abstract String getConnectionDetail();
        protected abstract Object getConnectionStatus();

        @Override
        public void transactionSuccess() throws Exception {
            // There are three outcomes: skipped as stale, updated with a known record, or finished
            // without finding a record.
            if (skipped) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Skipping stale status change: id=%s status=%s",
                            getConnectionId(), getConnectionStatus()));
                }
            }
            else if (dbId != null) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Updated %s record: id=%s dbid=%s dbver=%d status=%s%s",
                            getConnectionType(), getConnectionId(), dbId, (dbVersion + 1),
                            getConnectionStatus(), getConnectionDetail()));
                }
            }
            else {
                log.info(String.format("Object not found: %s: id=%s", getConnectionType(),
                        getConnectionId()));
            }
        }
        
        @Override
        public void transactionFailure(Throwable cause) {
            // When the transaction manager is closed, the failure is logged at debug level as a
            // shutdown skip instead of as an error.
            if (cause instanceof TxManagerClosedException) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Skipping %s update: system shutdown in progress: "
                                    + "id=%s dbid=%s dbver=%d status=%s%s",
                            getConnectionType(), getConnectionId(), dbId, dbVersion,
                            getConnectionStatus(), getConnectionDetail()),
                            cause);
                }
            }
            else {
                log.error(String.format(
                        "Updating %s failed: id=%s dbid=%s dbver=%d status=%s%s",
                        getConnectionType(), getConnectionId(), dbId, dbVersion,
                        getConnectionStatus(), getConnectionDetail()), cause);
            }
        }
    }
    
    /** Common code between online and offline agent transactions */
    static abstract class AgentOperation extends UpdateOperation {
        protected final AgentConnection connection;
        /**
         * Filled in by the transaction. It stays null when the offline path finds no agent record,
         * and the logs then show status=null.
         */
        protected Agent.AgentStatus status;

        protected AgentOperation(AgentConnection connection) {
            this.connection = Objects.requireNonNull(connection);
        }
        
        @Override
        protected String getConnectionType() {
            return "agent";
        }

        @Override
        protected Object getConnectionId() {
            return connection.getAgentId();
        }

        @Override
        protected String getConnectionDetail() {
            return " relay=" + connection.getRelayInfo();
        }

        @Override
        protected Object getConnectionStatus() {
            return status;
        }
    }
    
    /** Common code between online and offline relay transactions */
    static abstract class RelayOperation extends UpdateOperation {
        protected final RelayConnection connection;
        protected Relay.RelayStatus status;

        protected RelayOperation(RelayConnection connection) {
            this.connection = Objects.requireNonNull(connection);
        }

        @Override
        protected String getConnectionType() {
            return "relay";
        }

        @Override
        protected Object getConnectionId() {
            return connection.getRelayId();
        }

        @Override
        protected String getConnectionDetail() {
            return "";
        }

        @Override
        protected Object getConnectionStatus() {
            return status;
        }
    }
    
    class MarkAgentOffline extends AgentOperation {

        MarkAgentOffline(AgentConnection connection) {
            super(connection);
        }

        @Override
        public void transaction(TxContext context) throws Exception {
            // Checking the set inside the transaction catches a reconnect that happened after
            // markAgentOffline. For example, offline then online in quick succession leaves the id
            // in the set, so this update is skipped and the online update decides the record's
            // state.
            if (onlineAgents.contains(connection.getAgentId())) {
                // The agent is connected again, so this offline update is stale.
                skipped = true;
                status = Agent.AgentStatus.OFFLINE;
                return;
            }

            // Run as the system user for the duration of the update.
            userLookup.setUser(userLookup.getSystemUser());
            
            try {
                // The agent is looked up by its endpoint id without a security check, under the
                // system user set just above.
                Agent agent = agentFactory
                        .byAgentId(connection.getAgentId())
                        .withoutSecurity()
                        .get();
                
                // When no record exists, nothing is updated and dbId stays null, but the topology
                // record is still removed below.
                if (agent != null) {
                    status = Agent.AgentStatus.OFFLINE;
                    agent.setAgentStatus(status);
    
                    if (log.isDebugEnabled()) {
                        log.debug(String.format(
                                "Updating agent record: id=%s dbid=%s dbver=%s status=%s relay=%s",
                                agent.getEndpointId(),
                                agent.getId(),
                                agent.getVersion(),
                                status,
                                connection.getRelayInfo()));
                    }
                    
                    dbId = agent.getId();
                    dbVersion = toLong(agent.getVersion());

                    // An agent flagged for deletion on shutdown has its record deleted as soon as
                    // its status has been set to OFFLINE.
                    if (agent.isDeleteOnShutdown()) {
                        agentFactory.deleteAgent(agent);
                    }
                }

                // This runs whether or not an agent record was found.
                agentFactory.removeTopologyRecordForAC2017Agent(serverId, connection.getAgentId());
                
                // Writes the pending changes while the transaction is still open, so database
                // errors come out of transaction() and reach transactionFailure.
                context.flush();
            }
            finally {
                // Clearing the user in finally means the system user is never left set after the
                // update, whether it succeeded or threw.
                userLookup.setUser(null);
            }
        }
    }
    
    class MarkAgentOnline extends AgentOperation {
        /**
         * True when this run created a new agent record; retryOnFailure reads it.
         */
        private boolean createdAgent;
        private Map<String,String> errors;

        MarkAgentOnline(AgentConnection connection) {
            super(connection);
        }
        
        boolean isCreatedAgent() {
            return createdAgent;
        }
        
        Map<String, String> getErrors() {
            return errors;
        }
        
        @Override
        public void transaction(TxContext context) throws Exception {
            // Reset at the start of every run, so a rerun of the same operation does not keep the
            // value from an earlier attempt.
            createdAgent = false;
            // This is the mirror of the offline check: if the agent disconnected after
            // markAgentOnline, the update is skipped.
            if (!onlineAgents.contains(connection.getAgentId())) {
                skipped = true;
                status = Agent.AgentStatus.ONLINE;
                return;
            }
            
            // Run as the system user for the duration of the update.
            userLookup.setUser(userLookup.getSystemUser());
            
            try {
                AgentId agentId = connection.getAgentId();
                String name = connection.getName();
                String propertyCookie = connection.getPropertyCookie();
                String version = connection.getVersion();
                
                // Crypto settings and metadata are fetched with the agent because the name merge
                // and the metadata updates below use them.
                Agent agent = agentFactory.byAgentId(agentId)
                        .withoutSecurity()
                        .fetch(AgentFactory.AgentFetchHint.CRYPTO_SETTINGS)
                        .fetch(AgentFactory.AgentFetchHint.METADATA)
                        .get();
                // An agent unknown to the database gets a new record with a default name; the
                // reported name is applied in the next step.
                if (agent == null) {
                    agent = agentFactory.createAgentWithDefaultName(agentId);
                    createdAgent = true;
                }
                
                try {
                    // Handles a reported name that differs from the record's name. A record
                    // already holding that name but with no endpoint id takes over this agent's
                    // endpoint id, relay id and network security config, and the current record is
                    // deleted. Otherwise the record is renamed only if it still has its default
                    // name and the named record is not itself. For example, a new record whose
                    // reported name "web-01" belongs to no other agent is renamed to "web-01".
                    if (!agent.getName().equals(name)) {
                        Agent existingAgent = agentFactory.byName(name)
                                .withoutSecurity()
                                .fetch(AgentFactory.AgentFetchHint.CRYPTO_SETTINGS)
                                .fetch(AgentFactory.AgentFetchHint.METADATA)
                                .get();
                        if ((existingAgent != null) && (existingAgent.getEndpointId() == null)) {
                            existingAgent.setEndpointId(agent.getEndpointId());
                            existingAgent.setRelayId(agent.getRelayId());
                            agent.getCryptoSettings().moveNetworkSecurityConfigTo(
                                    existingAgent.getCryptoSettings());
                            agentFactory.deleteAgent(agent);
                            agent = existingAgent;
                        }
                        else if (!agent.equals(existingAgent) && agent.hasDefaultName()) {
                            agent.setName(name);
                        }
                    }
                }
                catch (Exception e) {
                    agent.setDescription("Error: " + e.getMessage());
                    log.error("Error updating duplicate agent " + name, e);
                }
                
                // The error map stays empty unless the system configuration turns on IP
                // validation.
                errors = Collections.emptyMap();
                if (systemConfig.isValidateAgentIp()) {
                    errors = validateNetworkValues(agent, connection.getAgentIp(),
                            connection.getHostName());
                }
                
                agent.setAgentVersion(version);

                // Any validation error gives ERROR. With no errors, a missing saved property
                // cookie gives CONNECTING, and a saved cookie gives ONLINE.
                if (!errors.isEmpty()) {
                    status = Agent.AgentStatus.ERROR;
                }
                else if (agent.getMetadata().getPropertyCookie() == null) {
                    // Allow the agent to update its properties by setting its
                    // status to CONNECTING.
                    status = Agent.AgentStatus.CONNECTING;
                }
                else {
                    status = Agent.AgentStatus.ONLINE;
                }
                agent.setAgentStatus(status);
                
                // A trailing separator is always added to a work directory that lacks one (see
                // createJmsCompatibleWorkDir).
                agent.setWorkingDirectory(createJmsCompatibleWorkDir(connection.getWorkDir()));
                agent.setCommWebMode();
                agent.setLastContact();
                agent.setErrors(errors);
                agent.setFeatures(connection.getFeatures());

                AgentMetadata metadata = agent.getMetadata();
                // The connection first writes its own fields into the metadata; then the factory
                // updates the Java home, server URL, relay URL and server pin members from the
                // values the connection reports.
                connection.updateAgentMetadata(metadata);
                agentFactory.updateJavaHomeListMembers(metadata, connection.getJavaHomeInfoList());
                agentFactory.updateServerUrls(metadata, connection.getServerUrls());
                agentFactory.updateRelayUrls(metadata, connection.getRelayUrls());
                agentFactory.updateAgentServerPins(metadata, connection.getServerPins());
                
                // Take the relay from the relay info the connection reports.
                AgentRelayInfo relayInfo = connection.getRelayInfo();
                // With no relay info, or relay info without an id, the relay id is cleared, so an
                // agent that now connects directly loses its old relay link.
                if ((relayInfo != null) && (relayInfo.getRelayId() != null)) {
                    agent.setRelayId(relayInfo.getRelayId().getId());
                }
                else {
                    agent.setRelayId(null);
                }
                
                // The mismatch message is sent only after commit, so the agent is told only a
                // cookie that was actually stored. A null reported cookie against a saved one
                // counts as a mismatch; two nulls do not.
                if (errors.isEmpty()) {
                    // After commit, tell the agent the saved property cookie when it
                    // differs from the one the agent reported.
                    String savedPropertyCookie = agent.getMetadata().getPropertyCookie();
                    if (!Objects.equals(propertyCookie, savedPropertyCookie)) {
                        context.queuePostCommitWork(() -> {
                            PropertyCookieMismatchMessage event = new PropertyCookieMismatchMessage();
                            event.setPropertyCookie(savedPropertyCookie);
                            connection.send(event);
                        });
                    }
                }

                // Auto-licensing is tried only for an unlicensed agent whose status is licensable,
                // and only when the configured auto license type is not NONE.
                if (!agent.isLicensed()
                    && !systemConfig.getAgentAutoLicenseType().equals(UCDAgentLicenseType.NONE)
                    && status.isLicensable()) {
                    attemptLicense(agent);
                }
                // A final copy is needed because agent may have been reassigned during the merge,
                // and a lambda can capture only effectively final variables. The license update
                // signal is queued on every non-skipped run, whether or not the license changed.
                Agent finalAgent = agent;
                context.queuePostCommitWork(() ->
                        AgentControlManager.getInstance().sendAgentLicenseUpdateSignal(finalAgent));
                
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Updating agent record: id=%s dbid=%s dbver=%s status=%s relay=%s",
                            agent.getEndpointId(),
                            agent.getId(),
                            agent.getVersion(),
                            status,
                            connection.getRelayInfo()));
                }
                
                dbId = agent.getId();
                dbVersion = toLong(agent.getVersion());
                
                // Every successful online run saves a row that links this server's id to the agent
                // id.
                context.getSession().save(new Server2Agent(serverId, agentId));
                
                context.flush();
            }
            finally {
                userLookup.setUser(null);
            }
        }

        /**
         * attemptLicense changes the license only when the agent's current license type is NONE,
         * and then sets it to the configured auto type.
         */
        void attemptLicense(Agent agent) {
            if (!agent.getLicenseType().equals(UCDAgentLicenseType.NONE)) {
                // An agent is only automatically updated to a license when it has none
                return;
            }

            UCDAgentLicenseType autoLicenseType = systemConfig.getAgentAutoLicenseType();
            if (!autoLicenseType.equals(UCDAgentLicenseType.NONE)) {
                agent.setLicenseType(autoLicenseType);
            }
        }

        @Override
        public boolean retryOnFailure(Predicate<Throwable> defaultRetryPredicate, 
                Throwable cause) {
            // A constraint violation after this attempt created a record leads to a retry. The
            // rerun looks the agent up again before it decides to create one.
            if (cause instanceof ConstraintViolationException && createdAgent) {
                return true;
            }
            return super.retryOnFailure(defaultRetryPredicate, cause);
        }

        /**
         * Adds a trailing separator that matches the path style. For example, "/opt/agent" becomes
         * "/opt/agent/", "C:\agent" becomes "C:\agent\", and "" becomes "/". A null value, or a
         * path already ending in either separator, is returned unchanged.
         */
        String createJmsCompatibleWorkDir(String workDir) {
            if (workDir != null && !workDir.endsWith("/") && !workDir.endsWith("\\")) {
                String separator = "/";
                if (!isProbableUnixPath(workDir)) {
                    separator = "\\";
                }
                
                workDir += separator;
            }
            
            return workDir;
        }
        
        boolean isProbableUnixPath(String path) {
            // The checks go in this order: a leading '/' means Unix, and a ':' at index 1 (a drive
            // letter) means Windows.
            if (path.length() >= 1 && path.charAt(0) == '/') {
                return true;
            }
            
            if (path.length() >= 2 && path.charAt(1) == ':') {
                return false;
            }
            
            int nSlashes = 0;
            int nBackSlashes = 0;
            for (int i = 0; i < path.length(); i++) {
                char c = path.charAt(i);
                if (c == '/') {
                    nSlashes++;
                }
                else if (c == '\\') {
                    nBackSlashes++;
                }
            }
            
            // For anything else the slash counts decide, and a tie counts as Unix. For example,
            // "a\b/c" has one of each and so returns true.
            return nSlashes >= nBackSlashes;
        }
    }
    
    class MarkRelayOffline extends RelayOperation {
        
        MarkRelayOffline(RelayConnection connection) {
            super(connection);
        }

        @Override
        public void transaction(TxContext context) throws Exception {
            // If the relay has reconnected since markRelayOffline, this offline update is stale
            // and is skipped.
            if (onlineRelays.contains(connection.getRelayId())) {
                // The relay is connected again, so this offline update is stale.
                skipped = true;
                status = Relay.RelayStatus.OFFLINE;
                return;
            }
            
            // Run as the system user for the duration of the update.
            userLookup.setUser(userLookup.getSystemUser());
            
            try {
                Relay relay = relayFactory.getRelayForRelayId(connection.getRelayId());
                // When no relay record exists, dbId stays null, but the topology record below is
                // still removed.
                if (relay != null) {
                    status = Relay.RelayStatus.OFFLINE;
                    relay.setStatus(status);
    
                    if (log.isDebugEnabled()) {
                        log.debug(String.format(
                                "Updating relay record: id=%s dbid=%s dbver=%s status=%s",
                                relay.getEndpointId(),
                                relay.getId(),
                                relay.getVersion(),
                                status));
                    }
                    
                    dbId = relay.getId();
                    dbVersion = toLong(relay.getVersion());
                }
                
                relayFactory.removeTopologyRecordForAC2017Relay(serverId, connection.getRelayId());
                
                context.flush();
            }
            finally {
                userLookup.setUser(null);
            }
        }
    }
    
    class MarkRelayOnline extends RelayOperation {
        private boolean createdRelay;
        
        MarkRelayOnline(RelayConnection connection) {
            super(connection);
        }
        
        boolean isCreatedRelay() {
            return createdRelay;
        }
        
        @Override
        public void transaction(TxContext context) throws Exception {
            createdRelay = false;
            // If the relay disconnected after markRelayOnline, the update is skipped.
            if (!onlineRelays.contains(connection.getRelayId())) {
                skipped = true;
                status = Relay.RelayStatus.ONLINE;
                return;
            }
            
            // Run as the system user for the duration of the update.
            userLookup.setUser(userLookup.getSystemUser());
            
            try {
                RelayId relayId = connection.getRelayId();
                String name = connection.getName();
                String version = connection.getVersion();
                String hostName = connection.getHostName();

                status = Relay.RelayStatus.ONLINE;
                // A null reported hostname is stored as "unknown".
                hostName = (hostName == null) ? "unknown" : hostName;
                
                Relay relay = relayFactory.getRelayForRelayId(relayId);
                if (relay == null) {
                    relay = relayFactory.createUnknownRelay(relayId.getEndpointId());
                    createdRelay = true;
                }
                relay.setName(name);
                // The security resource gets the same name as the relay, so the two stay in step
                // on every connect.
                relay.getSecurityResource().setName(name);
                relay.setRelayVersion(version);
                relay.setRelayHostname(hostName);
                relay.setStatus(status);
                relay.setCommMode(Relay.RelayCommunicationType.Web);

                relay.setLastContact();
                
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Updating relay record: id=%s dbid=%s dbver=%s status=%s",
                            relay.getEndpointId(),
                            relay.getId(),
                            relay.getVersion(),
                            status));
                }
                
                dbId = relay.getId();
                dbVersion = toLong(relay.getVersion());
                
                // Every successful relay online run saves a row that links this server's id to the
                // relay id.
                context.getSession().save(new Server2Relay(serverId, relayId));
                
                context.flush();
            }
            finally {
                userLookup.setUser(null);
            }
        }
    }
}

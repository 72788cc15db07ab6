/*
 * Saves the property map an agent reports about itself. decodeRequest parses the UTF-8 JSON body
 * into a property cookie and a property map and normalizes the property names. handleRequest runs
 * the handler as an asynchronous database operation: transaction updates the agent found through
 * the authenticated ID and records whether it existed, and transactionSuccess answers 204 or 404
 * from that flag. On an agent's first report, the transaction also assigns the agent to initial
 * teams listed in a property and flags z/OS and RDT agents; constraint violations always lead to a
 * retry.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentPropertiesMessage;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.persistence.ResourceTypeFactory;
import com.torrotix.security.persistence.TeamFactory;

import io.netty.handler.codec.http.FullHttpRequest;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.exception.ConstraintViolationException;

class SetAgentPropertiesApiHandler extends BaseApiHandler implements DBOperation {
    private static final Logger log = Logger.getLogger(SetAgentPropertiesApiHandler.class);

    /**
     * Value is a comma-separated list of team names, each optionally followed by ":" and an agent
     * role name.
     */
    private static final String AGENT_INITIAL_TEAMS_PROPERTY = "sys.locked/agent.initial.teams";
    /**
     * Property name that sanitizePropertyNames drops when another casing of it is present and
     * names are case-insensitive.
     */
    private static final String SYNTHETIC_HOSTNAME = "Hostname";

    private final AgentFactory agentFactory;
    private final TeamFactory teamFactory;
    private final ResourceTypeFactory resourceTypeFactory;
    private final ResourceRoleFactory resourceRoleFactory;
    private final UserLookupWrapper userLookup;
    /**
     * When false, property names differing only in case are treated as duplicates during
     * sanitizing.
     */
    private final boolean propNamesCaseSensitive;
    private String cookie;
    private Map<String, String> properties;
    /**
     * Set by transaction and read by transactionSuccess to choose between 204 and 404.
     */
    private boolean found;

    public SetAgentPropertiesApiHandler(DBOperator dbOperator,
                                        AgentFactory agentFactory,
                                        TeamFactory teamFactory,
                                        ResourceTypeFactory resourceTypeFactory,
                                        ResourceRoleFactory resourceRoleFactory,
                                        UserLookupWrapper userLookup,
                                        ProtocolSerializer serializer,
                                        boolean propNamesCaseSensitive) {
        super(dbOperator,serializer);
        this.agentFactory = agentFactory;
        Objects.requireNonNull(agentFactory);
        this.teamFactory = teamFactory;
        Objects.requireNonNull(teamFactory);
        this.resourceTypeFactory = resourceTypeFactory;
        Objects.requireNonNull(resourceTypeFactory);
        this.resourceRoleFactory = resourceRoleFactory;
        Objects.requireNonNull(resourceRoleFactory);
        this.userLookup = userLookup;
        Objects.requireNonNull(userLookup);
        this.propNamesCaseSensitive = propNamesCaseSensitive;
    }

    @Override
    protected void decodeRequest(FullHttpRequest request) throws Exception {
        var msg = serializer.deserialize(SetAgentPropertiesMessage.class,
                                         request.content().toString(StandardCharsets.UTF_8));
        this.cookie = msg.getPropertyCookie();
        this.properties = msg.getProperties();
        sanitizePropertyNames();
    }

    @Override
    protected void handleRequest() throws Exception {
        runSelfAsAsyncDBOperation();
    }

    @Override
    public void transaction(TxContext context) throws Exception {
        // Work runs as the system user; the finally block resets the user to null even on an early
        // return or exception.
        userLookup.setUser(userLookup.getSystemUser());
        try {
            Agent agent = agentFactory.byAgentId(getAuthenticatedAgentId()).withoutSecurity()
                    .fetch(AgentFactory.AgentFetchHint.METADATA).get();
            this.found = agent != null;
            if (!found) {
                return;
            }
            // An agent in ERROR status gets no cookie, properties or status change, yet the flush
            // still runs and the request is still answered with 204.
            if (agent.getAgentStatus() == Agent.AgentStatus.ERROR) {
                // leave agent in error state
            }
            else{
                // A first report is recognised by both the cookie and the last properties hash
                // being null; the hash is set to 0 below on every report, so this branch is
                // skipped for later ones.
                if (agent.getMetadata().getPropertyCookie() == null && agent.getLastPropertiesHash() == null) {
                    // this is the first time we've sent properties for this agent.
                    // assign it to initial teams, if any, that were listed in properties.
                    assignAgentToTeams(agent);
                    checkForRDTAgent(agent);
                }

                agent.getMetadata().setPropertyCookie(this.cookie);
                agent.setLastPropertiesHash(0); // force properties update
                setProperties(agent);

                // Only CONNECTING moves to ONLINE; other statuses are left as they are.
                if (agent.getAgentStatus() == Agent.AgentStatus.CONNECTING) {
                    // transition from CONNECTING to ONLINE
                    agent.setAgentStatus(Agent.AgentStatus.ONLINE);
                }
            }
            context.flush();
        } finally {
            userLookup.setUser(null);
        }
    }

    @Override
    public void transactionSuccess() throws Exception {
        if (found) {
            send204NoContent();
        }
        else {
            send404NotFound("agent not found: id=" + getAuthenticatedAgentId());
        }
    }

    @Override
    public boolean retryOnFailure(Predicate<Throwable> defaultRetryPredicate,
                                  Throwable cause) {
        // constraint violations are always retried
        if (cause instanceof ConstraintViolationException) {
            return true;
        }
        // otherwise, use the default behavior.
        return DBOperation.super.retryOnFailure(defaultRetryPredicate, cause);
    }

    /*
     * Agent properties => database
     */

    private void setProperties(Agent agent) {
        // Encrypted properties are passed separately from the unencrypted ones.
        var encrypted = properties.entrySet().stream()
                .filter(it -> CryptStringUtil.isEncrypted(it.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Each entry lands in exactly one map: values that CryptStringUtil.isEncrypted accepts go
        // to encrypted and the rest to unencrypted, e.g. {a: plain text, b: encrypted value} gives
        // unencrypted {a} and encrypted {b}.
        var unencrypted = properties.entrySet().stream()
                .filter(Predicate.not(e -> encrypted.containsKey(e.getKey())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        agent.setAgentProperties(unencrypted, encrypted);
    }

    /*
     * Team assignments
     */

    private void assignAgentToTeams(Agent agent) {
        // get team name list from properties
        String agentTeams =
                properties.get(AGENT_INITIAL_TEAMS_PROPERTY);

        if (log.isTraceEnabled()) {
            log.trace(String.format("Assigning Agent %s (%s) to teams '%s'",
                    agent.getName(), agent.getId(), agentTeams));
        }

        // An absent or empty team list leaves the agent without team assignments.
        if (StringUtils.isEmpty(agentTeams)) {
            // nothing to do
            return;
        }

        // For example " Dev:Linux , QA" splits into " Dev:Linux " and " QA", which after trimming
        // give team "Dev" with role "Linux" and team "QA" with no role; the role part is not
        // trimmed separately, and empty entries such as in "a,,b" are skipped.
        for (var teamName : agentTeams.split(",")) {
            String typeName = null;
            String[] parts = teamName.trim().split(":", 2);

            teamName = parts[0];
            if (parts.length == 2) {
                typeName = parts[1];
            }

            if (!StringUtils.isEmpty(teamName)) {
                try {
                    var team = teamFactory.getTeamByName(teamName);
                    SecurityResourceRole srRole = null;
                    if (typeName != null) {
                        // The role is looked up among the roles of the "Agent" resource type.
                        var srType = resourceTypeFactory.getResourceTypeByName("Agent");
                        srRole = resourceRoleFactory.getResourceRoleByName(srType, typeName);

                        // A missing role is only logged; the agent is still added to the team,
                        // with a null role.
                        if (srRole == null) {
                            log.warn("Error: Unable to find Agent Type: " + typeName);
                        }
                    }

                    // A team name that matches no team, or a system team, is skipped without
                    // logging.
                    if (team != null && !TeamSpace.isSystem(team)) {
                        teamFactory.addResourceRoleForResourceToTeam(srRole, agent.getSecurityResource(), team);
                    }
                } catch (Exception e) {
                    // shouldn't cause agent creation to fail, so catch
                    // anything that might blow up
                    log.warn("Error adding agent " +
                            agent + " to team " + teamName + " during creation.");
                }
            }
        }
    }

    /**
     * If sys.os.name is z/OS, flags this agent as of z/OS OS Type.
     * From there, if sys.os.isRDT is present and it was true, this agent can be
     * flagged as an RDT agent.
     *
     * @param agent
     */
    private void checkForRDTAgent(Agent agent) {
        String osName = properties.get("sys.os.name");
        // The comparison is exact and case-sensitive.
        if ("z/OS".equals(osName)) {
            agent.setZOSAgent(true);

            String isRDTString = properties.get("sys.os.isRDT");
            // Boolean.valueOf is true only for "true" in any case; an absent property gives false,
            // so the agent is only flagged z/OS.
            if (Boolean.valueOf(isRDTString)) {
                agent.setRDTLicenseType();
            }
        }
    }

    /**
     * Trim property names. Fixes up problems like { "foo " : "bar" }. Also,
     * if property names are not case sensitive, drop the synthetic Hostname
     * property when some other case version of it is present. Ensures no
     * duplicate properties after trimming.
     */
    private void sanitizePropertyNames() {
        // Insertion order is kept; names that trim to the same key keep the first one's position
        // and the last one's value, e.g. {"foo ":"a","foo":"b"} becomes {"foo":"b"}.
        var sanitized = new LinkedHashMap<String, String>();
        for (var e : properties.entrySet()) {
            sanitized.put(e.getKey().trim(), e.getValue());
        }

        if (!propNamesCaseSensitive) {
            // prefer another case version over the synthetic Hostname property
            var remove =
                    sanitized.keySet().stream()
                            .anyMatch(k -> !k.equals(SYNTHETIC_HOSTNAME) && k.equalsIgnoreCase(SYNTHETIC_HOSTNAME));

            // For example {"Hostname": x, "hostname": y} loses "Hostname", while a lone "Hostname"
            // is kept; this runs before the duplicate pass below, which would otherwise keep
            // whichever came first.
            if (remove) {
                sanitized.remove(SYNTHETIC_HOSTNAME);
            }

            // remove all but first occurrence of any property name case differences
            var names = new TreeSet<String>(String::compareToIgnoreCase);
            // The TreeSet compares ignoring case, so add returns false for a name already seen in
            // any casing and that later entry is removed, e.g. "Path" then "PATH" keeps only
            // "Path".
            sanitized.entrySet().removeIf(entry -> !names.add(entry.getKey()));
        }
        properties = sanitized;
    }
}

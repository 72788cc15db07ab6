/*
 * Sends control signals and internal commands from the server to agents, runs a round-trip
 * connectivity test, and records whether an agent is online. Plain signals (shutdown, restart,
 * upgrade, compact migration, log upload, license, configuration) are built as messages and handed
 * to the AgentMessageService from the service registry. Command-style operations (Java home, Java
 * packages, server pins) get an AgentCommand from initInternalCommand with placeholder plugin
 * data, run through the AgentCommandService, and come back wrapped in a task object from the
 * AgentFactory. The connectivity test runs as the system user, clears the stored test result,
 * sends a test message, then re-reads the agent from the database once a second for up to ten
 * seconds and turns the agent's reply into a readable report. A static, replaceable singleton
 * gives callers one shared instance.
 */
package com.torrotix.ds.subsys.deploy.agent.management;

import com.torrotix.air.devilfish.agentcomm.CertCodec;
import com.torrotix.air.devilfish.agentcomm.proto.MessageDeserializationException;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentCommTestResultMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentConnectionTestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentLicenseUpdateMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentLogUploadRequestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRestartMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentShutdownMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentUpgradeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UpdateWebConfigurationMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.VerifyServerConfigMessage;
import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentAddServerPinTask;
import com.torrotix.ds.subsys.deploy.agent.AgentConfigurationTemplate;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentInstallJavaTask;
import com.torrotix.ds.subsys.deploy.agent.AgentRemoveServerPinTask;
import com.torrotix.ds.subsys.deploy.agent.AgentSetJavaHomeTask;
import com.torrotix.ds.subsys.deploy.agent.AgentSwidTagHelper;
import com.torrotix.ds.subsys.deploy.agent.AgentUninstallJavaTask;
import com.torrotix.ds.subsys.deploy.agent.UpgradeHelper;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandService;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandType;
import com.torrotix.ds.subsys.deploy.agent.comm.AgentMessageService;
import com.torrotix.ds.subsys.deploy.java.JavaPackage;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthTokenFactory;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Handles controlling agents.
 */
public class AgentControlManager {
    
    private static final Logger log = Logger.getLogger(AgentControlManager.class);
    
    
    // fake plugin data for running commands where we want to re-use mechanisms for sending commands
    private static final String INTERNAL = ".internal";
    /**
     * Plugin version stamped on every internal command, next to the INTERNAL plugin id and hash,
     * so internal commands carry the same fields as plugin-step commands.
     */
    private static final String INTERNAL_VERSION = "1";
    /**
     * Relative work directory name that initInternalCommand sets on every internal command.
     */
    private static final String INTERNAL_TEMP = "../var/temp";
    /**
     * Environment property key under which the install-Java command carries its short-lived auth
     * token.
     */
    private static final String ENVIRONMENT_AUTH_TOKEN = "AUTH_TOKEN";
    /**
     * Step names and property keys for the internal commands: the step name is set on the command
     * and the keys name entries in its props map, so changing a value changes what the agent
     * receives.
     */
    private static final String INSTALL_JAVA_PACKAGE = "installJavaPackage";
    private static final String INSTALL_JAVA_PACKAGE_PKG_ID = "javaPackageId";
    private static final String INSTALL_JAVA_PACKAGE_SERVER_URL = "serverUrl";
    private static final String UNINSTALL_JAVA_PACKAGE = "uninstallJavaPackage";
    private static final String UNINSTALL_JAVA_PACKAGE_PKG_NAME = "javaPackageName";
    private static final String SET_JAVA_HOME = "setJavaHome";
    private static final String SET_JAVA_HOME_JAVA_HOME = "javaHome";
    private static final String ADD_SERVER_PIN = "addServerPin";
    /**
     * ADD_SERVER_PIN_HOST and REMOVE_SERVER_PIN_HOST share the value "host", but each is used by a
     * different command's own props map, so they never collide.
     */
    private static final String ADD_SERVER_PIN_HOST = "host";
    private static final String ADD_SERVER_PIN_CERTIFICATE = "certificate";
    private static final String REMOVE_SERVER_PIN = "removeServerPin";
    private static final String REMOVE_SERVER_PIN_HOST = "host";
    private static final String REMOVE_SERVER_PIN_PUBLIC_KEY_FINGERPRINT = "publicKeyFingerprint";

    /**
     * Returned by runConnectivityTest when no result arrives before the deadline; it also begins
     * the longer message handed to the connectivity listener.
     */
    private static final String TIMEOUT_RESPONSE = "Test agent connection timed out";

    /**
     * Created eagerly through the no-argument constructor, so FactoryLookup, ServiceRegistry and
     * UpgradeHelper must be usable when this class is first loaded.
     */
    private static AgentControlManager instance = new AgentControlManager();
    
    /**
     * The loop compares against a deadline rather than counting polls, so with a one-second sleep
     * there are at most about ten polls, and fewer if the database reads are slow.
     */
    private static final long CONN_TEST_TIMEOUT = 10000L; // 10 seconds
    private static final long CONN_TEST_POLL_INTERVAL = 1000L; // 1 second
    
    public static AgentControlManager getInstance() {
        return instance;
    }
    
    /**
     * Replaces the object returned by getInstance for every later caller, for example with one
     * built through the package-private constructor using other collaborators.
     */
    public static void setInstance(AgentControlManager acm) {
        instance = acm;
    }
    
    //**************************************************************************
    // Instance
    //**************************************************************************
    
    private final AgentFactory agentFactory;
    private final AgentSwidTagHelper agentSwidtagHelper;
    private final ServiceRegistry serviceRegistry;
    private final UpgradeHelper upgradeHelper;

    
    /**
     * Takes all four collaborators from the global lookups.
     */
    AgentControlManager() {
        this(FactoryLookup.getAgentFactory(), new AgentSwidTagHelper(), 
                ServiceRegistry.getInstance(), UpgradeHelper.getInstance());
    }
    
    /**
     * All four collaborators are required, so a null fails here with NullPointerException rather
     * than at first use.
     */
    AgentControlManager(AgentFactory agentFactory, AgentSwidTagHelper agentSwidtagHelper,
            ServiceRegistry serviceRegistry, UpgradeHelper upgradeHelper) {
        this.agentFactory = Objects.requireNonNull(agentFactory);
        this.agentSwidtagHelper = Objects.requireNonNull(agentSwidtagHelper);
        this.serviceRegistry = Objects.requireNonNull(serviceRegistry);
        this.upgradeHelper = Objects.requireNonNull(upgradeHelper);
    }

    /**
     * Fire-and-forget: nothing is awaited or returned, and the agent is addressed by its agent id,
     * not its database id.
     */
    public void sendShutdownSignal(Agent agent) {
        getAgentMessageService().send(agent.getAgentId(), new AgentShutdownMessage());
    }

    public void sendRestartSignal(Agent agent) {
        getAgentMessageService().send(agent.getAgentId(), new AgentRestartMessage());
    }

    /**
     * The upgrade message carries only the jar URL from UpgradeHelper; sendCompactMigrateSignal
     * builds the same message and adds the migration flag.
     */
    public void sendUpgradeSignal(Agent agent) {
        String jarUrl = upgradeHelper.getAgentUpgradeJarUrl();
        AgentUpgradeMessage msg = new AgentUpgradeMessage();
        msg.setUpgradeJarUrl(jarUrl);
        getAgentMessageService().send(agent.getAgentId(), msg);
    }

    /**
     * Sends a signal, requesting the agent to run its "migrate-to-compact" command using
     * the most current version of the agent jar available.
     *
     * @param agent the agent to migrate.
     */
    public void sendCompactMigrateSignal(Agent agent) {
        // The compact check runs before the capability check, so an agent that has COMPACT but
        // lacks COMPACT_CAPABLE is rejected as already compact.
        Set<Agent.Feature> features = agent.getFeatures();
        boolean capable = features.contains(Agent.Feature.COMPACT_CAPABLE);
        boolean compact = features.contains(Agent.Feature.COMPACT);
        if (compact) {
            throw new IllegalArgumentException("agent is already compact: agent=" + agent.getId());
        }
        if (!capable) {
            throw new IllegalArgumentException("agent is not compact capable: agent=" + agent.getId());
        }

        String jarUrl = upgradeHelper.getAgentUpgradeJarUrl();
        AgentUpgradeMessage msg = new AgentUpgradeMessage();
        msg.setUpgradeJarUrl(jarUrl);
        // This flag is the only difference from the message sent by sendUpgradeSignal.
        msg.setCompactMigrationRequested(true);
        getAgentMessageService().send(agent.getAgentId(), msg);
    }

    /**
     * Sends a message to the given agent, requesting the current agent log files
     *
     * @param agent the agent whose log files are requested.
     */
    public void sendAgentLogUploadRequest(Agent agent) throws IOException {
        // Checked in order: a web-mode agent at version 7.0.2 passes the first test and fails the
        // version test, while a non-web agent fails the first test whatever its version.
        if (!agent.isCommWebMode()) {
            throw new UnsupportedOperationException("Only web communication supports sending " +
                "agent log files.");
        }
        if (!agent.versionIsAtLeast(7,0,3)) {
            throw new UnsupportedOperationException("Agent must be at least version 7.0.3 in " +
                "order to use this feature.");
        }
        // Stored log files for this agent are deleted before the request goes out, so files held
        // afterwards come from this request; the deletion stands even if the send then fails.
        getAgentLogFileService().deleteAllAgentLogFilesForAgent(agent);
        AgentLogUploadRequestMessage msg = new AgentLogUploadRequestMessage();
        getAgentMessageService().send(agent.getAgentId(), msg);
    }
        
    public void sendAgentLicenseUpdateSignal(Agent agent) {
        // The SWID tag name and text are both generated from the agent, then sent through
        // sendWebUpdateLicenseSignal.
        String swidTagName = agentSwidtagHelper.generateSwidTagFilename(agent);
        String swidTagText = agentSwidtagHelper.generateSwidtagText(agent);
        sendWebUpdateLicenseSignal(agent, swidTagName, swidTagText);
    }
    
    /**
     * Copies the template's server URI, relay URI and threshold into the message; the verify id is
     * the fixed VERIFICATION_ID string, identical for every agent.
     */
    public void sendConfigMigrationSignal(Agent agent, AgentConfigurationTemplate act) {
        String serverUri = act.getServerUri();
        String relayUri = act.getRelayUri();
        int threshold = act.getThreshold();
        UpdateWebConfigurationMessage msg = new UpdateWebConfigurationMessage();
        msg.setServerUri(serverUri);
        msg.setRelayUri(relayUri);
        // The verify id is the same constant for every agent, so it does not identify a particular
        // migration.
        msg.setVerifyId(VerifyServerConfigMessage.VERIFICATION_ID.toString());
        msg.setThreshold(threshold);
        getAgentMessageService().send(agent.getAgentId(), msg);
    }
    
    public void sendWebUpdateLicenseSignal(Agent agent, String swidTagName, String swidTagText) {
        AgentLicenseUpdateMessage msg = new AgentLicenseUpdateMessage();
        msg.setSwidTagName(swidTagName);
        msg.setSwidTagText(swidTagText);
        getAgentMessageService().send(agent.getAgentId(), msg);
    }
    
    /**
     * Sends a command to the agent to install (or alter) the agent's JAVA_HOME.
     * 
     * NOTE: This operation is asynchronous.
     * 
     * @param agent the agent whose JAVA_HOME is to be set.
     * @param javaHome the new JAVA_HOME for the agent.
     * @return the set java home task.
     */
    public AgentSetJavaHomeTask sendSetJavaHomeCommand(Agent agent, String javaHome) {
        // Null arguments are rejected before any command is built or sent.
        Objects.requireNonNull(agent);
        Objects.requireNonNull(javaHome);
        
        // create a new command object that does not correspond to a java plugin step
        AgentCommand cmd = initInternalCommand(agent, SET_JAVA_HOME, AgentCommandType.SET_JAVA_HOME);

        // command properties
        cmd.getProps().put(SET_JAVA_HOME_JAVA_HOME, javaHome);

        log.info(String.format("Sending set java home command: agent=%s javahome=[%s]", 
                agent.getAgentId(), javaHome));
        // The command is sent before the task object is created, so the returned task only tracks
        // a command that is already on its way.
        getAgentCommandService().runCommand(cmd, null);
        
        // The task is given the same command object that was sent, together with the requested
        // Java home.
        return getAgentFactory().createSetJavaHomeTask(agent, cmd, javaHome);
    }
    
    /**
     * Sends a command to the agent to add (or change) a particular agent-to-server 
     * communication endpoint and its associated server pin. 
     * 
     * NOTE: This operation is asynchronous.
     * 
     * @param agent the agent to change ssl settings.
     * @param host the server host name or IP the agent uses when connecting.
     * @param alias the human readable name for the particular endpoint and server pin.
     * @param allowUnknownHost if true, the agent may change host for the specified server.
     * @param cert the X509 certificate received from the server used for the server pin.
     * @return a proxy to the agent server pin task.
     */
    public AgentAddServerPinTask sendAddServerPinCommand(Agent agent, HostName host, 
            String alias, boolean allowUnknownHost, X509Certificate cert) {
        Objects.requireNonNull(agent);
        Objects.requireNonNull(host);
        Objects.requireNonNull(alias);
        Objects.requireNonNull(cert);
        
        // command echo data
        AgentCommand cmd = initInternalCommand(agent, ADD_SERVER_PIN, 
                AgentCommandType.ADD_SERVER_PIN);

        // command properties
        cmd.getProps().put(ADD_SERVER_PIN_HOST, host.toEncoded());
        // The certificate is encoded by CertCodec into a string so it fits the string-valued props
        // map; the host goes in its toEncoded form, while the log line below prints the HostName
        // through its toString.
        cmd.getProps().put(ADD_SERVER_PIN_CERTIFICATE, 
                CertCodec.INSTANCE.encode(cert));

        log.info(String.format("Sending add server pin command: agent=%s host=[%s] alias=[%s]", 
                agent.getAgentId(), host, alias));
        getAgentCommandService().runCommand(cmd, null);
        
        // The alias and allowUnknownHost are never put in the command's props; only the returned
        // task receives them.
        return getAgentFactory().createAddServerPinTask(agent, cmd, host, alias, 
                allowUnknownHost, cert);
    }
    
    /**
     * Sends a command to the agent to remove an agent-to-server communication settings
     * endpoint. 
     * 
     * NOTE: This operation is asynchronous.
     * 
     * @param agent the agent to remove ssl settings from.
     * @param host the server host as the agent knows it for the target endpoint.
     * @param publicKeyFingerprint the fingerprint of the public key of the server.
     * 
     * @return a proxy to the remove server pin task.
     */
    public AgentRemoveServerPinTask sendRemoveServerPinCommand(Agent agent, HostName host, 
            SHA256Hash publicKeyFingerprint) {
        Objects.requireNonNull(agent);
        Objects.requireNonNull(host);
        Objects.requireNonNull(publicKeyFingerprint);
        
        // command echo data
        AgentCommand cmd = initInternalCommand(agent, REMOVE_SERVER_PIN, 
                AgentCommandType.REMOVE_SERVER_PIN);

        // command properties
        cmd.getProps().put(REMOVE_SERVER_PIN_HOST, host.toEncoded());
        // The fingerprint travels as dense hex text, while the task below keeps the original
        // SHA256Hash and HostName objects.
        cmd.getProps().put(REMOVE_SERVER_PIN_PUBLIC_KEY_FINGERPRINT, 
                publicKeyFingerprint.toDenseHex());
        
        log.info(String.format("Sending remove server pin command: agent=%s host=[%s] pubkeyfp=%s", 
                agent.getAgentId(), host, publicKeyFingerprint));
        getAgentCommandService().runCommand(cmd, null);
        // The task keeps the original HostName and SHA256Hash objects rather than their encoded
        // strings.
        return getAgentFactory().createRemoveServerPinTask(agent, cmd, host, publicKeyFingerprint);
    }
    
    /**
     * Sends a command to the agent to install a java package managed by the server.
     * 
     * NOTE: This operation is asynchronous.
     * 
     * @param agent the agent who's java package is to be installed.
     * @param pkg the java package to be installed on the agent.
     * @return the install java package task.
     */
    public AgentInstallJavaTask sendInstallJavaPackageCommand(Agent agent, JavaPackage pkg) {
        // auth token data
        String authTokenDescription = String.format("Java package download: agent=%s pkg=%s", 
                agent.getAgentId(), pkg.getName());
        // A fresh token, owned by the no-permissions user, is minted for each install so the agent
        // can authenticate when it downloads the package.
        String authToken = generateNoPermissionAuthToken(authTokenDescription);
        
        // server url data, without trailing slashes
        String serverUrl = SystemConfiguration.getInstance().getExternalURL();
        // Strips every trailing slash, not just one: a URL ending in "//" loses both, and one with
        // none is unchanged, so the agent can append paths without doubling the separator.
        serverUrl = serverUrl.replaceAll("/+$", "");
        
        // command echo data
        AgentCommand cmd = initInternalCommand(agent, INSTALL_JAVA_PACKAGE, 
                AgentCommandType.INSTALL_JAVA_PACKAGE);
        // The token is placed in the environment props under AUTH_TOKEN for the agent, and the
        // same value is also recorded with setAuthToken, which the existing comment labels as
        // cleanup data.
        cmd.getEnvProps().put(ENVIRONMENT_AUTH_TOKEN, authToken);
        
        // command properties
        cmd.getProps().put(INSTALL_JAVA_PACKAGE_PKG_ID, pkg.getId().toString());
        // The command sends the package id, while the returned task is keyed by the package name.
        cmd.getProps().put(INSTALL_JAVA_PACKAGE_SERVER_URL, serverUrl);
        
        // auth token cleanup data
        cmd.setAuthToken(authToken);

        log.info(String.format("Sending install java command: agent=%s pkg=%s", 
                agent.getAgentId(), pkg.getName()));
        // The command is sent before the task is built.
        getAgentCommandService().runCommand(cmd, null);
        
        // The task is identified by the package name, even though the command itself carries the
        // package id.
        return getAgentFactory().createInstallJavaTask(agent, cmd, pkg.getName());
    }
    
    /**
     * Sends a command to the agent to uninstall a java package the agent manages
     * 
     * NOTE: This operation is asynchronous.
     * 
     * @param agent the agent who's java package is to be uninstalled.
     * @param pkgName the name of the java package to be uninstalled from the agent.
     * @return the uninstall java package task.
     */
    public AgentUninstallJavaTask sendUninstallJavaPackageCommand(Agent agent, String pkgName) {
        // Null arguments are rejected before any command is built or sent.
        Objects.requireNonNull(agent);
        Objects.requireNonNull(pkgName);

        // command echo data
        AgentCommand cmd = initInternalCommand(agent, UNINSTALL_JAVA_PACKAGE, 
                AgentCommandType.UNINSTALL_JAVA_PACKAGE);
        
        // command properties
        cmd.getProps().put(UNINSTALL_JAVA_PACKAGE_PKG_NAME, pkgName);         

        log.info(String.format("Sending uninstall java command: agent=%s pkg=[%s]", 
                agent.getAgentId(), pkgName));         
        getAgentCommandService().runCommand(cmd, null);

        // The task is built from the same command object that was just sent.
        return getAgentFactory().createUninstallJavaTask(agent, cmd, pkgName);
    }
    
    /**
     * Initializes an agent command to be used as an internal command, one that
     * is not tied to an agent plugin step.
     */
    private AgentCommand initInternalCommand(Agent agent, String stepName, 
            AgentCommandType commandType) {
        // Sets up a new, unsent command; callers add their own props and then run it through the
        // command service.
        Objects.requireNonNull(agent);
        Objects.requireNonNull(stepName);
        Objects.requireNonNull(commandType);

        // command echo data
        AgentCommand cmd = new AgentCommand();
        
        // A fresh random id on every call, so two identical requests still produce two distinct
        // commands.
        cmd.setId(UUID.randomUUID());
        cmd.setStepName(stepName);
        // Plugin id and hash are both the INTERNAL marker, since no real plugin backs these
        // commands.
        cmd.setPluginId(INTERNAL);
        cmd.setPluginHash(INTERNAL);
        cmd.setPluginVer(INTERNAL_VERSION);
        // Each command gets its own new mutable maps, so callers can put entries without touching
        // other commands.
        cmd.setEnvProps(new HashMap<String, String>());
        cmd.setProps(new HashMap<String, String>());
        cmd.setAgentId(agent.getAgentId());
        // Every internal command starts as NEW and INCOMPLETE; later changes to these fields are
        // made outside this class.
        cmd.setOutcome(CommandOutcome.INCOMPLETE);
        cmd.setState(CommandState.NEW);
        cmd.setType(commandType);
        // Every internal command uses the same relative work directory name.
        cmd.setWorkDirName(INTERNAL_TEMP);
        
        return cmd;
    }
    
    /**
     * Switches the current user to the system user so the factory call runs with its rights, then
     * creates a token owned by the no-permissions user. The expiry is now plus the configured
     * plugin step expiry in seconds times 1000: a setting of 7200 yields now plus 7,200,000 ms.
     * The previous user is restored in finally, even if creation fails.
     */
    public String generateNoPermissionAuthToken(String description) {
        SecurityUser adminUser = UserLookup.getSystemUser();
        SecurityUser user = UserLookup.getUser();
        
        UserLookup.setUser(adminUser);
        try {
            AuthToken at = 
                FactoryLookup.getAuthTokenFactory().createAuthToken(
                    UserLookup.getNoPermissionsUser(),
                    (System.currentTimeMillis() + 
                        (SystemConfiguration.getInstance().getPluginStepTokenExpiry() * 1000L)),
                    description, null, null);
            
            return at.getToken();
        }
        catch (AirSecurityException e) {
            // The checked security exception is wrapped, so callers need not declare it.
            throw new RuntimeException("Unexpected security error", e);
        }
        finally {
            UserLookup.setUser(user);
        }
    }

    /**
     * Blocks the calling thread until a result arrives or about ten seconds pass, and returns
     * either a formatted report, the raw stored result if it cannot be parsed, or
     * TIMEOUT_RESPONSE.
     */
    public String runConnectivityTest(Agent agent) throws Exception {
        Check.nonNull(agent);
        // The caller's user is saved here and restored in finally, because the test runs as the
        // system user.
        SecurityUser oldUser = UserLookup.getUser();

        try {
            UserLookup.setUser(UserLookup.getSystemUser());

            agent = getUpdatedAgent(agent);
            // The old result is cleared and committed before the message is sent, so the poll loop
            // cannot mistake an earlier test's result for this one.
            agent.setTestResult(null);
            UDTxManagerLookup.get().commitAndBegin();
            // The listener is built with the database id and, in this method, is only used on the
            // timeout path.
            AgentControlAgentConnectivityListener connectivityListener =
                new AgentControlAgentConnectivityListener(agent.getId());

            AgentConnectionTestMessage msg = new AgentConnectionTestMessage();
            msg.setTestFileDownloadUrl(getTestFileUrl());
            // The server start time goes out in the message and comes back in the agent's result,
            // where it is compared with the agent's own timestamps.
            msg.setServerTestStart(System.currentTimeMillis());
            getAgentMessageService().send(agent.getAgentId(), msg);

            long end = System.currentTimeMillis() + CONN_TEST_TIMEOUT;
            while (System.currentTimeMillis() < end) {
                // Each poll commits and begins a new transaction, then re-reads the agent, so a
                // result written meanwhile by another transaction becomes visible.
                UDTxManagerLookup.get().commitAndBegin();
                agent = getUpdatedAgent(agent);
                String result = agent.getTestResult();
                if (result != null) {
                    try {
                        ProtocolSerializer serializer = new ProtocolSerializer();
                        // If the stored text cannot be parsed as a result message, the catch below
                        // returns it unchanged as the report.
                        SetAgentCommTestResultMessage testResult = serializer.deserialize(
                            SetAgentCommTestResultMessage.class, result);

                        String apiTestUrl = testResult.getApiTestUrl();
                        String websocketTestResult = testResult.getWebsocketTestResult();
                        String apiTestResult = testResult.getApiTestResult();
                        String agentApiTestResult = testResult.getAgentApiTestResult();
                        long serverTestStart = testResult.getServerTestStart();
                        long serverTestEnd = testResult.getServerTestEnd();
                        long agentTestStart = testResult.getAgentTestStart();
                        long agentTestEnd = testResult.getAgentTestEnd();

                        // A new formatter is made for each result and set to UTC, so the printed
                        // times match the literal 'UTC' suffix.
                        DateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'UTC'");
                        dfmt.setTimeZone(TimeZone.getTimeZone("UTC"));

                        try (Formatter fmt = new Formatter()) {
                            fmt.format("Testing server to agent push channel... [%s]\n",
                                websocketTestResult);
                            fmt.format("Testing agent to server API channel by downloading %s ... [%s]\n",
                                apiTestUrl, apiTestResult);
                            // Any API result that does not start with "OK" adds an explanation
                            // that work can be pushed to the agent but downloads and uploads to
                            // the server will fail.
                            if (!apiTestResult.startsWith("OK")) {
                                fmt.format("Result: Server can communicate with the agent to do work but the agent can not ");
                                fmt.format("download plugins or artifacts from the server and can not upload logs to the server. ");
                                fmt.format("Please check the server's 'External URL' setting in Settings - System Settings.\n");
                            }
                            fmt.format("Testing agent to server response channel... [%s]\n",
                                agentApiTestResult);
                            fmt.format("Server test start: %s\n",
                                formatDate(dfmt, serverTestStart, "unknown"));
                            fmt.format("Agent test start: %s\n",
                                formatDate(dfmt, agentTestStart, "unknown"));
                            fmt.format("Agent test end: %s\n",
                                formatDate(dfmt, agentTestEnd, "unknown"));
                            fmt.format("Server test end: %s\n",
                                formatDate(dfmt, serverTestEnd, "unknown"));
                            // A zero timestamp means missing and suppresses every check. The
                            // agent's test should fall inside the server's window, so an agent
                            // start before the server start combined with an agent end after the
                            // server end cannot both be explained by one offset. Only the first
                            // matching warning is printed.
                            if ((serverTestStart != 0L) && (agentTestStart != 0L) &&
                                    (agentTestStart < serverTestStart) &&
                                    (serverTestEnd != 0L) && (agentTestEnd != 0L) &&
                                    (serverTestEnd < agentTestEnd)) {

                                fmt.format("WARNING: agent and server clocks are inconsistent\n");
                            }
                            else if ((serverTestStart != 0L) && (agentTestStart != 0L) &&
                                    (agentTestStart < serverTestStart) &&
                                    ((serverTestStart - agentTestStart) > 5000L)) {

                                fmt.format("WARNING: agent clock is significantly slower than server clock\n");
                            }
                            else if ((serverTestEnd != 0L) && (agentTestEnd != 0L) &&
                                    (serverTestEnd < agentTestEnd) &&
                                    ((agentTestEnd - serverTestEnd) > 5000L)) {

                                fmt.format("WARNING: server clock is significantly slower than agent clock\n");
                            }

                            // The report is produced before try-with-resources closes the
                            // Formatter.
                            return fmt.toString();
                        }
                    }
                    catch (MessageDeserializationException e) {
                       // A result that cannot be parsed is returned as is rather than treated as a
                       // failure.
                       return result;
                    }
                }

                // An interrupt during the sleep propagates out through the throws clause, and the
                // user is still restored in finally.
                Thread.sleep(CONN_TEST_POLL_INTERVAL);
            }

            // Converts the timeout to whole seconds for the message: 10000 ms is reported as 10.
            String message = String.format("%s. Unable to connect to agent %s in %d seconds.",
                TIMEOUT_RESPONSE, agent.getName(), TimeUnit.MILLISECONDS.toSeconds(CONN_TEST_TIMEOUT));
            // The listener gets the detailed message, while the caller only gets TIMEOUT_RESPONSE.
            connectivityListener.handleTimeOut(message);
        }
        finally {
            // Restores the caller's user on every exit, including the early returns inside the
            // loop.
            UserLookup.setUser(oldUser);
        }

        // Reached only when the deadline passes without a stored result.
        return TIMEOUT_RESPONSE;
    }

    private String getTestFileUrl() {
        return SystemConfiguration.getInstance().getTestFileUrl();
    }
    
    /**
     * Sets the agent as online in the database.
     * @param agent an agent.
     */
    public void registerAgentOnline(Agent agent) {
        // A null agent is ignored rather than rejected.
        if (agent != null) {
            log.debug("Registering agent " + agent.getName() + " as online");
            agent.setAgentStatus(Agent.AgentStatus.ONLINE);
            agent.setLastContact();
            // Runs after the status and contact time are set, so an agent coming online may also
            // gain a license.
            attemptLicense(agent);
        }
    }

    /**
     * The purpose of this is to license the agent automatically, if that is
     * what the configuration indicates.
     * @param agent the agent.
     */
    protected void attemptLicense(Agent agent) {
        // Any agent that already has a non-NONE license keeps it. For example, an agent with NONE
        // receives the configured auto type, unless that setting is also NONE, in which case
        // nothing changes.
        if (!agent.getLicenseType().equals(UCDAgentLicenseType.NONE)) {
            // already licensed
            return;
        }

        UCDAgentLicenseType autoLicenseType = SystemConfiguration.getInstance().
                getAgentAutoLicenseType();
        if (!autoLicenseType.equals(UCDAgentLicenseType.NONE)) {
            agent.setLicenseType(autoLicenseType);
        }
    }

    /**
     * Sets the agent as offline in the database.
     * @param agent an agent.
     */
    public void registerAgentOffline(Agent agent) {
        // A null agent is ignored; unlike going online, going offline never touches the license.
        if (agent != null) {
            agent.setAgentStatus(Agent.AgentStatus.OFFLINE);
            agent.setLastContact();
        }
    }



    /**
     * Makes sure the agent is attached to the current session, evicts it, and loads it again with
     * the TEST_RESULT fetch hint and without security checks, so the returned object reflects the
     * test result as stored in the database. A detached agent is first swapped for the session's
     * copy so that evict acts on the cached instance. Either lookup throws RuntimeException if the
     * agent no longer exists.
     */
    Agent getUpdatedAgent(Agent agent) {
        Check.nonNull(agent);
        Session session = UDTxManagerLookup.get().getSession();
        if (!session.contains(agent)) {
            Agent agentInSession = getAgentFactory().byId(agent.getId()).withoutSecurity().get();
            if (agentInSession == null) {
                throw new RuntimeException("No such agent: " + agent.getId());
            }
            else {
                agent = agentInSession;
            }
        }

        // Without this eviction the next lookup could return the cached instance and miss a test
        // result stored since it was loaded.
        session.evict(agent);
        Agent result = getAgentFactory().byId(agent.getId()).
            fetch(AgentFactory.AgentFetchHint.TEST_RESULT).withoutSecurity().get();
        if (result == null) {
            throw new RuntimeException("No such agent: " + agent.getId());
        }

        return result;
    }

    /**
     * @return the auth token factory.
     */
    protected AuthTokenFactory getAuthTokenFactory() {
        return FactoryLookup.getAuthTokenFactory();
    }

    /**
     * @return the agent factory.
     */
    protected AgentFactory getAgentFactory() {
        return agentFactory;
    }

    /**
     * The message service is looked up in the registry on every call rather than cached, so a
     * registration made or replaced later is picked up; the two getters below do the same.
     */
    protected AgentMessageService getAgentMessageService() {
        return serviceRegistry.getInstance(AgentMessageService.class);
    }
    
    protected AgentCommandService getAgentCommandService() {
        return serviceRegistry.getInstance(AgentCommandService.class);
    }

    protected AgentLogFileService getAgentLogFileService() {
        return serviceRegistry.getInstance(AgentLogFileService.class);
    }

    /**
     * Zero or negative timestamps count as absent and print the fallback text; in
     * runConnectivityTest the fallback is "unknown".
     */
    private String formatDate(DateFormat format, long date, String fallback) {
        if (date <= 0L) {
            return fallback;
        }

        return format.format(date);
    }
}

/*
 * Holds the string keys, file names and fixed numbers the agent shares. These cover configuration
 * property keys (several under a locked/ prefix), CodeStation, HTTP proxy and agentcomm settings,
 * relative config and plugin paths, agent naming scheme values, and the command-line execution
 * modes, two of them internal. AGENT_CONFIG_FILE names the same file that AgentPathHelper resolves
 * under conf/agent.
 */
package com.torrotix.air.agent;

public interface AgentConstants {
    
    /* Agent Configuration Properties */
    public final static String AGENT_CONFIG_FILE = "installed.properties";
    /**
     * Keys in this group carry the locked/ prefix, unlike the plain keys further down, so a lookup
     * must use the full prefixed string.
     */
    public final static String AGENT_HOME_PROPERTY = "locked/agent.home";
    public final static String AGENT_ID_PROPERTY = "locked/agent.id";
    public final static String AGENT_NAME_PROPERTY = "locked/agent.name";
    public final static String AGENT_NAME_SCHEME_PROPERTY = "locked/agent.name.scheme";
    
    public final static String BROKER_URL_PROPERTY = "locked/agent.brokerUrl";
    public final static String KEYSTORE_PROPERTY = "locked/agent.keystore";
    public final static String KEYSTORE_PASSWORD_PROPERTY = "locked/agent.keystore.pwd";
    public final static String VERIFY_SERVER_IDENTITY = "verify.server.identity";
    public final static String DEFAULT_SYSTEM_ENCODING = "system.default.encoding";
    
    public final static String CODESTATION_USE_PROXY = "codestation.useProxy";
    public final static String CODESTATION_URL = "codestation.url";
    public final static String CODESTATION_SECURE = "codestation.secure";
    
    /**
     * These equal the standard JVM networking property names. AgentProxyStatusListener sets and
     * clears the same literal strings as system properties rather than using these constants, so
     * renaming them here would not reach it.
     */
    public final static String HTTP_PROXY_HOST = "http.proxyHost";
    public final static String HTTP_PROXY_PORT = "http.proxyPort";
    public final static int DEFAULT_PROXY_PORT = 20080;
    /**
     * Offset from the normal CodeStation port that the proxy CodeStation runs on.
     */
    public final static int RELAY_CODESTATION_PROXY_PORT_OFFSET = 1;
    
    public final static String AGENTCOMM_SERVER_URI = "agentcomm.server.uri";
    public final static String AGENTCOMM_PROXY_URI = "agentcomm.proxy.uri";
    public final static String AGENTCOMM_PUBLICKEYPINCHECK_ENABLED = "agentcomm.publicKeyPinCheck.enabled";
    public final static String AGENTCOMM_TRUSTSTORE = "agentcomm.truststore";
    public final static String AGENTCOMM_TRUSTSTORE_TYPE = "agentcomm.truststore.type";
    public final static String AGENTCOMM_TRUSTSTORE_PASSWORD = "agentcomm.truststore.password";
    public final static String AGENTCOMM_PIN_LIMIT_ENFORCEMENT_ENABLED = "agentcomm.pinLimitEnforcement.enabled";
    
    public final static String ZOS_SERVER_TOKEN = "server.token";
    
    public final static String AGENT_LOCK_FILE_PROPERTY = "agent.sa.lockFile";
    public final static String AGENT_LOCK_FILE_DEFAULT = "agent.lck";
    
    public final static String AGENT_COMPACT = "agent.compact";
    public final static String AGENT_MONOLITHIC = "agent.monolithic";
    
    /**
     * JVM system property for plugin-specific Java options.
     */
    public final static String PLUGIN_JAVA_OPTS_FILE_PROP = "plugin.javaopts.file";
    
    /**
     * Starts with a slash, unlike WORKER_ARGS_CONF_FILE and the ../ paths, so it is absolute.
     * Passing it to java.nio Path.resolve would replace the base path rather than extend it.
     */
    public final static String PLUGIN_JAVA_OPTS_FILE = "/conf/plugin-javaopts.conf";
    
    public final static String WORKER_ARGS_CONF_FILE = "bin/worker-args.conf";
    public final static String JAVA_OPTS_FILE = "/conf/agent/javaopts.conf";
    
    /**
     * Paths starting with ../ resolve against the process working directory. AgentVersion writes
     * through the same literal path as AGENT_INSTALLED_VERSION_LOCATION, and CompactAgentLauncher
     * requires that directory to be AGENT_HOME/bin.
     */
    public final static String PLUGIN_DIRECTORY = "../var/plugins";

    public final static String SCHEME_HOST = "host";
    public final static String SCHEME_HOST_PATH = "host-path";
    public final static String SCHEME_CANONICAL_HOST = "canonical-host";
    public final static String SCHEME_CANONICAL_HOST_PATH = "canonical-host-path";

    public final static String AGENT_INSTALLED_VERSION_LOCATION = "../conf/installed.version";
    public final static String VENDOR_NAME = "vendor.name";

    public final static String COMPACT_AWARE = "Compact-Aware";

    public final static String WINDOWS_IMPERSONATER_EXE_PROPERTY = "com.torrotix.shell.impersonation.windows.Impersonater";

    /**
     * Top-level command-line option constants.
     */
    public final static String EXEC_MODE_RUN = "run";
    public final static String EXEC_MODE_START = "start";
    /**
     * Internal mode: start a JVM to test it.
     */
    public final static String EXEC_MODE_TESTJVM = "_testjvm";
    /**
     * Internal mode: start a JVM to run a service.
     */
    public final static String EXEC_MODE_SERVICE = "_service";
}

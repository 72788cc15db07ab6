/*
 * Holds server-wide constants as the implicitly public static final fields of an interface:
 * configuration property keys, prop-sheet and activity property names, validation regexes, fixed
 * lock and cache UUIDs, and a few defaults. Nothing is computed per call. The Patterns, the Locale
 * list, the File and the UUIDs are built once, when the interface is first initialized. The
 * string, int and long values are compile-time constants that javac copies into every class using
 * them, so an edited value only reaches callers that are recompiled. A key here is just a string,
 * so changing its text changes which stored entries it matches.
 */
package com.torrotix.ds;

import com.torrotix.commons.util.UUIDUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A class may implement this interface to use these names unqualified, though ServerConstants.NAME
 * works without that; an implementing class that also inherits a same-named field from another
 * interface gets a compile error on the unqualified name.
 */
public interface ServerConstants
{
    /**
     * Only a number; each caller enforces this limit itself.
     */
    final static int MAX_LIST_QUERY = 500;

    final static int BATCH_COMMIT_QUERY_COUNT = 10000;

    /**
     * At 500,000 this is far below Integer.MAX_VALUE (2,147,483,647), so small multiples fit in
     * int arithmetic, but multiplying it by 5,000 gives 2,500,000,000 and would overflow an int.
     */
    final static int MAX_SELECT_QUERY_COUNT = 500000;

    /**
     * A compiled Pattern is immutable and may be shared across threads, so every user of this
     * field can reuse the one instance instead of recompiling.
     */
    final static Pattern UUID_PATTERN = UUIDUtil.UUID_PATTERN;

    /**
     * Wildcard pattern matching a UUID string, one '_' per character
     */
    final static String UUID_WILDCARD_STRING = "________-____-____-____-____________";

    /**
     * The string form is kept alongside the compiled pattern so it can be spliced into larger
     * expressions, as USER_ID_FORMAT does below.
     */
    final static String UUID_PATTERN_STRING = UUIDUtil.UUID_PATTERN_STRING;

    /**
     * Only the scheme's name lives here; whether the scheme is accepted depends on the separate
     * SERVER_USERID_AUTH_SCHEME_ENABLED property key.
     */
    final static String USERID_AUTH_SCHEME_NAME = "X-UCD-UserID";

    /**
     * Top-level alternation makes the whole UUID pattern string the left branch and 1 to 36 hex
     * digits the right. Under a full match, SYSTEM_TEAM_ID, 32 hex digits with no dashes, passes
     * through the right branch, "abc" passes, and "xyz" or an empty string fails both.
     */
    final static Pattern USER_ID_FORMAT =
        Pattern.compile(UUIDUtil.UUID_PATTERN_STRING + "|(\\p{XDigit}{1,36})");

    /**
     * String.replace scans only the original text, so the 'A' characters inside each inserted
     * class are not replaced again. Full-match trace: "abc" passes via AAA, "abcd-_" passes as one
     * quad plus AA, "abcde" fails because one leftover character fits neither group, and "" passes
     * because both parts may be empty. There is no '=', and '+' and '/' remain allowed.
     */
    final static Pattern URL_SAFE_BASE64_FORMAT =
        Pattern.compile("(AAAA)*(AAA|AA)?".replace("A", "[-_A-Za-z0-9+/]"));

    /**
     * Padded variant. Under a full match, "TWFu" passes as one quad, "TWE=" via AAA=, "TQ==" via
     * AA==, while "TQ=" and "a-b_" fail because the length is wrong or the characters fall outside
     * the class; "" passes because both parts are optional.
     */
    final static Pattern BASE64_FORMAT =
        Pattern.compile("(AAAA)*(AAA=|AA==)?".replace("A", "[A-Za-z0-9+/]"));


    /**
     * A dotted property key, unlike the bare words after it; DEV_VENDOR_NAME and
     * PRODUCT_VERSION_DEV both hold "dev", so equals against either accepts the same input, yet
     * they are separate constants and diverge if one is edited.
     */
    static final String VENDOR_NAME = "vendor.name";
    static final String IBM_VENDOR_NAME = "ibm";
    static final String HCL_VENDOR_NAME = "hcl";
    static final String DEV_VENDOR_NAME = "dev";
    static final String PRODUCT_VERSION_DEV = "dev";

    /**
     * Each display and simple name has two vendor variants with identical text, so selecting by
     * vendor yields the same string either way.
     */
    static final String PRODUCT_DISPLAY_NAME_IBM = "DevOps Deploy";
    static final String PRODUCT_DISPLAY_NAME_HCL = "DevOps Deploy";
    static final String PRODUCT_NAME_SIMPLE_IBM = "devops-deploy";
    static final String PRODUCT_NAME_SIMPLE_HCL = "devops-deploy";

    /**
     * These two also match each other, so which one is read makes no difference to the output.
     */
    static final String VELOCITY_PRODUCT_DISPLAY_NAME_IBM = "DevOps Velocity";
    static final String VELOCITY_PRODUCT_DISPLAY_NAME_HCL = "DevOps Velocity";

    /**
     * Among the vendor-specific names, only these two prefixes hold different text, so vendor
     * choice changes visible output only here.
     */
    static final String PLUGIN_NAME_PREFIX_IBM = "TorroTix Deploy";
    static final String PLUGIN_NAME_PREFIX_HCL = "Launch";

    /**
     * One legacy short name with no vendor variant.
     */
    static final String PRODUCT_LEGACY_NAME_SIMPLE = "ucd";

    /**
     * Arrays.asList fixes the size and the unmodifiable wrapper blocks set as well, so add, remove
     * or set throws UnsupportedOperationException. Twelve entries in fixed order, US first. The
     * Chinese entries carry a country, Japanese through Italian are language-only, and the last
     * three are built with explicit language and country.
     */
    static final List<Locale> SUPPORTED_LOCALES = Collections.unmodifiableList(

            Arrays.asList(
                Locale.US,
                Locale.UK,
                Locale.SIMPLIFIED_CHINESE,
                Locale.TRADITIONAL_CHINESE,
                Locale.JAPANESE,
                Locale.KOREAN,
                Locale.FRENCH,
                Locale.GERMAN,
                Locale.ITALIAN,
                new Locale("pt", "BR"),
                new Locale("es", "ES"),
                new Locale("ru", "RU")));

    /*
     * Property for the database type.
     */
    static final String DATABASE_TYPE = "database.type";

    /**
     * Derby-only keys, presumably read only when DATABASE_TYPE names that database; the port and
     * listen address are kept as separate keys.
     */
    static final String DATABASE_DERBY_PORT = "database.derby.port";
    static final String DATABASE_DERBY_LISTEN_ADDRESS = "database.derby.listen.address";
    static final String DATABASE_DERBY_HOME = "database.derby.home";

    /*
     * Properties for connecting to the database
     */
    static final String HIBERNATE_CONNECTION_USERNAME = "hibernate.connection.username";
    /**
     * Holds the property key, not a password; the secret itself lives in whatever configuration is
     * read with this key.
     */
    static final String HIBERNATE_CONNECTION_PASSWORD = "hibernate.connection.password";
    static final String HIBERNATE_CONNECTION_URL = "hibernate.connection.url";
    /**
     * driver_class here and provider_class below use an underscore where the rest of the key uses
     * dots, so lookups must copy the spelling exactly.
     */
    static final String HIBERNATE_CONNECTION_DRIVER = "hibernate.connection.driver_class";

    /**
     * The Hibernate Connection Pool Provider.
     */
    static final String HIBERNATE_CONNECTION_PROVIDER = "hibernate.connection.provider_class";

    /**
     * The expected value of {@link #HIBERNATE_CONNECTION_PROVIDER}
     */
    static final String HIKARI_CONNECTION_PROVIDER_CLASS = "org.hibernate.hikaricp.internal.HikariCPConnectionProvider";

    /**
     * The query to test the database connection
     */
    static final String HIKARI_CONNECTION_TEST_QUERY = "hibernate.hikari.connectionTestQuery";

    /**
     * Default query to test the database connection
     */
    static final String HIKARI_CONNECTION_TEST_QUERY_DEFAULT = "select 1 from ds_dummy";

    /**
     * Port for plain connections
     */
    static final String SERVER_PLAIN_PORT = "install.server.web.port";

    /**
     * Port for SSL connections
     */
    static final String SERVER_SSL_PORT =  "install.server.web.https.port";

    /**
     * Alias of key in keystore
     */
    static final String SERVER_KEY_ALIAS = "server.key.alias";

    /**
     * Path to server keystore
     */
    static final String SERVER_KEYSTORE = "server.keystore";

    /**
     * Password for server keystore
     */
    static final String SERVER_KEYSTORE_PASSWORD = "server.keystore.password";

    /**
     * Password for key in keystore
     */
    static final String SERVER_KEY_PASSWORD = "server.key.password";

    /**
     * Disables CRUD API for server keystore
     */
    static final String SERVER_KEYSTORE_MUTATION_WEB_API_DISABLED =
            "server.keystore.mutationWebApiDisabled";

    /**
     * Maximum file size (in bytes) for file comparison
     */
    static final String SERVER_COMPARE_FILESIZE_LIMIT = "server.compare.filesize.limit";

    /*
     * Allow (or disallow) HTTP authentication using the "X-UCD-UserID" HTTP header
     */
    static final String SERVER_USERID_AUTH_SCHEME_ENABLED =  "server.userIdAuthScheme.enabled";

    /**
     * Default maximum file size (in bytes) for file comparison
     */
    static final long SERVER_COMPARE_FILESIZE_DEFAULT = 2 * 1024 * 1024;

    /**
     * Password for the encryption keystore
     */
    static final String ENCRYPTION_KEYSTORE_PASSWORD = "encryption.keystore.password";

    /**
     * Cipher transformation for AES encryption
     */
    static final String ENCRYPTION_ALGORITHM_AES = "AES/CBC/PKCS5Padding";

    /**
     * Password for CodeStation S3 storage
     */
    static final String CODESTATION_S3_PASSWORD = "codestation.s3.password";

    /**
     * Tomcat's keystore password
     */
    static final String TOMCAT_KEYSTORE_PASSWORD = "tomcat.keystore.password";

    /*
     * Property for the number of scheduler threads
     */
    static final String SCHEDULER_THREADS = "scheduler.threads";

    /*
     * The location of the temporary directory for files transferred via the vfs.
     */
    static final File VFS_TEMP_STORAGE_DIR = new File("../var/temp");
    /**
     * VFS_TEMP_STORAGE_DIR above is a relative File, so it resolves against the process working
     * directory when used, not at class load; starting the server from another directory moves
     * that temp location.
     */
    static final String VFS_REPOSITORY_NAME = "repository";

    /*
     * The time that the server will wait on shutdown for the
     * running requests to finish.
     */
    static final String DEFAULT_GRACEFUL_SHUTDOWN_MS = "10000";

    /*
     * The location of the spooled mail
     */
    static final String SPOOLED_EMAIL_DIR_RELATIVE_PATH = "spooled-email";


    /*
     * The property with which the broker id will be stored.
     */
    static final String SERVER_BROKER_ID = "server.brokerId";

    /*
     * The names of used property prop sheets.
     */
    static final String CUSTOM_PROP_SHEET_NAME = "custom";
    /**
     * Sheet names are bare lowercase words, compared as exact strings against sheet names.
     */
    static final String TEMPLATE_PROP_SHEET_NAME = "template";
    static final String PROTOTYPE_PROP_SHEET_NAME = "prototype";

    /*
     * Props to be used for prop sheet items for deploy activities.
     */
    static final String DEPLOY_ACTIVITY_ALLOW_FAILURE = "allowFailure";
    /**
     * Bare camelCase keys stored as prop sheet item names, unlike the dotted configuration keys
     * elsewhere in this interface.
     */
    static final String DEPLOY_ACTIVITY_USE_IMPERSONATION = "useImpersonation";
    static final String DEPLOY_ACTIVITY_IMPERSONATION_USERNAME = "impersonationUsername";
    static final String DEPLOY_ACTIVITY_IMPERSONATION_GROUP = "impersonationGroup";
    /**
     * As with the other password keys, only the item name is held here.
     */
    static final String DEPLOY_ACTIVITY_IMPERSONATION_PASSWORD = "impersonationPassword";
    static final String DEPLOY_ACTIVITY_IMPERSONATION_USE_SUDO = "impersonationUseSudo";
    static final String DEPLOY_ACTIVITY_WORKING_DIR = "workingDir";
    /**
     * The script and its name are two distinct keys, so code reading one does not get the other.
     */
    static final String DEPLOY_ACTIVITY_POST_PROCESS_SCRIPT = "postProcessingScript";
    static final String DEPLOY_ACTIVITY_POST_PROCESS_SCRIPT_NAME = "postProcessingScriptName";
    static final String DEPLOY_ACTIVITY_PRECONDITION_SCRIPT = "preconditionScript";
    static final String DEPLOY_ACTIVITY_SHOW_HIDDEN = "showHidden";

    /*
     * Property prefix
     */
    static final String PROP_PREFIX = "p:";

    /**
     * Property name for populate resource with error
     */
    static final String PROPERTY_ERROR = "error";


    /**
     * Property name for internal resource ID
     */
    static final String PROPERTY_RESOURCE_ID = "resource.id";

    /*
     * Activity property names.
     */
    static final String ACTIVITY_LOG_ID = "activity.log.id";
    /**
     * Activity keys do not share one prefix: most start with "activity.", but process.id,
     * desired.inventory.snapshot, property.context.id, agent.id and working.dir do not, so each
     * must be used exactly as written.
     */
    static final String ACTIVITY_COMM2017 = "activity.comm2017";
    static final String ACTIVITY_PROCESS_ID = "process.id";
    static final String ACTIVITY_PROCESS_NAME = "process.name";
    static final String ACTIVITY_PROCESS_REQUEST_ID = "process.request.id";
    static final String ACTIVITY_APPLICATION_PROCESS_ID = "activity.applicationProcess.id";
    static final String ACTIVITY_APPLICATION_ID = "activity.application.id";
    static final String ACTIVITY_ENVIRONMENT_ID = "activity.application.environment.id";
    static final String ACTIVITY_COMPONENT_PROCESS_NAME = "activity.componentProcess.name";
    static final String ACTIVITY_COMPONENT_PROCESS_ID = "activity.componentProcess.id";
    static final String ACTIVITY_DESIRED_INVENTORY_SNAPSHOT = "desired.inventory.snapshot";
    static final String ACTIVITY_VERSION_ID = "activity.version.id";
    static final String ACTIVITY_PROPERTY_CONTEXT_ID = "property.context.id";
    static final String ACTIVITY_COMPONENT_ID = "activity.component.id";
    static final String ACTIVITY_COMPONENT_TEMPLATE_ID = "activity.component.template.id";
    static final String ACTIVITY_SNAPSHOT_ID = "activity.snapshot.id";
    static final String ACTIVITY_RESOURCE_ID = "activity.resource.id";
    /**
     * Same text as PROPERTY_RESOURCE_ID, so both constants address the same property entry.
     */
    static final String ACTIVITY_LEGACY_RESOURCE_ID = "resource.id";
    static final String ACTIVITY_AGENT_ID = "agent.id";
    static final String ACTIVITY_AGENT_POOL_ID = "activity.agent.pool.id";
    static final String ACTIVITY_AGENT_POOL_NAME = "activity.agent.pool.name";
    static final String ACTIVITY_ROLE_ID = "activity.role.id";
    /**
     * The singular and plural tag keys are distinct strings and name separate entries.
     */
    static final String ACTIVITY_TAG_ID = "activity.tag.id";
    static final String ACTIVITY_TAG_IDS = "activity.tag.ids";
    static final String ACTIVITY_ITERATION_TAG_ID = "activity.iteration.tag";
    static final String ACTIVITY_COMPONENT_TAG_ID = "activity.component.tag.id";
    static final String ACTIVITY_NOT_NEEDED = "activity.not.needed";
    static final String ACTIVITY_APP_REQUEST_ID = "activity.app.request.id";
    static final String ACTIVITY_COMP_REQUEST_ID = "activity.comp.request.id";
    /**
     * Message, type and trace are three separate keys, so a fault spread over them needs all three
     * read to get the full picture.
     */
    static final String ACTIVITY_FAULT_MESSAGE = "activity.fault.message";
    static final String ACTIVITY_FAULT_TYPE = "activity.fault.type";
    static final String ACTIVITY_FAULT_TRACE = "activity.fault.trace";
    static final String ACTIVITY_WORKING_DIR = "working.dir";
    /**
     * CamelCase with no dotted prefix, unlike the activity keys above it.
     */
    static final String ACTIVITY_RUN_ON_FIRST_ONLY = "runOnlyOnFirst";

    /**
     * The iteration settings use bare camelCase names; maxIteration and maxCompIteration differ
     * only by "Comp", so check which one is meant.
     */
    static final String ACTIVITY_OFFLINE_RESOURCES = "offlineResources";
    static final String ACTIVITY_MAX_ITERATIONS = "maxIteration";
    static final String ACTIVITY_MAX_COMPONENT_ITERATIONS = "maxCompIteration";
    static final String ACTIVITY_ITERATION_PROPERTIES = "iterationProperties";
    static final String ACTIVITY_TRACE_ITERATION_PROPERTIES = "traceIterationProperties";
    static final String ACTIVITY_ITERATION_SECURE_VALUES = "iterationSecureValues";
    static final String ACTIVITY_FAIL_FAST = "failFast";

    /**
     * Upper case with underscores, unlike every other activity key here, so lookups that are
     * case-sensitive must match it exactly.
     */
    static final String ACTIVITY_EXTERNAL_SECRETS = "UCD_EXTERNAL_SECRETS";

    /*
     * Property that represents the depth within a workflow.
     */
    static final String WORKFLOW_DEPTH = "workflowDepth";

    /*
     * Properties for post-deploy and child status results.
     */
    static final String APP_POST_DEPLOY_PUT_URL = "post-deploy-put-url";
    /**
     * Each URL key is paired with a message key of the same stem; the child-status and insights
     * pairs follow the same shape.
     */
    static final String APP_POST_DEPLOY_MESSAGE = "post-deploy-message";
    static final String CHILD_STATUS_PUT_URL = "child-status-put-url";
    static final String CHILD_STATUS_MESSAGE = "child-status-message";
    /**
     * Separate from the plain post-deploy keys, so both pairs may be present at once.
     */
    static final String INSIGHTS_APP_POST_DEPLOY_PUT_URL = "insights-post-deploy-put-url";
    static final String INSIGHTS_APP_POST_DEPLOY_MESSAGE = "insights-post-deploy-message";

    // Runtime property ID for deploy failure caught.
    static final String RUNTIME_PROPERTY_FAILURE_CAUGHT = "_SYS_FAILURE_CAUGHT";
    // Runtime property name for deploy warning message
    static final String WARNING_MESSAGE = "ucdWarning";

    /**
     * The environment ID for running a process while approving a request.
     */
    static final String APPROVAL_ENVIRONMENT_ID = "environmentId";

    /**
     * Property used to indicate the desired resource path.
     */
    static final String RESOURCE_PATH_PROP = "resourcePath";

    /**
     * The property with which the server's unique id will be stored.
     */
    static final String SERVER_UNIQUE_ID = "server.unique.id";

    /**
     * The reserved string used in the disabled licensing configuration
     */
    static final String LICENSING_DISABLED = "#DEVMODE#";

    /**
     * The system Team ID.
     */
    static final String SYSTEM_TEAM_ID = "20000000000000000000000100000000";

    /**
     * The history cleanup lock id for entity 'dml locks'
     */
    static final UUID HISTORY_CLEANUP_LOCK =
        UUIDUtil.fromString("30000000-0000-0000-0000-000070000000");

    /**
     * The workflow trace cleanup lock id for entity 'dml locks'
     */
    static final UUID WORKFLOW_TRACE_CLEANUP_LOCK =
            UUIDUtil.fromString("30000000-0000-0000-0000-000070000001");

    /**
     * The resource sync lock id for entity 'dml locks'.
     */
    static final UUID RESOURCE_SYNC_LOCK =
            UUIDUtil.fromString("30000000-0000-0000-0000-000070000002");

    /**
     * The plugin update lock id for entity 'dml locks'.
     */
    static final UUID PLUGIN_UPDATE_LOCK =
            UUIDUtil.fromString("30000000-0000-0000-0000-000070000003");

    /**
     * The webhook task queue service lock id for entity 'dml locks'.
     */
    static final UUID WEBHOOK_SERVICE_LOCK =
            UUIDUtil.fromString("30000000-0000-0000-0000-000070000004");

    /**
     * The cache server id for env templates
     */
    static final UUID ENVIRONMENT_TEMPLATE_META_LOCK =
            UUIDUtil.fromString("40000000-0000-0000-0000-000080000001");

    /**
     * The cache server id for processes
     */
    static final UUID PROCESS_META_LOCK =
            UUIDUtil.fromString("40000000-0000-0000-0000-000080000002");

    /**
     * The cache server id for process plugin usages
     */
    static final UUID PROCESS_PLUGIN_USAGE_META_LOCK =
            UUIDUtil.fromString("40000000-0000-0000-0000-000080000003");

    /**
     * The cache server id for process request roles
     */
    static final UUID PROCESS_REQ_ROLE_META_LOCK =
            UUIDUtil.fromString("40000000-0000-0000-0000-000080000004");

    /**
     * The cache server id for security
     */
    static final UUID SECURITY_META_LOCK =
            UUIDUtil.fromString("40000000-0000-0000-0000-000080000005");
    /**
     * The cache server id for tags
     */
    static final UUID TAG_META_LOCK =
            UUIDUtil.fromString("40000000-0000-0000-0000-000080000006");
    /**
     * The cache server id for templates
     */
    static final UUID TEMPLATE_META_LOCK =
            UUIDUtil.fromString("40000000-0000-0000-0000-000080000007");

    /**
     * The cache server id for post processing scripts
     */
    static final UUID POST_PROCESSING_SCRIPT_META_LOCK =
        UUIDUtil.fromString("40000000-0000-0000-0000-000080000008");

    /**
     * The id of the system default token restriction
     */
    static final UUID SYSTEM_DEFAULT_TOKEN_RESTRICTION_ID =
        UUIDUtil.fromString("20000001-0001-0001-0001-000000000000");

    /**
     * These names are the JDK LDAP provider's connection-pool settings, which it reads as JVM
     * system properties rather than from a per-context environment.
     */
    static final String LDAP_POOL_TIMEOUT = "com.sun.jndi.ldap.connect.pool.timeout";
    static final String LDAP_POOL_PROTOCOL = "com.sun.jndi.ldap.connect.pool.protocol";
    static final String LDAP_POOL_AUTHENTICATION = "com.sun.jndi.ldap.connect.pool.authentication";

    /// jmx monitoring
    static final String JMX_MONITORING_ENABLED = "jmx.monitoring.enabled";
    /**
     * Key only; the interval's unit and default are decided where it is read.
     */
    static final String JMX_MONITORING_HA_UPDATE_INTERVAL = "jmx.monitoring.ha.update.interval";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000. The L suffixes keep the arithmetic in long, which matters
     * once callers multiply: 30 days gives 2,592,000,000, beyond the int maximum of 2,147,483,647.
     */
    static final long MS_IN_DAY = 24L * 60L * 60L * 1000L;

    ///agent communication

    /*
     * The URI that Agents will use to connect to the server.
     */
    static final String AGENTCOMM_URI = "agentcomm.uri";

    /*
     * The keystore to use.
     */
    static final String AGENTCOMM_KEYSTORE = "agentcomm.keystore";
    /**
     * Paired with AGENTCOMM_KEYSTORE; only the key name is held here.
     */
    static final String AGENTCOMM_KEYSTORE_PASSWORD = "agentcomm.keystore.password";

    /**
     * Enables certificate public key pinning
     */
    static final String AGENTCOMM_PUBLICKEYPINCHECK_ENABLED =
            "agentcomm.publicKeyPinCheck.enabled";

    /*
     * Disallows agent requests that originate from a load balancer health check.
     */
    static final String AGENTCOMM_SUPPRESSLOADBALANCERPROBES =
            "agentcomm.suppressLoadBalancerProbes";

    /*
     * The client and server trust stores, their types and passwords.
     */
    static final String AGENTCOMM_CLIENTTRUSTSTORE = "agentcomm.clientTruststore";
    /**
     * Client and server trust stores each have path, type and password keys, six in all, named
     * symmetrically.
     */
    static final String AGENTCOMM_SERVERTRUSTSTORE = "agentcomm.serverTruststore";
    static final String AGENTCOMM_CLIENTTRUSTSTORE_TYPE = "agentcomm.clientTruststore.type";
    static final String AGENTCOMM_SERVERTRUSTSTORE_TYPE = "agentcomm.serverTruststore.type";
    static final String AGENTCOMM_CLIENTTRUSTSTORE_PASSWORD =
            "agentcomm.clientTruststore.password";
    static final String AGENTCOMM_SERVERTRUSTSTORE_PASSWORD =
            "agentcomm.serverTruststore.password";

    /**
     * Whether versioned configuration upgrades are enabled.
     */
    static final String VC_UPGRADE_ENABLED = "versioned_config.upgrade.enabled";

    /**
     * Whether to verify server certificates.
     */
    static final String VERIFY_SERVER_IDENTITY = "verify.server.identity";

    /**
     * Whether to verify client certificates.
     */
    static final String VERIFY_CLIENT_IDENTITY = "verify.client.identity";

    // The repository provider
    static final String CODESTATION_PROVIDER = "codestation.provider";

    /**
     * A six-digit hex string with a leading '#', kept as text and not parsed here.
     */
    static final String DEFAULT_ENVIRONMENT_COLOR = "#00B2EF";

    // Remote endpoint usage test
    static final String TEST_FILE_LOC = "/connTest.txt";

    // Path on the UI server to which the OpenID Connect provider redirects the user.
    static final String OPENID_CONNECT_CALLBACK_URI = "/";

    // =======================================================================
    // JWKS timeouts
    // =======================================================================
    static final String JWKS_CONNECT_TIMEOUT = "jwks.connect.timeout";
    /**
     * The connect and read timeouts are separate keys, so each one can be set without the other.
     */
    static final String JWKS_READ_TIMEOUT = "jwks.read.timeout";
}

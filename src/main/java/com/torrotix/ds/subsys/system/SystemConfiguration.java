/*
 * Reads and writes server-wide settings that are stored as values of one fixed property sheet.
 * Typed getters and setters validate, default, audit and encrypt values around a shared
 * getProperty/setProperty pair. Reads use an in-memory snapshot of the whole sheet when one is
 * loaded. They go straight to the database when no snapshot exists or when the current session has
 * already written a setting. Every write marks the session and queues post-commit work that drops
 * the snapshot, reloads it and reschedules the cleanup events. A single static instance owns the
 * snapshot refresh, while a separate static vendor state tracks the vendor.name system property.
 */
package com.torrotix.ds.subsys.system;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.InstalledVersion;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.cleanup.ArtifactCleanupScheduledEvent;
import com.torrotix.ds.cleanup.CleanupAuditLogsScheduledEvent;
import com.torrotix.ds.cleanup.HistoryCleanupScheduledEvent;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.security.UserPreferences;
import com.torrotix.ds.subsys.calendar.entity.MaintenanceBlackout;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.process.ProcessLockFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;
import com.torrotix.ds.subsys.deploy.license.UCDServerLicenseMode;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.upgrade.vc.VCCompressionUpgradeFactory;
import com.torrotix.ds.util.server.ServerLayoutService;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.persistence.hibernate.SessionLocal;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.shell.Os;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jdom2.JDOMException;

public class SystemConfiguration {
    private static final Logger log = Logger.getLogger(SystemConfiguration.class);

    /**
     * Snapshot refresh interval and expiry age: 5 * 1000 = 5000 milliseconds. The scheduler in
     * setInstance uses it as its delay, and CacheState.isExpired uses it as the age limit.
     */
    private static final long CACHE_TTL = 5 /*seconds*/ * 1000 /*millis*/;

    /**
     * Upper bound enforced by setMessageOfTheDay, which cuts longer text down to its first 1000
     * characters.
     */
    private static final int MESSAGE_OF_THE_DAY_MAX_LENGTH = 1000;
    
    /**
     * Id of the property sheet that holds every stored setting. getPropFromDatabase, setProperty
     * and the cache loader all resolve this same sheet.
     */
    public static final String PROP_SHEET_ID = "00000000-0000-0000-0000-000000000001";
    
    static final String EXTERNAL_URL = "server.external.web.url";
    static final String EXTERNAL_USER_URL = "server.external.user.url";
    static final String REPO_AUTO_INTEGRATION_PERIOD = "com.torrotix.ds.subsys.deploy.repo.integration.RepoIntegrationService.autoIntegrationPeriod";
    
    /**
     * Read through System.getProperty in getNotificationStorageDir rather than from the sheet.
     */
    static final String NOTIFICATION_STORAGE_DIR = "notification.template.dir";

    static final String DEPLOY_MAIL_STORAGE = "deploy.mail.storage";
    
    static final String DEPLOY_MAIL_HOST = "deploy.mail.host";
    /**
     * The only key in SECURE_PROPERTY_NAMES. setProperty encrypts it before storing it, and
     * getProperty masks it.
     */
    static final String DEPLOY_MAIL_PASSWORD = "deploy.mail.password";
    static final String DEPLOY_MAIL_PORT = "deploy.mail.port";
    static final String DEPLOY_MAIL_SECURE = "deploy.mail.secure";
    static final String DEPLOY_MAIL_SENDER = "deploy.mail.sender";
    static final String DEPLOY_MAIL_USERNAME = "deploy.mail.username";
    /**
     * The three timeout keys are read from and written to the in-memory Properties object, not the
     * sheet. Their setters therefore bypass setProperty, auditing and the cache refresh.
     */
    static final String DEPLOY_MAIL_CONNECTIONTIMEOUT = "deploy.mail.connectiontimeout";
    static final String DEPLOY_MAIL_READTIMEOUT = "deploy.mail.readtimeout";
    static final String DEPLOY_MAIL_WRITETIMEOUT = "deploy.mail.writetimeout";
    static final String DEPLOY_MAIL_MAX_RECIPIENTS = "deploy.mail.maxrecipients";
    
    static final String VALIDATE_AGENT_IP = "agent.validate.ip";
    static final String AGENT_SKIP_UPDATE_EXISTING_PROPERTIES = "agent.skip.properties.for.existing";

    static final String ARTIFACT_CLEANUP_HOUR_OF_DAY = "cleanup.hour.of.day";
    static final String ARTIFACT_CLEANUP_DAYS_TO_KEEP = "cleanup.days.to.keep";
    static final String ENVIRONMENT_CLEANUP_DAYS_TO_KEEP = "environment.cleanup.days.to.keep";
    static final String ARTIFACT_CLEANUP_COUNT_TO_KEEP = "cleanup.count.to.keep";
    static final String ENVIRONMENT_CLEANUP_COUNT_TO_KEEP = "environment.cleanup.count.to.keep";

    static final String ARTIFACT_CLEANUP_ARCHIVE_PATH = "cleanup.archive.path";
    public static final String HISTORY_CLEANUP_HOUR_OF_DAY = "history.cleanup.hour.of.day";
    public static final String HISTORY_CLEANUP_MINUTES_OF_HOUR = "history.cleanup.minute.of.hour";
    public static final String HISTORY_CLEANUP_DURATION = "history.cleanup.duration";
    public static final String HISTORY_CLEANUP_DAYS_TO_KEEP = "history.cleanup.days.to.keep";
    public static final String HISTORY_CLEANUP_ENABLED = "history.cleanup.enabled";
    public static final String GENERIC_HISTORY_CLEANUP_DAYS_TO_KEEP = "generic.history.cleanup.days.to.keep";
    public static final String GENERIC_HISTORY_CLEANUP_ENABLED = "generic.history.cleanup.enabled";

    static final String SNAPSHOT_CLEANUP_DAYS_TO_KEEP = "snapshot.days.to.keep";

    public static final String REQUIRE_TOKEN_RESTRICTION = "requireTokenRestriction";

    public static final String AUDIT_LOG_READ_ENTRIES_ENABLED = "auditLogReadEntriesEnabled";
    public static final String AUDIT_LOG_CLEANUP_ENABLED = "auditLogCleanupEnabled";    
    public static final String AUDIT_LOG_CLEANUP_HOUR = "auditLogCleanupHour";
    public static final String AUDIT_LOG_CLEANUP_MINUTE = "auditLogCleanupMinute";
    public static final String AUDIT_LOG_RETENTION_LENGTH = "auditLogRetentionLength";
    
    static final String ENABLE_INACTIVE_LINKS = "enable.inactive.links";
    static final String ENABLE_PROMPT_ON_USE = "enable.prompt.on.use";
    static final String ENABLE_ALLOW_FAILURE = "enable.allow.failure";
    
    static final String COMPLEX_PASSWORDS_UPPERCASE = "security.complex.passwords.uppercase";
    static final String COMPLEX_PASSWORDS_LOWERCASE = "security.complex.passwords.lowercase";
    static final String COMPLEX_PASSWORDS_DIGITS = "security.complex.passwords.digits";
    static final String COMPLEX_PASSWORDS_SPECIALS = "security.complex.passwords.specials";
    static final String COMPLEX_PASSWORDS_DUPLICATE = "security.complex.passwords.duplicate";
    static final String MIN_PASS_LENGTH = "security.min.password.length";
    
    static final String COOKIE_KEY = "server.cookie.key";
    
    static final String ENABLE_UI_DEBUGGING = "server.enable.ui.debugging";
    static final String ENABLE_ALTERNATIVE_DOJO = "server.enable.alternative.dojo";

    static final String MESSAGE_OF_THE_DAY = "server.message.of.the.day";
    static final String MESSAGE_OF_THE_DAY_TIMESTAMP = "server.message.of.the.day.timestamp";
    static final String COMMENT_PROCESS_CHANGE = "server.comment.process.change";
    static final String PROCESS_PROMOTION_APPROVAL = "server.require.process.promotion.approval";
    static final String ALLOW_PROCESS_LOCKING = "server.allow.process.locking";
    static final String REQUIRE_PROCESS_LOCKING = "server.require.process.locking";
    
    static final String FAIL_ON_UNRESOLVED_PROPERTIES = "server.fail.on.unresolved.properties";
    
    static final String ENFORCE_VERSION_INTEGRITY = "server.enforce.deployed.version.integrity";
    static final String DEFAULT_LOCALE = "default.locale";
    
    static final String DEFAULT_SNAPSHOT_LOCK_TYPE = "default.snapshot.lock.type";

    static final String INTEGRATION_AGENT = "server.artifact.agent";
    static final String INTEGATION_TAG = "server.integration.tag";
    static final String VERSION_IMPORT_LOG_RETAIN = "server.import.log.keep";
    static final String EXTERNAL_APPROVAL_AGENT = "server.external_approval.agent";
    static final String EXTERNAL_APPROVAL_AGENT_POOL = "server.external_approval.agentPool";

    static final String COPY_TO_CODESTATION = "server.copy.to.codestation";

    static final String SERVER_ID = "server.id";
    static final String SERVER_LICENSE_URL = "license.server.url";
    static final String SERVER_LICENSE_KEY = "license.server.key";
    static final String AGENT_AUTO_LICENSE = "agent.auto.license";
    static final String AGENT_AUTO_LICENSE_TYPE = "agent.auto.license.type";
    
    /**
     * Read as a JVM system property by getIsLog4jUIPanelDisabled, not from the sheet.
     */
    static final String LOG4J_UI_PANEL_DISABLED = "server.loggingUI.disabled";
    
    public final static String CREATE_DEFAULT_CHILDREN = "plugin.create.default.children";
    
    public static final String SUPPRESS_ALL_ALERTS = "server.suppress.all.alerts";
    
    public static final String DISCOVERY_TOKEN_EXPIRY = "token.expiry.discovery";
    public static final String CONFIGURE_TOKEN_EXPIRY = "token.expiry.configure";
    public static final String IMPORT_TOKEN_EXPIRY = "token.expiry.import";
    public static final String PLUGIN_STEP_TOKEN_EXPIRY = "token.expiry.pluginStep";

    public static final String USE_DEFAULT_ATR_IF_NOT_SPECIFIED = "use.default.atr.if.not.specified";

    public static final String WORKFLOW_MAX_DEPTH = "workflow.max.depth";

    public static final String COMP_ENV_PROPS_OVERRIDE_ENV_PROPS = "comp.env.props.override.env.props";

    public static final String DELETE_ENV_RESOURCES = "delete.env.resources";

    public static final String SHOW_COMPLIANCY_ON_LOAD = "show.compliancy.on.load";
    
    public static final String ENABLE_SAFE_EDIT = "safe.edit.enabled";
    
    public static final String ZOS_SEARCH_BATCH_SIZE = "zos.search.batch.size";
    
    public static final String MAINTENANCE_MODE_ENABLED = "maintenanceModeEnabled";

    public static final String MAINTENANCE_MODE_INITIATED_BY = "maintenanceModeInitiator";

    public static final String KEEP_USERS_LOGGED_IN_HOURS = "keepUserLoggedInHours";

    public static final String LOGOUT_INCREMENTS_SECURITY_VERSION = "logout.increments.securityVersion";

    public static final String LICENSE_ERROR_ACTIVE = "licenseErrorActive";

    public static final String LICENSE_CONNECTION_ERROR_TIMESTAMP = "licenseConnectionErrorTime";

    public static final String TRUSTED_PROXY_IPS = "trustedProxyIPs";

    public static final String PROPSHEETS_PROP_VALUE_NAME_CASE_SENSITIVE = "propsheets.ps_prop_value.nameCaseSensitive";

    /**
     * Read by Boolean.getBoolean as a JVM system property, so the sheet value under this name is
     * never consulted.
     */
    static final String REQUIRE_TOKEN_FOR_BASIC_AUTH = "require.token.basic";

    /**
     * One row of the static settings table. It records whether changes to the key go through the
     * generic audit in setProperty, and which value getProperty falls back to when the sheet has
     * none. A null default means the key falls through to an empty string.
     */
    static final class SystemSetting {
        boolean audit;
        String defaultValue;

        public SystemSetting(boolean audit, String defaultValue) {
            this.audit = audit;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * @return the property names that are secure
     */
    public static Set<String> getSecurePropertyNames() {
        // Returns the shared set built by Collections.singleton, which rejects modification, so
        // callers cannot add names to it.
        return SECURE_PROPERTY_NAMES;
    }
    
    private static final Set<String> SECURE_PROPERTY_NAMES;

    private static final Set<String> NO_AUDIT_PROPERTY_NAMES;

    private static final Map<String, String> PROPERTY_DEFAULT_VALUES;

    static {
        // Built once at class load into a temporary map, then split into the two lookups below. A
        // key that is absent from this map is audited and has no default.
        Map<String, SystemSetting> systemSettings = new HashMap<>();
        systemSettings.put(ARTIFACT_CLEANUP_COUNT_TO_KEEP, new SystemSetting(true, "-1"));
        systemSettings.put(ENVIRONMENT_CLEANUP_COUNT_TO_KEEP, new SystemSetting(true, "-1"));
        systemSettings.put(ARTIFACT_CLEANUP_DAYS_TO_KEEP, new SystemSetting(true, "-1"));
        systemSettings.put(ENVIRONMENT_CLEANUP_DAYS_TO_KEEP, new SystemSetting(true, "-1"));
        systemSettings.put(ARTIFACT_CLEANUP_HOUR_OF_DAY, new SystemSetting(true, "0"));
        systemSettings.put(AUDIT_LOG_CLEANUP_HOUR, new SystemSetting(true, "0"));
        systemSettings.put(AUDIT_LOG_CLEANUP_MINUTE, new SystemSetting(true, "0"));
        systemSettings.put(AUDIT_LOG_RETENTION_LENGTH, new SystemSetting(true, "30"));
        systemSettings.put(CONFIGURE_TOKEN_EXPIRY, new SystemSetting(true, "43200"));
        systemSettings.put(DEPLOY_MAIL_PORT, new SystemSetting(true, "0"));
        systemSettings.put(DEPLOY_MAIL_SECURE, new SystemSetting(true, "false"));
        systemSettings.put(DEPLOY_MAIL_MAX_RECIPIENTS, new SystemSetting(true, "100"));
        systemSettings.put(DISCOVERY_TOKEN_EXPIRY, new SystemSetting(true, "300"));
        systemSettings.put(HISTORY_CLEANUP_DAYS_TO_KEEP, new SystemSetting(true, "730"));
        systemSettings.put(HISTORY_CLEANUP_DURATION, new SystemSetting(true, "23"));
        systemSettings.put(HISTORY_CLEANUP_HOUR_OF_DAY, new SystemSetting(true, "0"));
        systemSettings.put(HISTORY_CLEANUP_MINUTES_OF_HOUR, new SystemSetting(true, "0"));
        systemSettings.put(GENERIC_HISTORY_CLEANUP_DAYS_TO_KEEP, new SystemSetting(true, "730"));
        systemSettings.put(REQUIRE_TOKEN_RESTRICTION, new SystemSetting(true, "false"));
        systemSettings.put(IMPORT_TOKEN_EXPIRY, new SystemSetting(true, "7200"));
        systemSettings.put(KEEP_USERS_LOGGED_IN_HOURS, new SystemSetting(true, "12"));
        systemSettings.put(LOGOUT_INCREMENTS_SECURITY_VERSION, new SystemSetting(true, "true"));
        systemSettings.put(MIN_PASS_LENGTH, new SystemSetting(true, "0"));
        systemSettings.put(PLUGIN_STEP_TOKEN_EXPIRY, new SystemSetting(true, "86400"));
        systemSettings.put(SNAPSHOT_CLEANUP_DAYS_TO_KEEP, new SystemSetting(true, "-1"));
        systemSettings.put(AUDIT_LOG_READ_ENTRIES_ENABLED, new SystemSetting(true, "true"));
        systemSettings.put(ENFORCE_VERSION_INTEGRITY, new SystemSetting(true, "true"));
        systemSettings.put(FAIL_ON_UNRESOLVED_PROPERTIES, new SystemSetting(true, "true"));
        systemSettings.put(COPY_TO_CODESTATION, new SystemSetting(true, "true"));
        systemSettings.put(DEFAULT_SNAPSHOT_LOCK_TYPE, new SystemSetting(true, Snapshot.SnapshotLockType.ALL.toString()));
        systemSettings.put(VERSION_IMPORT_LOG_RETAIN, new SystemSetting(true, "100"));
        systemSettings.put(AUDIT_LOG_CLEANUP_ENABLED, new SystemSetting(true, "false"));
        systemSettings.put(HISTORY_CLEANUP_ENABLED, new SystemSetting(true, "false"));
        systemSettings.put(GENERIC_HISTORY_CLEANUP_ENABLED, new SystemSetting(true, "false"));
        systemSettings.put(ALLOW_PROCESS_LOCKING, new SystemSetting(true, "false"));
        systemSettings.put(REQUIRE_PROCESS_LOCKING, new SystemSetting(true, "false"));
        systemSettings.put(ENABLE_SAFE_EDIT, new SystemSetting(true, "false"));
        systemSettings.put(USE_DEFAULT_ATR_IF_NOT_SPECIFIED, new SystemSetting(true, "false"));
        systemSettings.put(LICENSE_ERROR_ACTIVE, new SystemSetting(true, "false"));
        systemSettings.put(CREATE_DEFAULT_CHILDREN, new SystemSetting(true, "false"));
        systemSettings.put(PROCESS_PROMOTION_APPROVAL, new SystemSetting(true, "false"));
        systemSettings.put(COMP_ENV_PROPS_OVERRIDE_ENV_PROPS, new SystemSetting(true, "false"));
        systemSettings.put(COMMENT_PROCESS_CHANGE, new SystemSetting(true, "false"));
        systemSettings.put(ENABLE_UI_DEBUGGING, new SystemSetting(true, "false"));
        systemSettings.put(AGENT_SKIP_UPDATE_EXISTING_PROPERTIES, new SystemSetting(true, "false"));
        systemSettings.put(ENABLE_PROMPT_ON_USE, new SystemSetting(true, "false"));
        systemSettings.put(ENABLE_ALLOW_FAILURE, new SystemSetting(true, "false"));
        systemSettings.put(VALIDATE_AGENT_IP, new SystemSetting(true, "false"));
        systemSettings.put(ENABLE_INACTIVE_LINKS, new SystemSetting(true, "false"));
        systemSettings.put(DELETE_ENV_RESOURCES, new SystemSetting(true, "false"));
        systemSettings.put(SUPPRESS_ALL_ALERTS, new SystemSetting(true, "false"));
        systemSettings.put(COMPLEX_PASSWORDS_UPPERCASE, new SystemSetting(true, "false"));
        systemSettings.put(COMPLEX_PASSWORDS_LOWERCASE, new SystemSetting(true, "false"));
        systemSettings.put(COMPLEX_PASSWORDS_DIGITS, new SystemSetting(true, "false"));
        systemSettings.put(COMPLEX_PASSWORDS_SPECIALS, new SystemSetting(true, "false"));
        systemSettings.put(COMPLEX_PASSWORDS_DUPLICATE, new SystemSetting(true, "false"));
        // Entries flagged false are left out of the generic audit. setDefaultLocale,
        // setAgentAutoLicenseType0 and setMaintenanceModeEnabled write their own audit entries for
        // some of these keys instead.
        systemSettings.put(SERVER_ID, new SystemSetting(false, null));
        systemSettings.put(SERVER_LICENSE_KEY, new SystemSetting(false, null));
        systemSettings.put(LICENSE_ERROR_ACTIVE, new SystemSetting(false, null));
        systemSettings.put(LICENSE_CONNECTION_ERROR_TIMESTAMP, new SystemSetting(false, "0"));
        systemSettings.put(MAINTENANCE_MODE_ENABLED, new SystemSetting(false, "false"));
        systemSettings.put(DEFAULT_LOCALE, new SystemSetting(false, null));
        systemSettings.put(AGENT_AUTO_LICENSE_TYPE, new SystemSetting(false, null));
        systemSettings.put(AGENT_AUTO_LICENSE, new SystemSetting(false, null));
        systemSettings.put(MESSAGE_OF_THE_DAY, new SystemSetting(true, ""));
        systemSettings.put(MESSAGE_OF_THE_DAY_TIMESTAMP, new SystemSetting(false, null));
        systemSettings.put(TRUSTED_PROXY_IPS, new SystemSetting(true, null));
        // Only the mail password is secure, so only it is masked by getProperty and encrypted by
        // setProperty.
        SECURE_PROPERTY_NAMES = Collections.singleton(DEPLOY_MAIL_PASSWORD);
        // Keys whose audit flag is false. canAudit consults this set before setProperty writes a
        // generic audit entry.
        NO_AUDIT_PROPERTY_NAMES = systemSettings.entrySet().stream()
                .filter(e -> !e.getValue().audit).map(e -> e.getKey())
                .collect(Collectors.toSet());
        // Only non-null defaults are kept, because Collectors.toMap throws NullPointerException on
        // null values. Keys with a null default therefore fall through to an empty string in
        // getProperty.
        PROPERTY_DEFAULT_VALUES = systemSettings.entrySet().stream()
                .filter(e -> e.getValue().defaultValue != null)
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().defaultValue));
    }

    /**
     * Creates the SessionLocal flags used by each instance. Every returned SessionLocal is bound
     * to UDTxManagerReference.INSTANCE and starts from the given value. The package-visible
     * initialize overload lets another creator be supplied.
     */
    protected static class SessionLocalCreator {
        <T> SessionLocal<T> create(T initialValue) {
            return new SessionLocal<T>(UDTxManagerReference.INSTANCE) {
                @Override
                protected T initialValue() {
                    return initialValue;
                }
            };
        }
    }

    /**
     * Shared singleton state, read and replaced only inside the synchronized static methods below,
     * which all hold the class lock. instanceUpdater is the periodic refresh of the current
     * instance, and executor is created on first use.
     */
    private static SystemConfiguration instance;
    private static Future<?> instanceUpdater;
    private static ScheduledExecutorService executor;

    /**
     * Builds a new instance and installs it through setInstance, which replaces any earlier
     * instance and cancels its scheduled refresh.
     */
    public static synchronized void initialize(Properties properties, boolean asyncCacheUpdate) {
        initialize(properties, asyncCacheUpdate, new SessionLocalCreator());
    }

    static synchronized void initialize(Properties properties, boolean asyncCacheUpdate,
            SessionLocalCreator creator) {
        setInstance(new SystemConfiguration(properties, asyncCacheUpdate, creator));
    }

    /**
     * Returns null until initialize or setInstance has run, and again after setInstance(null).
     */
    public static synchronized SystemConfiguration getInstance() {
        return instance;
    }

    /**
     * Creates, on first call, one daemon thread that is shared by the periodic refresh and by
     * asynchronous updateCache calls. Cache loads on it therefore run one after another, and the
     * thread does not keep the JVM alive.
     */
    private static synchronized ScheduledExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(
                    new NamedThreadFactory("system-settings-cache-updater",
                            NamedThreadFactory.ThreadMode.DAEMON));
        }

        return executor;
    }

    /**
     * Cancels the previous instance's periodic refresh without interrupting a load already
     * running, then installs the new instance. In async mode the first refresh waits CACHE_TTL, so
     * for the first 5000 milliseconds reads find no snapshot and go to the database. In sync mode
     * the snapshot is loaded before this method returns, with no periodic refresh. Passing null
     * leaves neither an instance nor a refresh.
     */
    public static synchronized void setInstance(SystemConfiguration systemConfiguration) {
        if (instanceUpdater != null) {
            instanceUpdater.cancel(false);
        }

        instance = systemConfiguration;
        if (instance != null) {
            if (instance.asyncCacheUpdate) {
                instanceUpdater = getExecutor().scheduleWithFixedDelay(instance::updateCache,
                        CACHE_TTL /*initial delay*/,
                        CACHE_TTL /*delay*/,
                        TimeUnit.MILLISECONDS);
            }
            else {
                instance.updateCache();
            }
        }
    }

    /**
     * Vendor identity kept in the vendor.name system property. getVendorName gives the text each
     * constant stores there, and DEV stands for an absent or unrecognised value.
     */
    public enum Vendor {
        IBM { @Override String getVendorName() { return "ibm"; } },
        HCL { @Override String getVendorName() { return "hcl"; } },
        DEV { @Override String getVendorName() { return "dev"; } };

        abstract String getVendorName();

        boolean isHCL() {
            return this == HCL;
        }

        boolean isIBM() {
            return this == IBM;
        }

        boolean isDev() {
            return this == DEV;
        }

        /**
         * Maps the property text back to a constant. Matching is exact and case-sensitive, so
         * null, "HCL" or any unknown text all yield DEV.
         */
        static Vendor forName(String name) {
            if ("hcl".equals(name)) {
                return HCL;
            }
            if ("ibm".equals(name)) {
                return IBM;
            }
            return DEV;
        }
    }

    /**
     * Process-wide vendor holder, initialised once from vendor.name when this class loads. vendor
     * is volatile, so readers such as isHCLServer see changes without locking. Writers lock on the
     * System properties object, so the field and the vendor.name property change together.
     */
    static class VendorState {
        static volatile Vendor vendor = Vendor.forName(System.getProperty("vendor.name"));
        /**
         * Saved vendors for pushVendor and popVendor. The stack is created on the first push and
         * dropped by reinitializeVendor.
         */
        private static Deque<Vendor> vendorStack;

        private VendorState() { }

        /**
         * Sets a vendor and discards any pushed history. A later popVendor without a new push
         * therefore fails on the null stack with NullPointerException.
         */
        static void reinitializeVendor(Vendor newVendor) {
            Objects.requireNonNull(newVendor);
            synchronized (vendorLock()) {
                setVendor(newVendor);
                vendorStack = null;
            }
        }

        /**
         * Saves the current vendor and switches to the new one. Each call needs one matching
         * popVendor, and restores happen last-in-first-out. Example: IBM is current, push HCL then
         * push DEV; the first pop gives HCL and the second gives IBM.
         */
        static void pushVendor(Vendor newVendor) {
            Objects.requireNonNull(newVendor);
            synchronized (vendorLock()) {
                if (vendorStack == null) {
                    vendorStack = new ArrayDeque<>();
                }
                vendorStack.push(vendor);
                setVendor(newVendor);
            }
        }

        /**
         * Requires an earlier pushVendor. With no stack the call throws NullPointerException, and
         * with an emptied stack ArrayDeque.pop throws NoSuchElementException.
         */
        static void popVendor() {
            synchronized (vendorLock()) {
                setVendor(vendorStack.pop());
            }
        }

        /**
         * DEV removes vendor.name instead of writing text, which keeps the property and the field
         * consistent: forName of the now-absent property yields DEV again. The nested synchronized
         * block on the same object does not deadlock, because Java monitors are re-entrant.
         */
        private static void setVendor(Vendor newVendor) {
            Objects.requireNonNull(newVendor);
            synchronized (vendorLock()) {
                if (newVendor == Vendor.DEV) {
                    System.getProperties().remove("vendor.name");
                } else {
                    System.setProperty("vendor.name", newVendor.getVendorName());
                }
                vendor = newVendor;
            }
        }

        /**
         * Locks on the System properties object itself. Properties.setProperty synchronizes on
         * that same object, so a System.setProperty call elsewhere cannot interleave with a vendor
         * change.
         */
        private static Object vendorLock() {
            return System.getProperties();
        }
    }

    /**
     * Public wrappers over VendorState that follow the same pairing rule: each pushGlobalVendor
     * needs one later popGlobalVendor.
     */
    public static void pushGlobalVendor(Vendor vendor) {
        VendorState.pushVendor(vendor);
    }

    public static void popGlobalVendor() {
        VendorState.popVendor();
    }

    public static void reinitializeGlobalVendor(Vendor vendor) {
        VendorState.reinitializeVendor(vendor);
    }

    /**
     * Fetched once at construction from FactoryLookup, and used by getSystemAgent.
     */
    private final AgentFactory agentFactory;
    /**
     * The in-memory server properties passed to initialize. Only server.unique.id and the mail
     * timeouts are read from here, and the timeout setters write here instead of to the sheet.
     */
    Properties properties;

    private final InstalledVersion installedVersion;

    /**
     * Starts true. setAuditingEnabled can switch off only the generic audit in setProperty; the
     * explicit audit calls in other setters ignore this flag.
     */
    private volatile boolean auditingEnabled = true;
    /**
     * Becomes true on this session's first setProperty. From then on getRawProperty reads from the
     * database, so the session sees its own uncommitted writes rather than the snapshot.
     */
    private final SessionLocal<Boolean> mutated;
    /**
     * Guards setMutated, so the post-commit work is queued once while this flag reads true,
     * however many settings the session writes.
     */
    private final SessionLocal<Boolean> invalidateCacheActionQueued;
    /**
     * Guards the joint changes of cache and cacheUpdateFuture made in updateCache, invalidateCache
     * and CacheUpdateRunnable.
     */
    private final Object cacheUpdateLock;
    /**
     * True runs snapshot loads on the shared executor; false runs them inline on the calling
     * thread.
     */
    private final boolean asyncCacheUpdate;
    /**
     * Cached setting values; null when the cache has been invalidated or not yet loaded.
     */
    private volatile CacheState cache;
    /**
     * Pending cache update; null when no update is pending.
     */
    private volatile Future<?> cacheUpdateFuture;

    /**
     * Uses the process-wide InstalledVersion; the constructor below accepts one directly.
     */
    protected SystemConfiguration(Properties properties,
            boolean asyncCacheUpdate,
            SessionLocalCreator creator) {
        this(properties, asyncCacheUpdate, creator, InstalledVersion.getInstance());
    }

    /**
     * Creates both SessionLocal flags with false and does not load the snapshot, because
     * setInstance triggers the first load. A null installedVersion fails with NullPointerException
     * after the fields are assigned.
     */
    protected SystemConfiguration(Properties properties,
            boolean asyncCacheUpdate,
            SessionLocalCreator creator,
            InstalledVersion installedVersion) {
        this.properties = properties;
        this.agentFactory = FactoryLookup.getAgentFactory();

        cacheUpdateLock = new Object();
        this.asyncCacheUpdate = asyncCacheUpdate;
        mutated = creator.create(false);
        invalidateCacheActionQueued = creator.create(false);
        this.installedVersion = installedVersion;
        Objects.requireNonNull(installedVersion);
    }

    /*
     * --- PROPERTY GETTERS / SETTERS ----------------------------------------
     */

    public String getNotificationStorageDir() {
        // The layout default is computed even when the system property is set, because Java
        // evaluates the argument before the call.
        return System.getProperty(NOTIFICATION_STORAGE_DIR,
                ServerLayoutService.getInstance().getNotificationTemplateDir().toString());
    }

    public String getDeployMailStorage() {
        // A JVM system property with a relative default path, never stored in the sheet.
        return System.getProperty(DEPLOY_MAIL_STORAGE, "../var/email");
    }
    
    public String getArtifactCleanupArchivePath() {
        // This key has no table default, so an unset path reads as an empty string.
        return getProperty(ARTIFACT_CLEANUP_ARCHIVE_PATH);
    }

    public void setCleanupArchivePath(String cleanupArchivePath) {
        setProperty(ARTIFACT_CLEANUP_ARCHIVE_PATH, cleanupArchivePath);
    }
    
    public File getLog4jFile() {
        // The log4j configuration file. The two methods below read it and rewrite it whole, with
        // no check of the new text before writing.
        return ServerLayoutService.getInstance().getLoggingConfigFile().toFile();
    }

    public String getLog4JConfiguration() throws Exception {
        final File log4jFile = getLog4jFile();
        return IO.readTextFile(log4jFile);
    }

    public void saveLog4JConfiguration(String newConfig) throws Exception {
        final File log4jFile = getLog4jFile();
        IO.writeTextFile(log4jFile, newConfig);
    }

    public boolean getIsLog4jUIPanelDisabled() {
        return Boolean.parseBoolean(System.getProperty(LOG4J_UI_PANEL_DISABLED, "false"));
    }

    public String getServerUniqueId() {
        // Read from the in-memory Properties, unlike getServerId, which reads the sheet.
        return this.properties.getProperty("server.unique.id");
    }

    public String getServerId() {
        return getProperty(SERVER_ID);
    }
    
    public String getVendorName() {
        // Reads the volatile VendorState field, so a vendor pushed or reset elsewhere is seen at
        // once without locking.
        return VendorState.vendor.getVendorName();
    }

    public boolean isHCLServer() {
        return VendorState.vendor.isHCL();
    }
    
    public boolean isIBMServer() {
        return VendorState.vendor.isIBM();
    }

    /**
     * Decided by the installed version, not by Vendor.DEV. A server can therefore have the DEV
     * vendor without being a dev server, and the reverse.
     */
    public boolean isDevServer() {
        return installedVersion.isDevVersion();
    }

    /**
     * True in two cases: an HCL dev install running on a mac, or a license server URL equal to the
     * marker #DEVMODE#. An unset URL reads as "" and does not match.
     */
    public boolean isLicensingDisabled() {
        if (isHCLServer() && isMac() && isDevServer()) {
            return true;
        }
        
        return "#DEVMODE#".equals(getLicenseServerUrl());
    }

    protected boolean isMac() {
        return Os.isFamily("mac");
    }

    /**
     * This method and the two below throw TranslatableException for any vendor other than IBM or
     * HCL. A DEV vendor, meaning vendor.name is absent or unrecognised, therefore makes them fail.
     */
    public String getProductDisplayName() {
        if (isIBMServer()) {
            return "DevOps Deploy";
        }
        else if (isHCLServer()) {
            return "DevOps Deploy";
        }
        else {
            throw new TranslatableException("Cannot determine product name - cannot recognize server vendor name.");
        }
    }

    public String getVelocityProductDisplayName() {
        if (isIBMServer()) {
            return "DevOps Velocity";
        }
        else if (isHCLServer()) {
            return "DevOps Velocity";
        }
        else {
            throw new TranslatableException("Cannot determine product name - cannot recognize server vendor name.");
        }
    }

    public String getProductSimpleName() {
        if (isIBMServer()) {
            return "devops-deploy";
        }
        else if (isHCLServer()) {
            return "devops-deploy";
        }
        else {
            throw new TranslatableException("Cannot determine product name - cannot recognize server vendor name.");
        }
    }

    public String getExternalURL() {
        return getProperty(EXTERNAL_URL);
    }

    public void setExternalURL(String externalURL) {
        setProperty(EXTERNAL_URL, externalURL);
    }
    

    public String getExternalUserURL() {
        return getProperty(EXTERNAL_USER_URL);
    }

    public void setExternalUserURL(String externalUserURL) {
        setProperty(EXTERNAL_USER_URL, externalUserURL);
    }
    
    public long getRepoAutoIntegrationPeriod() {
        // Returns the stored text as the setter wrote it, already multiplied by 1000. The key has
        // no table default, so when it is unset getProperty returns "" and Long.parseLong throws
        // NumberFormatException.
        return Long.parseLong(getProperty(REPO_AUTO_INTEGRATION_PERIOD));
    }
    
    public void setRepoAutoIntegrationPeriod(long repoAutoIntegrationPeriod) {
        // Stores the input times 1000, and the division guard keeps the product within long range.
        // Example: for 60 the check is 1000 < Long.MAX_VALUE / 60, which holds, so "60000" is
        // stored. Zero, negatives, and values so large that Long.MAX_VALUE / value is no more than
        // 1000 all throw.
        if (repoAutoIntegrationPeriod > 0 && 1000 < Long.MAX_VALUE / repoAutoIntegrationPeriod) {
            setProperty(REPO_AUTO_INTEGRATION_PERIOD, Long.toString(repoAutoIntegrationPeriod * 1000));
        }
        else {
            throw new TranslatableException("Automatic Version Import Check Period was invalid. Please ensure the value is greater than 0, or the value may be too large.");
        }
    }

    public String getDeployMailHost() {
        return getProperty(DEPLOY_MAIL_HOST);
    }

    public void setDeployMailHost(String value) {
        setProperty(DEPLOY_MAIL_HOST, value);
    }

    public boolean isValidateAgentIp() {
        // Boolean.parseBoolean returns true only for "true" ignoring case. With the table default
        // "false", an unset flag reads as false; the other boolean getters here work the same way.
        return Boolean.parseBoolean(getProperty(VALIDATE_AGENT_IP));
    }

    public void setValidateAgentIp(boolean value) {
        setProperty(VALIDATE_AGENT_IP, String.valueOf(value));
    }

    public boolean isSkipCollectPropertiesForExistingAgents() {
        return Boolean.parseBoolean(getProperty(AGENT_SKIP_UPDATE_EXISTING_PROPERTIES));
    }

    public void setSkipCollectPropertiesForExistingAgents(boolean value) {
        setProperty(AGENT_SKIP_UPDATE_EXISTING_PROPERTIES, String.valueOf(value));
    }

    /**
     * getProperty masks secure keys, so this always returns "****" and never the stored or
     * decrypted password.
     */
    public String getDeployMailPassword() {
        return getProperty(DEPLOY_MAIL_PASSWORD);
    }

    /**
     * Reads the raw stored text and decrypts it. An unset or blank password returns "" without
     * decrypting.
     */
    public String getDecryptedDeployMailPassword() {
        return getDecryptedProperty(DEPLOY_MAIL_PASSWORD);
    }

    /**
     * setProperty encrypts this value before storing it, and writes an audit entry without values
     * when the value changes.
     */
    public void setDeployMailPassword(String value) {
        setProperty(DEPLOY_MAIL_PASSWORD, value);
    }

    public int getDeployMailPort() {
        // The table default is "0", so an unset port parses to 0.
        return Integer.parseInt(getProperty(DEPLOY_MAIL_PORT));
    }

    public void setDeployMailPort(int value) {
        setProperty(DEPLOY_MAIL_PORT, Integer.toString(value));
    }

    public boolean getDeployMailSecure() {
        return Boolean.parseBoolean(getProperty(DEPLOY_MAIL_SECURE));
    }

    public void setDeployMailSecure(boolean value) {
        setProperty(DEPLOY_MAIL_SECURE, Boolean.toString(value));
    }

    public String getDeployMailSender() {
        return getProperty(DEPLOY_MAIL_SENDER);
    }

    public void setDeployMailSender(String value) {
        setProperty(DEPLOY_MAIL_SENDER, value);
    }

    public String getDeployMailUsername() {
        return getProperty(DEPLOY_MAIL_USERNAME);
    }

    public void setDeployMailUsername(String value) {
        setProperty(DEPLOY_MAIL_USERNAME, value);
    }

    public int getDeployMailConnectionTimeout() {
        // Defaults to 300000 when the in-memory Properties has no entry, and a non-numeric entry
        // throws NumberFormatException. The read and write timeouts below behave the same way.
        String propVal = properties.getProperty(
                DEPLOY_MAIL_CONNECTIONTIMEOUT,
                Integer.toString(300000));
        return Integer.parseInt(propVal);
    }

    public void setDeployMailConnectionTimeout(int value) {
        // Negative input is dropped without error, leaving the old value; 0 is accepted.
        if (value >= 0) {
            final String propVal = Integer.toString(value);
            properties.setProperty(DEPLOY_MAIL_CONNECTIONTIMEOUT, propVal);
        }
    }

    public int getDeployMailReadTimeout() {
        String propVal = properties.getProperty(
                DEPLOY_MAIL_READTIMEOUT,
                Integer.toString(300000));
        return Integer.parseInt(propVal);
    }

    public void setDeployMailReadTimeout(int value) {
        if (value >= 0) {
            final String propVal = Integer.toString(value);
            properties.setProperty(DEPLOY_MAIL_READTIMEOUT, propVal);
        }
    }

    public int getDeployMailWriteTimeout() {
        String propVal = properties.getProperty(
                DEPLOY_MAIL_WRITETIMEOUT,
                Integer.toString(300000));
        return Integer.parseInt(propVal);
    }

    public void setDeployMailWriteTimeout(int value) {
        if (value >= 0) {
            final String propVal = Integer.toString(value);
            properties.setProperty(DEPLOY_MAIL_WRITETIMEOUT, propVal);
        }
    }

    public int getDeployMailMaxRecipients() {
        // The table default is "100", so an unset limit parses to 100.
        String propVal = getProperty(DEPLOY_MAIL_MAX_RECIPIENTS);
        return Integer.parseInt(propVal);
    }

    public void setDeployMailMaxRecipients(int value) {
        // Zero or negative input is ignored without error, so the previous limit stays.
        if (value > 0) {
            String propVal = Integer.toString(value);
            setProperty(DEPLOY_MAIL_MAX_RECIPIENTS, propVal);
        }
    }

    public int getSnapshotCleanupDaysToKeep() {
        String daysToKeep = getProperty(SNAPSHOT_CLEANUP_DAYS_TO_KEEP);
        return Integer.parseInt(daysToKeep);
    }

    public void setSnapshotCleanupDaysToKeep(int value) {
        // Accepts -1 or any positive count; 0 and values below -1 throw. The table default -1
        // applies when the setting is unset.
        if (value != 0 && value >= -1) {
            setProperty(SNAPSHOT_CLEANUP_DAYS_TO_KEEP, String.valueOf(value));
        } else {
            throw new TranslatableException("Snapshots can only be kept for a "
                    + "positive number of days. If -1 is specified then cleanup will be disabled.");
        }
    }

    public int getArtifactCleanupHourOfDay() {
        String hourOfDay = getProperty(ARTIFACT_CLEANUP_HOUR_OF_DAY);
        return Integer.parseInt(hourOfDay);
    }

    public void setArtifactCleanupHourOfDay(int value) {
        // Accepts 0 through 23 inclusive, so 24 or -1 throw before anything is written.
        if (value >= 0 && value <= 23) {
            setProperty(ARTIFACT_CLEANUP_HOUR_OF_DAY, String.valueOf(value));
        } else {
            throw new TranslatableException("Version cleanup hour of day must "
                    + "be an integer between 0 (midnight) and 23 (11 PM).");
        }
    }

    public int getArtifactCleanupDaysToKeep() {
        String daysToKeep = getProperty(ARTIFACT_CLEANUP_DAYS_TO_KEEP);
        return Integer.parseInt(daysToKeep);
    }

    /**
     * Stored without a range check. This setting and the three day/count settings below have the
     * table default -1.
     */
    public void setArtifactCleanupDaysToKeep(int value) {
        setProperty(ARTIFACT_CLEANUP_DAYS_TO_KEEP, String.valueOf(value));
    }

    public int getEnvironmentCleanupDaysToKeep() {
        String daysToKeep = getProperty(ENVIRONMENT_CLEANUP_DAYS_TO_KEEP);
        return Integer.parseInt(daysToKeep);
    }

    public void setEnvironmentCleanupDaysToKeep(int value) {
        setProperty(ENVIRONMENT_CLEANUP_DAYS_TO_KEEP, String.valueOf(value));
    }

    public int getEnvironmentCleanupCountToKeep() {
        String daysToKeep = getProperty(ENVIRONMENT_CLEANUP_COUNT_TO_KEEP);
        return Integer.parseInt(daysToKeep);
    }

    public void setEnvironmentCleanupCountToKeep(int value) {
        setProperty(ENVIRONMENT_CLEANUP_COUNT_TO_KEEP, String.valueOf(value));
    }

    public int getArtifactCleanupCountToKeep() {
        String countToKeep = getProperty(ARTIFACT_CLEANUP_COUNT_TO_KEEP);
        return Integer.parseInt(countToKeep);
    }

    public void setArtifactCleanupCountToKeep(int value) {
        setProperty(ARTIFACT_CLEANUP_COUNT_TO_KEEP, String.valueOf(value));
    }

    public int getHistoryCleanupHourOfDay() {
        String hourOfDay = getProperty(HISTORY_CLEANUP_HOUR_OF_DAY);
        return Integer.parseInt(hourOfDay);
    }

    public void setHistoryCleanupHourOfDay(int hour) {
        if (hour >= 0 && hour <= 23) {
            setProperty(HISTORY_CLEANUP_HOUR_OF_DAY, String.valueOf(hour));
        } else {
            throw new TranslatableException("History cleanup hour of day must "
                    + "be an integer between 0 (midnight) and 23 (11 PM).");
        }
    }
    
    public int getHistoryCleanupMinutesOfHour() {
        String minutesOfHour = getProperty(HISTORY_CLEANUP_MINUTES_OF_HOUR);
        return Integer.parseInt(minutesOfHour);
    }

    public void setHistoryCleanupMinutesOfHour(int minute) {
        // Accepts 0 through 59 inclusive; the table default is 0.
        if (minute >= 0 && minute <= 59) {
            setProperty(HISTORY_CLEANUP_MINUTES_OF_HOUR, String.valueOf(minute));
        } else {
            throw new TranslatableException("History cleanup minute of hour must be an integer between 0 and 59.");
        }
    }
    
    public int getHistoryCleanupDuration() {
        String duration = getProperty(HISTORY_CLEANUP_DURATION);
        return Integer.parseInt(duration);
    }

    public void setHistoryCleanupDuration(int duration) {
        // Accepts 1 through 23 hours inclusive; the table default is 23.
        if (duration >= 1 && duration <= 23) {
            setProperty(HISTORY_CLEANUP_DURATION, String.valueOf(duration));
        } else {
            throw new TranslatableException("History cleanup duration must be between 1 hour and 23 hours, inclusive.");
        }
    }
    
    public int getHistoryCleanupDaysToKeep() {
        String daysToKeep = getProperty(HISTORY_CLEANUP_DAYS_TO_KEEP);
        return Integer.parseInt(daysToKeep);
    }

    public void setHistoryCleanupDaysToKeep(int daysToKeep) {
        // Zero is allowed, and a negative count throws before anything is written. The table
        // default is 730.
        if (daysToKeep < 0) {
            throw new TranslatableException("History cleanup days to keep must be at least 0.");
        }

        setProperty(HISTORY_CLEANUP_DAYS_TO_KEEP, String.valueOf(daysToKeep));
    }

    public boolean isHistoryCleanupEnabled() {
        String enabled = getProperty(HISTORY_CLEANUP_ENABLED);
        return Boolean.parseBoolean(enabled);
    }

    public void setHistoryCleanupEnabled(boolean isEnabled) {
        setProperty(HISTORY_CLEANUP_ENABLED, String.valueOf(isEnabled));
    }
    
    public int getGenericHistoryCleanupDaysToKeep() {
        String daysToKeep = getProperty(GENERIC_HISTORY_CLEANUP_DAYS_TO_KEEP);
        return Integer.parseInt(daysToKeep);
    }

    public void setGenericHistoryCleanupDaysToKeep(int daysToKeep) {
        if (daysToKeep < 0) {
            throw new TranslatableException("History cleanup days to keep must be at least 0.");
        }

        setProperty(GENERIC_HISTORY_CLEANUP_DAYS_TO_KEEP, String.valueOf(daysToKeep));
    }

    public boolean isGenericHistoryCleanupEnabled() {
        String enabled = getProperty(GENERIC_HISTORY_CLEANUP_ENABLED);
        return Boolean.parseBoolean(enabled);
    }

    public void setGenericHistoryCleanupEnabled(boolean isEnabled) {
        setProperty(GENERIC_HISTORY_CLEANUP_ENABLED, String.valueOf(isEnabled));
    }

    public boolean isAuditLogReadEntriesEnabled() {
        String enabled = getProperty(AUDIT_LOG_READ_ENTRIES_ENABLED);
        return Boolean.parseBoolean(enabled);
    }

    public void setAuditLogReadEntriesEnabled(boolean isEnabled) {
        setProperty(AUDIT_LOG_READ_ENTRIES_ENABLED, String.valueOf(isEnabled));
    }

    public boolean isAuditLogCleanupEnabled() {
        String enabled = getProperty(AUDIT_LOG_CLEANUP_ENABLED);
        return Boolean.parseBoolean(enabled);
    }

    public void setAuditLogCleanupEnabled(boolean isEnabled) {
        setProperty(AUDIT_LOG_CLEANUP_ENABLED, String.valueOf(isEnabled));
    }
    
    public int getAuditLogCleanupHour() {
        String hourOfDay = getProperty(AUDIT_LOG_CLEANUP_HOUR);
        return Integer.parseInt(hourOfDay);
    }

    public void setAuditLogCleanupHour(int hour) {
        // Same 0 to 23 range as the other hour setters, with a table default of 0.
        if (hour >= 0 && hour <= 23) {
            setProperty(AUDIT_LOG_CLEANUP_HOUR, String.valueOf(hour));
        } else {
            throw new TranslatableException("Audit log cleanup hour of day must "
                    + "be an integer between 0 (midnight) and 23 (11 PM).");
        }
    }
    
    public int getAuditLogCleanupMinute() {
        String minutesOfHour = getProperty(AUDIT_LOG_CLEANUP_MINUTE);
        return Integer.parseInt(minutesOfHour);
    }

    public void setAuditLogCleanupMinute(int minute) {
        if (minute >= 0 && minute <= 59) {
            setProperty(AUDIT_LOG_CLEANUP_MINUTE, String.valueOf(minute));
        } else {
            throw new TranslatableException("Audit log cleanup minute of hour must be an integer between 0 and 59.");
        }
    }
    
    public int getAuditLogRetentionLength() {
        String retentionLength = getProperty(AUDIT_LOG_RETENTION_LENGTH);
        return Integer.parseInt(retentionLength);
    }

    /**
     * Stored without a range check; the table default is 30.
     */
    public void setAuditLogRetentionLength(int value) {
        setProperty(AUDIT_LOG_RETENTION_LENGTH, String.valueOf(value));
    }

    /**
     * Clamps stored values of 0 or less to 1, so with the table default "0" an unset setting reads
     * as 1. Example: a stored -5 reads as 1, and a stored 8 reads as 8. Non-numeric text throws
     * NumberFormatException.
     */
    public int getMinumumPasswordLength() {
        String minLength = getProperty(MIN_PASS_LENGTH);
        if (Integer.parseInt(minLength) <= 0) {
            minLength = "1";
        }
        return Integer.parseInt(minLength);
    }
    
    /**
     * Any int is stored, including 0 or negatives, which the getter then reports as 1.
     */
    public void setMinimumPasswordLength(int value) {
        setProperty(MIN_PASS_LENGTH, String.valueOf(value));
    }

    public boolean isEnableInactiveLinks() {
        String resultString = getProperty(ENABLE_INACTIVE_LINKS);
        return Boolean.parseBoolean(resultString);
    }
    
    public void setEnableInactiveLinks(boolean value) {
        setProperty(ENABLE_INACTIVE_LINKS, Boolean.toString(value));
    }
    
    public boolean isEnablePromptOnUse() {
        String resultString = getProperty(ENABLE_PROMPT_ON_USE);
        return Boolean.parseBoolean(resultString);
    }
    
    public void setEnablePromptOnUse(boolean value) {
        setProperty(ENABLE_PROMPT_ON_USE, Boolean.toString(value));
    }
    
    public boolean isEnableAllowFailure() {
        String resultString = getProperty(ENABLE_ALLOW_FAILURE);
        return Boolean.parseBoolean(resultString);
    }
    
    public void setEnableAllowFailure(boolean value) {
        setProperty(ENABLE_ALLOW_FAILURE, Boolean.toString(value));
    }

    public boolean isRequireComplexPasswordsUppercase() {
        String resultString = getProperty(COMPLEX_PASSWORDS_UPPERCASE);
        return Boolean.parseBoolean(resultString);
    }

    public void setRequireComplexPasswordsUppercase(boolean value) {
        setProperty(COMPLEX_PASSWORDS_UPPERCASE, Boolean.toString(value));
    }

    public boolean isRequireComplexPasswordsLowercase() {
        String resultString = getProperty(COMPLEX_PASSWORDS_LOWERCASE);
        return Boolean.parseBoolean(resultString);
    }

    public void setRequireComplexPasswordsLowercase(boolean value) {
        setProperty(COMPLEX_PASSWORDS_LOWERCASE, Boolean.toString(value));
    }

    public boolean isRequireComplexPasswordsDigits() {
        String resultString = getProperty(COMPLEX_PASSWORDS_DIGITS);
        return Boolean.parseBoolean(resultString);
    }

    public void setRequireComplexPasswordsDigits(boolean value) {
        setProperty(COMPLEX_PASSWORDS_DIGITS, Boolean.toString(value));
    }

    public boolean isRequireComplexPasswordsSpecials() {
        String resultString = getProperty(COMPLEX_PASSWORDS_SPECIALS);
        return Boolean.parseBoolean(resultString);
    }

    public void setRequireComplexPasswordsSpecials(boolean value) {
        setProperty(COMPLEX_PASSWORDS_SPECIALS, Boolean.toString(value));
    }

    public boolean isRequireComplexPasswordsDuplicate() {
        String resultString = getProperty(COMPLEX_PASSWORDS_DUPLICATE);
        return Boolean.parseBoolean(resultString);
    }

    public void setRequireComplexPasswordsDuplicate(boolean value) {
        setProperty(COMPLEX_PASSWORDS_DUPLICATE, Boolean.toString(value));
    }

    public boolean isRequireCommentProcessChanges() {
        String resultString = getProperty(COMMENT_PROCESS_CHANGE);
        return Boolean.parseBoolean(resultString);
    }

    public void setRequireCommentProcessChanges(boolean value) {
        setProperty(COMMENT_PROCESS_CHANGE, Boolean.toString(value));
    }

    public boolean isRequireProcessPromotionApproval() {
        String resultString = getProperty(PROCESS_PROMOTION_APPROVAL);
        return Boolean.parseBoolean(resultString);
    }

    public void setRequireProcessPromotionApproval(boolean value) {
        setProperty(PROCESS_PROMOTION_APPROVAL, Boolean.toString(value));
    }

    public boolean isEnforceDeployedVersionIntegrity() {
        String resultString = getProperty(ENFORCE_VERSION_INTEGRITY);
        return Boolean.parseBoolean(resultString);
    }

    public void setEnforceDeployedVersionIntegrity(boolean value) {
        setProperty(ENFORCE_VERSION_INTEGRITY, Boolean.toString(value));
    }

    public boolean isCopyToCodestation() {
        String resultString = getProperty(COPY_TO_CODESTATION);
        return Boolean.parseBoolean(resultString);
    }

    public void setCopyToCodestation(boolean value) {
        setProperty(COPY_TO_CODESTATION, Boolean.toString(value));
    }

    public String getCookieKeyString() {
        return getProperty(COOKIE_KEY);
    }

    public void setCookieKeyString(String cookieKeyString) {
        setProperty(COOKIE_KEY, cookieKeyString);
    }

    public boolean isEnableUIDebugging() {
        if (!isDevServer()) {
            return false;   // UI debugging is only available on development servers
        }
        
        else {
            // getRawProperty bypasses the table default "false" and uses "true" instead. On a dev
            // server an unset or blank value therefore enables debugging, and only a stored
            // "false" turns it off.
            String enableUIDebuggingString = getRawProperty(ENABLE_UI_DEBUGGING, "true");
            return Boolean.parseBoolean(enableUIDebuggingString);
        }
    }
    
    public void setEnableUIDebugging(Boolean enableDebugging) {
        setProperty(ENABLE_UI_DEBUGGING, enableDebugging.toString());
    }
    
    public String getMessageOfTheDay() {
        return getProperty(MESSAGE_OF_THE_DAY);
    }

    public String getMessageOfTheDayTimestamp() {
        return getProperty(MESSAGE_OF_THE_DAY_TIMESTAMP);
    }

    public void setMessageOfTheDay(String messageOfTheDay) {
        // The comparison with the current message happens after truncation, so saving the same
        // text again leaves the timestamp unchanged. A null argument throws NullPointerException
        // at length. Example: a 1200-character message is cut to its first 1000 characters, and
        // nothing is written if those match the stored text.
        String motd = getMessageOfTheDay();
        if (messageOfTheDay.length() > MESSAGE_OF_THE_DAY_MAX_LENGTH) {
            messageOfTheDay = messageOfTheDay.substring(0, MESSAGE_OF_THE_DAY_MAX_LENGTH);
        }
        if (!messageOfTheDay.equals(motd)) {
            // The timestamp, in epoch milliseconds, is written before the message. The timestamp
            // key is unaudited, while the message key goes through the generic audit.
            setProperty(MESSAGE_OF_THE_DAY_TIMESTAMP, Long.toString(new Date().getTime()));
            setProperty(MESSAGE_OF_THE_DAY, messageOfTheDay);
        }
    }

    public boolean isFailProcessesWithUnresolvedProperties() {
        String failProcessesWithUnresolvedProperties = getProperty(FAIL_ON_UNRESOLVED_PROPERTIES);
        return Boolean.parseBoolean(failProcessesWithUnresolvedProperties);
    }

    public void setFailProcessesWithUnresolvedProperties(Boolean fail) {
        // Setters that take a Boolean object call toString on it, so a null argument throws
        // NullPointerException before anything is written.
        setProperty(FAIL_ON_UNRESOLVED_PROPERTIES, fail.toString());
    }

    public boolean shouldEnvCompPropsOverrideEnvProps() {
        String override = getProperty(COMP_ENV_PROPS_OVERRIDE_ENV_PROPS);
        return Boolean.parseBoolean(override);
    }

    public void setEnvCompPropsOverrideEnvProps(Boolean override) {
        setProperty(COMP_ENV_PROPS_OVERRIDE_ENV_PROPS, override.toString());
    }

    public boolean isDeleteEnvResourcesEnabled() {
        String delete = getProperty(DELETE_ENV_RESOURCES);
        return Boolean.parseBoolean(delete);
    }

    public void setDeleteEnvResources(Boolean delete) {
        setProperty(DELETE_ENV_RESOURCES, delete.toString());
    }

    public boolean isShowCompliancyOnLoad() {
        String load = getProperty(SHOW_COMPLIANCY_ON_LOAD);
        return Boolean.parseBoolean(load);
    }

    public void setShowCompliancyOnLoad(Boolean load) {
        setProperty(SHOW_COMPLIANCY_ON_LOAD, load.toString());
    }

    public boolean isPropValueTableNameColumnCaseSensitive() {
        String enabled = getProperty(PROPSHEETS_PROP_VALUE_NAME_CASE_SENSITIVE);
        return Boolean.parseBoolean(enabled);
    }

    public Locale getDefaultLocale() {
        // Loops over every supported locale, so a later match overrides an earlier one. When
        // nothing matches, including when the setting is unset, TranslateUtil's current default is
        // returned.
        String defaultLocaleString = getProperty(DEFAULT_LOCALE);
        Locale result = TranslateUtil.getDefaultLocale();
        for (Locale locale : ServerConstants.SUPPORTED_LOCALES) {
            if (locale.toString().equals(defaultLocaleString)) {
                result = locale;
            }
        }
        return result;
    }

    public void setDefaultLocale(Locale defaultLocale) {
        String priorLocale = getProperty(DEFAULT_LOCALE);
        // DEFAULT_LOCALE is unaudited in the table, so this audit takes the place of the generic
        // one. It is skipped when no locale was stored before, or when only letter case differs,
        // e.g. prior "en_us" and new "en_US".
        boolean audit = !StringUtils.isEmpty(priorLocale) && !defaultLocale.toString().equalsIgnoreCase(priorLocale);
        if (audit) {
            SecurityAuditHelper.saveSystemConfigPropertyAuditEntry(DEFAULT_LOCALE, defaultLocale.toString(),
                    priorLocale);
        }
        setProperty(DEFAULT_LOCALE, defaultLocale.toString());
        // Besides storing the value, this also sets TranslateUtil's default locale.
        TranslateUtil.setDefaultLocale(defaultLocale);
    }

    public Snapshot.SnapshotLockType getDefaultSnapshotLockType() {
        Snapshot.SnapshotLockType result = Snapshot.SnapshotLockType.ALL;
        String defaultSnapshotLockTypeString = getProperty(DEFAULT_SNAPSHOT_LOCK_TYPE);
        // An empty value keeps ALL. A name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        if (!StringUtils.isEmpty(defaultSnapshotLockTypeString)) {
            result = Snapshot.SnapshotLockType.valueOf(defaultSnapshotLockTypeString);
        }
        return result;
    }

    public void setDefaultSnapshotLockType(Snapshot.SnapshotLockType defaultSnapshotLockType) {
        setProperty(DEFAULT_SNAPSHOT_LOCK_TYPE, defaultSnapshotLockType.toString());
    }

    

    public UCDServerLicenseMode getLicenseMode() {
        // Comes from the license policy, not from a stored setting.
        return LicenseServiceLookup.getLicensePolicy().getUCDServerLicenseMode();
    }

    public String getLicenseServerUrl() {
        return getProperty(SERVER_LICENSE_URL);
    }

    public void setLicenseServerUrl(String value) {
        setProperty(SERVER_LICENSE_URL, value);
    }

    public UCDAgentLicenseType getAgentAutoLicenseType() {
        String value = getProperty(AGENT_AUTO_LICENSE_TYPE);
        // Falls back to the legacy boolean key when no type is stored: "true" maps to AUTHORIZED,
        // and anything else maps to NONE.
        if (value == null || value.isEmpty()) {
            boolean oldSetting = Boolean.parseBoolean(getProperty(AGENT_AUTO_LICENSE));
            if (oldSetting) {
                return UCDAgentLicenseType.AUTHORIZED;
            }
            else {
                return UCDAgentLicenseType.NONE;
            }
        }
        // The stored text must be a constant name; otherwise valueOf throws
        // IllegalArgumentException.
        return UCDAgentLicenseType.valueOf(value);
    }

    /*
     * If the requested type is rejected and the license server url changed, fall back to NONE.
     */
    public void setAgentAutoLicenseType(String value, boolean licenseServerUrlChanged) {
        try {
            setAgentAutoLicenseType(value);
        }
        catch (TranslatableException ex) {
            // Only TranslatableException is handled, and when the URL did not change the rejection
            // is rethrown unchanged. The fallback takes the same one-argument path, so storing
            // NONE also passes the policy check.
            if (licenseServerUrlChanged == false) {
                throw ex;
            }
            setAgentAutoLicenseType(UCDAgentLicenseType.NONE.toString());
        }
    }

    public void setAgentAutoLicenseType(String value) {
        if (value == null || value.isEmpty()) {
            // An empty value only resets an existing setting to NONE
            String curSetting = getProperty(AGENT_AUTO_LICENSE_TYPE);
            // With no stored type nothing is written, and the legacy key is left as it is.
            if (curSetting == null || curSetting.isEmpty()) {
                return;
            }
            setAgentAutoLicenseType0(UCDAgentLicenseType.NONE);
        }
        else {
            // Parsing comes before the policy check, so an unknown name throws
            // IllegalArgumentException without consulting the policy. If the policy rejects the
            // type by throwing, nothing is stored.
            UCDAgentLicenseType type = UCDAgentLicenseType.valueOf(value);
            LicenseServiceLookup.getLicensePolicy().assertAllowedToChangeType(type);
            setAgentAutoLicenseType0(type);
        }
    }

    /**
     * Audits explicitly because the type key is unaudited in the table. An empty prior value
     * counts as NONE, so a first write of NONE produces no entry.
     */
    private void setAgentAutoLicenseType0(UCDAgentLicenseType type) {
        String propValue = type.toString();
        String priorValue = getProperty(AGENT_AUTO_LICENSE_TYPE);
        if (priorValue == null || priorValue.isEmpty()) {
            priorValue = UCDAgentLicenseType.NONE.toString();
        }
        if (propValue.equals(priorValue) == false) {
            SecurityAuditHelper.saveSystemConfigPropertyAuditEntry(AGENT_AUTO_LICENSE_TYPE,
                    propValue,
                    priorValue);
        }
        // Written before the legacy key is cleared. Both writes mark the session as mutated and
        // share one queued refresh.
        setProperty(AGENT_AUTO_LICENSE_TYPE, type.toString());
        // Clear the legacy auto-license setting
        setProperty(AGENT_AUTO_LICENSE, null);
    }

    /**
     * Returns early when a key already exists, so the key is created once. The key joins the
     * server id and the current time in milliseconds with |, so initializeServerId must run first;
     * otherwise getServerId returns "" and the key starts with |. Example: id abc at time 1000
     * gives the scrambled form of abc|1000.
     */
    public void initializeLicensing() {
        String existingKey = getServerLicenseKey();
        if (!StringUtils.isEmpty(existingKey)) {
            return;
        }

        try {
            String serverId = getServerId();
            setServerLicenseKey(CryptStringUtil.scramble(serverId + "|" + System.currentTimeMillis()));
        }
        catch (GeneralSecurityException e) {
            // Wraps the checked encryption failure, so callers need no throws clause.
            throw new RuntimeException("Failed to initialize licensing", e);
        }
    }

    /**
     * Keeps an existing id; otherwise it stores a random UUID. The SERVER_ID key is unaudited.
     */
    public void initializeServerId() {
        String serverId = getProperty(SERVER_ID);
        if (!StringUtils.isEmpty(serverId)) {
            return;
        }
        serverId = UUID.randomUUID().toString();

        setServerId(serverId);
    }

    /**
     * Reads back the key written by initializeLicensing. After decryption the text is split on |,
     * and the second part becomes a Date only when the first part equals the current server id.
     * Example: abc|1000 with server id abc gives the Date at 1000 milliseconds. A different id or
     * no key gives null.
     */
    public Date getServerInstallDate() {
        Date result = null;
        String encryptedLicenseKey = getProperty(SERVER_LICENSE_KEY);
        if (!StringUtils.isEmpty(encryptedLicenseKey)) {
            String licenseKey = CryptStringUtil.decrypt(encryptedLicenseKey);
            // The | is escaped because split takes a regular expression, in which a bare | matches
            // the empty string.
            String[] keyParts = licenseKey.split("\\|");
            if (StringUtils.equals(getProperty(SERVER_ID), keyParts[0])) {
                long installDate = Long.parseLong(keyParts[1]);
                return new Date(installDate);
            }
        }

        return result;
    }


    /*
     * --- INTERNALS ----------------------------------------
     */

    private String getProperty(String propName) {
        // For non-secure keys the lookup order is the snapshot or database value, then the table
        // default, then "". Secure keys are masked without reading storage. Example: an unset
        // MIN_PASS_LENGTH gives "0" from the table, and an unset EXTERNAL_URL gives "". The result
        // is never null.
        String propValue;
        if (isSecureProperty(propName)) {
            propValue = "****";
        } else {
            propValue = getRawProperty(propName, null);
            if (propValue == null) {
                propValue = PROPERTY_DEFAULT_VALUES.get(propName);
            }
            if (propValue == null) {
                propValue = "";
            }
        }

        return propValue;
    }

    /**
     * Returns a decrypted value from the property sheet.
     * @param propName The property to look up
     * @return The string value of the property
     */
    private String getDecryptedProperty(String propName) {
        // The default is "", so blank or missing values come back as "" and are never passed to
        // decryption.
        return getDecryptedProperty(propName, "");
    }

    /**
     * Returns a decrypted value from the property sheet.
     * @param propName The property to look up
     * @param defaultValue If the value is blank or non-existent, return this value
     * @return The string value of the property
     */
    private String getDecryptedProperty(String propName, String defaultValue) {
        // Reads the raw text, skipping the masking done in getProperty. Decryption runs only for
        // secure keys, and only when the text differs from the default.
        String value = getRawProperty(propName, defaultValue);
        if (isSecureProperty(propName)
                && value != null && !value.equals(defaultValue)) {
            return CryptStringUtil.decrypt(value);
        }
        return value;
    }

    private String getRawProperty(String propName, String defaultValue) {
        final TxManager txman = UDTxManagerLookup.get();
        // A session that has written settings reads from the database, because the snapshot does
        // not yet hold its uncommitted changes. Other sessions keep using the snapshot until the
        // post-commit refresh replaces it.
        if (txman.isActive() && mutated.get()) {
            return getPropFromDatabase(propName, defaultValue);
        }

        // Copied to a local, so the null check and the lookup use the same snapshot even if
        // invalidateCache or a loader replaces the field in between.
        final CacheState cache = this.cache;
        if (cache == null) {
            return getPropFromDatabase(propName, defaultValue);
        }

        // Expiry appears only in the trace message. The lookup below uses the snapshot whatever
        // its age and relies on the scheduled or post-commit reloads to keep it current.
        if (log.isTraceEnabled()) {
            final boolean expired = cache.isExpired(System.currentTimeMillis());
            log.trace(String.format("Using cache for setting: property=%s, cache-expired=%s",
                    propName, expired));
        }

        String value = cache.map.get(propName);
        // Blank and missing entries are treated alike and both give defaultValue, so a stored
        // empty string cannot be told apart from an absent one.
        if (StringUtils.isEmpty(value)) {
            value = defaultValue;
        }
        
        return value;
    }

    /**
     * Opens its own transaction around a single-value read and ends it in finally even when the
     * lookup throws; commit is reached only on success.
     */
    private String getPropFromDatabase(String propName, String defaultValue) {
        String value = null;
        if (log.isTraceEnabled()) {
            log.trace("Using database for setting: property=" + propName);
        }

        final TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            PropSheet propSheet = PropSheetFactoryRegistry.getFactory()
                    .getPropSheetForId(UUIDUtil.fromString(PROP_SHEET_ID));

            final PropValue valueObject = propSheet.getPropValueObject(propName);
            if (valueObject != null) {
                value = valueObject.getValue();
            }
            txman.commit();
        }
        finally {
            txman.end();
        }

        if (StringUtils.isEmpty(value)) {
            value = defaultValue;
        }
        
        return value;
    }
    
    /**
     * The steps run in this order: generic audit against the value still stored, encryption for
     * secure keys, the write, then setMutated. Auditing first lets auditPropertyChange see the
     * prior value before it is overwritten. For non-secure keys a null value is handed to the
     * sheet unchanged, which is how setEntityIdProperty and setAgentAutoLicenseType0 clear a key.
     */
    private void setProperty(String propName, String propValue) {
        if (log.isTraceEnabled()) {
            log.trace("Setting property: property=" + propName);
        }

        final PropSheet propSheet = PropSheetFactoryRegistry.getFactory()
                .getPropSheetForId(UUIDUtil.fromString(PROP_SHEET_ID));

        if (canAudit(propName) && auditingEnabled) {
            this.auditPropertyChange(propSheet, propName, propValue);
        }

        if (isSecureProperty(propName)) {
            try {
                final String newValue = CryptStringUtil.encrypt(propValue);
                if (newValue != null) {
                    propValue = newValue;
                }
            } catch (GeneralSecurityException e) {
                throw new TranslatableException(
                        "Could not encrypt System Configuration value for %s.", propName, e);
            }
        }
        
        propSheet.setPropValue(propName, propValue);

        // Runs after every write, including writes in a transaction that later rolls back. The
        // refresh it arranges is queued as post-commit work.
        setMutated();
    }

    /**
     * True for every key outside NO_AUDIT_PROPERTY_NAMES, including keys that are missing from the
     * settings table.
     */
    private boolean canAudit(String propName) {
        return !NO_AUDIT_PROPERTY_NAMES.contains(propName);
    }

    /**
     * Protected hooks over setProperty and getProperty for the server id and license key; both
     * keys are unaudited.
     */
    protected void setServerId(String value) {
        setProperty(SERVER_ID, value);
    }

    protected String getServerLicenseKey() {
        return getProperty(SERVER_LICENSE_KEY);
    }

    protected void setServerLicenseKey(String value) {
        setProperty(SERVER_LICENSE_KEY, value);
    }

    /**
     * Queues, in order: drop the snapshot, start a reload, then reschedule the artifact, history
     * and audit-log cleanup events from the new values. Invalidating first matters because
     * updateCache does nothing while a load is pending. Without clearing cacheUpdateFuture, a load
     * begun before the commit could be reused and publish old values.
     */
    private void setMutated() {
        mutated.set(true);
        if (!invalidateCacheActionQueued.get()) {
            if (log.isDebugEnabled()) {
                log.debug("Queueing invalidation and update");
            }

            TxManager txman = UDTxManagerLookup.get();
            txman.queuePostCommitWork(this::invalidateCache);
            txman.queuePostCommitWork(this::updateCache);
            txman.queuePostCommitWork(ArtifactCleanupScheduledEvent::scheduleNextEvent);
            txman.queuePostCommitWork(HistoryCleanupScheduledEvent::scheduleNextEvent);
            txman.queuePostCommitWork(CleanupAuditLogsScheduledEvent::scheduleNextEvent);

            // Set after queuing, so later writes skip the queuing while this flag reads true;
            // mutated stays true as well.
            invalidateCacheActionQueued.set(true);
        }
    }

    /**
     * The set is a singleton, so only DEPLOY_MAIL_PASSWORD counts as secure.
     */
    private boolean isSecureProperty(String propName) {
        return SECURE_PROPERTY_NAMES.contains(propName);
    }

    public Agent getArtifactAgent() {
        return getSystemAgent(INTEGRATION_AGENT);
    }

    public Agent resolveExternalApprovalAgent() {
        // A configured pool takes priority and its resolved agent is used. If there is no pool or
        // it resolves nothing, the directly configured agent is returned, which may also be null.
        Agent result = null;
        AgentPool agentPool = getExternalApprovalAgentPool();
        if (agentPool != null) {
            result = agentPool.resolveAgent();
        }
        
        if (result == null) {
            result = getExternalApprovalAgent();
        }
        
        return result;
    }

    public Agent getExternalApprovalAgent() {
        return getSystemAgent(EXTERNAL_APPROVAL_AGENT);
    }

    public void setExternalApprovalAgent(Agent agent) {
        setEntityIdProperty(EXTERNAL_APPROVAL_AGENT, agent);
    }
    
    public AgentPool getExternalApprovalAgentPool() {
        AgentPool result = null;
        // getProperty returns "" for an unset key, so an unconfigured pool yields null without a
        // lookup.
        String agentPoolId = getProperty(EXTERNAL_APPROVAL_AGENT_POOL);
        if (agentPoolId != null && !agentPoolId.isEmpty()) {
            result = getAgentPool(agentPoolId);
        }
        
        return result;
    }
    
    public void setExternalApprovalAgentPool(AgentPool pool) {
        setEntityIdProperty(EXTERNAL_APPROVAL_AGENT_POOL, pool);
    }

    private AgentPool getAgentPool(String id) {
        AgentPool result = null;
        // Runs the lookup as the system user and restores the caller's user in finally, even when
        // the id does not parse or the lookup throws.
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            UUID uuid = UUIDUtil.fromString(id);
            result = FactoryLookup.getAgentPoolFactory().getAgentPoolForId(uuid);
        }
        finally {
            UserLookup.setUser(user);
        }
        return result;
    }

    public void setArtifactAgent(Agent agent) {
        setEntityIdProperty(INTEGRATION_AGENT, agent);
    }

    /**
     * Stores the entity's UUID as text. A null entity writes null, which clears the setting.
     */
    private void setEntityIdProperty(String propName, AbstractEntity<UUID> entity) {
        if (entity == null) {
            setProperty(propName, null);
        }
        else {
            setProperty(propName, entity.getId().toString());
        }
    }

    private Agent getSystemAgent(String propName) {
        Agent result = null;
        String agentIdString = getProperty(propName);

        // An empty id returns null without switching user. Otherwise the lookup uses the same
        // system-user swap as getAgentPool, and the factory result may itself be null.
        if (!StringUtils.isEmpty(agentIdString)) {
            SecurityUser user = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                UUID agentId = UUIDUtil.fromString(agentIdString);
                result = this.agentFactory.getUnGhostedAgentForId(agentId);
            }
            finally {
                UserLookup.setUser(user);
            }
        }

        return result;
    }

    public Tag getIntegrationTag() {
        // Looks the tag up by its stored name among Agent tags; an unset name is passed as "".
        return getTagFactory().getTagForName(Agent.class, getProperty(INTEGATION_TAG));
    }

    public void setIntegrationTag(String tagName) {
        setProperty(INTEGATION_TAG, tagName);
    }

    /**
     * Sets whether the system is configured to suppress all alert notifications
     * from being sent, regardless of their individual settings.
     */
    public void setSuppressAlerts(Boolean suppress) {
        setProperty(SUPPRESS_ALL_ALERTS, suppress.toString());
    }

    /**
     * Returns whether the system is configured to suppress all alert notifications
     * from being sent, regardless of their individual settings.
     */
    public Boolean getSuppressAlerts() {
        // Boolean.valueOf gives false for anything except "true" ignoring case, so the table
        // default "false" suppresses nothing.
        return Boolean.valueOf(getProperty(SUPPRESS_ALL_ALERTS));
    }

    public Boolean isRequireTokenRestriction() {
        return Boolean.valueOf(getProperty(REQUIRE_TOKEN_RESTRICTION));
    }

    /**
     * Sets whether the token restriction is required.
     */
    public void setRequireTokenRestriction(Boolean require) {
        setProperty(REQUIRE_TOKEN_RESTRICTION, require.toString());
    }

    public long getDiscoveryTokenExpiry() {
        // The table defaults for the four token expiries are 300 for discovery, 43200 for
        // configure, 7200 for import and 86400 for plugin step.
        return Long.parseLong(getProperty(DISCOVERY_TOKEN_EXPIRY));
    }

    public void setDiscoveryTokenExpiry(long value) {
        // This setter and the three token setters below share the minimum of 300. A rejected value
        // throws and leaves the stored one unchanged.
        if (value < 300) {
            throw new TranslatableException("The discovery auth token expiration must be at least 300.");
        }
        setProperty(DISCOVERY_TOKEN_EXPIRY, String.valueOf(value));
    }

    public long getConfigureTokenExpiry() {
        return Long.parseLong(getProperty(CONFIGURE_TOKEN_EXPIRY));
    }

    public void setConfigureTokenExpiry(long value) {
        if (value < 300) {
            throw new TranslatableException("The configure auth token expiration must be at least 300.");
        }
        setProperty(CONFIGURE_TOKEN_EXPIRY, String.valueOf(value));
    }

    public long getImportTokenExpiry() {
        return Long.parseLong(getProperty(IMPORT_TOKEN_EXPIRY));
    }

    public void setImportTokenExpiry(long value) {
        if (value < 300) {
            throw new TranslatableException("The import auth token expiration must be at least 300.");
        }
        setProperty(IMPORT_TOKEN_EXPIRY, String.valueOf(value));
    }

    public long getPluginStepTokenExpiry() {
        return Long.parseLong(getProperty(PLUGIN_STEP_TOKEN_EXPIRY));
    }

    public void setPluginStepTokenExpiry(long value) {
        if (value < 300) {
            throw new TranslatableException("The plugin step auth token expiration must be at least 300.");
        }
        setProperty(PLUGIN_STEP_TOKEN_EXPIRY, String.valueOf(value));
    }

    public boolean isUseDefaultATRIfNotSpecified() {
        return Boolean.valueOf(getProperty(USE_DEFAULT_ATR_IF_NOT_SPECIFIED));
    }

    public void setUseDefaultATRIfNotSpecified(Boolean value) {
        setProperty(USE_DEFAULT_ATR_IF_NOT_SPECIFIED,value.toString());
    }

    public boolean isSafeEditEnabled() {
        return Boolean.valueOf(getProperty(ENABLE_SAFE_EDIT));
    }

    public boolean isProcessLockingAllowed() {
        return Boolean.valueOf(getProperty(ALLOW_PROCESS_LOCKING));
    }

    public boolean isProcessLockingRequired() {
        // Requiring locking depends on allowing it. While allowing is off this returns false,
        // whatever the require key holds.
        if (!isProcessLockingAllowed()) {
            return false;
        }
        return Boolean.valueOf(getProperty(REQUIRE_PROCESS_LOCKING));
    }
    
    public int getZosSearchBatchSize() {
        try {
            // Parsed in base 10 from a JVM system property. Non-numeric text is logged and
            // replaced by 1000, while negative numbers pass through unchanged.
            return Integer.valueOf(System.getProperty(ZOS_SEARCH_BATCH_SIZE, "1000"), 10);    
        }
        catch (NumberFormatException e) {
            log.error("Could not read value for zos search batch size. Defaulting to a max depth of 1000", e);
            return 1000;
        }
    }

    public void setSafeEditEnabled(Boolean value) {
        setProperty(ENABLE_SAFE_EDIT, value.toString());
    }

    public void setProcessLockingAllowed(Boolean value) {
        setProperty(ALLOW_PROCESS_LOCKING, value.toString());
        // Turning locking off also deletes every existing process lock, after the flag is written.
        // Turning it on keeps existing locks.
        if (!value) {
            getProcessLockFactory().deleteAllProcessLocks();
        }
    }

    public void setProcessLockingRequired(Boolean value) {
        setProperty(REQUIRE_PROCESS_LOCKING, value.toString());
    }

    public String getCalendar() {
        // A per-user preference rather than a system setting. The result is null when no user is
        // set for the current context.
        String result = null;
        SecurityUser user = UserLookup.getUser();
        if (user != null) {
            UserPreferences preferences = new UserPreferences(user);
            result = preferences.getCalendar();
        }
        return result;
    }
    
    public boolean isMaintenanceModeEnabled() {
        return Boolean.valueOf(getProperty(MAINTENANCE_MODE_ENABLED));
    }

    /**
     * The steps are: permission check, end the current blackout if any, then record the initiator
     * id or clear it when disabling. When enabling without an initiator, an unplanned blackout is
     * created first. Then a success audit entry is written, and the flag is set last. Any
     * TranslatableException along the way is audited as a failure and rethrown, and earlier steps
     * are not undone here.
     */
    public void setMaintenanceModeEnabled(Boolean value, MaintenanceBlackout newInitiator) {
        try {
            SecuritySchemaHelper.getInstance().assertAction("Manage Maintenance Mode");
            // The current blackout is ended whether mode is turned on or off, so enabling again
            // replaces it with a new initiator.
            MaintenanceBlackout mb = getMaintenanceModeInitiator();
            if (mb != null) {
                mb.endMaintenanceBlackout();
            }
            if (value) {
                if (newInitiator == null) {
                    newInitiator = FactoryLookup.getCalendarFactory().createUnplannedMaintenanceBlackout();
                }
                setProperty(MAINTENANCE_MODE_INITIATED_BY, newInitiator.getId().toString());
            }
            else {
                setProperty(MAINTENANCE_MODE_INITIATED_BY, "");
            }
            SecurityAuditHelper.saveManageMaintenanceModeAuditEntry(value, true);

            // MAINTENANCE_MODE_ENABLED is unaudited in the table, so the maintenance audit entry
            // above is its only record. The initiator key goes through the generic audit.
            setProperty(MAINTENANCE_MODE_ENABLED, value.toString());
        }
        catch (TranslatableException e) {
            SecurityAuditHelper.saveManageMaintenanceModeAuditEntry(value, false);

            throw e;
        }
    }

    public MaintenanceBlackout getMaintenanceModeInitiator() {
        String initiator = getProperty(MAINTENANCE_MODE_INITIATED_BY);
        // An empty id means no initiator and gives null. Otherwise the blackout is fetched by the
        // parsed UUID.
        if (initiator != null && !initiator.isEmpty()) {
            UUID initId = UUIDUtil.fromString(initiator);
            return FactoryLookup.getCalendarFactory().getMaintenanceBlackoutById(initId);
        }
        else {
            return null;
        }
    }
    public void setMaintenanceModeEnabled(Boolean value) {
        this.setMaintenanceModeEnabled(value, null);
    }

    public int getKeepMeLoggedInHours() {
        return Integer.parseInt(getProperty(KEEP_USERS_LOGGED_IN_HOURS));
    }

    public void setKeepMeLoggedInHours(int value) {
        setProperty(KEEP_USERS_LOGGED_IN_HOURS, Integer.toString(value));
    }
    
    public boolean isLogoutIncrementsSecurityVersion() {
        return Boolean.parseBoolean(getProperty(LOGOUT_INCREMENTS_SECURITY_VERSION));
    }

    public void setLogoutIncrementsSecurityVersion(Boolean value) {
        setProperty(LOGOUT_INCREMENTS_SECURITY_VERSION, value.toString());
    }
    
    public void setAuditingEnabled(boolean enabled) {
        // Affects only the generic audit in setProperty; the setters that audit explicitly are
        // unaffected.
        this.auditingEnabled = enabled;
    }
    
    public boolean checkMaintenanceMode(String logMessage, boolean throwError) {
        // Users marked to override maintenance pass through and get false. With throwError set, a
        // blocked call throws a TranslatableException carrying status 503; otherwise it returns
        // true and leaves the decision to the caller.
        if (this.isMaintenanceModeEnabled() && !UserLookup.getUser().getOverrideMaintenanceMode()) {
            if (log.isDebugEnabled()) {
                log.debug(logMessage);
            }
            if (throwError) {
                throw new TranslatableException("Server under maintenance")
                    .setStatus(503 /* SERVICE_UNAVAILABLE */);
            }
            
            return true;
        }
        
        return false;
    }
    
    public boolean checkMaintenanceMode(String logMessage) {
        return checkMaintenanceMode(logMessage, true /* throwError */);
    }

    public boolean showLicenseError() {
        return Boolean.valueOf(getProperty(LICENSE_ERROR_ACTIVE));
    }

    public void setLicenseError(Boolean error) {
        setProperty(LICENSE_ERROR_ACTIVE, error.toString());
    }

    public long getLicenseConnectionErrorTime() {
        // The table default is "0", so an unset time parses to 0.
        return Long.parseLong(getProperty(LICENSE_CONNECTION_ERROR_TIMESTAMP));
    }

    /**
     * Sets the last time with a failing license attempt.
     *
     * @param timeMillis the time in milliseconds from the epoch.
     */
    public void setLicenseConnectionErrorTime(long timeMillis) {
        setProperty(LICENSE_CONNECTION_ERROR_TIMESTAMP, String.valueOf(timeMillis));
    }
    
    private ProcessLockFactory getProcessLockFactory() {
        return FactoryLookup.getProcessLockFactory();
    }
    
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    public boolean isCreateDefaultChildren() {
        String isCreateDefaultChildren = getProperty(CREATE_DEFAULT_CHILDREN);
        return Boolean.valueOf(isCreateDefaultChildren);
    }

    public void setCreateDefaultChildren(Boolean isCreateDefaultChildren) {
        setProperty(CREATE_DEFAULT_CHILDREN, isCreateDefaultChildren.toString());
    }

    public boolean getVcCompressionUpgradeEnabled() {
        return Boolean.valueOf(System.getProperty("versioned_config.upgrade.enabled", "false").trim());
    }

    public boolean getVcCompressionUpgradeCompleted() {
        // Runs in its own transaction and ends it in finally. Any exception is logged and reported
        // as false, so a failure looks the same as an unfinished upgrade.
        final TxManager txMan = UDTxManagerLookup.get();
        txMan.begin();
        boolean isUpgraderCompleted;
        try {
            VCCompressionUpgradeFactory factory = 
                    new VCCompressionUpgradeFactory(FactoryLookup.getSecurityResourceFactory(), FactoryLookup.getTeamFactory());
            isUpgraderCompleted = factory.isUpgraderCompleted();
        }
        catch (Exception e) {
            log.error("Failed to determine if vc compression upgrader is complete.", e);
            isUpgraderCompleted = false;
        }
        finally {
            txMan.end();
        }
        return isUpgraderCompleted;
    }

    public int getWorkflowMaxDepth() {
        try {
            // Parsed in base 10 from a JVM system property with default 20, and bad text falls
            // back to 20 after logging.
            return Integer.valueOf(System.getProperty(WORKFLOW_MAX_DEPTH, "20"), 10);    
        }
        catch (NumberFormatException e) {
            log.error("Could not read value for max workflow depth. Defaulting to a max depth of 20", e);
            return 20;
        }
    }

    public boolean shouldCopyChildPropertiesToParentContext() {
        // A JVM system property that is true unless it is set to something other than "true"
        // ignoring case.
        return Boolean.valueOf(System.getProperty("com.torrotix.ds.workflow.copyChildPropertiesToParentContext", "true"));
    }

    public String getTestFileUrl() {
        // Reads the URL through the singleton rather than this instance. Every trailing slash is
        // stripped before appending, so host/app// becomes host/app/connTest.txt, and an unset URL
        // gives /connTest.txt.
        String webUrl = SystemConfiguration.getInstance().getExternalURL();
        while (webUrl.endsWith("/")) {
            webUrl = webUrl.substring(0, webUrl.length() - 1);
        }
        webUrl += "/connTest.txt";
        return webUrl;
    }

    public int getVersionImportKeepRecords() {
        return Integer.parseInt(getProperty(VERSION_IMPORT_LOG_RETAIN));
    }
    
    public void setVersionImportKeepRecords(int keepRecords) {
        setProperty(VERSION_IMPORT_LOG_RETAIN,  String.valueOf(keepRecords));
    }

    public String getTrustedProxyIPs() {
        return getProperty(TRUSTED_PROXY_IPS);
    }

    public void setTrustedProxyIPs(String internalProxyIPs) {
        // Compiled only as a check. An invalid regular expression throws PatternSyntaxException
        // and nothing is stored; the compiled pattern itself is discarded.
        Pattern.compile(internalProxyIPs);
        setProperty(TRUSTED_PROXY_IPS, internalProxyIPs);
    }
    
    public boolean isRequireTokenForBasicAuth() {
        // Boolean.getBoolean reads the JVM system property with this name and is true only when
        // its text equals "true" ignoring case.
        return Boolean.getBoolean(REQUIRE_TOKEN_FOR_BASIC_AUTH);
    }

    /**
     * Reads a system property flag that disables the server keystore mutation web API.
     * 
     * @return True if the server keystore mutation methods in the web API should be disabled.
     */
    public boolean isServerKeystoreMutationWebApiDisabled() {
        final String prop = System.getProperty("server.keystore.mutationWebApiDisabled", "false");
        // Surrounding whitespace is trimmed, so " true " still disables the API.
        return Boolean.valueOf(prop.trim());
    }
    
    /**
     * Claims the single pending-update slot with a double-checked lock. The unlocked read skips
     * work when a load is already pending, and the locked re-read stops two callers from both
     * claiming it. Only the caller that claimed the slot runs the task, on the executor or inline.
     * Example: when two threads call together, one stores and runs its task, and the other sees
     * the stored future and returns.
     */
    protected void updateCache() {
        FutureTask<?> task = null;
        Future<?> future;
        if ((future = this.cacheUpdateFuture) == null) {
            final CacheUpdateRunnable updateRunnable = new CacheUpdateRunnable();
            // The runnable's future is set before the slot is published, so its identity check in
            // run always has its own task to compare against.
            updateRunnable.future = new FutureTask<>(updateRunnable, null);

            synchronized (cacheUpdateLock) {
                if ((future = this.cacheUpdateFuture) == null) {
                    this.cacheUpdateFuture = task = updateRunnable.future;
                }
            }
        }

        if (task != null) {
            if (log.isDebugEnabled()) {
                log.debug("Queued cache update for execution");
            }

            if (asyncCacheUpdate) {
                getExecutor().execute(task);
            }
            else {
                task.run();
            }
        }
    }
    
    /**
     * Clearing cacheUpdateFuture orphans any load in progress. That runnable later finds the slot
     * no longer holds its future and discards what it read. Reads then go to the database until a
     * new load publishes a snapshot.
     */
    private void invalidateCache() {
        boolean invalidated = false;

        synchronized (cacheUpdateLock) {
            if (cache != null || cacheUpdateFuture != null) {
                invalidated = true;
                cacheUpdateFuture = null;
                cache = null;
            }
        }

        if (log.isDebugEnabled() && invalidated) {
            log.debug("Invalidated cache");
        }
    }

    /**
     * Failures are logged and swallowed, so callers cannot tell whether the mail service
     * restarted.
     */
    public void restartMailService() {
        try {
            UDeployServer.getInstance().restartEmailService();
        } catch (NotificationException | JDOMException | IOException e) {
            log.error("Error Restarting Email Service", e);
        }
    }

    /**
     * One load of the whole sheet. Its future field identifies it against cacheUpdateFuture, so a
     * load overtaken by invalidateCache is ignored.
     */
    class CacheUpdateRunnable implements Runnable {
        volatile FutureTask<?> future;
        
        @Override
        public void run() {
            if (log.isDebugEnabled()) {
                log.debug("Beginning cache update task");
            }

            CacheState updatedCache = null;
            final TxManager txman;
            try {
                // Skips reading when this task is no longer the pending one, for example when it
                // was invalidated before the executor reached it.
                if (cacheUpdateFuture == future) {
                    txman = UDTxManagerLookup.get();
                    if (asyncCacheUpdate) {
                        // The asynchronous path runs on the executor thread and uses
                        // forceBegin/forceEnd, while the inline path uses the caller's ordinary
                        // begin/end pairing.
                        txman.forceBegin();
                    } else {
                        txman.begin();
                    }
                    Map<String, String> map;
                    try {
                        PropSheet propSheet = PropSheetFactoryRegistry.getFactory()
                                .getPropSheetForId(UUIDUtil.fromString(PROP_SHEET_ID));
                        map = new HashMap<>();
                        for (PropValue v : propSheet.getPropValueList()) {
                            map.put(v.getName(), v.getValue());
                        }

                        // Wrapped read-only before publication, so code holding a CacheState
                        // cannot change the shared map.
                        map = Collections.unmodifiableMap(map);
                        txman.commit();
                    } finally {
                        if (asyncCacheUpdate) {
                            txman.forceEnd();
                        } else {
                            txman.end();
                        }
                    }

                    updatedCache = new CacheState(map, System.currentTimeMillis());
                }
            } finally {
                // Runs even when loading throws. If the slot still holds this task it is released
                // under the lock, so a later updateCache can try again. The snapshot is replaced
                // only after a successful load, so a failed load leaves the previous snapshot in
                // place.
                boolean cacheUpdated = false;
                synchronized (cacheUpdateLock) {
                    if (cacheUpdateFuture == future) {
                        if (updatedCache != null) {
                            cache = updatedCache;
                            cacheUpdated = true;
                        }
                        cacheUpdateFuture = null;
                    }
                }

                if (log.isDebugEnabled()) {
                    if (cacheUpdated) {
                        log.debug("Cache update task completed and updated cache");
                    } else {
                        log.debug("Cache update task completed without updating cache");
                    }
                }
            }
        }
    }

    /**
     * Immutable pairing of a loaded map with its load time in milliseconds.
     */
    static class CacheState {
        final Map<String, String> map;
        final long lastUpdated;

        CacheState(Map<String, String> cache, long lastUpdated) {
            this.map = cache;
            this.lastUpdated = lastUpdated;
        }

        boolean isExpired(long nowMillis) {
            // Uses a strict comparison with CACHE_TTL: a snapshot loaded at 1000 is fresh at 6000
            // and expired at 6001.
            return (nowMillis - lastUpdated) > CACHE_TTL;
        }
    }
    
    /**
     * Compares the value still stored with the new one, substituting the table default for a
     * missing prior value and "" for nulls, and writes an entry only when they differ. Secure keys
     * get an entry naming the key without values. Example: a first write of MIN_PASS_LENGTH as "8"
     * compares against the default "0" and records 0 to 8, while a first write of "0" records
     * nothing.
     */
    private void auditPropertyChange(PropSheet propSheet, String propName, String propValue) {
        String newValue = propValue;
        PropValue priorPropValue = propSheet.getPropValueObject(propName);
        String priorValue = null;
        String defaultValue = PROPERTY_DEFAULT_VALUES.get(propName);

        if (priorPropValue != null) {
            priorValue = priorPropValue.getValue();
        }
        if (defaultValue != null && priorValue == null) {
            priorValue = defaultValue;
        }
        // Make sure that neither value is null, so they can be compared.
        if (newValue == null) {
            newValue = "";
        }
        if (priorValue == null) {
            priorValue = "";
        }

        if (!priorValue.equals(newValue)) {
            if (isSecureProperty(propName)) {
                SecurityAuditHelper.saveSystemConfigSecurePropertyAuditEntry(propName);
            }
            else {
                SecurityAuditHelper.saveSystemConfigPropertyAuditEntry(propName, newValue, priorValue);
            }
        }
    }
}

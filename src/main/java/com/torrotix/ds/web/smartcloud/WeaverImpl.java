/*
 * Drives cloud import and provisioning by running Ruby code in one shared JRuby
 * ScriptingContainer, which is created on first use and then reused by every call. Each operation
 * first evaluates a small Ruby snippet that points the Ruby-side logger at a log file for that
 * operation. It then loads weaver_api.rb from the classpath and calls its methods with the
 * connection's URL, user name and decrypted password. saveTemplate runs on the calling thread and
 * returns the JSON form of the imported resources. Provisioning runs on the injected pool and,
 * once the Ruby call returns, stores the reported instance ID on the environment in its own
 * transaction; log level, log directory and request timeout are read from server properties once
 * and then cached in fields.
 */
package com.torrotix.ds.web.smartcloud;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jruby.CompatVersion;
import org.jruby.embed.LocalContextScope;
import org.jruby.embed.LocalVariableBehavior;
import org.jruby.embed.PathType;
import org.jruby.embed.ScriptingContainer;

public class WeaverImpl implements Weaver {
    
    private static final Logger log = Logger.getLogger(Weaver.class);

    /**
     * Fallback timeout in seconds, used when cloud.requestTimeout is absent or is not an integer.
     */
    private static final int DEFAULT_CLOUD_REQUEST_TIMEOUT = 7200; // 2 hrs
    
    private final ExecutorService pool;
    
    private final SimpleDateFormat format;
    
    /**
     * Built on first use by getScriptingContainer and afterwards shared by all operations and
     * threads.
     */
    private ScriptingContainer container;
    
    /**
     * Cached cloud.logLevel value; null means the property has not been read yet. Once set, it is
     * also passed as the last argument of every Ruby call.
     */
    private String cloudLogLevel;
    
    /**
     * Directory for the per-operation Ruby log files; null until the first logging setup reads
     * cloud.logDir. The save and provision paths share it, so whichever runs first fixes it for
     * both.
     */
    private File deployLogDir;

    
    /**
     * Timeout in seconds passed to the deploy call; -1 marks it as not yet read from
     * cloud.requestTimeout.
     */
    private int cloudRequestTimeout;
    
    
    /**
     * A null pool is rejected here, at construction, rather than when the first provisioning task
     * is submitted.
     */
    WeaverImpl(final ExecutorService pool) {
        this.pool = pool;
        if (pool == null) {
            throw new NullPointerException();
        }
        
        // One formatter is shared by all threads, so every use goes through the synchronized
        // format(Date) helper; SimpleDateFormat keeps mutable internal state.
        format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        cloudRequestTimeout = -1;
    }
    
    
    @Override
    public Object saveTemplate(CloudConnection connection, String cloudResourceId) 
            throws IOException, GeneralSecurityException {
        // The name combines connection ID, cloud resource ID and a timestamp with one-second
        // resolution, so two imports of the same resource within the same second produce the same
        // file name.
        String logName = String.format("IMPORT-%s-%s-%s.log", connection.getId(), 
                cloudResourceId, format(new Date()));
        // Logging must be configured before the scripts run so that their output goes to this
        // operation's file.
        setupLoggingForSave(logName);
        ScriptingContainer sessionContainer = getScriptingContainer();
        // Evaluating weaver_api.rb yields the receiver whose Ruby methods are then called by name
        // through an object adapter.
        Object receiver = sessionContainer.runScriptlet(PathType.CLASSPATH, "weaver_api.rb");
        // The password is decrypted only as this argument is built; a GeneralSecurityException
        // from decryption propagates to the caller before any import happens.
        Object infra = sessionContainer.newObjectAdapter().callMethod(receiver, 
                                            "weaver_api_import_resources", new Object[] {
                                                    connection.getUrl(),
                                                    connection.getUsername(),
                                                    CryptStringUtil.decrypt(connection.getPassword()),
                                                    cloudResourceId,
                                                    false,
                                                    null,
                                                    cloudLogLevel });
        // Converts the Ruby object returned by the import into its JSON form, which is what the
        // caller receives.
        return sessionContainer.newObjectAdapter().callMethod(receiver, "weaver_api_to_json", 
                new Object[] { infra, cloudLogLevel});
    }
    

    @SuppressWarnings("deprecation")
    @Override
    public void provisionEnvironmentFromClassicPattern(
            final CloudConnection connection, 
            final ResourceTemplate template,
            final String patternId,
            final Environment environment, 
            final JSONObject propsJson) {
        // The random UUID keeps log names distinct even when the same connection and template are
        // provisioned repeatedly.
        String sessionLog = String.format("PROVISION-%s-%s-%s.log", connection.getId(), 
                template.getId(), UUID.randomUUID());
        // The method returns as soon as the task is queued; an IOException raised inside the task
        // is logged rather than reported back to the caller.
        pool.execute(() -> {
            try {
                setupLoggingForProvision(sessionLog);
                ScriptingContainer sessionContainer = getScriptingContainer();            
                // Created before any Ruby call, so a file-system failure here ends the task
                // through the IOException handler. Its canonical path is one of the deploy
                // arguments.
                File tempFile = File.createTempFile("deployed_topology_", ".topology");
                Object receiver = sessionContainer.runScriptlet(PathType.CLASSPATH, "weaver_api.rb");
                // The environment ID and name are generated from the application and environment;
                // the properties are sent as a JSON string, and the timeout is the cached value
                // set during logging setup.
                Object newEnv = sessionContainer.newObjectAdapter().callMethod(receiver, 
                                                    "weaver_api_deploy_resources",
                                                    new Object[] { 
                                                        connection.getUrl(),
                                                        connection.getUsername(),
                                                        CryptStringUtil.decrypt(connection.getPassword()),
                                                        patternId,
                                                        computeEnvironmentId(environment),
                                                        computeEnvironmentName(environment),
                                                        propsJson.toString(), 
                                                        false, 
                                                        cloudRequestTimeout, 
                                                        tempFile.getCanonicalPath(),
                                                        cloudLogLevel
                                                    });
                Object result = sessionContainer.newObjectAdapter().callMethod(receiver, "weaver_api_to_json", new Object[] { newEnv, cloudLogLevel});
                tempFile.delete();
                String instanceId = null;
                try {
                    // A result that is not valid JSON, or whose instance_id cannot be read, only
                    // logs a warning and leaves instanceId null.
                    JSONObject newEnvJSONObject = new JSONObject(result.toString());
                    instanceId = JSONUtilities.getStringFromJsonObject(newEnvJSONObject, "instance_id");
                }
                catch (NumberFormatException e) {
                    log.warn("Could not read instance id for deployment request.", e);
                }
                catch (JSONException e) {
                    log.warn("Could not read instance id for deployment request.", e);
                }
                
                // The environment is updated only when an instance ID was found; otherwise nothing
                // is stored and only a warning is logged.
                if (instanceId != null) {
                    writeInstanceId(environment, instanceId);
                }
                else {
                    log.warn(String.format("Instance ID could not be found. "
                            + "The instance might have been created, but %s cannot find it.", 
                            SystemConfiguration.getInstance().getProductDisplayName()));
                }
            }
            catch (IOException e) {
                String msg = "Could not provision cloud environment due to " + 
                        e.getMessage();
                log.error(msg, e);
            }
        });
    }
    
    
    /**
     * Handles the write logic using a transaction, running as the system user.
     * @param environment The environment to update.
     * @param instanceId The ID of the environment's instance. 
     */
    private void writeInstanceId(Environment environment, String instanceId) {
        TxManager txman = UDTxManagerLookup.get();
        // forceBegin starts a transaction whatever the worker thread's state; the outer finally
        // always pairs it with forceEnd, even when the lookup or commit throws.
        txman.forceBegin();
        try {
            // The system user is set for the lookup and commit; the inner finally clears it so the
            // pooled thread does not carry that identity into its next task.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // Loads the environment again by ID inside this transaction and changes that copy,
                // not the object captured when provisioning was requested. If the lookup throws,
                // commit is skipped.
                Environment currentEnv = getEnvironmentFactory().getEnvironmentForId(environment.getId());
                currentEnv.setInstanceId(instanceId);
                txman.commit();
            } finally {
                UserLookup.setUser(null);
            }
        } finally {
            txman.forceEnd();
        }
    }


    /**
     * Gets (or creates if needed) the internal scripting container.
     * @return the JRuby scripting container.
     */
    private synchronized ScriptingContainer getScriptingContainer() {
        // The method is synchronized, so only one container is built even when an import thread
        // and pool threads reach first use at the same time.
        if (container == null) {
            // THREADSAFE scope lets many threads share this one runtime, and TRANSIENT keeps no
            // local variables between evaluations. Ruby 1.9 mode and the two required libraries
            // are set up only once, here.
            container = new ScriptingContainer(LocalContextScope.THREADSAFE, 
                    LocalVariableBehavior.TRANSIENT, true);
            container.setCompatVersion(CompatVersion.RUBY1_9);
            container.runScriptlet("require 'rubygems'");
            container.runScriptlet("require 'weaver'");
        }
        return container;
    }
    
    
    /**
     * Builds Ruby source that loads the logging library and points Weaver::Core::Logging at
     * logName in the log directory, then evaluates it in the shared container. The level line is
     * added only in the call that first reads cloud.logLevel; later calls rely on the level
     * already set in the container.
     */
    private void setupLoggingForSave(String logName) throws IOException {
        // Setup logging
        StringBuilder code = new StringBuilder("require 'logger'\n");
        code.append("require 'weaver/core/logging'\n");
        if (cloudLogLevel == null) {
            // This happens once, on first use in a server lifetime.
            cloudLogLevel = getUDeployServer().getProps().getProperty(
                        "cloud.logLevel");
            if (cloudLogLevel == null) {
                // When the property is unset, the level defaults to FATAL.
                cloudLogLevel = "FATAL";
            }
            log.info("Using Cloud Log Level=\"" + cloudLogLevel + "\". Set this property using "
                    + "cloud.logLevel" 
                    + "=\"[DEBUG|INFO|WARN|FATAL]\" in installed.properties.");
            code.append("Weaver::Core::Logging.set_level(Logger::");
            // The value is upper-cased to name a Logger constant: "debug" becomes Logger::DEBUG.
            code.append(cloudLogLevel.toUpperCase());
            code.append(")\n");
        }
        if (deployLogDir == null) {
            // This happens once, on first use in a server lifetime.
            deployLogDir = new File(".");
            String cloudLogDir = getUDeployServer().getProps().getProperty(
                    "cloud.logDir");
            if (cloudLogDir != null) {
                deployLogDir = new File(cloudLogDir);
            }
        }
        code.append("Weaver::Core::Logging.set_logger(Logger.new('");
        // Every part is escaped because it sits inside a single-quoted Ruby literal. For example,
        // directory /opt/x, separator / and name IMPORT-a-b-c.log give
        // Logger.new('/opt/x/IMPORT-a-b-c.log').
        code.append(escapeRubyString(deployLogDir.getCanonicalPath()));
        code.append(escapeRubyString(File.separator));
        code.append(escapeRubyString(logName));
        code.append("'))\n");
        getScriptingContainer().runScriptlet(code.toString());
    }
    
    
    /**
     * Prepares the code to execute to get features such as logging and request timeout 
     * configured in the scripting container.
     * @param sessionLog the name of the log file for this operation.
     * @throws IOException If some file system error happens.
     */
    private void setupLoggingForProvision(String sessionLog) throws IOException {
        // The property is read only while the value is still negative. Text that is not an integer
        // falls back to 7200. A configured negative value such as -5 keeps the condition true, so
        // the property is read again on the next provisioning.
        if (cloudRequestTimeout < 0) {
            String cloudRequestTimeoutParam = getUDeployServer().getProps().
                    getProperty("cloud.requestTimeout");
            if (cloudRequestTimeoutParam != null) {
                try {
                    cloudRequestTimeout = Integer.parseInt(cloudRequestTimeoutParam);
                }
                catch (NumberFormatException nfe) {
                    cloudRequestTimeout = DEFAULT_CLOUD_REQUEST_TIMEOUT;
                }
            }
            else {
                cloudRequestTimeout = DEFAULT_CLOUD_REQUEST_TIMEOUT;
            }
            log.info("Using Cloud Request Timeout=\"" + cloudRequestTimeout + "\". Set this property using "
                            + "cloud.requestTimeout" 
                            + "=\"<integer>\" in installed.properties, specified in seconds.");
        }

        // Setup logging
        StringBuilder code = new StringBuilder("require 'logger'\n");
        code.append("require 'weaver/core/logging'\n");
        // This is the same one-time level read as on the save path; whichever path runs first sets
        // the Ruby level.
        if (cloudLogLevel == null) {
            // This happens once, on first use in a server lifetime.
            cloudLogLevel = getUDeployServer().getProps().getProperty(
                        "cloud.logLevel");
            if (cloudLogLevel == null) {
                cloudLogLevel = "FATAL";
            }
            log.info("Using Cloud Log Level=\"" + cloudLogLevel + "\". Set this property using "
                    + "cloud.logLevel" 
                    + "=\"[DEBUG|INFO|WARN|FATAL]\" in installed.properties.");
            code.append("Weaver::Core::Logging.set_level(Logger::");
            code.append(cloudLogLevel.toUpperCase());
            code.append(")\n");
        }
        if (deployLogDir == null) {
            // This happens once, on first use in a server lifetime.
            String cloudLogDir = getUDeployServer().getProps().getProperty(
                    "cloud.logDir");
            deployLogDir = null;
            if (cloudLogDir == null) {
                deployLogDir = new File(".");
            }
            else {
                deployLogDir = new File(cloudLogDir);
            }
        }
        // set_logger runs on every call because each operation writes to its own file, even though
        // the level and directory are set only once.
        code.append("Weaver::Core::Logging.set_logger(Logger.new('");
        code.append(escapeRubyString(deployLogDir.getCanonicalPath()));
        code.append(escapeRubyString(File.separator));
        code.append(escapeRubyString(sessionLog));
        code.append("'))\n");
        getScriptingContainer().runScriptlet(code.toString());
    }
    
    
    /**
     * Escapes a value for use inside a single-quoted Ruby string literal.
     */
    private static String escapeRubyString(String value) {
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added in front of a quote would itself be doubled. For example, C:\logs\it's becomes
        // C:\\logs\\it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
    
    
    /**
     * Builds a string that identifies a resource template loosely based on 
     * the environment that's being provisioned.
     * @param environmentToProvision The environment that is used to get the ID.
     * @return An ID used to locate a resource template.
     */
    private String computeEnvironmentId(Environment environmentToProvision) {
        // Name of application with dashes "-" replaced by underscores "_".
        String appName = environmentToProvision.getApplication().getName();
        // UUID of environment. The UUID includes dashes "-" that are replaced
        // by underscores.
        String envId = environmentToProvision.getId().toString();
        
        // Example: application "my-app" and environment ID 1a-2b give "my_app_1a_2b", with no
        // dashes left.
        return appName.replace('-', '_') + "_" + envId.replace('-', '_');
    }
    
    
    /**
     * Returns a friendly name for the Environment being provisioned.
     * @param environmentToProvision The environment to get a name from.
     * @return The friendly name.
     */
    private String computeEnvironmentName(Environment environmentToProvision) {
        String appName = environmentToProvision.getApplication().getName();
        
        // Dashes are kept here: application "my-app" and environment "Dev" give "my-app-Dev".
        return appName + "-" + environmentToProvision.getName();
    }
    
    
    /**
     * Every property read in this class (log level, log directory, request timeout) goes through
     * this server singleton.
     */
    private UDeployServer getUDeployServer() {
        return UDeployServer.getInstance();
    }
    
    
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }
    
    
    private String format(Date date) {
        // The lock is the shared formatter itself, so concurrent imports format their timestamps
        // one at a time.
        synchronized(format) {
            return format.format(date);
        }
    }
    
}

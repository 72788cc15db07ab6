/*
 * A Runnable that loads plugin zips left in the staging directories into the server. A lock from
 * the HA lock manager lets only one holder do this work at a time. The work runs as the system
 * user, and the previous user is restored afterwards. Staged automation plugins load first, then
 * the same directory is listed again for configuration imports, and finally source config plugins
 * load. Each file gets its own transaction, so one failing file neither undoes nor stops the
 * others.
 */
package com.torrotix.ds.plugin;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.AutomationPluginLoader;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.plugin.source.SourceConfigPluginLoader;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.util.server.ServerLayoutService;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.io.File;

import org.apache.log4j.Logger;

public class PluginUpdate implements Runnable {
    
    private static final Logger log = Logger.getLogger(PluginUpdate.class);

    @Override
    public void run() {
        // Saved before switching to the system user, so the finally block can restore it.
        SecurityUser currentUser = UserLookup.getUser();
        HALockManager lockManager = UDHALockManagerLookup.get();
        // When tryLock returns false, this run does nothing except write a trace message.
        lockManager.createLock(ServerConstants.PLUGIN_UPDATE_LOCK);
        if (lockManager.tryLock(ServerConstants.PLUGIN_UPDATE_LOCK)) {
            if (log.isTraceEnabled()) {
                log.trace("Starting Plugin Update");
            }
            
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                updatePlugins();
            }
            catch (Exception e) {
                // Failures are logged and not rethrown, so run always returns normally.
                log.error(e.getMessage(), e);
            }
            finally {
                // Runs whether or not updatePlugins throws, so the previous user is restored and
                // the lock released on both paths.
                UserLookup.setUser(currentUser);
                lockManager.unlock(ServerConstants.PLUGIN_UPDATE_LOCK);
            }
        }
        else {
            if (log.isTraceEnabled()) {
                log.trace("Cannot start Plugin Update.  It could be already running on a different server.");
            }
        }
    }

    protected void updatePlugins() throws Exception {
        // Both automation plugin loading and the configuration imports read from this directory.
        File pluginStageDir = ServerLayoutService.getInstance().getCommandPluginStageDir().toFile();
        
        // first load the staged automation plugins
        File[] plugins = getPluginFilesForDirectory(pluginStageDir);
        TxManager txman = UDTxManagerLookup.get();
        // A missing directory yields null and an empty one an empty array, and both skip this
        // pass.
        if (plugins != null && plugins.length > 0) {
            log.info("Loading " + plugins.length + " staged plugin" + ((plugins.length == 1) ? "" : "s") + "...");
    
            for (File stagePluginFile : plugins) {
                // forceBegin and forceEnd bracket each file, so each file's work commits on its
                // own. The finally block runs forceEnd whether the commit happened or an exception
                // escaped.
                txman.forceBegin();
                
                try {
                    log.info("Loading " + stagePluginFile.getName() + "...");
                    AutomationPluginLoader loader = getAutomationPluginFactory().createAutomationPluginLoader(stagePluginFile);
                    loader.loadPlugin();
                    txman.commit();
                }
                catch (PluginDowngradeException e) {
                    // A downgrade is not retried: the staged file is deleted. Other failures leave
                    // the file in place, so it is tried again on a later run.
                    log.info("Skipping staged plugin: " + e);
                    IO.deleteNonRecursive(stagePluginFile);
                }
                catch (Exception e) {
                    log.error("Error loading plugin " + stagePluginFile.getAbsolutePath(), e);
                }
                finally {
                    txman.forceEnd();
                }
            }
        }
        
        // now check if we need to import any configuration files
        plugins = getPluginFilesForDirectory(pluginStageDir);
        if (plugins != null) {
            for (File stagePluginFile : plugins) {
                txman.forceBegin();
                
                try {
                    AutomationPluginLoader loader = getAutomationPluginFactory().createAutomationPluginLoader(stagePluginFile);
                    loader.importConfigurationFiles();
                    txman.commit();
                }
                catch (Exception e) {
                    log.error("Error importing configuration from plugin " + stagePluginFile.getAbsolutePath(), e);
                }
                finally {
                    txman.forceEnd();
                }
            }
        }
        
        // Unlike the automation stage directory, this one is created when missing.
        File sourcePluginStageDir = getSourceConfigStageDir();
        plugins = getPluginFilesForDirectory(sourcePluginStageDir);
        if (plugins != null && plugins.length > 0) {
            log.info("Loading " + plugins.length + " staged source plugin" + ((plugins.length == 1) ? "" : "s") + "...");
        }
        if (plugins != null) {
            // Uses the same per-file transaction and downgrade handling as the automation pass,
            // but has no configuration import step.
            for (File stagePluginFile : plugins) {
                txman.forceBegin();
                
                try {
                    log.info("Loading " + stagePluginFile.getName() + "...");
                    SourceConfigPluginLoader loader = getSourceConfigPluginFactory().createSourceConfigPluginLoader(stagePluginFile);
                    loader.loadPlugin();
                    txman.commit();
                }
                catch (PluginDowngradeException e) {
                    log.info("Skipping staged plugin: " + e);
                    IO.deleteNonRecursive(stagePluginFile);
                }
                catch (Exception e) {
                    log.error("Error loading plugin " + stagePluginFile.getAbsolutePath(), e);
                }
                finally {
                    txman.forceEnd();
                }
            }
        }
    }
    
    /**
     * Returns null for a missing directory. File.listFiles can also return null on an I/O error,
     * which is why callers check for null. The suffix test is case-sensitive, so a file named
     * "a.ZIP" is skipped.
     */
    protected File [] getPluginFilesForDirectory(File dir) {
        if (dir.exists()) {
            return dir.listFiles((d, name) -> name.endsWith(".zip"));
        }
        return null;
    }

    private File getSourceConfigStageDir() {
        File pluginDir = ServerLayoutService.getInstance().getSourcePluginStageDir().toFile();

        if (!pluginDir.exists()) {
            pluginDir.mkdir();
        }

        return pluginDir;
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }

    private SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return FactoryLookup.getSourceConfigPluginFactory();
    }

}

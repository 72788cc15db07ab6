/*
 * Runs one pass in which each path through run calls one of the plugin runtime's unlock methods,
 * with or without purging. getPluginList stores the server's list and both version numbers in
 * fields that the later steps read. A server error leaves the list null, which makes the purge
 * step a plain unlock and skips the version update. After run returns, the caller can read any
 * caught failure from exception and any server error text from serverErrorMessage.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerFeatures;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.ApiResult;
import com.torrotix.air.devilfish.agentcomm.api.GetPluginListRequest;
import com.torrotix.air.devilfish.agentcomm.api.GetPluginListResult;
import com.torrotix.air.devilfish.agentcomm.api.SetPluginListVersionRequest;
import com.torrotix.air.devilfish.agentcomm.api.SetPluginListVersionResult;
import com.torrotix.air.devilfish.agentcomm.proto.http.PluginInfo;
import com.torrotix.air.devilfish.agentcomm.proto.http.PluginListMessage;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Worker class that fetches the plugin list from the server, purges the plugin
 * directory of obsolete plugins, and updates the agent's plugin list version.
 * In the event of an error during processing, it unlocks the plugin runtime
 * without purging obsolete plugins.
 */
public class PluginPurgeWorker implements Runnable {

    /**
     * Thrown for responses that are neither a success nor a server error; run catches it like any
     * other failure.
     */
    static class PluginListApiCallException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        PluginListApiCallException(String message) {
            super(message);
        }
    }

    private static final Logger log = Logger.getLogger(PluginPurgeWorker.class);
    
    private final AgentId agentId;
    private final ServerFeatures features;
    private final AutomationPluginRuntime pluginRuntime;
    private final ApiClient client;
    
    /**
     * Versions come from the last successful list response and stay 0 until one arrives.
     */
    private long serverPluginListVersion;
    private long agentPluginListVersion;
    /**
     * Null means no usable list: either nothing has been fetched yet or the server reported an
     * error.
     */
    private List<PluginInfo> plugins;
    /**
     * Set only when run catches a failure; server errors are recorded in serverErrorMessage
     * instead and do not count as failures.
     */
    private Throwable exception;
    private String serverErrorMessage;

    PluginPurgeWorker(
            AgentId agentId,
            AutomationPluginRuntime pluginRuntime,
            ApiClient client,
            ServerFeatures features) {
        this.agentId = Objects.requireNonNull(agentId);
        this.pluginRuntime = Objects.requireNonNull(pluginRuntime);
        this.client = Objects.requireNonNull(client);
        this.features = Objects.requireNonNull(features);
    }
    
    @Override
    public void run() {
        // A server without this feature receives neither API call.
        if(features.isSupported("plugin-list-ver")) {
            log.info("Checking server plugin list for obsolete plugins...");
            try {
                getPluginList();
                purgeObsoletePluginsAndUnlockPluginRuntime();
                // Checked again here because a server error leaves no list, in which case no
                // version is sent.
                if(isAgentPluginListVersionOutOfDate()) {
                    setAgentPluginListVersionToServerVersion();
                }
            } catch(Throwable t) {
                // Catching Throwable covers errors as well, so the runtime is unlocked on any
                // failure, and the cause stays available through getException.
                exception = t;
                // if anything goes wrong, unlock the plugin runtime
                this.pluginRuntime.unlockSystemWithoutPurgingPlugins();
                log.error(String.format("Plugin purge worker failed: %s; unlocking plugin runtime without purging plugins", t.getMessage()), t);
            }
        } else {
            // if the server does not support fetching plugin list;
            // unlock the plugin runtime
            log.info("Server does not support fetching plugin list; unlocking plugin runtime without purging plugins");
            this.pluginRuntime.unlockSystemWithoutPurgingPlugins();
        }
    }

    Throwable getException() {
        return exception;
    }

    String getServerErrorMessage() {
        return serverErrorMessage;
    }
    
    private void getPluginList() throws IOException {
        String op = "get plugin list";
        GetPluginListRequest request = new GetPluginListRequest();
        request.setAgentId(agentId);
        
        if(log.isDebugEnabled()) {
            log.debug(op);
        }
        
        GetPluginListResult result = client.getPluginList(request);
        
        if(log.isDebugEnabled()) {
            log.debug(String.format("%s result: status=%d",
                op, result.getStatus()));
        }
        
        if(result.isSuccess()) {
            PluginListMessage pluginListMessage = result.getPluginList();
            this.serverPluginListVersion = pluginListMessage.getServerPluginListVersion();
            this.agentPluginListVersion = pluginListMessage.getAgentPluginListVersion();
            // A success response without plugins becomes a NullPointerException, which run treats
            // as a failure.
            this.plugins = Objects.requireNonNull(pluginListMessage.getPlugins());
        }
        else if(result.isServerError()) {
            // A server error is not thrown: the list is cleared and the message recorded, so run
            // carries on and only unlocks.
            this.plugins = null;
            logServerError(op, result);
        }
        else {
            // Other outcomes become an exception whose text carries the server's message, or the
            // word null when none is present.
            String message = null;
            if(result.getErrorMessage() != null) {
                message = result.getErrorMessage().getMessage();
            }
            throw new PluginListApiCallException(String.format(
                "%s failed: msg={%s}", op, message));
        }

    }

    private void purgeObsoletePluginsAndUnlockPluginRuntime() throws IOException {
        if(!isPluginListAvailable()) {
            log.info("Server plugin list unavailable; unlocking plugin runtime without purging plugins");
            this.pluginRuntime.unlockSystemWithoutPurgingPlugins();
            return;
        }
        
        // Any difference between the versions counts, in either direction; aplv=3 with splv=5
        // purges, and so would aplv=5 with splv=3.
        if(isAgentPluginListVersionOutOfDate()) {
            log.info(String.format(
                "Agent plugin list out-of-date; purging obsolete plugins: aplv=%d splv=%d", agentPluginListVersion, serverPluginListVersion));

            // convert list of plugins to plugin directories
            Set<String> pluginDirectoryNames = this.plugins.stream()
                .map(PluginInfo::toPluginDirectoryName)
                .collect(Collectors.toSet());

            this.pluginRuntime.purgePluginsAndUnlockSystem(pluginDirectoryNames);
        }
        else {
            log.info(String.format(
                "Agent plugin list is up-to-date; unlocking plugin runtime without purging plugins: aplv=%d splv=%d", agentPluginListVersion, serverPluginListVersion));
            this.pluginRuntime.unlockSystemWithoutPurgingPlugins();
        }
    }
    
    private void setAgentPluginListVersionToServerVersion() throws IOException {
        String op = "set plugin list version";
        SetPluginListVersionRequest request = new SetPluginListVersionRequest();
        request.setAgentId(agentId);
        request.setPluginListVersion(this.serverPluginListVersion);
                
        if(log.isDebugEnabled()) {
            log.debug(String.format("%s: aplv=%d", op, request.getPluginListVersion()));
        }
        SetPluginListVersionResult result = client.setPluginListVersion(request);
        if(log.isDebugEnabled()) {
            log.debug(String.format("%s result: status=%d", op, result.getStatus()));
        }
        
        if(result.isSuccess()) {
            log.info(String.format("Agent plugin list updated: aplv=%d",
                request.getPluginListVersion()));
        }
        else if(result.isServerError()) {
            // Only logged and recorded, so a server error here leaves the versions different
            // without failing the run.
            logServerError(op, result);
        }
        else {
            String message = null;
            if(result.getErrorMessage() != null) {
                message = result.getErrorMessage().getMessage();
            }
            throw new PluginListApiCallException(String.format(
                "%s failed: msg={%s}", op, message));
        }
    }
    
    /**
     * Stores the message for getServerErrorMessage even when debug logging is off; a later server
     * error overwrites an earlier one.
     */
    private void logServerError(String op, ApiResult<?> result) {
        String message = null;
        if(result.getErrorMessage() != null) {
            message = result.getErrorMessage().getMessage();
        }
        this.serverErrorMessage = message;
        if(log.isDebugEnabled()) {
            log.debug(String.format(
                "Server error caused operation '%s' to fail: status=%d msg={%s}",
                op, result.getStatus(), message));
        }
    }
    
    private boolean isPluginListAvailable() {
        return this.plugins != null;
    }
    
    /**
     * False whenever the list is missing, so a server error never triggers a purge or a version
     * update.
     */
    private boolean isAgentPluginListVersionOutOfDate() {
        return isPluginListAvailable() && this.agentPluginListVersion != this.serverPluginListVersion;
    }
}

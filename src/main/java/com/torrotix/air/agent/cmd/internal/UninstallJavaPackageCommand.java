/*
 * Runs an agent command that removes a named Java package from the agent's Java home list and then
 * reports the list to the server. doConfigure reads the package name from the command message's
 * properties before doExecute runs. doExecute fails at once when java-dist is disabled. Otherwise
 * it deletes the package, or marks the command failed if the package is in use, and in both of
 * those cases it sends the current list while holding the helper's lock.
 */
package com.torrotix.air.agent.cmd.internal;

import com.torrotix.air.agent.comm.MessageApiClient;
import com.torrotix.air.agent.javahome.JavaHomeHelper;
import com.torrotix.air.agent.javahome.JavaHomeInUseException;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;

public class UninstallJavaPackageCommand extends AbstractInternalCommand {

    private static final Logger log = Logger.getLogger(UninstallJavaPackageCommand.class);
    private static final String PKG_NAME = "javaPackageName";

    private final boolean javaDistEnabled;
    private final JavaHomeHelper javaHomeHelper;
    private final MessageApiClient messageApiClient;
    private String packageName;

    public UninstallJavaPackageCommand(
        boolean javaDistEnabled,
        JavaHomeHelper javaHomeHelper,
        MessageApiClient messageApiClient
    ) {
        this.javaDistEnabled = javaDistEnabled;
        this.javaHomeHelper = Objects.requireNonNull(javaHomeHelper);
        this.messageApiClient = Objects.requireNonNull(messageApiClient);
    }

    protected String getPackageName() {
        return packageName;
    }

    /**
     * A message without the javaPackageName property fails here, at configuration, with an
     * exception that names the command id.
     */
    protected void setPackageName(String packageName) {
        if (packageName == null) {
            throw new RuntimeException("no package name: cmd=" + getCmdId());
        }

        this.packageName = packageName;
    }

    @Override
    public boolean beginAbort() {
        // Returns false unconditionally, whatever state the command is in.
        return false;
    }

    @Override
    protected void doConfigure(AgentCommandMessage commandMsg) {
        Map<String, String> props = commandMsg.getProps();
        setPackageName(props.get(PKG_NAME));
    }

    @Override
    protected void doExecute() throws Exception {
        UUID cmdId = this.getCmdId();
        String packageName = this.getPackageName();

        // Failing here returns before the list is sent, so the server gets no list update.
        if (!javaDistEnabled) {
            log.error(String.format("Cannot uninstall java package: cmd=%s pkg=[%s] reason=[%s]",
                cmdId, packageName, "feature unsupported: java-dist"));
            setOutcome(CommandOutcome.FAILURE);
            return;
        }

        log.info(String.format("Uninstalling java package: cmd=%s pkg=[%s]", cmdId, packageName));

        try {
            javaHomeHelper.deleteJavaHomeListMember(packageName);
            log.info(String.format("Java package uninstalled: cmd=%s pkg=[%s]", cmdId, packageName));
        } catch (JavaHomeInUseException e) {
            String msg = String.format("Cannot uninstall Java package: cmd=%s pkg=[%s] reason=[%s]",
                cmdId, packageName, "package in use");
            // The stack trace is logged only at debug level; otherwise only the message is logged.
            if (log.isDebugEnabled()) {
                log.error(msg, e);
            } else {
                log.error(msg);
            }
            setOutcome(CommandOutcome.FAILURE);
        }

        // Reached after a successful delete and after an in-use failure, so the server gets the
        // list even when nothing was removed. The list is read and sent under the helper's lock.
        Lock javaHomeLock = javaHomeHelper.getLock();
        javaHomeLock.lock();
        try {
            messageApiClient.sendJavaHomeList(javaHomeHelper.getJavaHomeList());
        } finally {
            javaHomeLock.unlock();
        }
    }
}

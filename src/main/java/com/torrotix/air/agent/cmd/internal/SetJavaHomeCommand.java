/*
 * Sets the agent's configured Java home to a path given in the command, then sends the Java home
 * config info and list to the server. doConfigure only checks that the path string is present.
 * doExecute ends with FAILURE, without sending anything, when compact is disabled; otherwise it
 * asks the helper to set the path. A BadJavaHomeException is logged and recorded as FAILURE, but
 * both reports are still sent.
 */
package com.torrotix.air.agent.cmd.internal;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.agent.comm.MessageApiClient;
import com.torrotix.air.agent.javahome.BadJavaHomeException;
import com.torrotix.air.agent.javahome.JavaHome;
import com.torrotix.air.agent.javahome.JavaHomeHelper;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;

import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;

public class SetJavaHomeCommand extends AbstractInternalCommand {
    
    private static final Logger log = Logger.getLogger(SetJavaHomeCommand.class);

    private static final String JAVA_HOME = "javaHome";
    
    private final boolean compactEnabled;
    private final JavaHomeHelper javaHomeHelper;
    private final MessageApiClient messageApiClient;

    private String javaHome;

    public SetJavaHomeCommand(final boolean compactEnabled,
                              final JavaHomeHelper javaHomeHelper,
                              final MessageApiClient messageApiClient) {
        this.compactEnabled = compactEnabled;
        this.javaHomeHelper = requireNonNull(javaHomeHelper);
        this.messageApiClient = requireNonNull(messageApiClient);
    }
    
    protected String getJavaHome() {
        return javaHome;
    }
    
    protected void setJavaHome(final String javaHome) {
        // Only null is rejected here; the helper judges the path itself during execute.
        if (javaHome == null) { throw new RuntimeException("no java home: cmd=" + getCmdId()); }
        
        this.javaHome = javaHome;
    }

    @Override
    protected void doConfigure(final AgentCommandMessage command) {
        final Map<String, String> props = command.getProps();
        setJavaHome(props.get(JAVA_HOME));
    }

    @Override
    protected void doExecute() throws Exception {
        final UUID cmdId = getCmdId();
        final String javaHome = getJavaHome();
        
        if (!compactEnabled) {
            log.error(String.format("Cannot set java home: cmd=%s reqjavahome=[%s] reason=[%s]", cmdId, javaHome, "feature unsupported: compact"));
            setOutcome(CommandOutcome.FAILURE);
            return;
        }
        
        log.info(String.format("Setting java home: cmd=%s reqjavahome=[%s]", cmdId, javaHome));
        
        try {
            // Paths.get can throw InvalidPathException for a malformed string. That exception is
            // not caught below, so it fails the command through the base class and skips the
            // reports.
            final JavaHome newJavaHome = javaHomeHelper.setConfiguredJavaHome(Paths.get(javaHome));
            
            log.info(String.format("Java home set: cmd=%s javahome=[%s]", cmdId, newJavaHome.getHome()));
        }
        catch (BadJavaHomeException e) {
            String reason = e.getMessage();
            // Fallback text when the exception carries no message.
            if (reason == null) { reason = "bad java home"; }
            
            final String msg = String.format("Cannot set java home: cmd=%s reqjavahome=[%s] reason=[%s]", cmdId, javaHome, reason);
            
            if (log.isDebugEnabled()) { log.error(msg, e); }
            else { log.error(msg); }

            // FAILURE is recorded instead of thrown so the reports below still run.
            setOutcome(CommandOutcome.FAILURE);
        }
        
        final Lock javaHomeLock = javaHomeHelper.getLock();
        javaHomeLock.lock();
        try {
            // Both reports are sent under a single lock hold: config info first, then the list.
            messageApiClient.sendJavaHomeConfigInfo(javaHomeHelper.getJavaHomeConfigInfo());
            messageApiClient.sendJavaHomeList(javaHomeHelper.getJavaHomeList());
        }
        finally {
            javaHomeLock.unlock();
        }
    }

    @Override
    public boolean beginAbort() {
        return false;
    }
    
}

/*
 * Downloads a Java package from a server into a temporary directory, registers it as a new Java
 * home, then sends the updated Java home list to the server. doConfigure takes the auth token from
 * the env props and the package id and server URL from the props. It throws RuntimeException if
 * any of these is missing or if the id does not parse. doExecute ends with FAILURE without
 * throwing when java-dist is disabled. The list is read and sent while holding the helper's lock.
 */
package com.torrotix.air.agent.cmd.internal;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.agent.codestation.CodestationHelper;
import com.torrotix.air.agent.comm.MessageApiClient;
import com.torrotix.air.agent.comm.PathUtils;
import com.torrotix.air.agent.javahome.JavaHome;
import com.torrotix.air.agent.javahome.JavaHomeHelper;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.commons.util.UUIDUtil;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class InstallJavaPackageCommand extends AbstractInternalCommand {
    
    private static final Logger log = Logger.getLogger(InstallJavaPackageCommand.class);

    /**
     * Read from the env props, unlike the other two keys, which come from the props.
     */
    private static final String AUTH_TOKEN = "AUTH_TOKEN";
    private static final String PKG_ID = "javaPackageId";
    private static final String SERVER_URL = "serverUrl";
    
    private final boolean javaDistEnabled;
    private final PathUtils pathUtils;
    private final JavaHomeHelper javaHomeHelper;
    private final MessageApiClient messageApiClient;
    private final CodestationHelper codestationHelper;
    
    private String authToken;
    private UUID pkgId;
    private String serverUrl;

    public InstallJavaPackageCommand(final boolean javaDistEnabled,
                                     final PathUtils pathUtils,
                                     final JavaHomeHelper javaHomeHelper,
                                     final MessageApiClient messageApiClient,
                                     final CodestationHelper codestationHelper) {
        this.javaDistEnabled = javaDistEnabled;
        this.pathUtils = requireNonNull(pathUtils);
        this.javaHomeHelper = requireNonNull(javaHomeHelper);
        this.messageApiClient = requireNonNull(messageApiClient);
        this.codestationHelper = requireNonNull(codestationHelper);
    }
    
    protected String getAuthToken() {
        return authToken;
    }
    
    protected void setAuthToken(final String authToken) {
        if (authToken == null) { throw new RuntimeException("no auth token: cmd=" + getCmdId()); }
        
        this.authToken = authToken;
    }
    
    protected UUID getPkgId() {
        return pkgId;
    }
    
    protected void setPkgId(final UUID pkgId) {
        this.pkgId = requireNonNull(pkgId);
    }
    
    /**
     * Both a null and an unparsable string become a RuntimeException that names the command.
     */
    protected void setPkgId(final String pkgId) {
        if (pkgId == null) { throw new RuntimeException("no package ID: cmd=" + getCmdId()); }
        
        try {
            setPkgId(UUIDUtil.fromString(pkgId));
        }
        catch (final IllegalArgumentException e) {
            throw new RuntimeException(String.format("invalid package ID: cmd=%s pkg=[%s]", getCmdId(), pkgId));
        }
    }
    
    protected String getServerUrl() {
        return serverUrl;
    }
    
    protected void setServerUrl(final String serverUrl) {
        if (serverUrl == null) { throw new RuntimeException("no server URL: cmd=" + getCmdId()); }
        
        this.serverUrl = serverUrl;
    }
    
    @Override
    protected void doConfigure(final AgentCommandMessage command) {
        final Map<String, String> envProps = command.getEnvProps();
        setAuthToken(envProps.get(AUTH_TOKEN));
        
        final Map<String, String> props = command.getProps();
        setPkgId(props.get(PKG_ID));
        setServerUrl(props.get(SERVER_URL));
    }

    @Override
    protected void doExecute() throws Exception {
        final UUID cmdId = getCmdId();
        final UUID pkgId = getPkgId();
        
        // The feature is checked at execute rather than configure, so a message is still
        // validated, and a disabled agent then records FAILURE without throwing and without
        // sending the list.
        if (!javaDistEnabled) {
            log.error(String.format("Cannot install java package: cmd=%s pkg=[%s] reason=[%s]", cmdId, pkgId, "feature unsupported: java-dist"));
            setOutcome(CommandOutcome.FAILURE);
            return;
        }
        
        log.info(String.format("Installing java package: cmd=%s pkg=%s", cmdId, pkgId));
        
        // The temp directory is closed on every exit from this block, including exceptions from
        // the download or from registration.
        try (final PathUtils.TempDirectory temp = pathUtils.createTempDirectory("java-package-")) {
            codestationHelper.downloadJavaPackage(getServerUrl(), getAuthToken(), pkgId, temp.getPath());
            
            // the command may have been aborted during the download; if so, return immediately and let the
            // temp dir be cleaned up.
            if (isAborted()) { return; }
            
            // Reached only when not aborted. An aborted run returns above without sending the
            // list, and its outcome, still INCOMPLETE, is then promoted to SUCCESS by the base
            // class. A stream can be consumed only once, which is why the debug branch rebuilds
            // it.
            Stream<Path> list = temp.list();
            
            if (log.isDebugEnabled()) {
                // if debug-enabled, replace the stream with a list (of the stream elements).
                // this enables us to iterate (to log) and stream again later.
                final List<Path> paths = Arrays.asList(list.toArray(Path[]::new));
                paths.forEach(file -> log.debug(String.format("Downloaded package: cmd=%s pkg=%s file=[%s]", cmdId, pkgId, file)));
                list = paths.stream();
            }
            
            // With several entries, any one of them is taken. An empty directory throws here, and
            // the base class turns that into FAILURE.
            final Path download = list.findAny().orElseThrow(() -> new RuntimeException(String.format("No package downloaded: cmd=%s pkg=%s", cmdId, pkgId)));
            
            // Called inside the block so the downloaded path still exists when the helper reads
            // it.
            final JavaHome newJavaHome = javaHomeHelper.addJavaHomeListMember(download);
            
            log.info(String.format("Java package installed: cmd=%s pkg=%s name=[%s] vendor=[%s] version=[%s]",
                                   cmdId,
                                   pkgId,
                                   newJavaHome.getName(),
                                   newJavaHome.getVendor().orElse("unknown"),
                                   newJavaHome.getVersion().orElse("unknown")));
        }
        
        // The list is fetched and sent under the helper's lock; the finally releases it even if
        // sending throws.
        final Lock javaHomeLock = javaHomeHelper.getLock();
        javaHomeLock.lock();
        try {
            messageApiClient.sendJavaHomeList(javaHomeHelper.getJavaHomeList());
        }
        finally {
            javaHomeLock.unlock();
        }
    }

    @Override
    public boolean beginAbort() {
        return true;
    }
    
}

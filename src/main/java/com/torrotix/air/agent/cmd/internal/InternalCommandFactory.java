/*
 * Maps an internal step name to a new command wired with the shared agent services. The "compact"
 * and "java-dist" feature flags are read once, when the factory is built, and passed to the
 * commands that need them. Those commands check the flags at execute time. Each create call
 * returns a fresh, unconfigured command, so the caller must call configure before execute.
 */
package com.torrotix.air.agent.cmd.internal;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.agent.codestation.CodestationHelper;
import com.torrotix.air.agent.comm.MessageApiClient;
import com.torrotix.air.agent.comm.PathUtils;
import com.torrotix.air.agent.javahome.JavaHomeHelper;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.CertCodec;
import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;

public class InternalCommandFactory {
    
    private static final String INSTALL_JAVA_PACKAGE = "installJavaPackage";
    private static final String UNINSTALL_JAVA_PACKAGE = "uninstallJavaPackage";
    private static final String SET_JAVA_HOME = "setJavaHome";
    private static final String ADD_SERVER_PIN = "addServerPin";
    private static final String REMOVE_SERVER_PIN = "removeServerPin";

    private final PathUtils pathUtils;
    private final JavaHomeHelper javaHomeHelper;
    private final MessageApiClient messageApiClient;
    private final CodestationHelper codestationHelper;
    private final PublicKeyMultiPinDirectory pinDirectory;
    private final boolean compactEnabled;
    private final boolean javaDistEnabled;

    public InternalCommandFactory(final AgentFeatures features,
                                  final PathUtils pathUtils,
                                  final JavaHomeHelper javaHomeHelper,
                                  final MessageApiClient messageApiClient,
                                  final CodestationHelper codestationHelper,
                                  final PublicKeyMultiPinDirectory pinDirectory) {
        this.pathUtils = requireNonNull(pathUtils);
        this.javaHomeHelper = requireNonNull(javaHomeHelper);
        this.messageApiClient = requireNonNull(messageApiClient);
        this.codestationHelper = requireNonNull(codestationHelper);
        this.pinDirectory = requireNonNull(pinDirectory);

        // Flags are copied into booleans here, so every command created later sees the values as
        // they were at construction.
        compactEnabled = features.isSupported("compact");
        javaDistEnabled = features.isSupported("java-dist");
    }
    
    /**
     * Only stepName selects the command; plugin id, version and hash appear only in the error
     * message. A null stepName makes the string switch throw NullPointerException.
     */
    public InternalCommand create(final String pluginId,
                                  final String pluginVer,
                                  final String pluginHash,
                                  final String stepName) {
        switch (stepName) {
            case INSTALL_JAVA_PACKAGE:
                return new InstallJavaPackageCommand(javaDistEnabled, pathUtils, javaHomeHelper, messageApiClient, codestationHelper);
            case UNINSTALL_JAVA_PACKAGE:
                return new UninstallJavaPackageCommand(javaDistEnabled, javaHomeHelper, messageApiClient);
            case SET_JAVA_HOME:
                return new SetJavaHomeCommand(compactEnabled, javaHomeHelper, messageApiClient);
            case ADD_SERVER_PIN:
                // Each pin command gets the shared CertCodec.INSTANCE rather than a new codec.
                return new AddServerPinCommand(pinDirectory, CertCodec.INSTANCE, messageApiClient);
            case REMOVE_SERVER_PIN:
                return new RemoveServerPinCommand(pinDirectory, messageApiClient);
        }
        
        // Any name not matched above, for example "restart", falls through the switch to this
        // exception.
        throw new RuntimeException(String.format("no such internal step: plugin=%s version=%s hash=%s step=%s", pluginId, pluginVer, pluginHash, stepName));
    }

}

package com.torrotix.air.agent.install.ssh;

/**
 * Where and how to install an agent over SSH: the host, the login, the Java home on the host and
 * the directory on the host the installer files are copied to.
 */
public class SshAgentInstallConfig {
    private final SshHost host;
    private final SshCredentials credentials;
    private final String javaHomePath;
    private final String tempDirPath;

    public SshAgentInstallConfig(SshHost host, SshCredentials credentials,
            String javaHomePath, String tempDirPath) {
        if (host == null || credentials == null) {
            throw new NullPointerException("host and credentials are required");
        }
        this.host = host;
        this.credentials = credentials;
        this.javaHomePath = javaHomePath;
        this.tempDirPath = tempDirPath;
    }

    public SshHost getHost() {
        return host;
    }

    public SshCredentials getCredentials() {
        return credentials;
    }

    public String getJavaHomePath() {
        return javaHomePath;
    }

    public String getTempDirPath() {
        return tempDirPath;
    }
}

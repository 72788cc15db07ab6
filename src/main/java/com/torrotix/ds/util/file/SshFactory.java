/*
 * Creates a new SSHJ client, or an SshAgentInstaller for a given file, returning a fresh object on
 * each call with no shared state.
 */
package com.torrotix.ds.util.file;

import com.torrotix.air.agent.install.ssh.SshAgentInstaller;

import java.io.File;

import net.schmizz.sshj.SSHClient;

public class SshFactory {

    public SSHClient createSshClient(){
        return new SSHClient();
    }

    public SshAgentInstaller createSshAgentInstaller(File sshAgentInstallerFile){
        return new SshAgentInstaller(sshAgentInstallerFile);
    }

}

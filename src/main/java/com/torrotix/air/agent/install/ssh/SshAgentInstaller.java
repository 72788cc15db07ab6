package com.torrotix.air.agent.install.ssh;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.connection.channel.direct.Session;

import org.apache.log4j.Logger;

/**
 * Class that handles installing agents on remote hosts via SSH
 */
public class SshAgentInstaller {

    private static final Logger log = Logger.getLogger(SshAgentInstaller.class);
    
    private final File agentUpgradeFile;
    private final File agentInstallOutputFile;
    
    private static final String INSTALL_CLASS_NAME = "com.torrotix.agent.upgrade.Stage1Install";

    /**
     * Constructor
     * @param agentUpgradeFile The agent-upgrade.jar file to transfer to the agent machine
     *                        to install
     */
    public SshAgentInstaller(File agentUpgradeFile) {
        this.agentUpgradeFile = agentUpgradeFile;
        this.agentInstallOutputFile = new File("../var/log/agent-install.out");
    }

    /**
     * Installs an agent on a remote host over SSH
     * @param sshClient The SSHClient for communication
     * @param config The ssh agent installation configuration
     * @param installProps {@link AgentInstallProperties} for the agent
     * @throws IOException If an I/O error occurs
     */
    public void install(SSHClient sshClient, SshAgentInstallConfig config, AgentInstallProperties installProps) throws IOException {
        // Enable compression if possible
        enableCompressionIfPossible(sshClient);

        connectToHost(sshClient, config.getHost());
    
        try {
            authenticate(sshClient, config.getCredentials());
            String resolvedJavaHome = resolveJavaHome(sshClient, config.getJavaHomePath());
            checkJavaHome(sshClient, resolvedJavaHome);
            installProps.setJavaHome(resolvedJavaHome);
            
            File installPropsFile = writeInstallPropertiesToFile(installProps);
            try {
                uploadFiles(sshClient, config, installPropsFile);
            }  
            finally {
                installPropsFile.delete();
            }
            
            installAgent(sshClient, resolvedJavaHome, config.getTempDirPath());
            startAgent(sshClient, installProps.getInstallDir());
        }
        finally {        
            sshClient.disconnect();
        }
    }

    /**
     * Write the install properties to a file
     * @param installProps The installation properties
     * @return The file the properties were written to
     * @throws IOException If an error occurs
     */
    private File writeInstallPropertiesToFile(AgentInstallProperties installProps) throws IOException {
        File installPropsFile = File.createTempFile("install", "properties");
        
        AgentInstallPropertiesWriter installPropsWriter = new AgentInstallPropertiesWriter();
        installPropsWriter.writeToPropertiesFile(installProps, installPropsFile);
        
        return installPropsFile;
    }

    /**
     * Connects to the provided host
     * @param sshClient the {@link SSHClient} to use to communicate to the host
     * @param host the host to connect to
     * @throws IOException If an I/O error occurs
     */
    private void connectToHost(SSHClient sshClient, SshHost host) throws IOException {
        try {
            sshClient.loadKnownHosts();
        }
        catch (IOException e) {
            log.debug("Could not load known_hosts file from the default locations", e);
        }
        sshClient.addHostKeyVerifier(new OpenHostKeyVerifier());
        try {
            sshClient.connect(host.getHostname(), host.getPort());
        }
        catch (IOException e) {
            throw new IOException("Could not connect to host: " + e.getMessage(), e);
        }
    }

    /**
     * Enables compression if it can be used
     * @param sshClient the SSH client
     * @throws IOException If the remote operation fails
     */
    private void enableCompressionIfPossible(SSHClient sshClient) throws IOException {
        try {
            // Compression support is optional so first check that jzlib is available
            Class.forName("com.jcraft.jzlib.ZStream");
            sshClient.useCompression();
            log.debug("Using zlib compression on scp");
        }
        catch (ClassNotFoundException e) {
            // Not available
            log.debug("Not using zlib compression on scp");
        }
    }

    /**
     * Authenticates using the provided credentials
     * @param sshClient the SSH client
     * @param credentials the credentials to use to authenticate
     * @throws IOException If the remote operation fails
     */
    private void authenticate(SSHClient sshClient, SshCredentials credentials) throws IOException {
        if (credentials.getAuthType().equals(SshCredentials.AuthenticationType.PUBLICKEY)) {
            sshClient.authPublickey(credentials.getUsername()); 
        }
        else {
            sshClient.authPassword(credentials.getUsername(), credentials.getPassword());
        }        
    }

    /**
     * Uploads the necessary files to the remote host via SCP.
     * These include upgrade executables to install the agent.
     * @param sshClient the SSH client
     * @param config the configuration settings for this install
     * @param installPropsFile The install props file containing properties for the agent install
     * @throws IOException If the remote operation fails
     */
    private void uploadFiles(SSHClient sshClient, SshAgentInstallConfig config, File installPropsFile) throws IOException {
        // Upload the upgrade executables
        StringJoiner remoteUpdateJarPath = new StringJoiner("/");
        remoteUpdateJarPath.append(config.getTempDirPath())
                           .append(agentUpgradeFile.getName());
        
        // Create the tmp dir on the remote server
        checkTmpDir(sshClient, config.getTempDirPath());
        
        uploadFile(sshClient, agentUpgradeFile, remoteUpdateJarPath.toString());
        
        StringJoiner remoteInstallPropsPath = new StringJoiner("/");
        remoteInstallPropsPath.append(config.getTempDirPath())
                              .append("install.properties");
        uploadFile(sshClient, installPropsFile, remoteInstallPropsPath.toString());
    }
    
    /**
     * Uploads a file to the remote host via SCP.
     * @param sshClient the SSH client
     * @param file the file to upload
     * @param remotePath The remote path to upload the file to
     * @throws IOException If the remote operation fails
     */
    private void uploadFile(SSHClient sshClient, File file, String remotePath) throws IOException {
        log.info("Transferring " + file + " (" + file.length() + " bytes) ...");
        long transferStart = System.currentTimeMillis();
        sshClient.newSCPFileTransfer().upload(file.getAbsolutePath(), remotePath);
        long transferTime = System.currentTimeMillis() - transferStart;
        log.info("Transfer of " + file + " complete in " + transferTime + " ms.");
    }

    private int executeCommand(SSHClient sshClient, String cmdLine) throws IOException {
        try (OutputStream out = new FileOutputStream(agentInstallOutputFile, true)) {
            return executeCommand(sshClient, cmdLine, out);
        }
    }
    
    private int executeCommand(SSHClient sshClient, String cmdLine, OutputStream out) throws IOException {
        Session session = sshClient.startSession();
        try {
            log.debug("ssh exec: " + cmdLine);
            Session.Command cmd = session.exec(cmdLine);
            FutureTask<ByteArrayOutputStream> errTask = new FutureTask<>(() -> IOUtils.readFully(cmd.getErrorStream()));
            Thread errReader = new Thread(errTask, "ssh-stderr-reader");
            errReader.setDaemon(true);
            errReader.start();
            ByteArrayOutputStream cmdOutputStream = IOUtils.readFully(cmd.getInputStream());
            ByteArrayOutputStream errOuptutStream;
            try {
                errOuptutStream = errTask.get();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            catch (ExecutionException e) {
                throw new IOException(e.getCause());
            }

            if (out != null) {
                byte[] stdOutByteArray = cmdOutputStream.toByteArray();
                byte[] stdErrByteArray = errOuptutStream.toByteArray();
                out.write(stdOutByteArray);
                out.write("\n".getBytes(StandardCharsets.UTF_8));
                out.write(stdErrByteArray);
            }
            
            cmd.join();
            log.debug("exit code: " + cmd.getExitStatus());
            return cmd.getExitStatus();
        }
        finally {
            session.close();
        }
    }
    
    private void installAgent(SSHClient sshClient, String javaHomePath, String tempDirPath) throws IOException {
        log.info("Installing agent...");
        String cmd = getInstallAgentCommand(javaHomePath, tempDirPath); 
        int installResult = executeCommand(sshClient, cmd);

        if (installResult != 0) {
            throw new IOException("Installing the agent failed with return code " + installResult + " from the SSH Client. See agent-install.out, located in ./var/log for details");
        }
        log.info("Installed agent");
    }
    
    private String getInstallAgentCommand(String javaHomePath, String tempDirPath) {
        StringJoiner javaPath = new StringJoiner("/");
        javaPath.append(javaHomePath)
                      .append("bin/java");

        // Run as java -cp <path-to-agent-upgrade.jar> <install-class> <path-to-agent-upgrade.jar> <install.properties>
        // Note: the install class also takes the path of the jar that is being run

        StringJoiner remoteJarPath = new StringJoiner("/");
        remoteJarPath.append(tempDirPath)
                           .append(agentUpgradeFile.getName());
        
        StringJoiner remotePropsPath = new StringJoiner("/");
        remotePropsPath.append(tempDirPath)
                       .append("install.properties");
        
        StringBuilder builder = new StringBuilder();

        builder.append("cd ")
               .append(tempDirPath)
               .append(";");
        builder.append("export JAVA_HOME=\"")
               .append(javaHomePath)
               .append("\";");
        
        builder.append(javaPath)
               .append(" -cp ")
               .append(remoteJarPath);
        
        builder.append(" ")
               .append(INSTALL_CLASS_NAME)
               .append(" ")
               .append(remoteJarPath);
        
        builder.append(" ")
               .append(remotePropsPath);

        return builder.toString();
    }
    
    private String resolveJavaHome(SSHClient sshClient, String javaHomePath) throws IOException {
        if ("".equals(javaHomePath) || "$JAVA_HOME".equals(javaHomePath)) {
            String cmd = "echo $JAVA_HOME";

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            
            int checkResult = executeCommand(sshClient, cmd, output);

            if (checkResult != 0) {
                throw new IOException("Error getting JAVA_HOME from target.");
            }

            javaHomePath = output.toString(StandardCharsets.UTF_8).split("\n", 2)[0]; 
        }
        return javaHomePath;
    }
    
    private void checkJavaHome(SSHClient sshClient, String javaHomePath) throws IOException {
        String cmd = getCheckJavaHomeCommand(javaHomePath);
        int checkResult = executeCommand(sshClient, cmd, null);
        
        if (checkResult != 0) {
            throw new IOException("Invalid Java Home path. SSH Client returned error code " + checkResult + " upon attempt to run Java");
        }
    }
    
    private String getCheckJavaHomeCommand(String javaHomePath) {
        StringJoiner javaPath = new StringJoiner("/");
        javaPath.append(javaHomePath)
                .append("bin/java");

        // Run as java -version and make sure the return is properly set
        return javaPath + " -version";
    }
    
    private void checkTmpDir(SSHClient sshClient, String tmpDirPath) throws IOException {
        StringJoiner tmpPath = new StringJoiner("/");
        tmpPath.append(tmpDirPath);

        String cmdLine = "mkdir -p " + tmpPath;

        int checkResult = executeCommand(sshClient, cmdLine, null);

        if (checkResult != 0) {
            throw new IOException("Could not create tmp directory. SSH Client returned error code " + checkResult + " upon attempt to make directory");
        }
    }
    
    private void startAgent(SSHClient sshClient, String agentPath) throws IOException {
        log.info("Starting agent...");
        int startResult = executeCommand(sshClient, getStartAgentCommand(agentPath), null);
        if (startResult != 0) {
            throw new IOException("Starting the agent failed with return code " + startResult);
        }
        log.info("Started agent");
    }
    
    private String getStartAgentCommand(String agentPath) {
        StringJoiner agentScriptPath = new StringJoiner("/");
        agentScriptPath.append(agentPath)
                       .append("bin/agent");

        // Run as agent start and make sure the return is properly set
        return agentScriptPath + " start";
    }
}

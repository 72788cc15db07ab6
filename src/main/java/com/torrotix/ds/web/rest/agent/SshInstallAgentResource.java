/*
 * Installs deployment agents onto remote hosts over SSH through REST calls. One PUT reinstalls a
 * single existing agent at the IP it has recorded. The other finds or creates an agent for each
 * host listed in the request and then installs on each host in turn. Both read SSH credentials and
 * a stored install-properties record from the JSON body, turn that record into installer
 * properties, save team mappings, commit, and then hand off to the private
 * sshInstallAgentInternal. A separate public sshInstallAgentInternal takes plain values and builds
 * its SSH client and installer through factories.
 */
package com.torrotix.ds.web.rest.agent;

import com.torrotix.air.agent.install.ssh.SshAgentInstallConfig;
import com.torrotix.air.agent.install.ssh.SshAgentInstaller;
import com.torrotix.air.agent.install.ssh.SshCredentials;
import com.torrotix.air.agent.install.ssh.SshHost;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentConfigurationTemplate;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.UpgradeHelper;
import com.torrotix.ds.subsys.deploy.agent.install.AgentInstallProperties;
import com.torrotix.ds.subsys.deploy.agent.install.SshAgentInstallPropertiesFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.file.SshFactory;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import net.schmizz.sshj.SSHClient;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path(value="/agent/sshInstallAgent")
public class SshInstallAgentResource {

    @Context UriInfo uriInfo;

    public static SshInstallAgentResource getInstance() {
        return new SshInstallAgentResource();
    }

    @PUT
    @Path("/{agentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject sshInstallAgentFromInstallable(@PathParam("agentId") AgentParam param, String input) throws TranslatableException {
        // A null installer makes sshInstallAgentInternal build a default installer from the agent
        // upgrade jar; the response body is always an empty JSON object.
        sshInstallAgentFromInstallable(param, input, null);
        return new JSONObject();
    }

    /**
     * Reinstalls onto the host in the agent's "ip" property, always on port 22, using the
     * install-properties record whose UUID is under "agentInstallProps"; the installer argument
     * lets callers supply their own installer.
     */
    public void sshInstallAgentFromInstallable(AgentParam param, String input, SshAgentInstaller installer) throws TranslatableException {
        // Verify that the caller has permission to install remote agents.
        hasPermissionToRemoteInstallAgents();

        JSONArray teamMappings = null;
        Agent curAgent = param.getValue();
        try {
            JSONObject json = new JSONObject(input);
            // Team mappings are read only when the key is present, so leaving it out keeps the
            // agent's current mappings unchanged.
            if (JSONUtilities.getStringFromJsonObject(json, "teamMappings") != null) {
                teamMappings = JSONUtilities.getJsonArrayFromJsonObject(json, "teamMappings");
            }

            SshCredentials sshCreds = readSshCredentialsFromJson(json);

            AgentInstallProperties persistentProps = getSshAgentInstallPropertiesFactory().getSshAgentInstallProperties(
                        JSONUtilities.getUUIDFromJsonObject(json, "agentInstallProps"));
            com.torrotix.air.agent.install.ssh.AgentInstallProperties installProps =  createAgentInstallProperties(persistentProps);
            installProps.setAgentName(curAgent.getName());
            SshHost host = new SshHost(curAgent.getProperty("ip"), 22);
            
            if (teamMappings != null) {
                AgentResource.getInstance().saveTeamMappings(curAgent, teamMappings);
            }

            // Commits the saved team mappings and opens a new transaction before the SSH work
            // runs, so they stay saved even if the install then throws.
            UDTxManagerLookup.get().commitAndBegin();
            sshInstallAgentInternal(installProps, host, sshCreds, persistentProps.getJavaHomePath(),
                    persistentProps.getTempDirPath(), installer);
        }
        catch (TranslatableException e) {
            // TranslatableExceptions pass through unchanged so their translated text survives; any
            // other exception is wrapped using its own message.
            throw e;
        }
        catch (Exception e) {
            throw new TranslatableException(e.getMessage(), e);
        }
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject sshInstallAgent(String input) throws TranslatableException {
        sshInstallAgent(input, null);
        return new JSONObject();
    }

    /**
     * Requires "name", "hosts" and "port" in the JSON. It first resolves an agent for every host
     * and only then installs, so a name clash stops the call before any host is touched.
     */
    public void sshInstallAgent(String input, SshAgentInstaller installer) throws TranslatableException {
        // Verify that the caller has permission to install remote agents.
        hasPermissionToRemoteInstallAgents();

        JSONArray teamMappings = null;
        try {
            JSONObject json = new JSONObject(input);

            if (JSONUtilities.getStringFromJsonObject(json, "teamMappings") != null) {
                teamMappings = JSONUtilities.getJsonArrayFromJsonObject(json, "teamMappings");
            }

            SshCredentials sshCreds = readSshCredentialsFromJson(json);
            List<SshHost> sshHosts = readSshHostsFromJson(json);
            AgentInstallProperties persistentProps = getSshAgentInstallPropertiesFactory().getSshAgentInstallProperties(
                        JSONUtilities.getUUIDFromJsonObject(json, "agentInstallProps"));
            com.torrotix.air.agent.install.ssh.AgentInstallProperties installProps =  createAgentInstallProperties(persistentProps);


            // Base name for the agents; with more than one host each name gets a 1-based suffix
            // from the host's list position, e.g. base "web" over three hosts gives web-1, web-2,
            // web-3, while a single host keeps plain "web".
            String agentNameBase = JSONUtilities.getStringFromJsonObject(json, "name");

            AgentResource agentResource = new AgentResource();

            Map<SshHost, String> hostToName = new HashMap<SshHost, String>();

            SecurityUser user = UserLookup.getUser();
            try {
                // Agent lookup, creation and team mapping run as the system user; the finally
                // block restores the caller even when a clash throws, so the permission check in
                // sshInstallAgentInternal applies to the caller again.
                UserLookup.setUser(UserLookup.getSystemUser());
                for (SshHost sshHost : sshHosts) {
                    StringBuilder agentName = new StringBuilder(agentNameBase);
                    if (sshHosts.size() > 1) {
                        int hostIndex = sshHosts.indexOf(sshHost) + 1;
                        agentName.append("-" + hostIndex);
                    }
                    String thisName = agentName.toString();

                    hostToName.put(sshHost, thisName);

                    Agent agent = getAgentFactory().getAgentForName(thisName);
                    if (agent == null) {
                        agent = getAgentFactory().createAgent(thisName, null);
                    }
                    else {
                        // An existing agent of that name is reused only while it is disconnected;
                        // a connected one aborts the whole request with an error.
                        if (agent.isConnected()) {
                            throw new TranslatableException("An agent named %s is already connected to the server.", thisName);
                        }
                    }

                    if (teamMappings != null) {
                        agentResource.saveTeamMappings(agent, teamMappings);
                    }
                }
            }
            finally {
                UserLookup.setUser(user);
            }

            // Commits the created agents and team mappings before any remote install starts, for
            // the same reason as in the single-agent path.
            UDTxManagerLookup.get().commitAndBegin();
            for (SshHost sshHost : sshHosts) {
                String agentName = hostToName.get(sshHost);
                // The same properties object is reused for every host, so its agent name must be
                // reset on each pass before installing.
                installProps.setAgentName(agentName);
                try {
                    // Hosts are installed one after another; the first failure stops the loop,
                    // hosts before it stay installed and the rest are reported as not installed.
                    sshInstallAgentInternal(installProps, sshHost, sshCreds, persistentProps.getJavaHomePath(),
                            persistentProps.getTempDirPath(), installer);
                } catch (Exception e) {
                    // Gather iteration info for error message
                    List<SshHost> failedHosts = sshHosts.subList(sshHosts.indexOf(sshHost), sshHosts.size());
                    // With hosts a, b, c and b failing, failedHosts is [b, c], giving " (Agents
                    // were not installed on the following hosts: b, c)"; when only the last host
                    // remains, the cause's message is used instead.
                    StringBuilder failedMessage = new StringBuilder();
                    if (failedHosts.size() > 1) {
                        failedMessage.append(" (");
                        failedMessage.append(TranslateUtil.i18n("Agents were not installed on the following hosts: "));
                        for (SshHost failedSshHost : failedHosts) {
                            failedMessage.append(failedSshHost.getHostname());
                            failedMessage.append(", ");
                        }
                        // Removes the trailing ", " left after the last hostname.
                        failedMessage.delete(failedMessage.length() - 2, failedMessage.length());
                        failedMessage.append(")");
                    } else {
                        failedMessage.append(e.getMessage());
                    }

                    throw new TranslatableException("Error installing agent to %s. %s", e, sshHost.getHostname(), failedMessage);
                }
            }
        }
        catch (TranslatableException e) {
            throw e;
        }
        catch (Exception e) {
            throw new TranslatableException(e.getMessage(), e);
        }
    }

    /**
     * Builds installer properties from a stored record: Java home and install directory come from
     * the record, and the server and relay URIs come from its agent configuration template. Agent
     * communication is always enabled, and "server.url" is set to the server's external URL.
     */
    com.torrotix.air.agent.install.ssh.AgentInstallProperties createAgentInstallProperties(AgentInstallProperties persistentProps) {
        UUID agentConfigTemplateId = persistentProps.getAgentConfigTemplate();
        // A record without a template can't supply the server URI, so the call fails here before
        // any host is contacted.
        if (agentConfigTemplateId == null) {
            throw new TranslatableException("Missing Agent Configuration Template for Agent Install Properties. Please create one and try again.");
        }
        
        AgentConfigurationTemplate template = FactoryLookup.getAgentConfigurationTemplateFactory().getById(agentConfigTemplateId);

        com.torrotix.air.agent.install.ssh.AgentInstallProperties installProps =  new com.torrotix.air.agent.install.ssh.AgentInstallProperties();
        installProps.setJavaHome(persistentProps.getJavaHomePath());
        installProps.setInstallDir(persistentProps.getAgentDir());
        installProps.setAgentCommServerUri(template.getServerUri());
        installProps.setAgentCommProxyUri(template.getRelayUri());
        installProps.setAgentCommEnabled(true);
        installProps.setProperty("server.url", SystemConfiguration.getInstance().getExternalURL());

        return installProps;
    }

    /**
     * A missing or empty password produces username-only credentials instead of
     * username-and-password ones.
     */
    private SshCredentials readSshCredentialsFromJson(JSONObject json) {
        String username = JSONUtilities.getStringFromJsonObject(json, "username");
        String password = JSONUtilities.getStringFromJsonObject(json, "password");

        SshCredentials result;
        if ((password == null) || (password.length() == 0)) {
            result = new SshCredentials(username);
        }
        else {
            result = new SshCredentials(username, password);
        }

        return result;
    }

    /**
     * Splits the trimmed "hosts" text on newlines, skips blank lines and keeps only the first copy
     * of an exact duplicate line; e.g. "a\nb\na" with port 22 gives hosts a:22 and b:22. All hosts
     * share the one "port" value.
     */
    private List<SshHost> readSshHostsFromJson(JSONObject json) {
        List<SshHost> result = new ArrayList<SshHost>();

        List<String> uniqueHostnames = new ArrayList<String>();
        String hosts = JSONUtilities.getStringFromJsonObject(json, "hosts").trim();
        int port = JSONUtilities.getIntegerFromJsonObject(json, "port");

        for (String host : hosts.split("\n")) {
            if (host.trim().length() > 0 && !uniqueHostnames.contains(host)) {
                result.add(new SshHost(host, port));
                uniqueHostnames.add(host);
            }
        }

        return result;
    }

    /**
     * Runs one install: it checks the permission again, builds the SSH config from host,
     * credentials, Java home and temp directory, and lets the installer copy and run the agent
     * upgrade jar with installProps. It throws only TranslatableException.
     */
    private void sshInstallAgentInternal(com.torrotix.air.agent.install.ssh.AgentInstallProperties installProps,
            SshHost sshHost, SshCredentials sshCredentials, String javaHomePath,
            String tempDirPath, SshAgentInstaller installer)
            throws TranslatableException {

        // Verify that the caller has permission to install remote agents.
        hasPermissionToRemoteInstallAgents();

        SshAgentInstallConfig config =
            new SshAgentInstallConfig(sshHost,
                    sshCredentials,
                    javaHomePath,
                    tempDirPath);

        // Create the ssh client.
        SSHClient sshClient = new SSHClient();

        // Get path to agent upgrade jar.
        String agentInstallerPath = UpgradeHelper.getInstance().getAgentUpgradeJarLocation();

        File agentInstallerFile = new File(agentInstallerPath);

        // Create the ssh installer if none was given.
        if (installer == null) {
            // A caller-supplied installer is used as given; otherwise one is created here around
            // the upgrade jar file.
            installer = new SshAgentInstaller(agentInstallerFile);
        }

        // Install the agent.
        try {
            installer.install(sshClient, config, installProps);
        }
        catch (IOException e) {
            String message = e.getMessage();

            SshCredentials.AuthenticationType authType = sshCredentials.getAuthType();
            // An exhausted-authentication failure under public-key credentials is turned into a
            // message telling the user where the server looks for the private key; every other
            // IOException is rethrown with its original message.
            if (message.contains("Exhausted available authentication methods") &&
                    authType.equals(SshCredentials.AuthenticationType.PUBLICKEY)) {

                String productName = SystemConfiguration.getInstance().getProductDisplayName();
                throw new TranslatableException(
                    "Public key authentication failed. Contact system administrator to ensure an authorized private key for %1 on %2 "
                    + "is in <userhome>/.ssh/id_rsa or <userhome>/.ssh/id_dsa. %3 does not support passphrase protected private keys. "
                    + "<userhome> is the home of the user that the %3 server process runs as.",
                    sshCredentials.getUsername(), sshHost.getHostname(),
                    productName);
            }

            throw new TranslatableException(message);
        }
    }

    /**
     * Installs an agent over ssh. If an exception occurs, it is rethrown
     * as a {@link java.lang.RuntimeException}.
     */
    public void sshInstallAgentInternal(String name,
                    String host,
                    int port,
                    String username,
                    String password,
                    String installDir,
                    String javaHomePath,
                    String tempDirPath,
                    String webUri,
                    String webProxyUri)
                throws RuntimeException {

        // Builds everything from plain values instead of stored records; any failure, including a
        // failed permission check, reaches the caller as a RuntimeException carrying only the
        // original message.
        try {
            // Verify that the caller has permission to install remote agents.
            hasPermissionToRemoteInstallAgents();

            SshHost sshHost = new SshHost(host, port);

            SshCredentials sshCreds = null;
            if ((password == null) || (password.length() == 0)) {
                sshCreds = new SshCredentials(username);
            }
            else {
                sshCreds = new SshCredentials(username, password);
            }

            SshAgentInstallConfig config =
                    new SshAgentInstallConfig(sshHost,
                                              sshCreds,
                                              javaHomePath,
                                              tempDirPath);
            
            com.torrotix.air.agent.install.ssh.AgentInstallProperties installProps;
            
            // Create the install properties for the agent.
            installProps =  new com.torrotix.air.agent.install.ssh.AgentInstallProperties();
            installProps.setAgentName(name);
            installProps.setInstallDir(installDir);
            installProps.setJavaHome(javaHomePath);
            
            // Agent communication is enabled only when webUri is given, and the proxy URI is
            // applied only in that case; an empty webUri leaves both unset.
            if (!StringUtils.isEmpty(webUri)) {
                installProps.setAgentCommEnabled(true);
                installProps.setAgentCommServerUri(webUri);
                if (!StringUtils.isEmpty(webProxyUri)) {
                    installProps.setAgentCommProxyUri(webProxyUri);
                }
            }

            installProps.setProperty("server.url", SystemConfiguration.getInstance().getExternalURL());

            // Create the ssh client.
            SSHClient sshClient = getSshFactory().createSshClient();

            // Get path to agent upgrade jar.
            String agentInstallerPath = UpgradeHelper.getInstance().getAgentUpgradeJarLocation();

            File agentInstallerFile =
                FactoryLookup.getFileFactory().createFile(agentInstallerPath);

            // Create the ssh installer.
            SshAgentInstaller installer =
                getSshFactory().createSshAgentInstaller(agentInstallerFile);

            // Install the agent.
            installer.install(sshClient, config, installProps);
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Asserts that the current user has the permission needed to remote install agents.
     *
     */
    private void hasPermissionToRemoteInstallAgents() {
        // Throws through assertAction when the current user lacks the "Install Remote Agents"
        // action; every install path calls this before doing any work.
        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents");
    }

    /**
     * Returns an ssh factory.
     *
     */
    private SshFactory getSshFactory() {
        return FactoryLookup.getSshFactory();
    }

    /**
     * Gets agent factory.
     *
     * @return agent factory
     */
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    /**
     * Gets agent install properties factory.
     *
     * @return agent install properties factory
     */
    private SshAgentInstallPropertiesFactory getSshAgentInstallPropertiesFactory() {
        return FactoryLookup.getSshAgentInstallPropertiesFactory();
    }
}

/*
 * Exposes a CLI endpoint that installs an agent on a remote machine over SSH. The POST handler
 * reads the fields named by the constants from a JSON body, validates them, and checks the
 * caller's "Install Remote Agents" permission. Then, as the system user, it makes sure an agent
 * record with the given name exists and is not connected. Finally it passes all values to
 * SshInstallAgentResource for the install itself. The PUT handler on the same path only returns a
 * 405 that tells callers to use POST. SSH_INSTALL_JSON describes the body shape for the generated
 * API template.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.web.rest.agent.SshInstallAgentResource;
import com.torrotix.ds.web.util.Validation;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.server.model.ExtendedResource;

@Path("/sshInstallAgent")
@Summary("Resource for installing an agent over SSH.")
public class SshInstallAgentCLIResource {
    
    public static final JSONObject SSH_INSTALL_JSON;

	static final String NAME = "name";
    static final String HOST = "host";
	static final String PORT = "port";
	static final String SSH_USERNAME = "sshUsername";
	static final String SSH_PASSWORD = "sshPassword";
	static final String INSTALL_DIR = "installDir";
	static final String JAVA_HOME_PATH = "javaHomePath";
	static final String TEMP_DIR_PATH = "tempDirPath";
    static final String WEB_URI = "webUri";
    static final String WEB_PROXY_URI = "webProxyUri";

    static {
        try {
            SSH_INSTALL_JSON = new JSONObject()
            .put(NAME, "Name of the agent resource")
            .put(HOST, "Host name or IP address of the system to install the agent on")
            .put(PORT, "SSH port of the agent system; the default port is 22")
            .put(SSH_USERNAME, "SSH user name to use to connect to the agent system")
            .put(SSH_PASSWORD, "SSH password for the agent system; leave blank to use public key authentication instead")
            .put(INSTALL_DIR, "Installation directory for the agent")
            .put(JAVA_HOME_PATH, "Path to Java on the agent system")
            .put(TEMP_DIR_PATH, "Path to directory to install from on the agent system")
            .put(WEB_URI, "Web socket URI for the Deploy server (e.g. wss://server:7919).")
            .put(WEB_PROXY_URI, "Web socket URI for the relay server (e.g. https://relay:20080).");
        }
        catch (JSONException e) {
            // JSONObject.put throws the checked JSONException, which a static initializer cannot
            // declare, so it is rethrown unchecked and class initialization fails.
            throw new RuntimeException(e);
        }
    }

	
	/**
	 * Returns a new instance on every call, and each instance looks up its own collaborators.
	 */
	public static SshInstallAgentCLIResource getInstance() {
		return new SshInstallAgentCLIResource();
	}

	private AgentFactory agentFactory;
	private SecuritySchemaHelper securitySchemaHelper;
	private SshInstallAgentResource sshInstallAgentResource;
	
	public SshInstallAgentCLIResource() {
		agentFactory = FactoryLookup.getAgentFactory();
		securitySchemaHelper = SecuritySchemaHelper.getInstance();
		sshInstallAgentResource = SshInstallAgentResource.getInstance();
	}
	
	/**
	 * Lets callers supply the collaborators directly instead of through the global lookups used by
	 * the public constructor.
	 */
	protected SshInstallAgentCLIResource(AgentFactory agentFactory, 
			SecuritySchemaHelper securitySchemaHelper, 
			SshInstallAgentResource sshInstallAgentResource) {
		this.agentFactory = agentFactory;
		this.securitySchemaHelper = securitySchemaHelper;
		this.sshInstallAgentResource = sshInstallAgentResource;
	}
	
	/**
	 * Rejects PUT requests to this path so that callers must use POST instead.
	 */
    @PUT
	@ExtendedResource
	@Path("/installNewAgent")
	@Produces(MediaType.APPLICATION_JSON)
	@Summary("Throws informative error message indicating this method has been moved")
	@Deprecated
	public Response installAgent(String input) {
	    // Always throws. The 405 status marks the method as not allowed, and the message points
	    // callers to POST.
	    throw new WebApplicationException(
	    		"This resource has been moved to POST. If requesting via plugin, a plugin upgrade may be required.",
			        405
	    );
	}

	@POST
	@Path("/installNewAgent")
	@Produces(MediaType.APPLICATION_JSON)
	@Summary("Install an agent")
	@Description("This command installs an agent over SSH.")
	@Template("SSH_INSTALL_JSON")
    public Response installAgent(String input, @Context HttpServletRequest request) throws Exception {
		// Text that is not valid JSON makes this constructor throw JSONException, which leaves
		// through the throws clause rather than the 400 handling further down.
		final JSONObject inputJson = new JSONObject(input);
		final String name = JSONUtilities.getStringFromJsonObject(inputJson, NAME);
		final String host = JSONUtilities.getStringFromJsonObject(inputJson, HOST);
		final Integer port = JSONUtilities.getIntegerFromJsonObject(inputJson, PORT);
		final String username = JSONUtilities.getStringFromJsonObject(inputJson, SSH_USERNAME);
		// The password is read but never required, because the template states that a blank value
		// selects public key authentication.
		final String password = JSONUtilities.getStringFromJsonObject(inputJson, SSH_PASSWORD);
		final String installDir = JSONUtilities.getStringFromJsonObject(inputJson, INSTALL_DIR);
		final String javaHomePath = JSONUtilities.getStringFromJsonObject(inputJson, JAVA_HOME_PATH);
		final String tempDirPath = JSONUtilities.getStringFromJsonObject(inputJson, TEMP_DIR_PATH);
		final String webUri = JSONUtilities.getStringFromJsonObject(inputJson, WEB_URI);
		final String webProxyUri = JSONUtilities.getStringFromJsonObject(inputJson, WEB_PROXY_URI);

    	Validation.require(name, NAME);
    	Validation.require(host, HOST);
		// The port must be present and, by the next check, positive. A value of 0 or -22 is
		// rejected with a bad request, 22 passes, and no upper bound is checked.
		Validation.require(port, PORT);
		if (port <= 0) {
			throw Validation.createBadRequest(String.format("The field %s must a number greater than zero", PORT));
		}
		Validation.require(username, SSH_USERNAME);
		Validation.require(installDir, INSTALL_DIR);
		Validation.require(javaHomePath, JAVA_HOME_PATH);
		Validation.require(tempDirPath, TEMP_DIR_PATH);

		// This is a plain substring test on the raw query string, so any query that mentions
		// "sshPassword", even inside another name or value, is rejected.
		if (request.getQueryString() != null &&
				request.getQueryString().contains(SSH_PASSWORD)) {
			throw Validation.createBadRequest("Do not send password via query parameters");
		}
    	
        // The permission check runs before any agent record is read or created. The switch to the
        // system user below happens only after this check returns.
        hasPermissionToRemoteInstallAgents();
        
        try {
            // The lookup and creation run as the system user. A missing agent is created with the
            // given name. An existing disconnected agent is reused, which allows a reinstall under
            // the same name. A connected agent stops the request.
            UserLookup.doAsSystemUser(() -> {
            	final Agent agent = agentFactory.getAgentForName(name);
    
            	if (agent == null) {
    				agentFactory.createAgent(name, null);
    			}
    			else if (agent.isConnected()) {
    				throw new TranslatableException
    					("An agent named %s is already connected to the server.", name);
    			}
		    });
            // Commits the agent record before the install starts, as the REST path does, so the
            // new agent finds it when it registers in its own transaction.
            UDTxManagerLookup.get().commitAndBegin();
            // Runs only after the block above has ensured an agent record exists. It is called
            // outside the system-user block.
            sshInstallAgentResource.sshInstallAgentInternal(
				name, host, port, username, password, installDir, javaHomePath, tempDirPath, webUri, webProxyUri);
        } 
        catch (RuntimeException e) {
            // Any RuntimeException from either step becomes a 400 response whose body is the
            // exception message.
            throw new WebApplicationException(e.toString(), e, Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build());
        }
		
        return Response.ok().entity("Operation successful.").build();
	}
	
	/**
	 * The method returns nothing, so a denied action can only surface as an exception thrown by
	 * assertAction.
	 */
	private void hasPermissionToRemoteInstallAgents() {
		securitySchemaHelper.assertAction("Install Remote Agents");
	}
}

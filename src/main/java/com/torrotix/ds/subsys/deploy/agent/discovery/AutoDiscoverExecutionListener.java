/*
 * Handles the result of an auto-discover agent command. When the agent's output names a role, it
 * creates a child resource of that role under the discovered resource. The child gets the
 * remaining output properties as role properties, inherits its parent's teams and gets its default
 * children. The base handler runs first and marks the execution record; this class then works in
 * its own transaction as the system user. Output without roleName is only logged at debug level.
 */
package com.torrotix.ds.subsys.deploy.agent.discovery;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandType;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityResource;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

public class AutoDiscoverExecutionListener extends DiscoveryExecutionListener {
    
    private static Logger log = Logger.getLogger(AutoDiscoverExecutionListener.class);

    public AutoDiscoverExecutionListener(DiscoveryExecutionRecord record) {
        super(record);
    }
    
    public AutoDiscoverExecutionListener(UUID resourceId, String commandName) {
        super(resourceId, commandName);
    }

    @Override
    public void commandSucceeded(AgentCommand cmd) {
        super.commandSucceeded(cmd);
        // The same Properties object is read for the role name and then stripped of bookkeeping
        // keys, so whatever is left becomes the role's property values.
        Properties properties = cmd.getOutputPropsAsProperties();
        String roleName = properties.getProperty("roleName");
        if (roleName == null) {
            log.debug("Got response without role name. Doing nothing!");
        }
        else {
            TxManager txman = UDTxManagerLookup.get();
            txman.begin();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    Resource parentResource = getResourceFactory().getResourceForId(getResourceId());
                    
                    // drop command bookkeeping so only the discovered role properties remain
                    properties.remove("Status");
                    properties.remove("LOI");
                    properties.remove("exitCode");
                    properties.remove("Exception");
                    properties.remove("roleName");
                    // A null role aborts through the exception below, which the catch logs, so
                    // nothing from this run is committed.
                    ResourceRole role = getResourceFactory().getResourceRoleForName(roleName, true);
                    if (role == null) {
                        throw new Exception("Could not find role for name " + roleName);
                    }

                    Map<String, String> propsMap = new HashMap<String, String>();
                    // Each remaining key is copied with its value into a String map; for example
                    // output Status=OK, roleName=web, port=8080 yields a map holding only
                    // port=8080.
                    for (String key : properties.keySet().toArray(new String[0])) {
                        propsMap.put(key, properties.getProperty(key));
                    }

                    SecurityResource resourceSecResource =
                            getResourceFactory().createResourceForSecuredWithDefaultTeams(Resource.class, roleName);
                    Resource resource = getResourceFactory()
                        .createResource(roleName, parentResource, resourceSecResource);
                    
                    log.debug("Adding role : " + roleName + " to resource " + resource.getName());
                    
                    resource.setResourceRole(role, propsMap);
                    // take back team
                    resource.setInheritTeam(true);
                    // Inheritance is applied only after the role and the inherit flag are set, and
                    // default children are created last.
                    resource.applyInheritance();
                    resource.createDefaultChildren();

                    txman.commit();
                }
                finally {
                    UserLookup.setUser(null);
                }
            }
            catch (Exception e) {
                // Only Exception is caught, so an Error still escapes after end() closes the
                // transaction.
                log.error(e, e);
            }
            finally {
                txman.end();
            }
        }
    }
    
    @Override
    public void addStateToAgentCommand(AgentCommand cmd) {
        super.addStateToAgentCommand(cmd);
        // Only the type is added; this listener carries no continuations.
        cmd.setType(AgentCommandType.AUTO_DISCOVER);
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    

}

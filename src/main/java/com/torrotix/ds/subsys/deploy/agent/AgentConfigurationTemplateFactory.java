/*
 * Hibernate-session factory for AgentConfigurationTemplate. It creates and saves templates, finds
 * them by id or name, deletes them, and answers team-based security resource queries against the
 * ds_agn_conf_temp table. Deletion is refused while AgentFactory counts any agent still using the
 * template. Otherwise the template is deleted and then its security resource. getByName is also
 * called by the entity's own constructor and setName, through FactoryLookup, to keep names unique.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.web.rest.security.DBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.DBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Factory for AgentConfigurationTemplate persisted objects
 */
public class AgentConfigurationTemplateFactory extends DatabaseFactory
    implements SecurableFactory {

    private final AgentFactory agentFactory;

    /**
     * Constructor
     *
     * @param securityResourceFactory the factory for security resources
     * @param teamFactory the factory for team objects
     */
    public AgentConfigurationTemplateFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory,
        AgentFactory pAgentFactory) {

        super(securityResourceFactory, teamFactory);
        this.agentFactory = Objects.requireNonNull(pAgentFactory);
    }

    /**
     * Creates and persists the actual type of this factory
     *
     * @return the persisted entity
     */
    public AgentConfigurationTemplate create(String name, String description, SecurityResource securityResource) {
        // The entity constructor validates the name and checks uniqueness, so a clash throws
        // before anything is saved.
        AgentConfigurationTemplate result = new AgentConfigurationTemplate(name, description, securityResource);
        this.getSession().save(result);
        return result;
    }

    /**
     * Gets the actual entity associated with the given id
     *
     * @return the representation of the configuration template
     */
    public AgentConfigurationTemplate getById(UUID id) {
        return getEntityForId(AgentConfigurationTemplate.class, id, "agentconfigurationtemplate");
    }

    /**
     * Gets the actual entity associated with the given name
     *
     * @return the representation of the configuration template
     */
    public AgentConfigurationTemplate getByName(String pName) {
        return (AgentConfigurationTemplate) getEntityForName(AgentConfigurationTemplate.class, pName);
    }

    /**
     * Deletes the given entity
     */
    public void delete(AgentConfigurationTemplate template) {
        // This usage check runs first, so a template still in use is never removed from the
        // session.
        int numAgentsUsingTemplate = getAgentFactory().getNumAgentsUsingConfigTemplate(template);
        if (numAgentsUsingTemplate > 0) {
            throw new TranslatableException("Cannot delete agent configuration template %s because %s agent(s) still use it.",
                template.getName(), numAgentsUsingTemplate);
        }

        // The security resource is read before the entity is deleted, so it can still be removed
        // afterwards.
        SecurityResource secRes = template.getSecurityResource();
        getSession().delete(template);
        getSecurityResourceFactory().deleteResource(secRes);
    }

    public void delete(UUID id) {
        // Looks the entity up by id and then applies the same usage check and cascade as the
        // entity overload.
        AgentConfigurationTemplate template = getById(id);
        delete(template);
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        // Each call builds a new retriever bound to the template table name, so this factory keeps
        // no retriever state between calls.
        DBMappedSecurityResourceRetriever sqlRetriever =
            new DBMappedSecurityResourceRetriever("ds_agn_conf_temp");
        return sqlRetriever.retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role, String nameFilterString) {
        DBUnmappedSecurityResourceRetriever sqlRetriever =
            new DBUnmappedSecurityResourceRetriever("ds_agn_conf_temp");
        return sqlRetriever.retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }

    private AgentFactory getAgentFactory() {
        return agentFactory;
    }
}

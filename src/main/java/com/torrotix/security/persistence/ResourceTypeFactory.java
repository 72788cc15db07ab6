/*
 * Manages security resource types through the Hibernate session inherited from BaseFactory, and
 * maps type names to the class names of their persistent entities. Creating or deleting a type
 * first checks that the current user may manage security. Creation rejects a name that already
 * exists, ignoring case. Deletion removes the type's Action rows before the type itself. The
 * remaining methods are read-only queries by id, by name, or for the team mappings of resources of
 * one type.
 */
package com.torrotix.security.persistence;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.secret.SecretStore;
import com.torrotix.ds.secret.vault.VaultAppRole;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentConfigurationTemplate;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;
import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class ResourceTypeFactory extends BaseFactory {

    public static final String AGENT = "Agent"; //$NON-NLS-1$
    public static final String AGENT_CONFIGURATION_TEMPLATE = "Agent Configuration Template"; //$NON-NLS-1$
    public static final String AGENT_POOL = "Agent Pool"; //$NON-NLS-1$
    public static final String AGENT_RELAY = "Agent Relay"; //$NON-NLS-1$
    public static final String APPLICATION = "Application"; //$NON-NLS-1$

    public static final String COMPONENT = "Component"; //$NON-NLS-1$
    public static final String ENVIRONMENT = "Environment"; //$NON-NLS-1$
    public static final String RESOURCE = "Resource"; //$NON-NLS-1$
    public static final String RESOURCE_TEMPLATE = "Resource Template"; //$NON-NLS-1$
    public static final String CLOUD_CONNECTION = "Cloud Connection"; //$NON-NLS-1$
    public static final String WEBHOOK_TEMPLATE = "Webhook Template"; //$NON-NLS-1$
    public static final String SECRET_STORE = "Secret Store"; //$NON-NLS-1$
    public static final String VAULT_APP_ROLE = "Vault AppRole"; //$NON-NLS-1$

    /**
     * These secure resource types have no entry in the Hibernate class name map.
     */
    public static final String APPLICATION_TEMPLATE = "Application Template"; //$NON-NLS-1$
    public static final String COMPONENT_TEMPLATE = "Component Template"; //$NON-NLS-1$
    public static final String ENVIRONMENT_TEMPLATE = "Environment Template"; //$NON-NLS-1$
    public static final String PROCESS = "Process"; // $NON-NLS-1$
    public static final String EXTERNAL_APPROVAL = "External Approval"; // $NON-NLS-1$
    public static final String POST_PROCESSING_SCRIPT = "Post Processing Script"; // $NON-NLS-1$

    /** Hibernate class names. */
    private static final Map<String, String> name2hibernate;
    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put(AGENT, Agent.class.getName());
        map.put(AGENT_CONFIGURATION_TEMPLATE, AgentConfigurationTemplate.class.getName());
        map.put(AGENT_POOL, AgentPool.class.getName());
        map.put(AGENT_RELAY, Relay.class.getName());
        map.put(APPLICATION, Application.class.getName());
        map.put(COMPONENT, Component.class.getName());
        map.put(ENVIRONMENT, Environment.class.getName());
        map.put(RESOURCE, Resource.class.getName());
        map.put(RESOURCE_TEMPLATE, ResourceTemplate.class.getName());
        map.put(CLOUD_CONNECTION, CloudConnection.class.getName());
        map.put(WEBHOOK_TEMPLATE, WebhookTemplate.class.getName());
        map.put(SECRET_STORE, SecretStore.class.getName());
        map.put(VAULT_APP_ROLE, VaultAppRole.class.getName());

        name2hibernate = Collections.unmodifiableMap(map);
    }

    /**
     * Matches type.getName() exactly against the map keys; for example, a type named "Agent"
     * yields Agent's class name, while "Process" or "agent" throws TranslatableException, and a
     * null type fails on getName with NullPointerException.
     */
    public String getHibernateNameForType(SecurityResourceType type) {
        String hb = name2hibernate.get(type.getName());
        if (hb == null) {
            throw new TranslatableException("Name not found for security resource type: ", type);
        }
        return hb;
    }

    public SecurityResourceType createResourceType(String name) throws AirSecurityException {
        (new SecurityHelper()).assertCurrentUserCanManageSecurity();

        if (name == null) {
            throw new NullPointerException("Name is required."); //$NON-NLS-1$
        }

        // The existence test ignores case, so "agent" is rejected when "Agent" is stored, even
        // though getResourceTypeByName would not find it under that spelling.
        if (resourceTypeExists(name)) {
            throw new AirSecurityException("Resource Type '%s' already exists", //$NON-NLS-1$
                    name);
        }

        SecurityResourceType type = new SecurityResourceType(name);
        // The new type is only handed to the shared session here; no flush or commit happens in
        // this method.
        getSession().save(type);

        return type;
    }

    public void deleteResourceType(SecurityResourceType resourceType) throws AirSecurityException {
        (new SecurityHelper()).assertCurrentUserCanManageSecurity();

        // As in createResourceType, the permission check comes before this null check.
        if (resourceType == null) {
            throw new NullPointerException("ResourceType was null");
        }
        // Every Action tied to this type is loaded and deleted one by one before the type itself,
        // so no Action still references the type when it is removed.
        Criteria deleteActionsCriteria = getSession().createCriteria(Action.class);
        deleteActionsCriteria.add(Restrictions.eq("resourceType", resourceType));
        List<Action> deleteActionsList = deleteActionsCriteria.list();
        for (Action action : deleteActionsList) {
            getSession().delete(action);
        }
        getSession().delete(resourceType);
    }

    public List<SecurityResourceType> getAllResourceTypes() {
        Criteria criteria = getSession().createCriteria(SecurityResourceType.class);
        // Collapses duplicate root rows that a join could produce, so each type appears once in
        // the list.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.addOrder(Order.asc("name"));
        List<SecurityResourceType> result = criteria.list();
        // The in-memory sort with NamedComparator decides the final order, overriding the database
        // ordering by name requested above.
        Collections.sort(result, new NamedComparator());
        return result;
    }

    public SecurityResourceType getResourceTypeById(String id) {
        if (id == null) {
            throw new NullPointerException("id"); //$NON-NLS-1$
        }

        // Returns null when no row has this id rather than throwing.
        return getSession().get(SecurityResourceType.class, id);
    }

    public SecurityResourceType getResourceTypeByName(String name) {
        if (name == null) {
            throw new NullPointerException("name"); //$NON-NLS-1$
        }

        Criteria criteria = getSession().createCriteria(SecurityResourceType.class);
        // An exact, case-sensitive match, unlike the ignoreCase test in resourceTypeExists.
        criteria.add(Restrictions.eq("name", name)); //$NON-NLS-1$
        // Limiting to one row keeps uniqueResult from failing if several rows share the name; the
        // result is null when none match.
        criteria.setMaxResults(1);
        return (SecurityResourceType) criteria.uniqueResult();
    }

    public boolean resourceTypeExists(String name) {
        Criteria criteria = getSession().createCriteria(SecurityResourceType.class);
        // Any row whose name equals the argument without regard to case counts as a match.
        criteria.add(Restrictions.eq("name", name).ignoreCase()); //$NON-NLS-1$
        criteria.setMaxResults(1);
        return criteria.uniqueResult() != null;
    }

    public List<ResourceForTeam> getAllResourceTeamMappingsForType(SecurityResourceType type) {
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);

        // The alias joins each mapping to its resource so the next restriction can filter on that
        // resource's type.
        criteria.createAlias("resource", "resource"); //$NON-NLS-1$ //$NON-NLS-2$
        criteria.add(Restrictions.eq("resource.type", type)); //$NON-NLS-1$

        // Returns every team mapping whose resource has the given type, or an empty list when
        // there are none.
        return criteria.list();
    }

}

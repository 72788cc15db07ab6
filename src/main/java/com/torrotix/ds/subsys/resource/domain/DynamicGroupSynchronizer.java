/*
 * Brings the agent children of one dynamic group resource into line with the agents its conditions
 * select. synchronize builds the desired set of dynamic-group agents from the group's teams and
 * conditions and compares it with the set the resource factory reports. It deletes child resources
 * for agents that are no longer wanted and creates a child for each newly wanted agent that has
 * none. The background flag decides whether an unreadable condition only skips the group or makes
 * the call fail.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.DynamicGroupAgent;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.TeamSpace;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;

class DynamicGroupSynchronizer {
    private static final Logger log = Logger.getLogger(DynamicGroupSynchronizer.class);

    private final Resource resource;
    private final boolean background;
    private final AgentFactory agentFactory;
    private final ResourceFactory resourceFactory;

    public DynamicGroupSynchronizer(Resource resource,
            boolean background) {
        this(resource, background, FactoryLookup.getAgentFactory(), FactoryLookup.getResourceFactory());
    }

    DynamicGroupSynchronizer(Resource resource,
            boolean background, AgentFactory agentFactory,
            ResourceFactory resourceFactory) {
                
        this.resource = resource;
        // The fields are assigned before the null checks, but a null argument still ends
        // construction with a NullPointerException.
        Objects.requireNonNull(resource);
        
        this.background = background;
        
        this.agentFactory = agentFactory;
        Objects.requireNonNull(agentFactory);

        this.resourceFactory = resourceFactory;
        Objects.requireNonNull(resourceFactory);
    }
    
    public boolean synchronize() {
        if (log.isTraceEnabled()) {
            log.trace("Current user is: " + UserLookup.getUser());
            log.trace("Processing dynamic group: " + resource.getPath());
        }
        
        List<ResourceCondition> conditions = getResourceConditions(resource, background);
        // In background mode a null list means the conditions could not be read, so the group is
        // left untouched and false is returned.
        if (background && conditions == null) {
            return false;
        }
        
        List<TeamSpace> dynamicRoleTeams = resource.getSecurityResource().getTeamSpaces();
        // The team with this fixed id is removed before agents are gathered, so membership in that
        // team never makes an agent a candidate.
        dynamicRoleTeams.removeIf(team -> team.getId().equals("20000000000000000000000100000000"));
        Set<DynamicGroupAgent> desired = agentFactory.getDynamicGroupAgents(dynamicRoleTeams);
        // Keeps only the agents for which every condition matches.
        desired.removeIf(agent -> !ResourceCondition.allConditionsMatch(conditions, agent));
        
        Set<DynamicGroupAgent> current = resourceFactory.getDynamicGroupAgents(resource);
        
        // For example, desired {A, B} and current {B, C} give toAdd {A} and toRemove {C}; B is
        // left alone.
        Set<DynamicGroupAgent> toAdd = setDifference(desired, current);
        Set<DynamicGroupAgent> toRemove = setDifference(current, desired);
        
        boolean modified = false;

        // Removals run before additions. Every child bound to a removed agent is deleted only
        // after assertAction for "Delete" is called on it, so a throw there stops the sync with
        // earlier deletions already done.
        if (!toRemove.isEmpty()) {
            Set<Agent> realToRemove = agentFactory.getAgentsForDynamicGroupAgents(toRemove);
            
            for (Agent agent : realToRemove) {
                for (Resource childResource : resource.getChildrenByAgent(agent)) {
                    log.warn(String.format("Deleting agent resource to synchronize group: path=%s", childResource.getPath()));
                    childResource.assertAction("Delete");
                    resourceFactory.forceDeleteResource(childResource);
                    modified = true;
                }
            }
        }
        
        if (!toAdd.isEmpty()) {
            Set<Agent> realToAdd = agentFactory.getAgentsForDynamicGroupAgents(toAdd);
            for (Agent desiredAgent : realToAdd) {
                List<Resource> childResources = resource.getChildrenByAgent(desiredAgent);
                // An agent that already has a child here does not get a second one, so repeated
                // runs create no duplicates.
                if (childResources.isEmpty()) {
                    // The new child is named after the agent and inherits teams from this group.
                    // Inheritance is applied before the agent is bound, and the default children
                    // are created last.
                    SecurityResource resourceSecResource = resourceFactory.createResourceForSecuredWithDefaultTeams(Resource.class, desiredAgent.getName());
                    Resource newChild = resourceFactory.createResource(desiredAgent.getName(), resource, resourceSecResource);
                    newChild.setInheritTeam(true);
                    newChild.applyInheritance();
                    newChild.setAgent(desiredAgent);
                    newChild.createDefaultChildren();
                    modified = true;
                }
            }
        }
        
        // True only if at least one child was deleted or created.
        return modified;
    }
    
    /**
     * Copies a before removing elements, so neither argument is changed.
     */
    private <T> Set<T> setDifference(Set<T> a, Set<T> b) {
        HashSet<T> set = new HashSet<>(a);
        set.removeAll(b);
        return set;
    }

    private List<ResourceCondition> getResourceConditions(Resource resource, boolean background) {
        try {
            return resource.getResourceConditions();
        } catch (TranslatableException e) {
            log.error(String.format("Dynamic group has invalid condition: group=%s, reason=%s",
                    resource.getPath(), e.getMessage()), e);
            if (background) {
                if (log.isDebugEnabled()) {
                    log.debug("Stack trace for previous error:", e);
                }
                log.warn("Skipping that dynamic group");
                return null;
            }
            else {
                throw e;
            }
        } catch (JSONException e) {
            String message = String.format("Dynamic group has invalid condition: group=%s, reason=%s",
                    resource.getPath(), e.getMessage());
            
            if (background) {
                log.error(message);
                if (log.isDebugEnabled()) {
                    log.debug("Stack trace for previous error:", e);
                }
                log.warn("Skipping that dynamic group");
                return null;
            }
            else {
                throw new RuntimeException(message, e);
            }
        }
    }

}

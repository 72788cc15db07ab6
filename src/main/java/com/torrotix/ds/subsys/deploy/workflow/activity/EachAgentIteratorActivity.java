/*
 * Fans a workflow out to one child execution per agent or agent pool serving the request's
 * environment. Inside a transaction, acting as the request's user, it gathers the environment's
 * resources and can filter them by tags stored as comma-separated ids. It then collects distinct
 * agents, using a resource's root agent pool instead of its agent when the resource has one. For
 * each agent or pool it precomputes a setup record of iteration properties. After the transaction
 * it creates a child context per record from the single child activity and starts them through the
 * throttled parallel base class. If nothing is found it closes and marks the context once the
 * transaction commits.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class EachAgentIteratorActivity extends ThrottledParallelActivity {
    private static final Logger log = Logger.getLogger(EachAgentIteratorActivity.class);

    private static final long serialVersionUID = 0L;

    /* package */ static class ChildAgentSetup {
        /* package */ String agentId;
        /* package */ HashMap<String, String> iterationProperties = new HashMap<>();
        /* package */ Map<String, String> agentPropSheetPropertyMap = new HashMap<>();
        /* package */ Set<String> agentPropSheetSecurePropertyValues = new HashSet<>();
    }

    /* package */ static class ChildAgentPoolSetup {
        /* package */ String agentId;
        /* package */ String agentPoolId;
        /* package */ String agentPoolName;
        /* package */ HashMap<String, String> iterationProperties = new HashMap<>();
        /* package */ Map<String, String> agentPropSheetPropertyMap = new HashMap<>();
        /* package */ Set<String> agentPropSheetSecurePropertyValues = new HashSet<>();
    }

    /**
     * Negates a predicate. splitIds uses it to drop empty fragments.
     */
    private static <T> Predicate<T> not(Predicate<T> t) {
        return t.negate();
    }

    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);

    /**
     * Tag ids are stored as one comma-joined string under activity.tag.id. A null or empty list
     * leaves the property unset, and then no tag filtering happens.
     */
    public EachAgentIteratorActivity(UUID id, List<Tag> resourceTags) {
        super(id);

        if (resourceTags != null && !resourceTags.isEmpty()) {
            setProperty("activity.tag.id", convertTagListToString(resourceTags));

        }
    }

    public EachAgentIteratorActivity(UUID id) {
        this(id, null);
    }

    public EachAgentIteratorActivity(List<Tag> resourceTags) {
        this(UUID.randomUUID(), resourceTags);
    }

    public EachAgentIteratorActivity() {
        this(UUID.randomUUID(), null);
    }

    /**
     * Joins tag UUIDs with commas, so two tags become "id1,id2". splitIds parses the string back.
     */
    private String convertTagListToString(List<Tag> tags) {
        return tags.stream()
                .map(Tag::getId)
                .map(UUID::toString)
                .collect(Collectors.joining(","));
    }

    public List<UUID> getTagIds() {
        return getTagIdStream().collect(Collectors.toList());
    }

    public Set<Tag> getTags() {
        return getTagFactory().getTagsForIds(getTagIds());
    }

    @Override
    public synchronized ExecutionStatus execute(final ExecutionContext executionContext) throws Exception {
        // A one-element array passes the status out of the lambda, which cannot assign captured
        // locals.
        final ExecutionStatus[] outputResult = new ExecutionStatus[1];

        final List<ChildAgentSetup> childAgentSetups = new ArrayList<>();
        final List<ChildAgentPoolSetup> childAgentPoolSetups = new ArrayList<>();

        final UUID appRequestId = getAppRequestId(executionContext);

        getDbOperator().runSync(null, txContext -> {
            // Both lists are cleared at the start of each run of the work, so they only hold
            // entries from the last run.
            childAgentSetups.clear();
            childAgentPoolSetups.clear();
            UserLookup.setUser(UserLookup.getSystemUser());

            try {
                ApplicationProcessRequest request = getDeployRuntimeFactory()
                    .getApplicationProcessRequest(appRequestId);
                UserLookup.setUser(request.getUser());

                Environment environment = request.getEnvironment();
                List<Resource> resourceList = environment.getFullResourceList();

                // The HashSet drops an agent shared by several resources, according to Agent's
                // equals and hashCode, so each agent gets one child.
                Set<Agent> agentSet = new HashSet<>();
                Set<Tag> tags = getTags();
                if (tags != null && !tags.isEmpty()) {
                    resourceList = filterResourceListForTags(resourceList, tags);
                }
                Set<AgentPool> agentPoolSet = new HashSet<>();
                for (Resource resource : resourceList) {
                    Agent agent = null;
                    // A resource under a root agent pool counts only through that pool. Its own
                    // agent is never resolved, and the pool set likewise drops duplicates.
                    AgentPool agentPool = resource.getRootAgentPool();
                    if (agentPool != null) {
                        agentPoolSet.add(agentPool);
                        continue;
                    }
                    agent = resource.resolveAgent();
                    if (agent != null) {
                        agentSet.add(agent);
                    }
                }

                if (agentSet.isEmpty() && agentPoolSet.isEmpty()) {
                    // The marker is queued to run after commit, so it is set only if the
                    // transaction commits. The return below exits the lambda, not execute.
                    txContext.queuePostCommitWork(() ->
                        executionContext.setRuntimeProperty(
                            "activity.not.needed",
                            "noAgentsFound"
                        ));

                    outputResult[0] = ExecutionStatus.CLOSED;
                    return;
                }

                for (Agent agent : agentSet) {
                    String agentId = agent.getId().toString();
                    ChildAgentSetup setup = new ChildAgentSetup();
                    setup.agentId = agentId;
                    setup.iterationProperties.put("agent.id", agentId);
                    setup.iterationProperties.put("agent.name", agent.getName());

                    // Agent property-sheet values are prefixed "agent" and split into the plain
                    // map and the secure set.
                    ActivityPropertyHelper.computeAgentPropSheetIterationProperties(
                            agent,
                            "agent",
                            setup.agentPropSheetPropertyMap,
                            setup.agentPropSheetSecurePropertyValues
                    );
                    childAgentSetups.add(setup);
                }

                for (AgentPool agentPool : agentPoolSet) {
                    // The pool resolves one agent now, and that agent's id, name and property
                    // sheet are used for the pool's child.
                    Agent agent = agentPool.resolveAgent();
                    String agentId = agent.getId().toString();
                    String agentName = agent.getName();
                    String agentPoolId = agentPool.getId().toString();
                    String agentPoolName = agentPool.getName();

                    ChildAgentPoolSetup setup = new ChildAgentPoolSetup();
                    setup.agentId = agentId;
                    setup.agentPoolId = agentPoolId;
                    setup.agentPoolName = agentPoolName;
                    setup.iterationProperties.put("agent.id", agentId);
                    setup.iterationProperties.put("agent.name", agentName);
                    setup.iterationProperties.put("agent.pool.id", agentPoolId);
                    setup.iterationProperties.put("agent.pool.name", agentPoolName);

                    ActivityPropertyHelper.computeAgentPropSheetIterationProperties(
                            agent,
                            "agent",
                            setup.agentPropSheetPropertyMap,
                            setup.agentPropSheetSecurePropertyValues
                    );
                    childAgentPoolSetups.add(setup);
                }

                outputResult[0] = ExecutionStatus.EXECUTING;
            } finally {
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();

        // Closed means no agents or pools were found, so no children are created.
        if (outputResult[0] == ExecutionStatus.CLOSED) {
            return outputResult[0];
        }

        // Every child runs the same child activity and differs only in the runtime and iteration
        // properties set on its context.
        Activity childActivity = getSingletonChildActivity();
        for (ChildAgentSetup setup : childAgentSetups) {
            ExecutionContext childContext = executionContext.createChild(childActivity);
            childContext.setRuntimeProperty("agent.id", setup.agentId);

            // Passing null as the secure set marks none of the identity properties as secure.
            ActivityPropertyHelper.setIterationProperties(
                childContext,
                setup.iterationProperties,
                null
            );
            ActivityPropertyHelper.setIterationProperties(
                childContext,
                setup.agentPropSheetPropertyMap,
                setup.agentPropSheetSecurePropertyValues
            );
        }

        for (ChildAgentPoolSetup setup : childAgentPoolSetups) {
            ExecutionContext childContext = executionContext.createChild(childActivity);
            childContext.setRuntimeProperty("agent.id", setup.agentId);
            childContext.setRuntimeProperty("activity.agent.pool.id", setup.agentPoolId);
            childContext.setRuntimeProperty("activity.agent.pool.name", setup.agentPoolName);

            ActivityPropertyHelper.setIterationProperties(
                childContext, setup.iterationProperties, null
            );
            ActivityPropertyHelper.setIterationProperties(
                childContext,
                setup.agentPropSheetPropertyMap,
                setup.agentPropSheetSecurePropertyValues
            );
        }

        // Hands all child contexts to the base class together with the limit from
        // getMaxIterations.
        startIterations(executionContext,
            executionContext.getChildExecutionContexts(),
            getMaxIterations(executionContext));

        return outputResult[0];
    }

    private UUID getAppRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.app.request.id");
    }

    /**
     * Keeps non-deleted resources that carry at least one of the tags. For example, tags {t1, t2}
     * keep a resource tagged only t2 and drop one tagged only t3. Deleted resources are removed
     * only on this tagged path.
     */
    private List<Resource> filterResourceListForTags(List<Resource> resourceList, Set<Tag> resourceTags) {
        List<Resource> result = new ArrayList<>();

        for (Resource resource : resourceList) {
            if (!resource.isDeleted()) {
                for (Tag tag : resourceTags) {
                    if (resource.hasTag(tag)) {
                        result.add(resource);
                        break;
                    }
                }
            }
        }

        return result;
    }

    private Stream<UUID> getTagIdStream() {
        return splitIds(getProperty("activity.tag.id"));
    }

    /**
     * Trims the whole string, splits it on commas, trims each piece and drops empty pieces. For
     * example, " a , ,b " yields ids a and b, and a null or blank string yields an empty stream.
     */
    private Stream<UUID> splitIds(String idList) {
        if (idList == null || (idList = idList.trim()).isEmpty()) {
            return Stream.empty();
        }

        return Stream.of(idList.split(","))
            .map(String::trim)
            .filter(not(String::isEmpty))
            .map(UUIDUtil::fromString);
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }

    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }
}

/*
 * Stores, queries and deletes source-config execution records (by component, agent and status)
 * through the Hibernate session inherited from DatabaseFactory, and picks which agent should run
 * the next one. A record moves through the statuses WAITING and EXECUTING and ends as SUCCESS,
 * FAILURE or CANCELLED, and most queries filter on one of these two groups. Agents are matched by
 * agentId and components by componentId, so callers pass entities but only their ids reach the
 * query. The lookups by id take an UPGRADE lock, so the caller's transaction holds the row until
 * it ends. getFreeAgent and the bulk deletes split id lists into chunks of 500 for their IN
 * clauses.
 */
package com.torrotix.ds.plugin.source;

import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord.SourceConfigExecutionStatus;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

public class SourceConfigExecutionRecordFactory extends DatabaseFactory {
    private final AgentFactory agentFactory;

    public SourceConfigExecutionRecordFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory,
            AgentFactory agentFactory) {
        super(securityResourceFactory, teamFactory);
        // Fails at construction with a NullPointerException naming agentFactory, rather than later
        // inside getFreeAgent.
        this.agentFactory = Objects.requireNonNull(agentFactory, "agentFactory");
    }

    public List<SourceConfigExecutionRecord> getAllExecutionRecordsForComponent(Component component) {
        Criteria criteria = getSession().createCriteria(SourceConfigExecutionRecord.class);
        criteria.add(Restrictions.eq("componentId", component.getId()));
        // Newest first, unlike the finished, cancelled and failed lists, which are returned oldest
        // first.
        criteria.addOrder(Order.desc("startTime"));

        return criteria.list();
    }

    public List<SourceConfigExecutionRecord> getAllUnfinishedRecordsForComponent(Component component) {
        Criteria criteria = getSession().createCriteria(SourceConfigExecutionRecord.class);
        criteria.add(Restrictions.eq("componentId", component.getId()));
        // Unfinished means WAITING or EXECUTING, the same pair that isSourceConfigScheduled and
        // getFreeAgent count as pending work.
        criteria.add(Restrictions.or(Restrictions.eq("status", SourceConfigExecutionStatus.WAITING), Restrictions.eq("status",
                SourceConfigExecutionStatus.EXECUTING)));
        criteria.addOrder(Order.desc("startTime"));

        return criteria.list();
    }

    public List<SourceConfigExecutionRecord> getAllFinishedRecordsForComponent(Component component) {
        Criteria criteria = getSession().createCriteria(SourceConfigExecutionRecord.class);
        criteria.add(Restrictions.eq("componentId", component.getId()));
        // The nested or covers the three terminal statuses, so any record not WAITING or EXECUTING
        // falls here.
        criteria.add(Restrictions.or(Restrictions.eq("status", SourceConfigExecutionStatus.SUCCESS), Restrictions.or(
                Restrictions.eq("status", SourceConfigExecutionStatus.FAILURE),
                Restrictions.eq("status", SourceConfigExecutionStatus.CANCELLED))));
        criteria.addOrder(Order.asc("startTime"));

        return criteria.list();
    }

    public List<SourceConfigExecutionRecord> getAllCancelledRecordsForComponent(Component component) {
        Criteria criteria = getSession().createCriteria(SourceConfigExecutionRecord.class);
        criteria.add(Restrictions.eq("componentId", component.getId()));
        criteria.add(Restrictions.eq("status", SourceConfigExecutionStatus.CANCELLED));
        criteria.addOrder(Order.asc("startTime"));

        return criteria.list();
    }

    public List<SourceConfigExecutionRecord> getAllFailedRecordsForComponent(Component component) {
        Criteria criteria = getSession().createCriteria(SourceConfigExecutionRecord.class);
        criteria.add(Restrictions.eq("componentId", component.getId()));
        criteria.add(Restrictions.eq("status", SourceConfigExecutionStatus.FAILURE));
        criteria.addOrder(Order.asc("startTime"));

        return criteria.list();
    }

    public SourceConfigExecutionRecord getExecutionRecordForId(UUID id) {
        // LockOptions.UPGRADE takes a pessimistic write lock on the row, held until the
        // transaction ends, so concurrent callers loading the same record wait instead of both
        // changing its status.
        SourceConfigExecutionRecord scer = getSession().get(SourceConfigExecutionRecord.class, id, LockOptions.UPGRADE);
        if (scer != null) {
            // Read access is checked on the owning component and only when a record exists, so an
            // unknown id returns null without any check.
            scer.getComponent().assertRead();
        }
        return scer;
    }

    public SourceConfigExecutionRecord getExecutionRecordForIdWithoutSecurity(UUID id) {
        // Same locked load as getExecutionRecordForId but without the component read check, for
        // callers acting outside a user's permissions.
        return getSession().get(SourceConfigExecutionRecord.class, id, LockOptions.UPGRADE);
    }

    public SourceConfigExecutionRecord createSourceConfigExecutionRecord(String versionName, Component component,
            Agent agent, SecurityUser user) {
        SourceConfigExecutionRecord record = new SourceConfigExecutionRecord(versionName, component, agent, user);
        // The record is only attached to the session here, and is written when the session flushes
        // or commits.
        getSession().save(record);
        return record;
    }

    public boolean isSourceConfigRunningOnAgent(UUID agentId) {
        Criteria criteria = getSession().createCriteria(SourceConfigExecutionRecord.class);
        criteria.add(Restrictions.eq("status", SourceConfigExecutionStatus.EXECUTING));
        criteria.add(Restrictions.eq("agentId", agentId));
        // Limiting to one row keeps uniqueResult from failing when an agent has several EXECUTING
        // records, and is enough for an existence test.
        criteria.setMaxResults(1);
        return criteria.uniqueResult() != null ? true : false;
    }

    public boolean isSourceConfigRunningOnAgent(Agent agent) {
        return isSourceConfigRunningOnAgent(agent.getId());
    }

    public SourceConfigExecutionRecord getNextExecutionRecordForAgent(Agent agent) {
        // Only the id of the oldest WAITING record is selected first; the full record is then
        // loaded through getExecutionRecordForId so it comes back locked and read-checked.
        final Query<UUID> q = getSession().createQuery("select id from SourceConfigExecutionRecord " +
                "where agentId = :agentId and status = :status " + "order by startTime asc",
                UUID.class);
        q.setParameter("agentId", agent.getId());
        q.setParameter("status", SourceConfigExecutionStatus.WAITING);
        q.setMaxResults(1);
        UUID id = q.uniqueResult();

        if (id == null) {
            return null;
        } else {
            return getExecutionRecordForId(id);
        }
    }

    public boolean isSourceConfigScheduled(Component component) {
        Criteria criteria = getSession().createCriteria(SourceConfigExecutionRecord.class);
        criteria.add(Restrictions.or(Restrictions.eq("status", SourceConfigExecutionStatus.WAITING),
                Restrictions.eq("status", SourceConfigExecutionStatus.EXECUTING)));
        criteria.add(Restrictions.eq("componentId", component.getId()));
        // As in isSourceConfigRunningOnAgent, one row is enough to answer yes, and the limit keeps
        // uniqueResult from failing on several matches.
        criteria.setMaxResults(1);
        return criteria.uniqueResult() != null ? true : false;
    }

    /**
     * Gets the first agent on the list that has no waiting or executing source config,
     * or if all agents have some, the agent with the least number of waiting or
     * executing source config tasks.
     *
     * If the list of agents is empty, will return NULL.
     */
    public Agent getFreeAgent(List<Agent> agents) {
        // Each returned row is [agentId, count of WAITING or EXECUTING records]. Agents with only
        // finished records, or none, return no row, so they count as idle. With agents A, B, C and
        // rows B:2, C:1, the sorted ids are C, B; 2 < 3, so A is picked. If all three have rows,
        // say A:3, B:1, C:2, B is picked. An empty list runs no query and returns null.
        Agent result = null;
        UUID agentId = null;
        List<UUID> onlineAgentIds = new ArrayList<UUID>();
        for (Agent agent : agents) {
            onlineAgentIds.add(agent.getId());
        }

        // get all the running agent IDs
        List<Object[]> runningAgentRows = new ArrayList<Object[]>();
        // chunk up the list of agent IDs into groups of 500 for the "in" clause.
        List<UUID> onlineAgentIdList = new ArrayList<UUID>(onlineAgentIds);
        while (!onlineAgentIdList.isEmpty()) {
            final int split = Math.min(onlineAgentIdList.size(), ServerConstants.MAX_LIST_QUERY);
            List<UUID> onlineAgentIdSubList = onlineAgentIdList.subList(0, split);
            // subList returns views, so the caller's list is never changed; 1203 agents run
            // queries of 500, 500 and 203 ids.
            onlineAgentIdList = onlineAgentIdList.subList(split, onlineAgentIdList.size());

            Criteria criteria = getSession().createCriteria(SourceConfigExecutionRecord.class);
            criteria.add(Restrictions.or(Restrictions.eq("status", SourceConfigExecutionStatus.EXECUTING),
                    Restrictions.eq("status", SourceConfigExecutionStatus.WAITING)));

            criteria.add(Restrictions.in("agentId", onlineAgentIdSubList));

            ProjectionList projection = Projections.projectionList();
            projection.add(Projections.groupProperty("agentId"));
            // The count alias gives the second column of each row; the comparator below reads it
            // at index 1 and the agent id at index 0.
            projection.add(Projections.count("status"), "count");
            criteria.setProjection(projection);

            runningAgentRows.addAll(criteria.list());
        }

        // sort agent IDs from least running tasks to most
        Collections.sort(runningAgentRows, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] row1, Object[] row2) {
                long value1 = ((Number) row1[1]).longValue();
                long value2 = ((Number) row2[1]).longValue();
                if (value1 > value2) {
                    return 1;
                } else if (value1 < value2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        List<UUID> runningAgentIds = new ArrayList<UUID>();
        for (Object[] row : runningAgentRows) {
            runningAgentIds.add((UUID) row[0]);
        }

        // Find out if an agent is not currently running any source-control task
        int runningAgentSize = runningAgentIds.size();
        // Fewer agents with rows than agents passed in means at least one has no pending work.
        if (runningAgentSize < onlineAgentIds.size()) {
            // If we have an idle agent, use this one but remove the running agents from the
            // online list so that this agent is the first one in the list.
            onlineAgentIds.removeAll(runningAgentIds);
            agentId = onlineAgentIds.get(0);
        } else if (runningAgentSize > 0) {
            // If all agents are currently running source-control tasks, use
            // the one with the least number of running tasks.
            agentId = runningAgentIds.get(0);
        }

        // When the agent ID has been found, lookup the Agent object associated with the
        // current agent.  Otherwise, NULL will be returned.
        if (agentId != null) {
            // Only the chosen id is resolved to an Agent; what getAgentForId returns for an
            // unknown id decides the result.
            result = agentFactory.getAgentForId(agentId);
        }

        return result;
    }

    public void deleteRecord(SourceConfigExecutionRecord record) {
        getSession().delete(record);
    }

    public List<SourceConfigExecutionRecord> getNextExecutionRecordsForIdleAgents() {
        // Picks WAITING records whose agent has no EXECUTING record, oldest first. The loop below
        // keeps the first record seen per agent, which is that agent's oldest waiting one. For
        // agent A waiting at t=1 and t=3 and agent B executing with one waiting, the result is
        // only A's t=1 record.
        final Query<SourceConfigExecutionRecord> q = getSession().createQuery(
                "from SourceConfigExecutionRecord r " + "where   r.status = :waiting " + "  and not exists ( " +
                "    from SourceConfigExecutionRecord r2 " + "    where " +
                "      r.agentId = r2.agentId " + "     and r2.status = :executing) " + "order by " +
                "  r.startTime asc", SourceConfigExecutionRecord.class);
        q.setParameter("waiting", SourceConfigExecutionStatus.WAITING);
        q.setParameter("executing", SourceConfigExecutionStatus.EXECUTING);

        List<SourceConfigExecutionRecord> records = q.list();
        List<SourceConfigExecutionRecord> uniqueByAgent = new ArrayList<SourceConfigExecutionRecord>();
        Set<UUID> agentIds = new HashSet<UUID>();
        for (SourceConfigExecutionRecord r : records) {
            if (agentIds.add(r.getAgentId())) {
                uniqueByAgent.add(r);
            }
        }
        return uniqueByAgent;
    }

    public void bulkDeleteRecords(Collection<SourceConfigExecutionRecord> records) {
        List<UUID> ids = new ArrayList<UUID>();
        for (SourceConfigExecutionRecord record : records) {
            ids.add(record.getId());
        }

        // Collects the ids and hands them to the id overload, so both paths delete with the same
        // chunked HQL.
        bulkDeleteRecords(ids);
    }

    public void bulkDeleteRecords(List<UUID> recordIds) {
        // chunk up the list of record IDs into groups of 500 for the "in" clause.
        while (!recordIds.isEmpty()) {
            final int split = Math.min(recordIds.size(), ServerConstants.MAX_LIST_QUERY);
            List<UUID> recordIdsSubList = recordIds.subList(0, split);
            // Chunks of at most 500 ids per IN clause, taken as subList views so the caller's list
            // is left as it was. An empty list runs no statement.
            recordIds = recordIds.subList(split, recordIds.size());

            Query<?> query =
                    getSession().createQuery("DELETE SourceConfigExecutionRecord scer " +
                    		"WHERE scer.id IN (:ids)");

            query.setParameterList("ids", recordIdsSubList);
            // A bulk HQL delete goes straight to the database, so any of these records already
            // loaded in the session are not removed from it.
            query.executeUpdate();
        }
    }
}

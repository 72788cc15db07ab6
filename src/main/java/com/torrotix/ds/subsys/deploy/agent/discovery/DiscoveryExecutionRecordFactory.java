/*
 * Creates, loads and deletes discovery execution records through the Hibernate session of
 * DatabaseFactory. Records are loaded with a pessimistic write lock, so the listeners of
 * concurrent command outcomes that change one record's status wait for each other.
 */
package com.torrotix.ds.subsys.deploy.agent.discovery;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.List;
import java.util.UUID;

import org.hibernate.LockOptions;
import org.hibernate.query.Query;

public class DiscoveryExecutionRecordFactory extends DatabaseFactory {

    public DiscoveryExecutionRecordFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * A new WAITING record, attached to the session.
     */
    public DiscoveryExecutionRecord createRecord(Command command, Resource resource, Agent agent,
            DiscoveryExecutionRecord.DiscoveryExecutionAction action) {
        DiscoveryExecutionRecord record = new DiscoveryExecutionRecord(command, resource, agent, action);
        getSession().save(record);
        return record;
    }

    /**
     * @return the record, locked for update, or null if there is none
     */
    public DiscoveryExecutionRecord getExecutionRecordForId(UUID id) {
        if (id == null) {
            return null;
        }
        return getSession().get(DiscoveryExecutionRecord.class, id, LockOptions.UPGRADE);
    }

    /**
     * @return the most recently started record of the resource, or null if it has none
     */
    public DiscoveryExecutionRecord getLatestRecordForResource(Resource resource) {
        Query<DiscoveryExecutionRecord> query = getSession().createQuery(
                "from DiscoveryExecutionRecord where resource = :resource order by startTime desc",
                DiscoveryExecutionRecord.class);
        query.setParameter("resource", resource);
        query.setMaxResults(1);
        List<DiscoveryExecutionRecord> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }

    public List<DiscoveryExecutionRecord> getRecordsForResource(Resource resource) {
        Query<DiscoveryExecutionRecord> query = getSession().createQuery(
                "from DiscoveryExecutionRecord where resource = :resource order by startTime",
                DiscoveryExecutionRecord.class);
        query.setParameter("resource", resource);
        return query.list();
    }

    public void deleteRecord(DiscoveryExecutionRecord record) {
        getSession().delete(record);
    }

    /**
     * Delete every record of the resource, as when the resource itself is deleted.
     */
    public void deleteRecordsForResource(Resource resource) {
        Query<?> query = getSession().createQuery(
                "delete from DiscoveryExecutionRecord where resource = :resource");
        query.setParameter("resource", resource);
        query.executeUpdate();
    }
}

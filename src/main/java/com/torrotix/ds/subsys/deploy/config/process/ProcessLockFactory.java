/*
 * Creates, looks up and removes ProcessLock rows through the Hibernate session of DatabaseFactory.
 * createProcessLock relies on getLockForProcess to refuse a second lock, and the delete methods
 * run native SQL directly against ds_process_lock.
 */
package com.torrotix.ds.subsys.deploy.config.process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.UUID;

import org.hibernate.query.Query;
import org.hibernate.type.StringType;

public class ProcessLockFactory extends DatabaseFactory {

    public ProcessLockFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * The new lock is owned by the user returned by UserLookup.getUser(). If a lock already exists
     * for the process, the call throws TranslatableException and saves nothing.
     */
    public ProcessLock createProcessLock(ComponentProcess process) {
        ProcessLock lock = getLockForProcess(process);
        if (lock != null) {
            throw new TranslatableException("This component process is already locked.");
        }

        lock = new ProcessLock(process.getId(), UserLookup.getUser());
        getSession().save(lock);

        return lock;
    }

    public ProcessLock getLockForProcess(ComponentProcess process) {
        return getLockForProcessId(process.getId());
    }

    public ProcessLock getLockForProcessId(UUID id) {
        Query<ProcessLock> query = getSession().createQuery("from ProcessLock where processId = :processId", ProcessLock.class);
        query.setParameter("processId", id);
        // Capping the result at one row keeps uniqueResult from failing on several rows. With no
        // row it returns null.
        query.setMaxResults(1);
        ProcessLock lock = query.uniqueResult();
        return lock;
    }

    public void deleteProcessLock(ComponentProcess process) {
        // Hibernate replaces {h-schema} with the default schema. The id is bound as a string
        // because the column is mapped as uuid-char.
        Query<?> query = getSession().createNativeQuery("   delete from {h-schema}ds_process_lock"
            + " where process_id = :componentProcessId");
        query.setParameter("componentProcessId", process.getId().toString(), StringType.INSTANCE);
        query.executeUpdate();
    }

    public void deleteAllProcessLocks() {
        // Removes every lock, whatever its process or user.
        Query<?> query = getSession().createNativeQuery("   delete from {h-schema}ds_process_lock");
        query.executeUpdate();
    }

}

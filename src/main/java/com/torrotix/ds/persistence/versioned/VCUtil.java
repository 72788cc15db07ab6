/*
 * Holds the process-wide Repository behind a replaceable singleton and hands out its sessions.
 * setRepository must run before getSession, getCurrentCommit or purgeCaches are used. getSession
 * reuses the repository's current session or creates one, while getExistingSession never creates
 * one and returns null when no repository is set.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.Session;

public class VCUtil {
    private static volatile VCUtil instance;

    public static VCUtil getInstance() {
        return instance;
    }

    public static synchronized void setInstance(VCUtil vcUtil) {
        VCUtil.instance = vcUtil;
    }

    static {
        setInstance(new VCUtil());
    }

    private Repository repository;

    private VCUtil() {
    }

    public void purgeCaches() {
        repository.purgeCaches();
    }

    public void setRepository(Repository rep) {
        repository = rep;
    }

    public Session getSession() {
        Session result = repository.getSession();
        if (result == null) {
            result = repository.createSession();
        }
        return result;
    }

    public Session getExistingSession() {
        // Copied into a local variable so the null check and the call use the same repository even
        // if setRepository runs in between.
        Repository r = repository;
        if (r == null) {
            return null;
        }
        return r.getSession();
    }

    public long getCurrentCommit() {
        return repository.getCurrentCommit();
    }

    public Repository getRepository() {
        return repository;
    }
}

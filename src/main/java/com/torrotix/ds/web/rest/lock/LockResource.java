/*
 * Exposes currently held locks over REST: it lists the locks the caller can see and releases a
 * lock by id. Each lock goes through the AbstractResource hooks, with id and lock name from
 * getBasicJSON and the holder and lockable from getLinkedJSON. The holder is found by the acquirer
 * UUID, trying a component process request, then an application process request, then a generic
 * process request. One eagerly created instance is kept for other code to reuse.
 */
package com.torrotix.ds.web.rest.lock;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.locking.LockManager;
import com.torrotix.ds.subsys.locking.LockRequest;
import com.torrotix.ds.subsys.locking.LockRequestFactory;
import com.torrotix.ds.subsys.locking.Lockable;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.web.param.lock.LockRequestParam;
import com.torrotix.ds.web.rest.process.ProcessRequestResource;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.runtime.ComponentProcessRequestResource;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/lock/lock")
public class LockResource extends AbstractResource<LockRequest> {
    private static LockResource instance = new LockResource();

    public static LockResource getInstance() {
        return instance;
    }


    @SuppressWarnings("unchecked")
    @Override
    protected JSONObject getBasicJSON(LockRequest target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());

        Lockable lockable = target.getLockable();
        result.put("lockName", lockable.getLockName());

        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(LockRequest target) throws Exception {
        JSONObject result = new JSONObject();

        UUID acquirer = target.getAcquirer();
        // The first lookup that returns non-null wins and the rest are skipped, so the JSON has at
        // most one of the three process request keys, or none if the acquirer matches nothing.
        ComponentProcessRequest componentProcessRequest = getDeployRuntimeFactory().getComponentProcessRequest(acquirer);
        if (componentProcessRequest != null) {
            result.put("componentProcessRequest",
                    ComponentProcessRequestResource.getInstance().toJSON(componentProcessRequest, JSONOutputType.BASIC, JSONOutputType.LINKED));
        } else {
            ApplicationProcessRequest applicationProcessRequest =
                    getDeployRuntimeFactory().getApplicationProcessRequest(acquirer);
            if (applicationProcessRequest != null) {
                result.put("applicationProcessRequest",
                        ApplicationProcessRequestResource.getInstance()
                                .toJSON(applicationProcessRequest, JSONOutputType.BASIC, JSONOutputType.LINKED));
            } else {
                ProcessRequest processRequest =
                        getDeployRuntimeFactory().getGenericProcessRequest(acquirer);
                if (processRequest != null) {
                    result.put("genericProcessRequest",
                            ProcessRequestResource.getInstance()
                                    .toJSON(processRequest, JSONOutputType.BASIC, JSONOutputType.LINKED));
                }
            }
        }

        // The lockable is added in every case, whatever the acquirer lookups found.
        result.put("lockable", LockableResource.getInstance().toJSON(target.getLockable()));

        return result;
    }

    @GET
    @Produces("application/json")
    public JSONArray getLocks() throws Exception {
        // Beyond this check on the whole list, serializing a single lock may throw
        // SecurityException, which the loop below uses to drop that lock.
        SecuritySchemaHelper.getInstance().assertAction("View Locks");

        List<LockRequest> locks = getLockRequestFactory().getLockRequestsWithLocks();
        JSONArray result = new JSONArray(locks.size());

        for (LockRequest l : locks) {
            // A SecurityException on one lock drops only that lock, so the caller gets a shorter
            // list rather than an error.
            try {
                result.put(toJSON(l, JSONOutputType.BASIC, JSONOutputType.LINKED));
            } catch (SecurityException e) {
                // ignore locks the user does not have permission to read
            }
        }

        return result;
    }

    @DELETE
    @Path("{lockId}")
    @Produces("application/json")
    public JSONObject deleteLock(@PathParam("lockId") LockRequestParam lockParam) {
        // The lock name and acquirer are copied into finals up front so the deferred task captures
        // plain values instead of the lock entity.
        LockRequest lock = lockParam.getValue();
        Lockable lockable = lock.getLockable();
        final String lockName = lockable.getLockName();
        final UUID acquirer = lock.getAcquirer();

        // Nothing is released unless this check passes, although the lock was already read above.
        SecuritySchemaHelper.getInstance().assertAction("Release Locks");

        // The release is queued to run only after the current transaction commits; the empty JSON
        // response does not report whether the release succeeded.
        UDTxManagerLookup.get().queuePostCommitWork(new Runnable() {
            @Override
            public void run() {
                LockManager.getInstance().releaseLock(lockName, acquirer);
            }
        });
        return new JSONObject();
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private LockRequestFactory getLockRequestFactory() {
        return FactoryLookup.getLockRequestFactory();
    }
}

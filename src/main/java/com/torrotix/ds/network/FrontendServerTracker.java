/*
 * Keeps this front-end server's database record current and announces the server to the backend.
 * init upserts the record inside a transaction and then starts a repeating task. Every ten seconds
 * that task sends a PUT connect call through BackendProxyClient and then refreshes the record's
 * active date in its own transaction. The server id stored by init is shared with the task, so
 * init must run before any update, and shutdown stops the executor.
 */
package com.torrotix.ds.network;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;
import com.torrotix.ds.web.filter.BackendProxyClient;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Schedules a regular check to update frontend servers in the database.
 */
public class FrontendServerTracker {
    private static final Logger log = Logger.getLogger(FrontendServerTracker.class);

    /**
     * Tracking scheduler.
     */
    public class FrontendServerTrackingScheduler {
        private static final int SERVER_CHECK_INTERVAL_SECONDS = 10;

        private ScheduledExecutorService scheduledExecutorService;

        public FrontendServerTrackingScheduler(ScheduledExecutorService scheduledExecutorService) {
            this.scheduledExecutorService = scheduledExecutorService;
        }

        public void scheduleAtRegularIntervals() {
            // An initial delay of 0 runs the first update at once. Under scheduleAtFixedRate an
            // exception escaping a run cancels all later runs, and updateFrontendServer catches
            // Exception around both of its steps.
            scheduledExecutorService.scheduleAtFixedRate(() -> FrontendServerTracker.this.updateFrontendServer(), 0, SERVER_CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
        }

        public void shutdown() throws InterruptedException {
            scheduledExecutorService.shutdown();
            // Waits up to 1000 seconds for an update already in progress; the boolean result is
            // ignored, so a timeout returns silently.
            scheduledExecutorService.awaitTermination(1000, TimeUnit.SECONDS);
        }
    }

    private ServerFactory serverFactory;
    private BackendProxyClient client;
    private FrontendServerTrackingScheduler scheduler;

    private ServerId serverId;

    public FrontendServerTracker(ServerFactory serverFactory, BackendProxyClient client) {
        // A single-thread executor runs updates one at a time, so a slow update delays the next
        // one instead of overlapping it.
        this(serverFactory, client, Executors.newSingleThreadScheduledExecutor());
    }

    public FrontendServerTracker(ServerFactory serverFactory, BackendProxyClient client, ScheduledExecutorService scheduler) {
        this.serverFactory = serverFactory;
        this.client = client;
        this.scheduler = new FrontendServerTrackingScheduler(scheduler);
    }

    public FrontendServerTracker(ServerFactory serverFactory, BackendProxyClient client, FrontendServerTrackingScheduler scheduler) {
        this.serverFactory = serverFactory;
        this.client = client;
        this.scheduler = scheduler;
    }

    /**
     * Updates this front-end server info in the database and than schedules regular updates of that info.
     */
    public void init(UUID id, ServerId serverId, String hostname, String ipAddress, int port) {
        // Stored first because the scheduled updates build their URL and their database lookup
        // from it.
        this.serverId = serverId;

        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // Updates the existing row for this server id, or creates one that uses the given id.
            if (serverFactory.hasFrontendServer(serverId)) {
                serverFactory.updateFrontendServer(serverId, hostname, ipAddress, port);
            } else {
                serverFactory.createFrontendServer(id, serverId, hostname, ipAddress, port);
            }
            txman.commit();
        }
        catch (Exception e) {
            // The failure is logged but not rethrown, and the regular updates are still scheduled;
            // commit is skipped, and forceEnd still ends the transaction.
            log.error("Unable to initialize frontend server tracking for this server.", e);
        }
        finally {
            txman.forceEnd();
        }
        scheduler.scheduleAtRegularIntervals();
    }

    /**
     * Notifies the backend of this front-end server and updates its active date in the database.
     */
    public void updateFrontendServer() {
        // This runs on the scheduler thread, so the system user is set there before any request or
        // database call.
        UserLookup.setUser(UserLookup.getSystemUser());

        String connectUrl = "rest/server/frontend/" + serverId + "/connect";
        try {
            // Sends PUT to rest/server/frontend/{serverId}/connect with an empty text/plain body
            // and no query parameters.
            HttpResponse response = client.request("PUT", connectUrl, null, Collections.singletonMap("Content-Type", Collections.singletonList("text/plain")), Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            // A 404 means the backend does not know this server id; any other non-200 status is
            // logged with its code and reason phrase.
            if (response.getStatusLine().getStatusCode() == 404) {
                log.error("Could not update frontend server " + serverId + " because it doesn't exist.");
            } else if (response.getStatusLine().getStatusCode() != 200) {
                log.error("Failed connect call to backend " + connectUrl + " (" + response.getStatusLine().getStatusCode() + ") " + response.getStatusLine().getReasonPhrase());
            }
            // Consumes the response body so the connection can be released for reuse.
            EntityUtils.consumeQuietly(response.getEntity());
        }
        catch (Exception e) {
            log.error("Exception for connect call to backend server " + connectUrl + ".", e);
        }

        // This step runs even when the connect call failed, so the active date is refreshed
        // whatever the backend answered.
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // A false result means no row exists for this server id.
            if (!serverFactory.updateFrontendServerActiveDate(serverId)) {
                log.error("Could update active date for frontend server " + serverId + " because it doesn't exist.");
            }
            txman.commit();
        }
        catch (Exception e) {
            log.error("Unable to update active date for frontend server " + serverId + '.', e);
        }
        finally {
            txman.forceEnd();
        }
    }

    public void shutdown() throws InterruptedException {
        scheduler.shutdown();
    }
}

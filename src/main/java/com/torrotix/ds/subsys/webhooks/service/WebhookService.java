/*
 * Delivers queued webhook messages over HTTP and updates the queue with each outcome. start
 * launches the HTTP client and schedules a cycle every 30 seconds. Each cycle runs only while this
 * instance holds a shared HA lock; inside a synchronous database operation, it fetches enough
 * pending messages to bring in-flight requests up to 20 and submits them asynchronously. Each
 * completion callback reloads the message by id and deletes it on success or failure, or stores a
 * jittered exponential-backoff retry time. stop shuts the scheduler down, waits up to 30 seconds,
 * then closes the client.
 */
package com.torrotix.ds.subsys.webhooks.service;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.common.http.async.AsyncHttpClient;
import com.torrotix.common.http.async.LoggingHttpFutureCallback;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.webhooks.domain.WebhookMessage;
import com.torrotix.ds.subsys.webhooks.domain.WebhookMessageFactory;

import io.netty.util.concurrent.Promise;

import java.io.IOException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WebhookService {

    private static final Logger log = Logger.getLogger(WebhookService.class);

    /**
     * PERIOD, SHUTDOWN_TIMEOUT, MAX_WAIT_TIME and BASE_INTERVAL are milliseconds; MAX_MESSAGES
     * bounds in-flight plus newly fetched messages per cycle.
     */
    private static final long PERIOD = 30 * 1000;
    private static final int MAX_MESSAGES = 20;
    private static final long DELAY = 0;
    private static final long SHUTDOWN_TIMEOUT = 30 * 1000;
    private static final int MAX_WAIT_TIME = 1000 * 60 * 15; // 15 minutes
    private static final int BASE_INTERVAL = 1000 * 60; // 1 minute
    private static final int MAX_RETRIES = 4;

    private final WebhookMessageFactory messageFactory;
    private final AsyncHttpClient httpClient;
    private final ScheduledExecutorService scheduler;
    private final HALockManager lockManager;
    private final DBOperator dbOperator;

    /**
     * These flags are read from the logger once, at construction, so later level changes do not
     * affect them; the logAll constructor overrides all three.
     */
    private boolean logErrors = log.isEnabledFor(Level.ERROR);
    private boolean logTrace = log.isTraceEnabled();
    private boolean logDebug = log.isDebugEnabled();

    public WebhookService(WebhookMessageFactory messageFactory, AsyncHttpClient httpClient,
            ScheduledExecutorService scheduler, HALockManager lockManager, DBOperator dbOperator) {
        this.messageFactory = Objects.requireNonNull(messageFactory);
        this.httpClient = Objects.requireNonNull(httpClient);
        this.scheduler = Objects.requireNonNull(scheduler);
        this.lockManager = Objects.requireNonNull(lockManager);
        this.dbOperator = Objects.requireNonNull(dbOperator);

        // The lock is created here so it exists before any runSubmitCycle tries to take it.
        lockManager.createLock(ServerConstants.WEBHOOK_SERVICE_LOCK);
    }

    public WebhookService(WebhookMessageFactory messageFactory, AsyncHttpClient httpClient,
            ScheduledExecutorService scheduler, HALockManager lockManager, DBOperator dbOperator, boolean logAll) {
        this(messageFactory, httpClient, scheduler, lockManager, dbOperator);

        logDebug = logAll;
        logTrace = logAll;
        logErrors = logAll;
    }

    public void start() {
        httpClient.start();
        scheduleTimer();
    }

    public void stop() throws InterruptedException, IOException {
        scheduler.shutdown();
        // Waits at most SHUTDOWN_TIMEOUT for a running cycle before the client is closed.
        scheduler.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS);
        httpClient.close();
    }

    /**
     * Submit the next webhook messages up to the requested number
     */
    public void submitNextMessages(int messagesToSend) {
        List <WebhookMessage> messages = messageFactory.getNextMessages(messagesToSend);

        for (WebhookMessage message : messages) {
            UUID messageId = message.getId();

            try {
                // The retry flag is true only while stored attempts are below MAX_RETRIES (4), so
                // a message already tried 4 times is sent as its last try; only the id is
                // captured, so the callback reloads current state.
                httpClient.submitMessage(message.getUrl(), message.getMessageBody(), message.getContentType(),
                        message.getAttempts() < MAX_RETRIES,
                        status -> dbOperator.run(null, context ->
                                handleCompletedMessage(messageId, status)));
            }
            catch (Exception e) {
                logError(e);
                // A submission that throws is treated as FAILED and deleted at once, inside the
                // current cycle's database operation.
                handleCompletedMessage(messageId, LoggingHttpFutureCallback.Status.FAILED);
            }
        }
    }

    private void handleCompletedMessage(UUID messageId, LoggingHttpFutureCallback.Status status) {
        // Reloaded by id because the callback runs in its own dbOperator.run operation, separate
        // from the one that fetched it.
        WebhookMessage message = messageFactory.getMessage(messageId);

        // SUCCEEDED and FAILED both delete the message, RETRY keeps it with a new schedule, and
        // CANCELLED leaves it untouched.
        if (status == LoggingHttpFutureCallback.Status.SUCCEEDED) {
            messageFactory.deleteMessage(message);
        }
        else if (status == LoggingHttpFutureCallback.Status.RETRY) {
            int attempts = message.getAttempts();
            attempts += 1;

            // calculate next wait in interval : interval  = (0, min(cap, base * 2 ^ attempt))
            int maxWaitTime = (int) Math.min(MAX_WAIT_TIME, BASE_INTERVAL * Math.pow(2, attempts));
            // Example: stored attempts 0 becomes 1, giving a bound of min(900000, 60000*2) =
            // 120000 and a wait uniform in [0, 120000); at attempts 4 the bound of 960000 is
            // capped to 900000.
            int nextWaitTime = ThreadLocalRandom.current().nextInt(0, maxWaitTime);

            long nextAttempt = (new Date()).getTime() + nextWaitTime;

            if (logDebug) {
                String localTime = (new Date(nextAttempt)).toInstant()
                        .atZone(ZoneId.systemDefault())
                        .toLocalDateTime()
                        .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT));

                log.debug(String.format("Retry attempt %d will be at %s.", attempts, localTime));
            }

            message.setNextAttempt(nextAttempt);
            message.setAttempts(attempts);
        }
        else if (status == LoggingHttpFutureCallback.Status.FAILED) {
            messageFactory.deleteMessage(message);
        }
        else if (status == LoggingHttpFutureCallback.Status.CANCELLED) {
            // Nothing to do for cancelled messages
        }
    }

    private synchronized void scheduleTimer() {
        // Zero initial delay makes the first cycle run at once; scheduleAtFixedRate never overlaps
        // runs, so a slow cycle delays the next one.
        scheduler.scheduleAtFixedRate(this::runSubmitCycle, DELAY, PERIOD, TimeUnit.MILLISECONDS);
    }

    private void runSubmitCycle() {
        // tryLock does not wait: if another holder has the lock, this cycle is skipped.
        if (lockManager.tryLock(ServerConstants.WEBHOOK_SERVICE_LOCK)) {
            try {
                // The fetch size is the remaining capacity, for example 20 - 5 = 15 when five
                // requests are in flight.
                Promise<Void> dbPromise = dbOperator.runSync(null, context ->
                        submitNextMessages(MAX_MESSAGES - httpClient.inProgressCount()));

                // Blocks until the database operation finishes, so the lock is released only after
                // the submit work is done.
                dbPromise.syncUninterruptibly();
            }
            catch (Throwable e) {
                // Throwable is caught because an exception escaping a scheduleAtFixedRate task
                // would stop all later runs.
                logError(e);
            }
            finally {
                lockManager.unlock(ServerConstants.WEBHOOK_SERVICE_LOCK);
            }
        }
    }

    private void logError(Throwable e) {
        if (logErrors) {
            // The stack trace is logged only when trace is enabled; otherwise only the message is
            // logged.
            if (logTrace) {
                log.error(e.getMessage(), e);
            }
            else {
                log.error(e.getMessage());
            }
        }
    }
}

/*
 * Runs a background polling loop that finds calendar entries, recurring entries and maintenance
 * blackouts due within the next pause window. Each one goes to a scheduled thread pool with a
 * delay that lasts until its due time. start() must be called first: it cancels everything already
 * overdue, sets lastQueryDate, then starts the single scheduler thread. Each poll runs in its own
 * forced transaction, queries the window from lastQueryDate to now plus pause, and moves
 * lastQueryDate forward. stop() and shutdown() end the loop by clearing the running flag,
 * interrupting the thread and calling shutdownNow on the pool.
 */
package com.torrotix.ds.subsys.calendar.service;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.calendar.entity.EventScheduleInfo;
import com.torrotix.ds.subsys.calendar.entity.MaintenanceBlackout;
import com.torrotix.ds.subsys.calendar.entity.RecurringEntry;
import com.torrotix.ds.subsys.calendar.service.CalendarEntryNotifierBase.NotifierType;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Service that schedules events that exist in the calendar
 */
public class CalendarEntryNotificationService
        implements Runnable {

    private static final Logger log = Logger.getLogger(CalendarEntryNotificationService.class);
    /**
     * Default pause of 20 seconds (20000 ms). It serves both as the sleep between polls and as the
     * look-ahead width of each query window.
     */
    private static final long PAUSE_MILLIS = TimeUnit.SECONDS.toMillis(20);

    private final CalendarEntryNotifierFactory notifierFactory;
    private final ScheduledThreadPoolExecutor scheduledExecutor;
    private final CalendarFactory calendarFactory;
    private final Thread thread;
    private final TxManager txman;
    private final long pause;

    /**
     * Volatile because stop() writes it on a caller thread while the scheduler thread reads it in
     * the loop.
     */
    private volatile boolean running;
    /**
     * Start of the next query window, in epoch milliseconds. It stays zero until start() sets it,
     * and each scheduleEvents call moves it to the current time; getLastQueryDate may read it from
     * other threads.
     */
    private volatile long lastQueryDate;

    /**
     * Constructor
     *
     * @param pNotifierFactory the factory for creating event notifiers
     */
    public CalendarEntryNotificationService(CalendarEntryNotifierFactory pNotifierFactory) {
        // The pool has ten core threads for delayed notifier tasks; the calendar factory and
        // transaction manager come from global lookups.
        this(pNotifierFactory, FactoryLookup.getCalendarFactory(),
             new ScheduledThreadPoolExecutor(10), UDTxManagerLookup.get(),
             PAUSE_MILLIS);
    }

    /**
     * Constructor
     *
     * @param pNotifierFactory the factory for creating event notifiers
     * @param pCalendarFactory the factory for querying calendar entries
     * @param pExecutor the scheduler
     * @param pTxman the tx-manager
     * @param pPause the milliseconds to sleep between batches of event scheduling
     */
    protected CalendarEntryNotificationService(CalendarEntryNotifierFactory pNotifierFactory,
                                           CalendarFactory pCalendarFactory,
                                           ScheduledThreadPoolExecutor pExecutor,
                                           TxManager pTxman,
                                           long pPause) {
        this.notifierFactory = Objects.requireNonNull(pNotifierFactory);
        this.calendarFactory = Objects.requireNonNull(pCalendarFactory);
        this.txman = Objects.requireNonNull(pTxman);
        this.scheduledExecutor = Objects.requireNonNull(pExecutor);
        this.pause = pPause;
        // The thread is only created here; start() starts it, and until then run() is not
        // executing.
        this.thread = new Thread(this, "Calendar event scheduler");
        // running is true from construction, so the loop in run() enters as soon as the thread is
        // started.
        this.running = true;
    }

    public boolean isRunning() {
        return running;
    }

    public long getLastQueryDate() {
        return lastQueryDate;
    }

    public long getPause() {
        return pause;
    }

    @Override
    public void run() {
        try {
            // first instance of this thread is sleeping for stuff to start up first
            if (log.isDebugEnabled()) {
                long pauseSeconds = TimeUnit.MILLISECONDS.toSeconds(pause);
                log.debug("Sleeping for " + pauseSeconds + " s");
            }
            // One full pause passes before the first poll.
            Thread.sleep(pause);

            while (running) {
                // Catching Throwable means one failed poll, such as a query error, is logged, and
                // polling resumes after the next pause.
                try {
                    scheduleEvents();
                }
                catch (Throwable t) {
                    log.error("Error scheduling calendar events", t);
                }

                if (log.isDebugEnabled()) {
                    long pauseSeconds = TimeUnit.MILLISECONDS.toSeconds(pause);
                    log.debug(scheduledExecutor.getQueue().size() + " things queued");
                    log.debug(scheduledExecutor.getCompletedTaskCount() + " completed");
                    log.debug("Sleeping for " + pauseSeconds + " s");
                }
                // An interrupt from stop() during this sleep throws InterruptedException, which
                // leaves the loop through the catch below.
                Thread.sleep(pause);
            }

            if (log != null) {
                log.info("Finished");
            }
        }
        catch (InterruptedException e) {
            // stop() also shuts the pool down; the interrupt status is then restored for code
            // above this thread's run.
            stop();
            Thread.currentThread().interrupt();
            return;
        }
        finally {
            // make sure this gets flipped in any condition
            running = false;
        }
    }

    /**
     * Looks up events and schedules them for execution
     */
    protected void scheduleEvents() {
        // Each poll has its own transaction, ended in the finally even if a query throws; commit
        // is reached only when every step succeeded.
        txman.forceBegin();
        try {
            // lastQueryDate is set initially in the start method
            long startDate = lastQueryDate;
            // Window example: lastQueryDate 1000, now 5000, pause 20000 gives startDate 1000 and
            // endDate 25000, and the next poll starts from 5000. Windows overlap the look-ahead,
            // so the next start is earlier than this end.
            lastQueryDate = System.currentTimeMillis();
            long endDate = lastQueryDate + pause;

            if (log.isDebugEnabled()) {
                log.debug("Searching for any events between " + new Date(startDate)
                        + " and " + new Date(endDate));
            }

            // get the events that need to be scheduled
            List<EventScheduleInfo> entryScheduleInfo =
                    calendarFactory.getScheduleInfoForUnfiredEventsBeforeDate(endDate);

            if (log.isDebugEnabled()) {
                log.debug("Found " + entryScheduleInfo.size() + " entries to schedule");
            }
            // The entry and recurring queries take only endDate as a bound, so the window start
            // does not limit them.
            for (EventScheduleInfo info : entryScheduleInfo) {
                scheduleEventExecutor(info, NotifierType.ENTRY);
            }

            // get the recurring events that need to be scheduled
            List<EventScheduleInfo> recurringEntryScheduleInfo =
                    calendarFactory.getScheduleInfoForRecurringEventsBeforeDate(endDate);
            if (log.isDebugEnabled()) {
                log.debug("Found " + recurringEntryScheduleInfo.size() + " recurring entries to schedule");
            }

            for (EventScheduleInfo info : recurringEntryScheduleInfo) {
                scheduleEventExecutor(info, NotifierType.RECURRING_ENTRY);
            }

            // Blackouts, unlike entries, are queried with both ends of the window.
            List<MaintenanceBlackout> blackoutsToStart = calendarFactory.getUnfiredMaintenanceBlackoutsForPeriod(startDate, endDate);

            if (log.isDebugEnabled()) {
                log.debug("Found " + blackoutsToStart.size() + " maintenance blackout entries to schedule");
            }

            for (MaintenanceBlackout mb : blackoutsToStart) {
                scheduleMaintenanceBlackout(mb);
            }

            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }

    void scheduleMaintenanceBlackout(MaintenanceBlackout mb) {
        UUID mbId = mb.getId();
        // Milliseconds from now until the blackout starts. A start already in the past gives a
        // negative value, for example -3000, which is clamped to 0 so the task runs at once.
        long delay = mb.getStartDate().getTime() - System.currentTimeMillis();
        if (delay < 0) {
            delay = 0;
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("Scheduling MaintenanceBlackout '%s'#%s for %s ms (%s)", mb.getName(), mb.getId(), delay, mb.getStartDate()));
        }

        // The task captures only the id and calls the factory when it runs on a pool thread.
        scheduledExecutor.schedule(() -> {
            calendarFactory.startMaintenanceBlackout(mbId);
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Schedules an entry for execution
     *
     * @param info the EventScheduleInfo with the id of the entry that should be scheduled
     */
    void scheduleEventExecutor(EventScheduleInfo info, NotifierType notifierType) {
        UUID entryId = info.getEntryId();
        // Same clamping as for blackouts; scheduledDate is compared as epoch milliseconds.
        long delay = info.getScheduledDate() - System.currentTimeMillis();
        if (delay < 0) {
            delay = 0;
        }

        if (log.isDebugEnabled()) {
            log.debug("Scheduling entry #" + entryId + " for " + delay + " ms");
        }

        // get executor and schedule it
        CalendarEntryNotifierBase eventExecutor =
                notifierFactory.createNotifier(entryId, notifierType);

        // The notifier object is created now but runs only after the delay.
        scheduledExecutor.schedule(eventExecutor, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels all outdated events
     */
    void cancelOutdatedEvents(long startTime) {
        // Called by start() inside its transaction. Every unfired entry due before startTime is
        // processed, and a failure on one is logged without stopping the rest.
        log.info("Canceling outdated events");
        List<EventScheduleInfo> eventsToCancel =
                calendarFactory.getScheduleInfoForUnfiredEventsBeforeDate(startTime);

        for (EventScheduleInfo info : eventsToCancel) {
            UUID id = info.getEntryId();
            try {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Canceling entry %s", id));
                }
                CalendarEntry entry = calendarFactory.getEntryById(id);
                // The entry is fired, then cancelled, in that order.
                entry.fire();
                entry.cancel();
            }
            catch (Exception e) {
                log.error(String.format("Unable to cancel entry %s", id), e);
            }
        }
    }

    /**
     * Cancels all outdated recurring events
     */
    void cancelOutdatedRecurringEvents(long startTime) {
        log.info("Canceling outdated recurring events");
        List<EventScheduleInfo> eventsToCancel
                = calendarFactory.getScheduleInfoForRecurringEventsBeforeDate(startTime);
        for (EventScheduleInfo info : eventsToCancel) {
            UUID id = info.getEntryId();
            try {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Canceling recurring entry %s", id));
                }
                RecurringEntry entry = calendarFactory.getRecurringEntryById(id);
                // Recurring entries are only fired here, with no cancel call.
                entry.fire();
            }
            catch (Exception e) {
                log.error(String.format("Unable to cancel recurring entry %s", id), e);
            }
        }
    }

    int cancelOutdatedMaintenenceBlackoutEvents(long startTime) {
        log.info("Canceling outdated MaintenanceBlackout events");
        // Delegates to the factory and returns its count; start() ignores the count.
        return calendarFactory.cancelOutdatedMaintenenceBlackoutEvents(startTime);
    }

    /**
     * Starts the scheduler thread
     */
    public void start() {
        txman.forceBegin();
        try {
            // One timestamp is shared by the three cancel steps and lastQueryDate, so the first
            // poll's window begins exactly where cancelling stopped.
            long startTime = System.currentTimeMillis();

            cancelOutdatedEvents(startTime);
            cancelOutdatedRecurringEvents(startTime);
            cancelOutdatedMaintenenceBlackoutEvents(startTime);

            lastQueryDate = startTime; // lastQueryDate is tracked by this service

            txman.commit();
        }
        finally {
            txman.forceEnd();
        }

        // A second start() while the thread is alive skips thread.start(), but the cancel pass and
        // the lastQueryDate reset above still run.
        if (thread.isAlive() == false) {
            thread.start();
            log.info("Started");
        }
    }

    /**
     * Stops the scheduler
     */
    public void stop() {
        // Clearing the flag ends the loop, the interrupt wakes a sleeping thread, and shutdownNow
        // stops the pool's delayed tasks.
        running = false;
        thread.interrupt();
        scheduledExecutor.shutdownNow();
        log.info("Stopped");
    }

    /**
     * Shuts down all the threads and blocks until the main thread is finished
     */
    public void shutdown() {
        log.info("Shutting down...");
        // stop() is followed by join, so this call blocks until run() has returned.
        stop();

        try {
            // wait for the thread to stop running
            thread.join();
        }
        catch (InterruptedException e) {
            // An interrupt while waiting abandons the join and restores the caller's interrupt
            // status.
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Fails open tasks older than a configured number of days, as a cleanup event scheduled daily at
 * midnight. Construction passes the collaborators to AbstractCleanupEvent and creates the
 * scheduler. cleanup computes a cutoff at local midnight minus the retention days, asks the task
 * factory for open tasks created before it and fails each one as the system user. The event type,
 * lock id and scheduler reach the base class through the overrides.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.clock.Clock;
import com.torrotix.commons.util.clock.CurrentTimeMillisClock;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.web.cli.rest.deploy.TaskAPIHelper;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.authorization.AuthorizationException;

import java.time.LocalTime;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Fails all open tasks that were created before a configured number of days in the past
 */
public class TaskCleanupEvent extends AbstractCleanupEvent {
    
    private static final Logger log = Logger.getLogger(TaskCleanupEvent.class);
    
    public static final String EVENT_NAME = "TaskCleanup";
    public static final String EVENT_TYPE = "TaskCleanup";
    
    /**
     * Fixed id returned by getLockId, shared by every instance of this event.
     */
    private static final UUID TASK_CLEANUP_LOCK = UUIDUtil.fromString("b8a15f32-85e5-4975-8750-6670c4856ff7");
    /**
     * System property holding the retention in days, read as an integer with 30 as the default.
     */
    private static final String DAYS_TO_KEEP_TASKS_KEY = "com.torrotix.ds.subsys.task.domain.daystokeep";
    private final CleanupScheduler scheduler;
    
    private static class TaskCleanupScheduler extends AbstractCleanupScheduler {
        public TaskCleanupScheduler() {
            this(CurrentTimeMillisClock.INSTANCE, FactoryLookup.getCalendarFactory(),
                    DBOperatorLookup.getDBOperator());
        }

        public TaskCleanupScheduler(Clock clock, CalendarFactory calFact, DBOperator dbOperator) {
            // The name and type literals are the same string as EVENT_NAME and EVENT_TYPE.
            super(clock, calFact, dbOperator, "TaskCleanup", "TaskCleanup");
        }
        
        @Override
        protected LocalTime getEventTime() {
            return LocalTime.MIDNIGHT;
        }
    }
    
    /**
     * Schedule the next run of this task cleanup event.
     */
    public static void scheduleNextEvent() {
        new TaskCleanupScheduler().scheduleNextEvent();
    }
    
    public TaskCleanupEvent(CalendarFactory calendarFactory, TaskFactory taskFactory,
            TaskAPIHelper taskApiHelper, UserLookupWrapper userLookupWrapper,
            HALockManager lockManager, TxManager txman) {
        super(calendarFactory, taskFactory, taskApiHelper, userLookupWrapper, lockManager, txman);
        this.scheduler = new TaskCleanupScheduler();
    }
    
    @Override
    public void cleanup() {
        // Integer.getInteger also falls back to 30 when the property is not a valid integer.
        int daysToKeep = Integer.getInteger(DAYS_TO_KEEP_TASKS_KEY,  30);
        // Normalize the time to midnight
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        // Steps back whole days from today's midnight. For example, a run at 14:30 on the 31st
        // with 30 days gives a cutoff of 00:00 on the 1st of the same month.
        cal.add(Calendar.DATE, 0 - daysToKeep);
        
        long time = cal.getTimeInMillis();
            
        List<Task> tasksToFail = getTaskFactory().getOpenTasksCreatedBeforeDate(time);
        for (Task task : tasksToFail) {
            try {
                getTaskApiHelper().failTask(
                        task, getUserLookupWrapper().getSystemUser(), "Task closed by system due to inactivity.");
            } catch (AuthorizationException authException) {
                log.debug("System user was unable to fail task", authException);
            }
        }
    }

    @Override
    public String getEventType() {
        return EVENT_TYPE;
    }

    @Override
    public UUID getLockId() {
        return TASK_CLEANUP_LOCK;
    }
    
    @Override
    protected CleanupScheduler getScheduler() {
        return scheduler;
    }
}

/*
 * Starts task cleanup when an event of type TaskCleanupEvent.EVENT_TYPE arrives. It holds the
 * calendar and task factories given at construction. For each event it builds a new
 * TaskCleanupEvent from them plus a new TaskAPIHelper, the user lookup wrapper, and the HA lock
 * and transaction managers looked up at that moment, then runs it on the calling thread.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.web.cli.rest.deploy.TaskAPIHelper;

import java.util.Objects;

public class TaskCleanupEventListener implements EventListener {
    
    private final CalendarFactory calendarFactory;
    private final TaskFactory taskFactory;    
    
    public TaskCleanupEventListener(CalendarFactory calendarFactory, TaskFactory taskFactory) {
        // Null factories are rejected here rather than when an event arrives.
        this.calendarFactory = Objects.requireNonNull(calendarFactory);
        this.taskFactory = Objects.requireNonNull(taskFactory);
    }

    @Override
    public String[] getEventTypes() {
        return new String[] { TaskCleanupEvent.EVENT_TYPE };
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public void handleEvent(Event event) {
        TaskCleanupEvent taskCleanupEvent = new TaskCleanupEvent(
                calendarFactory, taskFactory, new TaskAPIHelper(), UserLookupWrapper.INSTANCE,
                UDHALockManagerLookup.get(), UDTxManagerLookup.get());
        taskCleanupEvent.run();
    }
}

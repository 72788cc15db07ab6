package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.Channel;
import io.netty.util.concurrent.ScheduledFuture;

import java.util.concurrent.TimeUnit;

/** Simple timeout tracker, to make sure some action is completed within a fixed amount of time. */
public class TimeoutTimer {
    private final Channel channel;
    private ScheduledFuture<?> timeoutTimerFuture;

    public TimeoutTimer(Channel channel) {
        // Fails fast with NullPointerException on a null channel.
        channel.getClass();
        this.channel = channel;
    }

    /** Start the timeout timer with the given delay, and the given task to run on expiration. */
    public void start(long timeoutMillis, Runnable task) {
        // Restarting replaces any pending timer, so only the latest task can fire.
        cancel();
        TimerTaskWrapper wrapper = new TimerTaskWrapper(task);
        timeoutTimerFuture = channel
            .eventLoop().schedule(wrapper, timeoutMillis, TimeUnit.MILLISECONDS);
        // The wrapper gets its own future so that it can tell at run time whether it is still the
        // current timer.
        wrapper.setTimerFuture(timeoutTimerFuture);
    }

    /** Cancel a pending timer. The original task will not run. */
    public void cancel() {
        if (timeoutTimerFuture != null) {
            // Passing false never interrupts a task already running.
            timeoutTimerFuture.cancel(false);
            timeoutTimerFuture = null;
        }
    }

    /**
     * Wraps a task for scheduling, so that the task can make sure it wasn't replaced or canceled
     * before executing the real task.
     */
    class TimerTaskWrapper implements Runnable {
        final Runnable task;
        ScheduledFuture<?> timerFuture;

        TimerTaskWrapper(Runnable task) {
            task.getClass();
            this.task = task;
        }

        @Override
        public void run() {
            // Identity check. A cancelled timer has set the field to null, and a restarted one has
            // replaced it, so a stale task is skipped.
            if (timeoutTimerFuture == this.timerFuture) {
                timeoutTimerFuture = null;
                task.run();
            }
        }

        void setTimerFuture(ScheduledFuture<?> timerFuture) {
            this.timerFuture = timerFuture;
        }
    }
}

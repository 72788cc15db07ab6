package com.torrotix.commons.httpcomponentsutil;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Closes the expired and idle connections of one connection manager. The manager is held weakly,
 * so a cleaner does not keep an abandoned client alive; once the manager is gone or shut down, the
 * cleaner reports itself finished.
 *
 * @param <M> the type of connection manager
 */
abstract
class ConnectionManagerCleaner<M>
{
	private final WeakReference<M> manager;
	private final long idleTimeout;
	private final TimeUnit unit;
	private volatile boolean finished;
	
	
	ConnectionManagerCleaner(M manager, long idleTimeout, TimeUnit unit) {
		if (manager == null) {
			throw new NullPointerException("manager");
		}
		if (unit == null) {
			throw new NullPointerException("unit");
		}
		this.manager = new WeakReference<M>(manager);
		this.idleTimeout = idleTimeout;
		this.unit = unit;
	}
	
	
	/**
	 * @return how often {@link #clean()} should run, in milliseconds: half the idle timeout, at
	 * least one second
	 */
	long getIntervalMillis() {
		return Math.max(1000L, unit.toMillis(idleTimeout) / 2);
	}
	
	
	/**
	 * Closes expired and idle connections once.
	 *
	 * @return false when the manager is gone or shut down, so there is nothing more to clean
	 */
	boolean clean() {
		if (finished) {
			return false;
		}
		M m = manager.get();
		if (m == null) {
			finished = true;
			return false;
		}
		try {
			closeConnections(m, idleTimeout, unit);
			return true;
		}
		catch (IllegalStateException e) {
			// thrown by a manager that has been shut down
			finished = true;
			return false;
		}
	}
	
	
	/**
	 * Stops further cleaning.
	 */
	void finish() {
		finished = true;
	}
	
	
	boolean isFinished() {
		return finished || manager.get() == null;
	}
	
	
	protected abstract void closeConnections(M manager, long idleTimeout, TimeUnit unit);
}

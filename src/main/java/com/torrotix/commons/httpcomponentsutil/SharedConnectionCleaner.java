/*
 * Keeps a static list of cleaners and one lazily started executor thread that visits them every
 * INTERVAL_MILLIS. A cleaner runs only on a visit at or after its own nextRun, so its period is
 * rounded up to whole visits. A 1000 ms interval still runs about every 5 s, and a 12000 ms
 * interval about every 15 s.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * One daemon thread that cleans the connection managers of all clients that share it, so that
 * building many clients does not start many threads. Managers that are gone or shut down are
 * dropped.
 */
final
class SharedConnectionCleaner
{
	private static final Logger log = Logger.getLogger(SharedConnectionCleaner.class);
	
	/**
	 * How often the tracked managers are visited.
	 */
	static final long INTERVAL_MILLIS = 5000L;
	
	/**
	 * Copy-on-write lets track add entries while cleanAll iterates over a snapshot. Removal
	 * therefore goes through the list, not the iterator.
	 */
	private static final CopyOnWriteArrayList<Entry> tracked = new CopyOnWriteArrayList<Entry>();
	
	private static ScheduledExecutorService executor;
	
	
	private static final
	class Entry
	{
		final ConnectionManagerCleaner<?> cleaner;
		long nextRun;
		
		Entry(ConnectionManagerCleaner<?> cleaner) {
			this.cleaner = cleaner;
			this.nextRun = System.currentTimeMillis() + cleaner.getIntervalMillis();
		}
	}
	
	
	private SharedConnectionCleaner() {
	}
	
	
	static
	void track(ConnectionManagerCleaner<?> cleaner) {
		if (cleaner == null) {
			throw new NullPointerException("cleaner");
		}
		tracked.add(new Entry(cleaner));
		ensureStarted();
	}
	
	
	static
	int trackedCount() {
		return tracked.size();
	}
	
	
	/**
	 * Synchronized so that concurrent track calls start only one executor.
	 */
	private static synchronized
	void ensureStarted() {
		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor((runnable) -> {
				Thread thread = new Thread(runnable, "shared-http-connection-cleaner");
				thread.setDaemon(true);
				return thread;
			});
			// With a fixed delay, each visit starts 5 s after the previous one has ended.
			executor.scheduleWithFixedDelay(SharedConnectionCleaner::cleanAll,
				INTERVAL_MILLIS, INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
		}
	}
	
	
	static
	void cleanAll() {
		long now = System.currentTimeMillis();
		Iterator<Entry> itr = tracked.iterator();
		while (itr.hasNext()) {
			Entry entry = itr.next();
			try {
				if (entry.cleaner.isFinished()) {
					tracked.remove(entry);
				}
				else if (now >= entry.nextRun) {
					if (!entry.cleaner.clean()) {
						tracked.remove(entry);
					}
					// Counted from the visit's start time, not from when clean returned.
					entry.nextRun = now + entry.cleaner.getIntervalMillis();
				}
			}
			catch (RuntimeException e) {
				// When a call throws, the entry stays in the list with its nextRun unchanged, so
				// it is tried again on the next visit.
				log.warn("Error cleaning HTTP connections: " + e, e);
			}
		}
	}
}

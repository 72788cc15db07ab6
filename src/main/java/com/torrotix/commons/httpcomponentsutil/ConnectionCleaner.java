/*
 * Runs one ConnectionManagerCleaner on its own daemon thread. It calls clean, sleeps for the
 * cleaner's interval, and repeats until clean returns false.
 */
package com.torrotix.commons.httpcomponentsutil;

import org.apache.log4j.Logger;

/**
 * A daemon thread that cleans one connection manager until it is gone or shut down.
 */
class ConnectionCleaner
extends Thread
{
	private static final Logger log = Logger.getLogger(ConnectionCleaner.class);
	
	private final ConnectionManagerCleaner<?> cleaner;
	
	
	ConnectionCleaner(ConnectionManagerCleaner<?> cleaner) {
		super("http-connection-cleaner");
		if (cleaner == null) {
			throw new NullPointerException("cleaner");
		}
		this.cleaner = cleaner;
		// A daemon thread does not keep the JVM running after the other threads have ended.
		setDaemon(true);
	}
	
	
	@Override
	public
	void run() {
		try {
			while (cleaner.clean()) {
				Thread.sleep(cleaner.getIntervalMillis());
			}
		}
		catch (InterruptedException e) {
			// Marks the cleaner finished, so any later clean call returns false, then restores the
			// interrupt flag for the caller.
			cleaner.finish();
			Thread.currentThread().interrupt();
		}
		catch (RuntimeException e) {
			// The loop ends here, but the cleaner is not marked finished.
			log.warn("Connection cleaner stopped: " + e, e);
		}
		if (log.isDebugEnabled()) {
			log.debug("Connection cleaner finished");
		}
	}
}

package com.torrotix.commons.httpcomponentsutil;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.HttpClientConnectionManager;

/**
 * Cleans a {@link HttpClientConnectionManager}: expired connections and those idle longer than the
 * idle timeout are closed.
 */
class HttpClientConnectionManagerCleaner
extends ConnectionManagerCleaner<HttpClientConnectionManager>
{
	HttpClientConnectionManagerCleaner(HttpClientConnectionManager manager, long idleTimeout, TimeUnit unit) {
		super(manager, idleTimeout, unit);
	}
	
	
	@Override
	protected void closeConnections(HttpClientConnectionManager manager, long idleTimeout, TimeUnit unit) {
		manager.closeExpiredConnections();
		manager.closeIdleConnections(idleTimeout, unit);
	}
}

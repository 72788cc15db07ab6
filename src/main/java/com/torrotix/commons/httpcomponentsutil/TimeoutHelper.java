package com.torrotix.commons.httpcomponentsutil;

/**
 * Picks the socket, connect and connection-request timeout of built clients.
 */
class TimeoutHelper
{
	/**
	 * System property with the timeout in milliseconds used when none is configured.
	 */
	static final String DEFAULT_TIMEOUT_PROPERTY = "com.torrotix.commons.httpcomponentsutil.defaultTimeoutMillis";
	
	/**
	 * Five minutes, used when the property is not set.
	 */
	static final int DEFAULT_TIMEOUT_MILLIS = 5 * 60 * 1000;
	
	
	/**
	 * @param timeoutMillis the configured timeout; negative means not configured, 0 means none
	 * @return the timeout to use, in milliseconds; 0 means no timeout
	 */
	int getTimeout(int timeoutMillis) {
		if (timeoutMillis >= 0) {
			return timeoutMillis;
		}
		Integer configured = Integer.getInteger(DEFAULT_TIMEOUT_PROPERTY);
		if (configured != null && configured.intValue() >= 0) {
			return configured.intValue();
		}
		return DEFAULT_TIMEOUT_MILLIS;
	}
}

package com.torrotix.commons.httpcomponentsutil;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * A built client together with its connection manager and credentials provider, for callers that
 * need to reach them after building.
 */
public
class HttpClientPackage
implements Closeable
{
	private final CloseableHttpClient client;
	private final HttpClientConnectionManager connectionManager;
	private final CredentialsProvider credentialsProvider;
	
	
	public
	HttpClientPackage(
	CloseableHttpClient client,
	HttpClientConnectionManager connectionManager,
	CredentialsProvider credentialsProvider
	) {
		if (client == null) {
			throw new NullPointerException("client");
		}
		this.client = client;
		this.connectionManager = connectionManager;
		this.credentialsProvider = credentialsProvider;
	}
	
	
	public
	CloseableHttpClient getClient() {
		return client;
	}
	
	
	public
	HttpClientConnectionManager getConnectionManager() {
		return connectionManager;
	}
	
	
	public
	CredentialsProvider getCredentialsProvider() {
		return credentialsProvider;
	}
	
	
	/**
	 * Closes the client, which shuts its connection manager down.
	 */
	@Override
	public
	void close()
	throws IOException {
		client.close();
	}
}

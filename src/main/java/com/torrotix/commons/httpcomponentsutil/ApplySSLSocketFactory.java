/*
 * Request interceptor that puts a fixed socket factory registry into each request's context under
 * the "http.socket-factory-registry" attribute. A static helper builds that registry, mapping http
 * to plain sockets and https to the given TLS factory.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

class ApplySSLSocketFactory
implements HttpRequestInterceptor
{
	private final Registry<ConnectionSocketFactory> registry;
	
	
	static
	Registry<ConnectionSocketFactory> buildSocketFactoryRegistry(SSLConnectionSocketFactory sslSocketFactory) {
		return RegistryBuilder.<ConnectionSocketFactory>create()
			.register("http", PlainConnectionSocketFactory.getSocketFactory())
			.register("https", sslSocketFactory)
			.build();
	}
	
	
	public
	ApplySSLSocketFactory(Registry<ConnectionSocketFactory> registry) {
		this.registry = registry;
		// Called only to throw NullPointerException for a null registry; that aborts construction
		// even though the field was already assigned.
		registry.getClass();
	}
	
	
	@Override
	public
	void process(HttpRequest request, HttpContext oldContext)
	throws HttpException, IOException {
		HttpClientContext context = HttpClientContext.adapt(oldContext);
		// An existing registry in the context is left alone, so one set earlier wins.
		if (context.getAttribute("http.socket-factory-registry") == null) {
			context.setAttribute("http.socket-factory-registry", registry);
		}
	}
}

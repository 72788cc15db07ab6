/*
 * Collects client settings through setters and turns them into an Apache HttpClient on each
 * buildClient or buildClientPackage call. A build first makes a TLS socket factory. It then uses
 * either the supplied connection manager or a new pool sized from the connection limits.
 * Credentials, timeouts, cookie, redirect, retry and preemptive-auth options then go onto an
 * HttpClientBuilder. The inner package arranges idle-connection cleanup for that manager and
 * returns the client with its manager and credentials provider. Each build creates a new SSL
 * context and, without a supplied manager, a new pool.
 */
package com.torrotix.commons.httpcomponentsutil;

import com.torrotix.commons.util.ssl.OpenX509TrustManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Does nothing more than construct an HttpClient. It does not provide any
 * accessor methods to underlying objects, nor does it provide utility
 * methods to execute requests.
 */
public
class HttpClientBuilder2 {
	private boolean disableCookies;

	/**
	 * In milliseconds; cleanup is registered only when the value is positive.
	 */
	private long idleConnectionTimeout;
	
	private boolean preemptiveAuthentication;
	
	private HostnameVerifier hostnameVerifier;
	
	private String proxyHost;
	
	private int proxyPort;
	
	private String proxyUsername;
	
	private String proxyPassword;
	
	private String username;
	
	private String password;
	
	private boolean trustAllCerts;
	
	private KeyManager[] keyManagers;
	
	private TrustManager[] trustManagers;
	
	private int timeoutMillis;

	private int maxConnsPerRoute;

	private int maxConns;
	
	private HttpClientConnectionManager connectionManager;
	
	private RedirectStrategy redirectStrategy;
	
	private boolean redirectHandlingDisabled;
	
	private boolean automaticRetriesDisabled;
	
	private boolean useSharedIdleConnectionCleaner = true;
	
	
	public
	HttpClientBuilder2() {
		// -1 marks an int setting as unset. The connection limits later default to 50 per route
		// and 100 in total, and proxyPort is handed to HttpHost as it stands.
		idleConnectionTimeout = 30000L;
		maxConnsPerRoute = -1;
		maxConns = -1;
		proxyPort = -1;
		timeoutMillis = -1;
	}
	
	
	public
	void setUsername(String username) {
		this.username = username;
	}
	
	
	public
	void setPassword(String password) {
		this.password = password;
	}
	
	
	public
	void setTimeoutMillis(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}
	
	
	public
	void setTrustAllCerts(boolean trustAllCerts) {
		this.trustAllCerts = trustAllCerts;
	}
	
	
	public
	void setTrustManagers(TrustManager[] trustManagers) {
		if (trustManagers != null) {
			// The array is cloned, so later writes to the caller's array do not affect this
			// builder, though the managers in it are shared. Key managers are handled the same
			// way.
			trustManagers = trustManagers.clone();
		}
		this.trustManagers = trustManagers;
	}
	
	
	public
	void setKeyManagers(KeyManager... keyManagers) {
		if (keyManagers != null) {
			keyManagers = keyManagers.clone();
		}
		this.keyManagers = keyManagers;
	}
	
	
	public
	void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}
	
	
	public
	void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
	
	
	public
	void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}
	
	
	public
	void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
	
	
	/**
	 * Overrides max connection settings configured.
	 */
	public
	void setConnectionManager(HttpClientConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
		// A supplied manager and the limits exclude each other. Setting a manager resets both
		// limits to unset, and either limit setter drops the manager, so the last such call wins.
		if (connectionManager != null) {
			maxConnsPerRoute = -1;
			maxConns = -1;
		}
	}
	
	
	/**
	 * <ul><li>overridden by {@link #setConnectionManager(HttpClientConnectionManager)}</li>
	 * </ul>
	 */
	public
	void setMaxConnsPerRoute(int maxConnsPerRoute) {
		this.connectionManager = null;
		this.maxConnsPerRoute = maxConnsPerRoute;
	}
	
	
	/**
	 * <ul><li>overridden by {@link #setConnectionManager(HttpClientConnectionManager)}</li>
	 * </ul>
	 */
	public
	void setMaxConns(int maxConns) {
		this.connectionManager = null;
		this.maxConns = maxConns;
	}
	
	
	public
	void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
		this.preemptiveAuthentication = preemptiveAuthentication;
	}
	
	
	/**
	 * @param idleConnectionTimeout non-positive values disable idle
	 * connection cleanup
	 */
	public
	void setIdleConnectionTimeout(long idleConnectionTimeout) {
		this.idleConnectionTimeout = idleConnectionTimeout;
	}
	
	
	/**
	 * @param useSharedIdleConnectionCleaner  default is true
	 */
	public
	void setUseSharedIdleConnectionCleaner(boolean useSharedIdleConnectionCleaner) {
		this.useSharedIdleConnectionCleaner = useSharedIdleConnectionCleaner;
	}
	
	
	public
	void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
		this.hostnameVerifier = hostnameVerifier;
	}
	
	
	public
	void setDisableCookies(boolean disableCookies) {
		this.disableCookies = disableCookies;
	}
	
	
	public
	void setRedirectStrategy(RedirectStrategy redirectStrategy) {
		this.redirectStrategy = redirectStrategy;
	}
	
	
	public void setRedirectHandlingDisabled(boolean redirectHandlingDisabled) {
		this.redirectHandlingDisabled = redirectHandlingDisabled;
	}
	
	
	public void setAutomaticRetriesDisabled(boolean automaticRetriesDisabled) {
		this.automaticRetriesDisabled = automaticRetriesDisabled;
	}
	
	
	public
	CloseableHttpClient buildClient() {
		// Returns only the client and drops the manager and credentials provider that the package
		// also holds.
		return buildClientPackage().getClient();
	}
	
	
	public
	HttpClientPackage buildClientPackage() {
		return buildClientBuilderPackage().build();
	}
	
	
	private
	HttpClientBuilderPackage buildClientBuilderPackage() {
		// This one value drives the socket timeout option and all three request timeouts below.
		int timeout = new TimeoutHelper().getTimeout(timeoutMillis);
		
		HttpClientBuilder clientBuilder = HttpClientBuilder.create();
		
		// set up the socket connection factory
		Registry<ConnectionSocketFactory> socketFactoryRegistry =
			ApplySSLSocketFactory.buildSocketFactoryRegistry(buildSocketFactory());
		
		HttpClientConnectionManager connManager = connectionManager;
		if (connManager == null) {
			SocketConfig.Builder socketConfigBuilder = SocketConfig.custom()
				.setSoReuseAddress(true)
				.setSoKeepAlive(true)
				.setTcpNoDelay(true);
			// The socket read timeout is set only for a positive value.
			if (timeout > 0) {
				socketConfigBuilder.setSoTimeout(timeout);
			}
			SocketConfig socketConfig = socketConfigBuilder.build();
			
			int maxConnsPerRoute = this.maxConnsPerRoute;
			int maxConns = this.maxConns;
			// Example: 80 per route with total unset gives a total of 100. With per route unset
			// and total 20, per route becomes 50 and the check below lifts the total to 50, so one
			// route can use its whole share.
			if (maxConnsPerRoute < 0) {
				maxConnsPerRoute = 50;
			}
			if (maxConns < 0) {
				maxConns = 100;
			}
			if (maxConns < maxConnsPerRoute) {
				maxConns = maxConnsPerRoute;
			}
			
			// timeToLive = -1 means infinite
			PoolingHttpClientConnectionManager poolingConnManager =
				new PoolingHttpClientConnectionManager(
					socketFactoryRegistry, null, null, null, -1, TimeUnit.MILLISECONDS
				);
			poolingConnManager.setDefaultSocketConfig(socketConfig);
			// A zero limit skips the setter and leaves the pool's own default.
			if (maxConns > 0) {
				poolingConnManager.setMaxTotal(maxConns);
			}
			if (maxConnsPerRoute > 0) {
				poolingConnManager.setDefaultMaxPerRoute(maxConnsPerRoute);
			}
			
			// Kept so the package built below can clean this pool's idle connections.
			connManager = poolingConnManager;
			clientBuilder.setConnectionManager(poolingConnManager);
		}
		else {
			// a supplied connection manager gets the socket factories through the request context
			clientBuilder.addInterceptorFirst(new ApplySSLSocketFactory(socketFactoryRegistry));
			clientBuilder.setConnectionManager(connManager);
		}
		
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		// Proxy credentials are scoped to the proxy's host and port. They share one provider with
		// the client credentials below.
		if (proxyHost != null && proxyHost.length() > 0) {
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			clientBuilder.setProxy(proxy);
			
			if (StringUtils.isNotEmpty(proxyUsername)) {
				ProxyAuthenticationStrategy strat = new ProxyAuthenticationStrategy();
				clientBuilder.setProxyAuthenticationStrategy(strat);
				
				Credentials proxyCredentials = new UsernamePasswordCredentials(
					proxyUsername, proxyPassword
				);
				
				credsProvider.setCredentials(
					new AuthScope(proxyHost, proxyPort), proxyCredentials
				);
			}
		}
		
		// Set any client authentication using http main user name and password
		if (username != null && password != null) {
			Credentials clientCredentials = new UsernamePasswordCredentials(username, password);
			
			credsProvider.setCredentials(AuthScope.ANY, clientCredentials);
		}
		
		clientBuilder.setDefaultCredentialsProvider(credsProvider);
		
		if (disableCookies) {
			clientBuilder.disableCookieManagement();
		}
		
		// these timeout values dictate how long we want to wait
		RequestConfig defaultRequestConfig = RequestConfig.custom()
			.setSocketTimeout(timeout)
			.setConnectTimeout(timeout)
			.setConnectionRequestTimeout(timeout)
			.build();
		
		// include this configuration in the HTTP client builder
		clientBuilder.setDefaultRequestConfig(defaultRequestConfig);
		
		if (redirectHandlingDisabled) {
			clientBuilder.disableRedirectHandling();
		}
		
		clientBuilder.setRedirectStrategy(redirectStrategy);
		
		if (automaticRetriesDisabled) {
			clientBuilder.disableAutomaticRetries();
		}

		if (preemptiveAuthentication) {
			clientBuilder.addInterceptorFirst(new PreemptiveAuthInterceptor());
		}
		
		// connManager is non-null in both branches, which the package constructor requires.
		return new HttpClientBuilderPackage(clientBuilder, connManager, credsProvider);
	}
	
	
	private
	SSLConnectionSocketFactory buildSocketFactory()
	{
		SSLContext sslContext;
		try {
			sslContext = SSLContext.getInstance("TLS");
			// If either array is null, SSLContext.init uses the platform default for it.
			KeyManager[] km = keyManagers;
			TrustManager[] tm = trustManagers;
			// When enabled, this replaces any configured trust managers.
			if (trustAllCerts){
				tm = new TrustManager[] { new OpenX509TrustManager() };
			}
			sslContext.init(km, tm, null);
		}
		catch ( KeyManagementException | NoSuchAlgorithmException e ) {
			throw new RuntimeException(e);
		}
		// create an SSL socket factory from the configured context
		SSLSocketFactory factory = sslContext.getSocketFactory();
		FlexibleSSLSocketFactory flexibleSSLSocketFactory = new FlexibleSSLSocketFactory(factory);
		
		HostnameVerifier hostNameVerifier = hostnameVerifier;
		// An explicitly set verifier is kept even with trustAllCerts. Otherwise trustAllCerts
		// makes NoopHostnameVerifier accept any host name.
		if ( hostNameVerifier == null && trustAllCerts ) {
			hostNameVerifier = NoopHostnameVerifier.INSTANCE;
		}
		
		SSLConnectionSocketFactory result = new SSLConnectionSocketFactory(
			flexibleSSLSocketFactory, hostNameVerifier
		);
		return result;
	}
	
	
	/**
	 * It is an inner class, not a static one, so build() reads the outer builder's idle timeout
	 * and cleaner choice at the moment it runs.
	 */
	class HttpClientBuilderPackage {
		private final HttpClientConnectionManager connectionManager;
		private final CredentialsProvider credentialsProvider;
		private final HttpClientBuilder builder;
		
		
		HttpClientBuilderPackage(
		HttpClientBuilder builder,
		HttpClientConnectionManager connectionManager,
		CredentialsProvider credentialsProvider) {
			this.builder = builder;
			// Each getClass() call here only forces a NullPointerException for a null argument.
			this.builder.getClass();
			this.connectionManager = connectionManager;
			this.connectionManager.getClass();
			this.credentialsProvider = credentialsProvider;
			this.credentialsProvider.getClass();
		}
		
		
		HttpClientPackage build() {
			if ( idleConnectionTimeout > 0 ) {
				ConnectionManagerCleaner<?> adapter = new HttpClientConnectionManagerCleaner(
					connectionManager,
					idleConnectionTimeout, TimeUnit.MILLISECONDS
				);
				// Shared mode hands the cleaner to SharedConnectionCleaner.track. Otherwise a
				// dedicated ConnectionCleaner is started for this client alone.
				if (useSharedIdleConnectionCleaner) {
					SharedConnectionCleaner.track(adapter);
				}
				else {
					new ConnectionCleaner(adapter).start();
				}
			}
			
			return new HttpClientPackage(builder.build(), connectionManager, credentialsProvider);
		}
		
	}
}

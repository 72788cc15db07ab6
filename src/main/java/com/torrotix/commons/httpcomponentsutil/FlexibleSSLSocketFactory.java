/*
 * Each createSocket overload gets its socket from the wrapped factory and passes it through
 * configure. configure narrows the socket's protocols and cipher suites to the client settings of
 * SSLConfigDetector that the socket also supports. The two cipher-suite queries go straight to the
 * delegate, so they report its lists, not the narrowed ones.
 */
package com.torrotix.commons.httpcomponentsutil;

import com.torrotix.commons.util.ssl.SSLConfigDetector;
import com.torrotix.commons.util.ssl.SSLConfigDetector.SSLMode;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * Wraps a socket factory so that every client socket it creates uses the protocols and cipher
 * suites configured for this installation ({@link SSLConfigDetector}), as far as the socket
 * supports them. If none of the configured ones is supported, the socket keeps its defaults.
 */
public
class FlexibleSSLSocketFactory
extends SSLSocketFactory
{
	private static final Logger log = Logger.getLogger(FlexibleSSLSocketFactory.class);
	
	private final SSLSocketFactory delegate;
	
	
	public
	FlexibleSSLSocketFactory(SSLSocketFactory delegate) {
		if (delegate == null) {
			throw new NullPointerException("delegate");
		}
		this.delegate = delegate;
	}
	
	
	@Override
	public
	String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}
	
	
	@Override
	public
	String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}
	
	
	@Override
	public
	Socket createSocket()
	throws IOException {
		// An unconnected socket is configured before it connects, so its first handshake already
		// uses the narrowed lists.
		return configure(delegate.createSocket());
	}
	
	
	@Override
	public
	Socket createSocket(Socket s, String host, int port, boolean autoClose)
	throws IOException {
		// Layers TLS over the already connected socket s; the returned SSL socket is what gets
		// configured.
		return configure(delegate.createSocket(s, host, port, autoClose));
	}
	
	
	@Override
	public
	Socket createSocket(Socket s, InputStream consumed, boolean autoClose)
	throws IOException {
		return configure(delegate.createSocket(s, consumed, autoClose));
	}
	
	
	@Override
	public
	Socket createSocket(String host, int port)
	throws IOException {
		return configure(delegate.createSocket(host, port));
	}
	
	
	@Override
	public
	Socket createSocket(String host, int port, InetAddress localHost, int localPort)
	throws IOException {
		return configure(delegate.createSocket(host, port, localHost, localPort));
	}
	
	
	@Override
	public
	Socket createSocket(InetAddress host, int port)
	throws IOException {
		return configure(delegate.createSocket(host, port));
	}
	
	
	@Override
	public
	Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
	throws IOException {
		return configure(delegate.createSocket(address, port, localAddress, localPort));
	}
	
	
	private
	Socket configure(Socket socket) {
		// Any socket that is not an SSLSocket is returned unchanged.
		if (socket instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) socket;
			// The configured order is kept. For example, configured [TLSv1.3, TLSv1.2, TLSv1] with
			// supported [TLSv1.2, TLSv1.3] gives [TLSv1.3, TLSv1.2].
			String[] protocols = supported(SSLConfigDetector.getEnabledProtocols(SSLMode.CLIENT), ssl.getSupportedProtocols());
			// An empty intersection is not applied, so the socket keeps its defaults instead of
			// being left with nothing enabled.
			if (protocols.length > 0) {
				ssl.setEnabledProtocols(protocols);
			}
			// Cipher suites are narrowed the same way, independently of the protocols.
			String[] suites = supported(SSLConfigDetector.getEnabledCipherSuites(SSLMode.CLIENT), ssl.getSupportedCipherSuites());
			if (suites.length > 0) {
				ssl.setEnabledCipherSuites(suites);
			}
			if (log.isTraceEnabled()) {
				log.trace("Configured client socket: protocols=" + Arrays.toString(ssl.getEnabledProtocols())
					+ " cipherSuites=" + Arrays.toString(ssl.getEnabledCipherSuites()));
			}
		}
		return socket;
	}
	
	
	/**
	 * @return the configured names that are supported, in configured order
	 */
	private static
	String[] supported(List<String> configured, String[] supported) {
		// A hash set makes each lookup constant time. Names that appear twice in configured are
		// added twice.
		Set<String> available = new HashSet<String>(Arrays.asList(supported));
		List<String> result = new ArrayList<String>();
		for (String name : configured) {
			if (available.contains(name)) {
				result.add(name);
			}
		}
		return result.toArray(new String[0]);
	}
}

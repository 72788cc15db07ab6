/*
 * Wraps another SSLServerSocketFactory, passes every server socket it creates through a list of
 * SSLSocketConfig objects, then returns it; cipher-suite queries go straight to the wrapped
 * factory. Configurators run in the order they were added, and each sees the settings left by the
 * ones before it, so later entries win where they touch the same option.
 */
package com.torrotix.commons.util.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * A factory that wraps a socket factory to capture all created sockets and apply {@link SSLSocketConfig}s.
 */
class ConfigurableSSLServerSocketFactory extends SSLServerSocketFactory {

    final SSLServerSocketFactory socketFactory;
    /**
     * Guarded by this object's lock through the synchronized add and configure methods; duplicates
     * are kept and each runs once per socket.
     */
    List<SSLSocketConfig> configurators = new ArrayList<SSLSocketConfig>();

    public ConfigurableSSLServerSocketFactory(SSLServerSocketFactory socketFactory) {
        super();
        this.socketFactory = socketFactory;
    }

    public synchronized void addSocketConfigurator(SSLSocketConfig config) {
        configurators.add(config);
    }

    /**
     * Runs on each new socket before it is returned, so a configurator added later does not affect
     * sockets already made.
     */
    protected synchronized void configure(SSLServerSocket socket) {
        for (SSLSocketConfig config : configurators) {
            config.configure(socket);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see SSLServerSocketFactory#getDefaultCipherSuites()
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return socketFactory.getDefaultCipherSuites();
    }

    /**
     * {@inheritDoc}
     *
     * @see SSLServerSocketFactory#getSupportedCipherSuites()
     */
    @Override
    public String[] getSupportedCipherSuites() {
        return socketFactory.getSupportedCipherSuites();
    }

    /**
     * {@inheritDoc}
     *
     * @see SSLServerSocketFactory#createServerSocket(int)
     */
    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // The cast expects the wrapped factory to return an SSLServerSocket; any other type raises
        // ClassCastException before configuration.
        SSLServerSocket socket = (SSLServerSocket) socketFactory.createServerSocket(port);
        configure(socket);
        return socket;
    }

    /**
     * {@inheritDoc}
     *
     * @see SSLServerSocketFactory#createServerSocket(int, int)
     */
    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        SSLServerSocket socket = (SSLServerSocket) socketFactory.createServerSocket(port, backlog);
        configure(socket);
        return socket;
    }

    /**
     * {@inheritDoc}
     *
     * @see SSLServerSocketFactory#createServerSocket(int, int, InetAddress)
     */
    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
        SSLServerSocket socket = (SSLServerSocket) socketFactory.createServerSocket(port, backlog, ifAddress);
        configure(socket);
        return socket;
    }
}

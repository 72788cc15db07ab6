/*
 * Pairs a proxy URI with a socket address. Equality and hashing use only the socket address, so
 * two instances with different URIs but equal addresses are equal. Addresses built from a URI or
 * from a host and port are left unresolved. getResolvedInetSocketAddress performs a lookup on each
 * call and does not store the result.
 */
package com.torrotix.air.devilfish.agentcomm;

import static java.util.Objects.requireNonNull;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.UnknownHostException;

public class ProxyAddress {
    private final URI uri;
    private final InetSocketAddress address;

    public ProxyAddress(URI uri, InetSocketAddress address) {
        this.uri = requireNonNull(uri);
        this.address = requireNonNull(address);
    }

    public ProxyAddress(URI uri) {
        // A URI without an explicit port gives -1, which createUnresolved rejects with
        // IllegalArgumentException. A URI with no host fails the same way.
        this(uri, InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort()));
    }

    public ProxyAddress(String host, int port) {
        this(URI.create("http://" + host + ":" + port));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProxyAddress) {
            ProxyAddress rhs = (ProxyAddress) obj;
            // InetSocketAddress compares host names when unresolved and addresses when resolved,
            // so an unresolved and a resolved address for the same host are not equal.
            return getInetSocketAddress().equals(rhs.getInetSocketAddress());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getInetSocketAddress().hashCode();
    }

    public URI getUri() {
        return uri;
    }

    public String getHost() {
        return getInetSocketAddress().getHostName();
    }

    public int getPort() {
        return getInetSocketAddress().getPort();
    }

    public InetSocketAddress getInetSocketAddress() {
        return address;
    }

    @Override
    public String toString() {
        InetSocketAddress addr = getInetSocketAddress();

        String ip = "";
        if (!addr.isUnresolved()) {
            InetAddress inetAddress = addr.getAddress();
            String hostAddress = inetAddress.getHostAddress();

            if (inetAddress instanceof Inet6Address) {
                hostAddress = "[" + hostAddress + "]";
            }
            ip = "/" + hostAddress;
        }

        return getHost() + ip + ":" + getPort();
    }

    public InetSocketAddress getResolvedInetSocketAddress() throws UnknownHostException {
        InetSocketAddress addr = getInetSocketAddress();
        // A host that cannot be found raises UnknownHostException. An already resolved address is
        // returned as is.
        if (addr.isUnresolved()) {
            return new InetSocketAddress(InetAddress.getByName(getHost()), getPort());
        }
        return addr;
    }
}

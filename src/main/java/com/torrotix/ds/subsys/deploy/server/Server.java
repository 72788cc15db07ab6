/*
 * Persists a remote server with its ServerId, a checked websocket URI, lifecycle timestamps, and
 * two pinned public-key certificates, one for the server side and one for the client side, each
 * with two modification dates. setUri checks the URI on the way in and throws
 * IllegalArgumentException, while getUri checks it again on the way out and throws
 * RuntimeException. Both require scheme wss, a host, an explicit port and no path beyond "/". The
 * inner pin classes adapt the package-private certificate fields to PublicKeyPin, and the
 * fingerprint methods pass those pins through the certificate helpers.
 */
package com.torrotix.ds.subsys.deploy.server;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPin;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelper;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.jms.secure.registration.X509CertificateHelper;
import com.torrotix.ds.subsys.deploy.config.HasLastModified;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@Entity
@Table(name="ds_server")
public class Server extends AbstractEntity<UUID> implements HasLastModified {

    ////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////

    private static final long            serialVersionUID                         = 1L;

    /**
     * The constructor generates this value, so callers never choose it.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID                         id;

    @NotNull
    @Column(name = "created_date")
    private long                         createdDate;

    @NotNull
    @Column(name = "modified_date")
    private long                         modifiedDate;

    @NotNull
    @Column(name = "ghosted_date")
    private long                         ghostedDate;

    /**
     * No method here assigns this, so a new instance holds 0 and the getter returns whatever
     * Hibernate loaded.
     */
    @NotNull
    @Column(name = "last_connection_date")
    private long                         lastConnectionDate;

    @NotNull
    @Column(name = "server_id")
    private ServerId                     serverId;

    /**
     * Holds the output of URI.toASCIIString from setUri, and getUri parses it back.
     */
    @NotNull
    @Column(name = "server_uri")
    private String                       serverUri;

    @Lob
    @Column(name = "server_cert")
    private String                       serverPinnedPublicKeyCertificate;

    @NotNull
    @Column(name = "server_cert_modified_date")
    private long                         serverPinnedPublicKeyCertificateModifiedDate;

    @NotNull
    @Column(name = "server_pubkey_modified_date")
    private long                         serverPinnedPublicKeyModifiedDate;

    /**
     * This is the client-side counterpart, read and written only through ClientPublicKeyPin or the
     * package-private accessors.
     */
    @Lob
    @Column(name = "client_cert")
    private String                       clientPinnedPublicKeyCertificate;

    @NotNull
    @Column(name = "client_cert_modified_date")
    private long                         clientPinnedPublicKeyCertificateModifiedDate;

    @NotNull
    @Column(name = "client_pubkey_modified_date")
    private long                         clientPinnedPublicKeyModifiedDate;

    ////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////
    
    /**
     * Instantiation by hibernate only
     */
    protected Server() {
    }

    /**
     * @param serverId
     * @param uri
     */
    public Server(ServerId serverId, URI uri) {
        // modifiedDate, ghostedDate and every pin date stay at 0 here.
        this.id = IDGenerator.createID();
        this.createdDate = System.currentTimeMillis();

        setServerId(serverId);
        // An invalid URI makes setUri throw before anything is stored, so no Server is built with
        // a bad address.
        this.setUri(uri);
    }

    ////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////
    
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * @return epoch of last update in java format.
     */
    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    @Override
    public long getLastModified() {
        // HasLastModified callers and direct callers share the same modifiedDate column.
        return getModifiedDate();
    }

    @Override
    public void setLastModified(long lastModified) {
        setModifiedDate(lastModified);
    }

    /**
     * @return the epoch for when this entity was created.
     */
    public long getCreatedDate() {
        return createdDate;
    }
    
    void setCreatedDate(long createdTime) {
        createdDate = createdTime;
    }

    /**
     * 
     * @return if greater than zero, this indicates the date this node was ghosted.
     */
    public long getGhostedDate() {
        return ghostedDate;
    }
    
    public long getLastConnectionDate() {
        return lastConnectionDate;
    }
    
    public void setGhostedDate(long value) {
        ghostedDate = value;
    }
    
    public ServerId getServerId() {
        return serverId;
    }
    
    public void setServerId(ServerId serverId) {
        this.serverId = serverId;
    }

    /**
     * The stored string is parsed and checked again on every call, because Hibernate fills
     * serverUri directly without passing through setUri.
     */
    public URI getUri() {
        String uri = getServerUri();

        try {
            URI u = new URI(uri);

            // scheme enforcement
            {
                String scheme = u.getScheme().toLowerCase(java.util.Locale.US);

                if (!scheme.equals("wss"))
                    throw new RuntimeException(String.format(
                            "invalid server URI: unsupported scheme: uri={%s}", uri));
            }

            // host enforcement
            {
                String host = u.getHost();

                if (host == null || host.isEmpty())
                    throw new RuntimeException(String.format(
                            "invalid server URI: missing host: uri={%s}", uri));
            }
            
            // port enforcement
            {
                int port = u.getPort();
                
                if (port < 0)
                    throw new RuntimeException(String.format(
                            "invalid server URI: missing port: uri={%s}", uri));
            }

            // path enforcement
            {
                String path = u.getPath();
                
                if (path != null && !path.isEmpty() && !path.equals("/"))
                    throw new RuntimeException(String.format(
                            "invalid server URI: path is forbidden: uri={%s}", uri));
            }

            return u;
        }
        catch (URISyntaxException e) {
            // The original URISyntaxException is kept as the cause.
            throw new RuntimeException(String.format(
                    "invalid server URI: syntax error: uri={%s}", uri), e);
        }
    }

    public void setUri(URI uri) {
        // scheme enforcement
        {
            // These four checks match the ones in getUri, so a value accepted here is also
            // accepted when read back.
            String scheme = uri.getScheme().toLowerCase(java.util.Locale.US);

            if (!scheme.equals("wss"))
                throw new IllegalArgumentException("URI scheme is not wss");
        }

        // host enforcement
        {
            String host = uri.getHost();

            if (host == null || host.isEmpty())
                throw new IllegalArgumentException("URI host is required");
        }

        // port enforcement
        {
            int port = uri.getPort();

            if (port < 0)
                throw new IllegalArgumentException("URI port is required");
        }

        // path enforcement
        {
            String path = uri.getPath();

            if (path != null && !path.isEmpty() && !path.equals("/"))
                throw new IllegalArgumentException("URI path is forbidden");
        }

        // toASCIIString percent-encodes any non-ASCII characters, so the column holds only ASCII.
        setServerUri(uri.toASCIIString());
    }
    
    public PublicKeyPin getServerPublicKeyPin() {
        // Each call returns a new adapter with no state of its own, and every write through it
        // lands in this Server's server-side fields.
        return new ServerPublicKeyPin();
    }
    
    public String getServerPublicKeyFingerPrint() throws CertificateException {
        // Takes the certificate that PublicKeyPinHelper yields for the server pin, wraps it in
        // X509CertificateHelper and returns its MD5 public-key fingerprint. A CertificateException
        // from either step reaches the caller.
        return new X509CertificateHelper(new PublicKeyPinHelper(getServerPublicKeyPin(), true).getCertificate()).getMD5PublicKeyFingerPrint();
    }
    
    public PublicKeyPin getClientPublicKeyPin() {
        return new ClientPublicKeyPin();
    }
    
    public String getClientPublicKeyFingerPrint() throws CertificateException {
        // Works the same way as the server fingerprint but reads the client-side pin fields.
        return new X509CertificateHelper(new PublicKeyPinHelper(getClientPublicKeyPin(), true).getCertificate()).getMD5PublicKeyFingerPrint();
    }

    /**
     * These package-private pin accessors are the only path the inner adapters use, so renaming or
     * retyping them breaks both PublicKeyPin views.
     */
    long getServerPinnedPublicKeyCertificateModifiedDate() {
        return serverPinnedPublicKeyCertificateModifiedDate;
    }

    void setServerPinnedPublicKeyCertificateModifiedDate(long serverPinnedPublicKeyCertificateModifiedDate) {
        this.serverPinnedPublicKeyCertificateModifiedDate = serverPinnedPublicKeyCertificateModifiedDate;
    }

    long getServerPinnedPublicKeyModifiedDate() {
        return serverPinnedPublicKeyModifiedDate;
    }

    void setServerPinnedPublicKeyModifiedDate(long serverPinnedPublicKeyModifiedDate) {
        this.serverPinnedPublicKeyModifiedDate = serverPinnedPublicKeyModifiedDate;
    }

    String getServerPinnedPublicKeyCertificate() {
        return serverPinnedPublicKeyCertificate;
    }

    void setServerPinnedPublicKeyCertificate(String serverPinnedPublicKeyCertificate) {
        this.serverPinnedPublicKeyCertificate = serverPinnedPublicKeyCertificate;
    }

    long getClientPinnedPublicKeyCertificateModifiedDate() {
        return clientPinnedPublicKeyCertificateModifiedDate;
    }

    void setClientPinnedPublicKeyCertificateModifiedDate(long clientPinnedPublicKeyCertificateModifiedDate) {
        this.clientPinnedPublicKeyCertificateModifiedDate = clientPinnedPublicKeyCertificateModifiedDate;
    }

    long getClientPinnedPublicKeyModifiedDate() {
        return clientPinnedPublicKeyModifiedDate;
    }

    void setClientPinnedPublicKeyModifiedDate(long clientPinnedPublicKeyModifiedDate) {
        this.clientPinnedPublicKeyModifiedDate = clientPinnedPublicKeyModifiedDate;
    }

    String getClientPinnedPublicKeyCertificate() {
        return clientPinnedPublicKeyCertificate;
    }

    void setClientPinnedPublicKeyCertificate(String clientPinnedPublicKeyCertificate) {
        this.clientPinnedPublicKeyCertificate = clientPinnedPublicKeyCertificate;
    }

    /**
     * This is kept private so that only setUri writes the column, after its checks.
     */
    private String getServerUri() {
        return serverUri;
    }

    private void setServerUri(String serverUri) {
        this.serverUri = serverUri;
    }
    
    ////////////////////////////////////////////////////////////
    // Inner Classes
    ////////////////////////////////////////////////////////////

    class ClientPublicKeyPin implements PublicKeyPin {

        @Override
        public String getPinnedPublicKeyCertificate() {
            return getClientPinnedPublicKeyCertificate();
        }

        @Override
        public void setPinnedPublicKeyCertificate(String pinnedPublicKeyCert) {
            setClientPinnedPublicKeyCertificate(pinnedPublicKeyCert);
        }

        @Override
        public long getPinnedPublicKeyModifiedDate() {
            return getClientPinnedPublicKeyModifiedDate();
        }

        @Override
        public void setPinnedPublicKeyModifiedDate(long value) {
            setClientPinnedPublicKeyModifiedDate(value);
        }

        @Override
        public long getPinnedPublicKeyCertificateModifiedDate() {
            return getClientPinnedPublicKeyCertificateModifiedDate();
        }

        @Override
        public void setPinnedPublicKeyCertificateModifiedDate(long value) {
            setClientPinnedPublicKeyCertificateModifiedDate(value);
        }
    };

    /**
     * Mirrors ClientPublicKeyPin for the server-side fields. Swapping a forwarded accessor between
     * the two would make the fingerprint methods report the other side's key.
     */
    class ServerPublicKeyPin implements PublicKeyPin {

        @Override
        public String getPinnedPublicKeyCertificate() {
            return getServerPinnedPublicKeyCertificate();
        }

        @Override
        public void setPinnedPublicKeyCertificate(String pinnedPublicKeyCert) {
            setServerPinnedPublicKeyCertificate(pinnedPublicKeyCert);
        }

        @Override
        public long getPinnedPublicKeyModifiedDate() {
            return getServerPinnedPublicKeyModifiedDate();
        }

        @Override
        public void setPinnedPublicKeyModifiedDate(long value) {
            setServerPinnedPublicKeyModifiedDate(value);
        }

        @Override
        public long getPinnedPublicKeyCertificateModifiedDate() {
            return getServerPinnedPublicKeyCertificateModifiedDate();
        }

        @Override
        public void setPinnedPublicKeyCertificateModifiedDate(long value) {
            setServerPinnedPublicKeyCertificateModifiedDate(value);
        }
    }
}

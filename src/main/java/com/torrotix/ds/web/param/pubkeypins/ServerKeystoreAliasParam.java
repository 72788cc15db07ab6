/*
 * Resolves a keystore alias parameter to the KeypairEntryInfo stored under it in the server
 * keystore, and exposes the entry's public key fingerprint and certificate. The public
 * constructors take the factory from FactoryLookup, while the package-private ones accept any
 * non-null factory. A missing alias becomes an HTTP 404 with a plain text message, and an
 * unavailable keystore becomes an HTTP 500.
 */
package com.torrotix.ds.web.param.pubkeypins;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;
import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.keystores.KeypairEntryInfo;
import com.torrotix.ds.subsys.deploy.keystores.KeystoreUnvailableException;
import com.torrotix.ds.subsys.deploy.keystores.NoSuchAliasException;
import com.torrotix.ds.subsys.deploy.keystores.ServerKeystoreFactory;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public class ServerKeystoreAliasParam extends AbstractParam<KeypairEntryInfo> {
    private static final Logger log = Logger.getLogger(ServerKeystoreAliasParam.class);

    private final ServerKeystoreFactory keystoreFactory;

    public ServerKeystoreAliasParam(String alias) {
        this(alias, FactoryLookup.getServerKeystoreFactory());
    }

    public ServerKeystoreAliasParam(KeypairEntryInfo entry) throws CertificateEncodingException {
        this(entry, FactoryLookup.getServerKeystoreFactory());
    }

    /**
     * requireNonNull makes a null factory fail here at construction rather than later inside
     * parse.
     */
    ServerKeystoreAliasParam(String alias, ServerKeystoreFactory keystoreFactory) {
        super(alias);
        this.keystoreFactory = requireNonNull(keystoreFactory);
    }

    ServerKeystoreAliasParam(KeypairEntryInfo entry, ServerKeystoreFactory keystoreFactory) {
        // Passes the entry's alias as the text form together with the entry itself, so the param
        // carries both.
        super(entry.getAlias(), entry);
        this.keystoreFactory = requireNonNull(keystoreFactory);
    }

    @Override
    protected KeypairEntryInfo parse(String alias) throws Throwable {
        // Only the two keystore exceptions below are mapped to responses, and any other Throwable
        // leaves parse as thrown.
        try {
            return keystoreFactory.getKeypairEntry(alias);
        } catch (NoSuchAliasException e) {
            // The exception message becomes the response body, with status 404 and type
            // text/plain.
            Response response = Response.status(Response.Status.NOT_FOUND)
                .entity(e.getMessage())
                .type(MediaType.TEXT_PLAIN_TYPE)
                .build();

            throw new WebApplicationException(e.toString(), e, response);
        } catch (KeystoreUnvailableException e) {
            // Logs at debug level with the stack trace before building the 500 response, which,
            // unlike the 404 case, sets no content type.
            log.debug(e.getMessage(), e);
            Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(e.getMessage())
                .build();

            throw new WebApplicationException(e.toString(), e, response);
        }
    }

    /**
     * Both accessors read from getValue, the entry either resolved from the alias or passed in.
     */
    public SHA256Hash getPublicKeyFingerprint() {
        return getValue().getPublicKeyFingerprint();
    }

    public X509Certificate getCertificate() {
        return getValue().getCertificate();
    }
}

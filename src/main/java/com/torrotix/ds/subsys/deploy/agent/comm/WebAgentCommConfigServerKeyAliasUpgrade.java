/*
 * Fills in server.key.alias when it is missing or blank by opening the server keystore and
 * choosing the first alias that holds a readable private key with an ordered X.509 chain. run
 * reads the file and password values through WebAgentCommConfigCommon and decrypts them with
 * cryptStringUtil. It then writes the alias into the same props object that the helper reads, so a
 * second run returns at once. Read and load failures become UnreadableKeyStoreException. A
 * malformed alias, a broken chain or no usable entry each raise their own exception from the
 * search.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.ds.util.CryptStringUtilWrapper;
import com.torrotix.ds.util.server.ServerLayoutService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Objects;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Sets the server.key.alias property, when it is not set, to the alias of 
 * the first usable private key entry found in the server keystore.
 */
public class WebAgentCommConfigServerKeyAliasUpgrade implements Runnable {

    private static final Logger log = Logger.getLogger(WebAgentCommConfigServerKeyAliasUpgrade.class);
    private final Properties props;
    private final CryptStringUtilWrapper cryptStringUtil;
    private final WebAgentCommConfigCommon common;

    public WebAgentCommConfigServerKeyAliasUpgrade(ServerLayoutService layout,
            Properties props, Properties securedProps,
            CryptStringUtilWrapper cryptStringUtil) {
        this.props = Objects.requireNonNull(props);
        this.cryptStringUtil = Objects.requireNonNull(cryptStringUtil);
        this.common = new WebAgentCommConfigCommon(layout, props, securedProps);
    }

    @Override
    public void run() {
        if (common.getServerKeyAlias() != null) {
            // The key alias is set - nothing to do
            return;
        }
        try {
            File certFile = common.getServerCertFile();
            // The key password has already fallen back to the keystore password inside common, so
            // a keystore without a separate key password still opens its entries.
            String certFilePassword = cryptStringUtil.decrypt(common.getServerCertFilePasswordCrypt());
            String certKeyPassword = cryptStringUtil.decrypt(common.getServerKeyPasswordCrypt());
            String alias = findLegacyAlias(certFile, certFilePassword, certKeyPassword);
            // Changes only the in-memory props. The log text names installed.properties, but
            // nothing is written to disk in this method.
            props.setProperty("server.key.alias", alias);
            log.info(String.format("Set installed.properties key %s to \"%s\"", "server.key.alias", alias));
        } catch (GeneralSecurityException | IOException x) {
            throw new UnreadableKeyStoreException(
                    "cannot locate legacy key alias: server keystore unreadable", x);
        }
    }

    /**
     * Examines the legacy keystore for the valid alias.
     * 
     * @param certFile  the legacy keystore file
     * @param certFilePassword  the {@code server.keystore.password} password
     * @param certKeyPassword  the {@code server.key.password} password, or the 
     *        same as the cert password if not set
     * @return the legacy alias
     * @throws GeneralSecurityException  if the keystore cannot be loaded
     * @throws IOException  if the keystore file cannot be read
     */
    private String findLegacyAlias(File certFile, String certFilePassword, String certKeyPassword)
            throws GeneralSecurityException, IOException {
        // The store type is fixed to JKS whatever the file holds, so a file in a format this type
        // cannot read fails inside load.
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(certFile)) {
            ks.load(in, certFilePassword.toCharArray());
        }
        // One key password is tried for every entry. Entries protected by another password throw
        // UnrecoverableEntryException and are skipped below.
        KeyStore.PasswordProtection password = new KeyStore.PasswordProtection(certKeyPassword.toCharArray());
        aliases:
        for (String alias : Collections.list(ks.aliases())) {
            // This check comes before the entry type check, so one malformed alias ahead of a
            // usable one ends the whole search with an exception instead of being skipped.
            if (!alias.equals(alias.trim()) || alias.isEmpty()) {
                // Don't allow leading/trailing whitespace or an empty alias
                throw new BadAliasException(String.format("invalid alias: alias=[%s]", alias));
            }
            try {
                if (!ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                    // Not a PrivateKeyEntry
                    continue;
                }
                KeyStore.Entry entry = ks.getEntry(alias, password);
                KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;
                Certificate[] chain = pke.getCertificateChain();
                if (chain == null || chain.length == 0) {
                    // Not a valid cert chain, so can't be used
                    continue;
                }
                // Verify that the chain is ordered
                X509Certificate prev = null;
                for (Certificate c : chain) {
                    if (!(c instanceof X509Certificate)) {
                        // Skip aliases whose chain holds non-X.509 certificates
                        continue aliases;
                    }
                    X509Certificate next = (X509Certificate) c;
                    // Names are compared leaf first. For a chain [leaf, intermediate, root], the
                    // leaf's issuer must equal the intermediate's subject, and the intermediate's
                    // issuer must equal the root's subject. Signatures are not checked.
                    if (prev != null && !prev.getIssuerX500Principal().equals(next.getSubjectX500Principal())) {
                        throw new BadCertificateChainException("unordered or broken chain: alias=" + alias);
                    }
                    prev = next;
                }
                // Aliases are tried in the order ks.aliases() returns them, and the first one that
                // passes every check is chosen.
                return alias;
            } catch (NoSuchAlgorithmException | UnrecoverableEntryException swallow) {
                if (log.isDebugEnabled()) {
                    log.debug("Non-fatal exception loading keystore entry: alias=" + alias, swallow);
                }
            }
        }
        // Reached when every alias was skipped, including when the keystore is empty.
        throw new NoAliasFoundException("no server keystore alias found");
    }

}

/*
 * Install step of server.sh: creates the server's two keystores with the project's own key code,
 * then loads them the way the server does at start, so a bad keystore fails the install instead of
 * the first start.
 *
 *   - encryption keystore (encryption.keystore): EncryptionKeyStoreHandler.setupKeyStore creates the
 *     store and an AES key under the given alias when they are missing. The server's
 *     EncryptionKeyStoreUtil reads that store (and converts it to PKCS12 in place).
 *   - server keystore (server.keystore, JKS): CertificateStore.generateSelfSignedCertificate makes an
 *     RSA 2048 key with a self-signed certificate (subject CN=<prefix>-<endpoint>) under the alias
 *     "<prefix>-id"; an existing entry for the same endpoint is kept. Tomcat's HTTPS connector and
 *     the agent communication TLS port both read this key (server.key.alias).
 *
 * Not part of the build: run in source-file mode with the server's class path, e.g.
 *   java -cp "<jar>:<dependencies>" InstallKeys.java <encryption.keystore> <alias> <password> \
 *        <server.keystore> <prefix> <endpoint> <password>
 * Prints the server key alias on the last line of standard output.
 */

import com.torrotix.air.agent.keystore.EncryptionKeyStoreHandler;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.encryption.keystore.EncryptionKeyStoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Properties;

public class InstallKeys {

    public static void main(String[] args) throws Exception {
        if (args.length != 7) {
            System.err.println("usage: InstallKeys <encryption.keystore> <alias> <password> "
                    + "<server.keystore> <subject prefix> <endpoint id> <password>");
            System.exit(2);
        }
        File encryptionKeystore = new File(args[0]).getAbsoluteFile();
        String encryptionAlias = args[1];
        String encryptionPassword = args[2];
        File serverKeystore = new File(args[3]).getAbsoluteFile();
        String subjectPrefix = args[4];
        String endpointId = args[5];
        String serverPassword = args[6];

        // Encryption key: created only when the store or the key is missing.
        new EncryptionKeyStoreHandler(encryptionKeystore.getPath(), encryptionAlias, encryptionPassword)
                .setupKeyStore();

        // Load it as the server does (UDeployServer.initializeEncryptionKey).
        Properties props = new Properties();
        props.setProperty(EncryptionKeyStoreUtil.KEYSTORE_PATH_KEY, encryptionKeystore.getPath());
        props.setProperty(EncryptionKeyStoreUtil.PRIMARY_KEY_ALIAS_KEY, encryptionAlias);
        props.setProperty(EncryptionKeyStoreUtil.KEYSTORE_PASSWORD_KEY, encryptionPassword);
        EncryptionKeyStoreUtil util = new EncryptionKeyStoreUtil(props);
        util.loadEncryptionKeys();
        System.out.println("encryption keystore " + encryptionKeystore + " keys=" + util.getKeyAliases()
                + " primary=" + encryptionAlias);

        // Server TLS key: kept when it already exists for this endpoint.
        CertificateStore store = new CertificateStore(serverKeystore, serverPassword, subjectPrefix);
        CertificateKeyPair pair = store.getCertificateKeyPair(endpointId);
        if (pair == null) {
            pair = store.generateSelfSignedCertificate(endpointId);
        }

        // Check that the entry reads back as a private key entry of a JKS store, as the agent
        // communication factory and Tomcat read it.
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(serverKeystore)) {
            ks.load(in, serverPassword.toCharArray());
        }
        String alias = store.getCertificateAlias();
        if (!ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
            throw new IllegalStateException("no private key entry " + alias + " in " + serverKeystore);
        }
        System.out.println("server keystore " + serverKeystore + " subject="
                + pair.getCertificate().getSubjectX500Principal().getName());
        System.out.println(alias);
    }
}

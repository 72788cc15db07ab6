/*
 * Adds one new 256-bit AES secret key to the product's encryption key store file, then prints how
 * to make it primary. run loads settings in a fixed order: system properties, then the product
 * configuration, then the existing store through EncryptionKeyStoreUtil, because each step reads
 * fields the previous one set. It then adds the key to the loaded in-memory store, copies the
 * current file to a timestamped backup, and overwrites the original file with the updated store.
 */
package com.torrotix.ds.tools.keycreate;

import com.torrotix.commons.util.crypto.SecureRandomHelper;
import com.torrotix.ds.tools.ProductConfig;
import com.torrotix.encryption.keystore.EncryptionKeyStoreUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Tool to create a new AES-256 key in the product's encryption key store.
 */
public class KeyCreateTool {
    private KeyCreateToolConfig toolConfig;
    private ProductConfig productConfig;
    private EncryptionKeyStoreUtil keyStoreUtil;

    /**
     * Any failure, such as an unset product.home or an unreadable key store, ends in a printed
     * stack trace and exit status 1.
     */
    public static void main(String[] args) {
        try {
            new KeyCreateTool().run();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    public KeyCreateTool() {
    }

    public void run() throws Exception {
        System.out.println("Config={");
        System.out.printf("  cwd=[%s]%n", System.getProperty("user.dir"));
        System.out.printf("  java=[%s] vendor=[%s] version=[%s]%n",
                System.getProperty("java.home"),
                System.getProperty("java.vendor"),
                System.getProperty("java.runtime.version")
        );
        loadToolConfig();
        loadProductConfig();
        loadEncryptionKeys();
        System.out.println("}");
        System.out.println();

        // The new entry goes into this in-memory store and reaches disk only at the store call
        // below.
        KeyStore keyStore = keyStoreUtil.getKeyStore();

        // Fixed prefix plus a random suffix, so each execution uses a different key name.
        String uniquePart = RandomStringUtils.randomAlphanumeric(4);
        // The whole alias is lowercased; for example, a suffix of Q7xb gives aes256keyq7xb.
        String aesAlias = ("aes256key" + uniquePart).toLowerCase();

        SecureRandom sr = SecureRandomHelper.getSecureRandom();
        KeyGenerator keygen = KeyGenerator.getInstance("AES");
        // The key size is fixed at 256 bits, so the key material is 32 bytes, drawn using the
        // SecureRandom from SecureRandomHelper.
        keygen.init(256, sr);
        SecretKey aes256Key = keygen.generateKey();
        // A secret-key entry takes no certificate chain, hence null, and the entry is protected
        // with the same password as the whole store.
        keyStore.setKeyEntry(aesAlias, aes256Key, productConfig.getEncryptionKeyStorePassword().toCharArray(), null);
        keyStore.isKeyEntry(aesAlias);

        // The file is copied before the new key is written, so the previous store stays on disk
        // even if the write below fails.
        createKeyStoreBackup();

        Path ksFile = productConfig.getEncryptionKeyStoreFile();
        // newOutputStream truncates the existing file, which is replaced by the complete
        // re-serialized store, older keys included.
        try (
                OutputStream fileOut = Files.newOutputStream(ksFile);
                BufferedOutputStream out = new BufferedOutputStream(fileOut);
        ) {
            keyStore.store(out, productConfig.getEncryptionKeyStorePassword().toCharArray());
        }

        System.out.println("Key created: " + aesAlias);
        System.out.println();
        // %1$s is used twice, so the property name appears both in the search text and in the
        // replacement line.
        System.out.printf(
                  "To make the new key primary:%n"
                + "For each cluster member, edit installed.properties.%n"
                + "Find the line containing '%1$s' and replace it with: %n%1$s=%2$s%n"
                + "Restart all cluster members.%n",
                "encryption.keystore.alias",
                aesAlias
            );

    }

    private void loadToolConfig() {
        this.toolConfig = new KeyCreateToolConfig();
        System.out.printf("  producthome=[%s]%n", toolConfig.getProductHome());
    }

    private void loadProductConfig() throws IOException {
        Path productHome = Paths.get(System.getProperty("product.home"));
        ProductConfig productConfig = new ProductConfig(productHome);
        productConfig.load();
        this.productConfig = productConfig;
        System.out.printf("  productvendor=[%s] version=[%s]%n",
            productConfig.getVendor(), productConfig.getVersion());
    }

    private void loadEncryptionKeys() throws IOException, GeneralSecurityException {
        Properties props = new Properties();
        props.put("encryption.keystore.alias", productConfig.getPrimaryEncryptionKeyAlias());
        props.put("encryption.keystore", productConfig.getEncryptionKeyStoreFile().toString());
        props.put("encryption.keystore.password", productConfig.getEncryptionKeyStorePassword());
        // The utility is given the product's own property names, filled from ProductConfig; run
        // later uses its loaded key store.
        EncryptionKeyStoreUtil keyStoreUtil = new EncryptionKeyStoreUtil(props);
        keyStoreUtil.loadEncryptionKeys();
        this.keyStoreUtil = keyStoreUtil;

        boolean caseSensitive = keyStoreUtil.isCaseSensitive();
        System.out.printf("  keystore=[%s] keys=%s primary=[%s] casesensitive=%s%n",
                productConfig.getEncryptionKeyStoreFile(),
                keyStoreUtil.getKeyAliases(),
                productConfig.getPrimaryEncryptionKeyAlias(),
                caseSensitive
            );
    }

    private void createKeyStoreBackup() throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getDefault());
        String timestamp = format.format(new Date());
        Path ksFile = productConfig.getEncryptionKeyStoreFile();
        // The backup sits beside the original, named after it plus .keycreate-backup- and a local
        // yyyyMMddHHmmss stamp; two runs within one second share a name, and REPLACE_EXISTING lets
        // the later copy overwrite the earlier one.
        Path ksBackupFile = ksFile.resolveSibling(ksFile.getFileName().toString() + ".keycreate-backup-" + timestamp);
        Files.copy(ksFile, ksBackupFile, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Key store backup created: " + ksBackupFile);
    }
}

/*
 * Removes one non-primary key from the product's encryption key store, as a dry run unless
 * tool.dryrun says otherwise. run loads settings, the product configuration and the store in
 * order, and picks an alias comparison from the store's case sensitivity. It stops with exit
 * status 1 if the target is the primary alias or matches no alias. Otherwise it backs up the file,
 * deletes the entry and rewrites the file; in dry-run mode those steps are only printed.
 */
package com.torrotix.ds.tools.keydelete;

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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.BiFunction;

/**
 * Tool to delete a non-primary key from the product's encryption key store.
 */
public class KeyDeleteTool {
    /**
     * Appended to the backup and deletion messages in dry-run mode; the empty counterpart leaves
     * real-run messages unchanged.
     */
    private static final String DRY_RUN_MSG =
            " (dry run -- no files or keys modified, created, or deleted)";
    private static final String NOT_DRY_RUN_MSG = "";

    private KeyDeleteToolConfig toolConfig;
    private ProductConfig productConfig;
    private EncryptionKeyStoreUtil keyStoreUtil;
    /**
     * Either String::equals or String::equalsIgnoreCase, set in loadEncryptionKeys, which must run
     * before compare is called.
     */
    private BiFunction<String, String, Boolean> keyComparisonFunction;

    public static void main(String[] args) {
        try {
            new KeyDeleteTool().run();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    public KeyDeleteTool() {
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

        // If tool.target is unset or blank this is null, and the first comparison then throws,
        // which main reports with exit status 1.
        String targetKey = toolConfig.getTargetKey();

        // The primary check comes first, so naming the primary key is refused even though it is
        // also in the store; with a case-insensitive store, target AES256KEYAB12 and primary
        // aes256keyab12 count as equal.
        if (compareTargetWithPrimaryKey()) {
            System.out.println("Key not deleted: " + targetKey);
            System.out.println();
            System.out.println("Cannot delete primary key.");
            // exit ends the JVM here, so nothing below runs and the key store file is left
            // untouched.
            System.exit(1);
        }

        // Membership uses the same comparison, over the aliases reported by keyStoreUtil.
        if (!isTargetKeyInKeyStore()) {
            System.out.println("Key not deleted: " + targetKey);
            System.out.println();
            System.out.println("Cannot find key.");
            System.exit(1);
        }

        KeyStore keyStore = keyStoreUtil.getKeyStore();

        // The backup step runs, or in dry-run mode is only announced, before any change, so a real
        // run always leaves a copy of the pre-deletion file.
        createKeyStoreBackup();

        String dryRunMsg;
        if (!toolConfig.isDryRun()) {
            dryRunMsg = NOT_DRY_RUN_MSG;
            // The entry is removed from the in-memory store by the target name as given; the file
            // changes only when the store call below rewrites it.
            keyStore.deleteEntry(targetKey);

            Path ksFile = productConfig.getEncryptionKeyStoreFile();
            try (
                    OutputStream fileOut = Files.newOutputStream(ksFile);
                    BufferedOutputStream out = new BufferedOutputStream(fileOut);
            ) {
                keyStore.store(out, productConfig.getEncryptionKeyStorePassword().toCharArray());
            }
        } else {
            dryRunMsg = DRY_RUN_MSG;
        }

        System.out.printf("Key deleted: %s%s%n", targetKey, dryRunMsg);
    }

    private void loadToolConfig() {
        this.toolConfig = new KeyDeleteToolConfig();
        System.out.printf("  dryrun=%s target=[%s]%n", toolConfig.isDryRun(), toolConfig.getTargetKey());
        System.out.printf("  producthome=[%s]%n", toolConfig.getProductHome());
    }

    private void loadProductConfig() throws IOException {
        Path productHome = Paths.get(System.getProperty("product.home"));
        ProductConfig productConfig = new ProductConfig(productHome);
        productConfig.load();
        this.productConfig = productConfig;
        System.out.printf("  productvendor=[%s] version=[%s]%n", productConfig.getVendor(), productConfig.getVersion());
    }

    private void loadEncryptionKeys() throws IOException, GeneralSecurityException {
        Properties props = new Properties();
        props.put("encryption.keystore.alias", productConfig.getPrimaryEncryptionKeyAlias());
        props.put("encryption.keystore", productConfig.getEncryptionKeyStoreFile().toString());
        props.put("encryption.keystore.password", productConfig.getEncryptionKeyStorePassword());
        EncryptionKeyStoreUtil keyStoreUtil = new EncryptionKeyStoreUtil(props);
        keyStoreUtil.loadEncryptionKeys();
        BiFunction<String, String, Boolean> keyComparisonFunction;
        // Alias matching follows the store's own case rule, so input such as Aes256KeyAb12 still
        // finds aes256keyab12 when the store ignores case.
        if (keyStoreUtil.isCaseSensitive()) {
            keyComparisonFunction = String::equals;
        } else {
            keyComparisonFunction = String::equalsIgnoreCase;
        }
        this.keyStoreUtil = keyStoreUtil;
        this.keyComparisonFunction = keyComparisonFunction;

        boolean caseSensitive = keyStoreUtil.isCaseSensitive();
        System.out.printf("  keystore=[%s] keys=%s primary=[%s] casesensitive=%s%n",
                productConfig.getEncryptionKeyStoreFile(),
                keyStoreUtil.getKeyAliases(),
                productConfig.getPrimaryEncryptionKeyAlias(),
                caseSensitive
        );
    }

    private boolean compareTargetWithPrimaryKey() {
        String targetKey = toolConfig.getTargetKey();
        String primaryKey = productConfig.getPrimaryEncryptionKeyAlias();
        return compare(targetKey, primaryKey);
    }

    private boolean compare(String key1, String key2) {
        return keyComparisonFunction.apply(key1, key2);
    }

    private boolean isTargetKeyInKeyStore() throws IOException, GeneralSecurityException {
        String targetKey = toolConfig.getTargetKey();
        for (String k : keyStoreUtil.getKeyAliases()) {
            if (compare(targetKey, k)) {
                return true;
            }
        }
        return false;
    }

    private void createKeyStoreBackup() throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getDefault());
        String timestamp = format.format(new Date());
        Path ksFile = productConfig.getEncryptionKeyStoreFile();
        // The backup sits beside the original, named after it plus .keydelete-backup- and a local
        // yyyyMMddHHmmss stamp.
        Path ksBackupFile = ksFile.resolveSibling(ksFile.getFileName().toString() + ".keydelete-backup-" + timestamp);
        String dryRunMsg;
        // In dry-run mode no copy is made, but the would-be backup path is still printed, followed
        // by the dry-run note.
        if (!toolConfig.isDryRun()) {
            dryRunMsg = NOT_DRY_RUN_MSG;
            Files.copy(ksFile, ksBackupFile, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
        } else {
            dryRunMsg = DRY_RUN_MSG;
        }
        System.out.printf("Key store backup created: %s%s%n", ksBackupFile, dryRunMsg);
    }
}

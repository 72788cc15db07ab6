/*
 * Locates and reads a product installation's configuration under its home directory. It hands that
 * configuration out as trimmed values, absolute paths and a ready Hibernate property set. load()
 * must run first: it reads the plain, secured and version property files into three fields, and
 * every getter checks those fields and throws IllegalStateException until they are set. Secured
 * values are decrypted through the injected PropertyEncrypter, and relative configured paths are
 * resolved against the home's bin directory. The file reader and the decrypter come in through a
 * package-private constructor so substitutes can be passed.
 */
package com.torrotix.ds.tools;

import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Properties;

/**
 * Utility class to assist in loading and providing needed product runtime configuration from the
 * 'conf' directory of a Deployment installation.
 */
public class ProductConfig {

    /*
     * "conf" directory conventions
     */
    public static final String PROPERTIES_FILENAME = "installed.properties";
    /**
     * Read from conf/server next to installed.properties; its values are stored encrypted and are
     * only read through getSecureProp.
     */
    public static final String SECURED_PROPERTIES_FILENAME = "secured-installed.properties";
    /**
     * Read from conf directly, not from conf/server like the two files above.
     */
    public static final String VERSION_FILENAME = "installed.version";
    public static final String CONF_DIRNAME = "conf";
    public static final String SERVER_CONF_DIRNAME = "server";

    /**
     * Property names and values used by getHibernateProperties().
     *
     * @see #getHibernateProperties()
     */
    private static final String HIBERNATE_CONNECTION_PREFIX = "hibernate.connection.";
    private static final String HIBERNATE_CONNECTION_PASSWORD = "hibernate.connection.password";
    private static final String HIBERNATE_CONNECTION_PROVIDER_CLASS = "hibernate.connection.provider_class";
    private static final String HIBERNATE_CONNECTION_AUTOCOMMIT = "hibernate.connection.autocommit";
    private static final String HIBERNATE_CACHE_USE_QUERY_CACHE = "hibernate.cache.use_query_cache";
    private static final String HIBERNATE_CACHE_USE_SECOND_LEVEL_CACHE = "hibernate.cache.use_second_level_cache";
    private static final String HIBERNATE_DIALECT = "hibernate.dialect";
    private static final String HIBERNATE_HIKARI_POOLSIZE = "hibernate.hikari.maximumPoolSize";
    /**
     * Once key looked up in the installed properties: while its value is below 1,
     * getHibernateProperties drops the dialect.
     */
    private static final String ONCE_REMOVE_HIBERNATE_DIALECT = "once.remove_hibernate_dialect";
    /**
     * Set as the connection provider, replacing any provider_class copied from the installed
     * properties.
     */
    private static final String HIKARI = "org.hibernate.hikaricp.internal.HikariCPConnectionProvider";
    private static final String FALSE = "false";
    /**
     * Maximum Hikari pool size, kept as a string because it is stored as a Properties value.
     */
    private static final String POOLSIZE = "3";

    /**
     * Reads one properties file; an absent or unreadable file surfaces as IOException, and both
     * streams are closed by the try-with-resources even when reading fails.
     */
    static class PropertiesFileLoader {
        // note: a very simple dependency injection technique.

        Properties load(Path path) throws IOException {
            Properties props = new Properties();
            try (
                    InputStream in = Files.newInputStream(path);
                    InputStream bin = new BufferedInputStream(in);
            ) {
                // Properties.load(InputStream) decodes bytes as ISO 8859-1, so other characters
                // must appear as unicode escapes in the files.
                props.load(bin);
            }
            return props;
        }
    }

    /**
     * Wraps the static CryptStringUtil.decrypt in an instance method so the package-private
     * constructor can take a substitute.
     */
    static class PropertyEncrypter {
        // note: a very simple dependency injection technique.

        String decrypt(String s) throws GeneralSecurityException {
            return CryptStringUtil.decrypt(s);
        }
    }


    private final Path productHomeDir;
    private final PropertiesFileLoader loader;
    private final PropertyEncrypter encrypter;

    /**
     * All three stay null until load() succeeds, and checkLoadState uses that null to reject
     * getter calls made too early.
     */
    private Properties props;
    private Properties secureProps;
    private Properties versionProps;

    /**
     * @param productHomeDir the home directory of the Deployment product installation
     */
    public ProductConfig(Path productHomeDir) {
        this(productHomeDir, new PropertiesFileLoader(), new PropertyEncrypter());
    }

    /*
     * Non-public ctor-injection
     */
    ProductConfig(Path productHomeDir, PropertiesFileLoader loader, PropertyEncrypter encrypter) {
        // Stored absolute and normalized, so every path derived from it (conf files, bin, the
        // appdata default) is absolute too.
        this.productHomeDir = normalize(productHomeDir);
        this.loader = loader;
        // getClass() on a null argument throws NullPointerException here, at construction, rather
        // than later in load() or during decryption.
        loader.getClass(); // implicit null check
        this.encrypter = encrypter;
        encrypter.getClass(); // implicit null check
    }

    /**
     * Load the product configuration.
     *
     * @throws IOException if any errors while reading the property files.
     */
    public void load() throws IOException {
        Path configDir = productHomeDir.resolve(CONF_DIRNAME);
        Path serverConfigDir = configDir.resolve(SERVER_CONF_DIRNAME);
        Path propsFile = serverConfigDir.resolve(PROPERTIES_FILENAME);
        Path securePropsFile = serverConfigDir.resolve(SECURED_PROPERTIES_FILENAME);
        Path versionPropsFile = configDir.resolve(VERSION_FILENAME);

        // All three files are read into locals and assigned only after every read succeeded, so a
        // failure on any one leaves the earlier state, loaded or not, untouched.
        Properties props =       loader.load(propsFile);
        Properties secureProps = loader.load(securePropsFile);
        Properties versionProps = loader.load(versionPropsFile);

        this.props =       props;
        this.secureProps = secureProps;
        this.versionProps = versionProps;
    }

    /**
     * @return the JDBC connection url of the product installation
     */
    public String getJdbcUrl() {
        return getProp("hibernate.connection.url");
    }

    /**
     * @return the JDBC user name for connecting to the product database. Can be null if not
     *     configured.
     */
    public String getJdbcUser() {
        return getProp("hibernate.connection.username");
    }

    /**
     * @return the JDBC password for connecting to the product database. Can be null if not
     *     configured.
     */
    public String getJdbcPassword() {
        // Unlike the user name, this comes from the secured file and is decrypted before being
        // returned.
        return getSecureProp("hibernate.connection.password");
    }

    /**
     * @return the encryption key alias for usage with the configured primary encryption key store.
     */
    public String getPrimaryEncryptionKeyAlias() {
        return getProp("encryption.keystore.alias");
    }

    /**
     * @return the normalized and absolute encryption key store file, or null if not configured
     */
    public Path getEncryptionKeyStoreFile() {
        // Example: encryption.keystore=../var/keys.jks with home /opt/ds resolves to
        // /opt/ds/bin/../var/keys.jks and normalizes to /opt/ds/var/keys.jks; an absolute value is
        // kept as is.
        String p = getProp("encryption.keystore");
        if (p == null) {
            return null;
        }
        return normalize(resolveRelativeToProductWorkingDirectory(Paths.get(p)));
    }

    /**
     * @return the configured key store password
     */
    public String getEncryptionKeyStorePassword() {
        return getSecureProp("encryption.keystore.password");
    }

    /**
     * Gets the product installation version.
     *
     * @return the product version
     * @throws IllegalStateException if the instance is not loaded first
     */
    public String getVersion() {
        checkLoadState();
        // Reads versionProps directly because getProp only looks in the installed properties.
        return trim(versionProps.getProperty("installed.version"));
    }

    /**
     * Gets the product vendor.
     *
     * @return the product vendor
     */
    public String getVendor() {
        return getProp("vendor.name");
    }

    /**
     * Gets the code station provider.
     *
     * @return the code station provider
     */
    public String getCodestationProvider() {
        return getProp("codestation.provider");
    }

    /**
     * @return true if the configured code station provider is s3 and false otherwise
     */
    public boolean isCodestationProviderS3() {
        String provider = getCodestationProvider();
        // Compared case-insensitively, so S3 also matches; an unset provider gives false.
        return provider != null && provider.equalsIgnoreCase("s3");
    }

    /**
     * Gets the directory for data specific to this instance of the product
     *
     * @return the normalized and absolute appdata directory for this instance of the product
     */
    public Path getAppDataDirectory() {
        String path = getProp("server.appdata.dir");
        if (path == null) {
            // appdata dir is the same as the home dir when not explicitly specified in config
            return productHomeDir;
        }
        // Relative values start from bin, so server.appdata.dir=.. names the home directory
        // itself.
        return normalize(resolveRelativeToProductWorkingDirectory(Paths.get(path)));
    }

    /**
     * Gets the code station blob data files directory
     *
     * @return the normalized and absolute directory containing the codestation blob data files
     */
    public Path getCodestationBlobDataDirectory() {
        // Built on the appdata directory rather than the home, so it moves when server.appdata.dir
        // is set.
        return getAppDataDirectory().resolve(Paths.get("var", "repository", "blob", "data"));
    }

    /**
     * Gets the directory to which orphaned codestation blob data files are moved.
     *
     * @return the normalized and absolute directory containing the orphaned codestation blob data files
     */
    public Path getCodestationBlobOrphansDirectory() {
        return getAppDataDirectory().resolve(Paths.get("var", "repository", "blob", "orphans"));
    }

    public Path getLogConfigFile() {
        // load() reads conf/server under the home directory, but this resolves conf/server under
        // the appdata directory; the two match only when server.appdata.dir is unset or points at
        // the home.
        return getAppDataDirectory().resolve(Paths.get("conf", "server", "log4j2.xml"));
    }

    /**
     * Gets the "hibernate.connection." properties and the dialect from the product's
     * installed properties, overlaid with the decrypted password, autocommit off,
     * the Hikari connection provider, disabled caches and a small pool size.
     *
     * @return a Properties collection containing Hibernate properties
     *    suitable for direct use by Hibernate's org.hibernate.cfg.Environment.
     */
    public Properties getHibernateProperties() {
        // A new Properties is built on each call, so callers can change the result without
        // touching the loaded installed properties.
        Properties props = new Properties();
        // Iterates the raw installed properties, so these copied values are not trimmed the way
        // getProp trims them.
        this.props.forEach((key, val) -> {
            String k = key.toString();
            // include the connection properties and the dialect
            if (k.startsWith(HIBERNATE_CONNECTION_PREFIX) ||
                k.equals(HIBERNATE_DIALECT))
            {
                props.put(key, val);
            }
        });

        // overlay some required/desired settings
        String password = getSecureProp(HIBERNATE_CONNECTION_PASSWORD);
        if (password != null) {
            props.put(HIBERNATE_CONNECTION_PASSWORD, password);
        } else {
            props.remove(HIBERNATE_CONNECTION_PASSWORD);
        }
        // Each put here replaces whatever value the copy above took from the installed properties
        // for the same key.
        props.put(HIBERNATE_CONNECTION_AUTOCOMMIT, FALSE);
        props.put(HIBERNATE_CONNECTION_PROVIDER_CLASS, HIKARI);

        props.put(HIBERNATE_CACHE_USE_QUERY_CACHE, FALSE);
        props.put(HIBERNATE_CACHE_USE_SECOND_LEVEL_CACHE, FALSE);

        props.put(HIBERNATE_HIKARI_POOLSIZE, POOLSIZE);

        // remove the dialect unless the once key marks this version as already applied
        changeConfigOnce(this.props, ONCE_REMOVE_HIBERNATE_DIALECT, 1, () -> {
            // Runs only when once.remove_hibernate_dialect in the installed properties is missing,
            // blank, the text null, non-numeric or below 1; for example a value of 1 keeps the
            // dialect, while an absent key reads as -1 and removes it.
            props.remove(HIBERNATE_DIALECT);
        });

        return props;
    }

    /**
     * Path.resolve returns an absolute argument unchanged, so only relative configured paths end
     * up under home/bin; callers normalize the result afterwards.
     */
    private Path resolveRelativeToProductWorkingDirectory(Path p) {
        // relative paths in the product config are resolved against the product's bin directory
        return productHomeDir.resolve("bin").resolve(p);
    }

    private Path normalize(Path p) {
        // toAbsolutePath resolves a relative path against the process working directory before
        // normalize removes . and .. segments.
        return p.toAbsolutePath().normalize();
    }

    private String getProp(String key) {
        checkLoadState();
        return trim(props.getProperty(key));
    }

    private String getSecureProp(String key) {
        checkLoadState();
        // The raw value is trimmed before decrypting and the decrypted text is trimmed again, so a
        // blank entry, or one that decrypts to whitespace, returns null.
        String val = trim(secureProps.getProperty(key));
        if (val != null) {
            try {
                val = encrypter.decrypt(val);
            } catch (GeneralSecurityException e) {
                // Wraps the checked GeneralSecurityException so the getters keep unchecked
                // signatures; the original exception is kept as the cause.
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return trim(val);
    }

    /**
     * Maps null, empty and whitespace-only values to null, so a blank entry behaves exactly like a
     * missing one.
     */
    private String trim(String val) {
        if (val != null) {
            val = val.trim();
            if (val.isEmpty()) {
                val = null;
            }
        }
        return val;
    }

    private void checkLoadState() {
        // load() assigns all three together after every read succeeded, so they are either all set
        // or all null.
        if (props == null || secureProps == null || versionProps==null) {
            throw new IllegalStateException("config not loaded");
        }
    }

    /**
     * Runs operation unless the given properties already record onceVersion or higher under the
     * once key.
     */
    private void changeConfigOnce(Properties props, String onceKey, int onceVersion, Runnable operation) {
        onceKey.getClass(); // implicit null check
        operation.getClass(); // implicit null check

        if (onceVersion < 0) {
            throw new IllegalArgumentException("negative once version");
        }

        // allow omission of the "once." prefix
        if (!onceKey.startsWith("once.")) {
            // Example: remove_x becomes once.remove_x, while ONCE_REMOVE_HIBERNATE_DIALECT already
            // carries the prefix and is used unchanged.
            onceKey = "once." + onceKey;
        }
        String onceValue = props.getProperty(onceKey);
        // Missing, blank or literal null values count as -1, which is below every accepted
        // onceVersion because negatives are rejected above, so the operation runs.
        if (onceValue == null || (onceValue = onceValue.trim()).isEmpty() || onceValue.equals("null")) {
            onceValue = "-1";
        }

        int onceValueInt = parseOnceVersion(onceValue);
        // The comparison is strict: a stored 1 with onceVersion 1 skips the operation, while a
        // stored 0 runs it.
        if (onceValueInt < onceVersion) {
            operation.run();
        }
    }

    private int parseOnceVersion(String value) {
        try {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException ignore) {
            // Non-numeric values such as 1.0 or abc count as -1, so the operation runs instead of
            // the call failing.
            return -1;
        }
    }

}

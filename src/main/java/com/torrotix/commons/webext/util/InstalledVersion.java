package com.torrotix.commons.webext.util;

import com.torrotix.ds.util.server.ServerLayoutService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

public class InstalledVersion {
    private static final Logger log = Logger.getLogger(InstalledVersion.class);
    static final String VERSION_MONIKER = "2024.03";
    static final String FALLBACK_COPYRIGHT_YEAR = "2024";

    /**
     * Null until setInstance is called; getInstance returns whatever was last set, including null.
     */
    private static InstalledVersion instance;

    private final JarFileOpener jarFileOpener;
    private final ProtectionDomain protectionDomain;
    private final ServerLayoutService serverLayoutService;

    private String version;
    private String copyrightYear;

    public static synchronized InstalledVersion getInstance() {
        return instance;
    }

    public static synchronized void setInstance(InstalledVersion installedVersion) {
        instance = installedVersion;
    }

    /**
     * Wraps JarFile construction so jar access can be substituted through the package-private
     * constructor.
     */
    static class JarFileOpener {
        JarFile open(Path path)
            throws IOException {
            return new JarFile(path.toFile());
        }
    }

    public InstalledVersion(ServerLayoutService serverLayoutService) {
        this(
            new JarFileOpener(),
            InstalledVersion.class.getProtectionDomain(),
            serverLayoutService);
    }

    InstalledVersion(
        JarFileOpener jarFileOpener,
        ProtectionDomain protectionDomain,
        ServerLayoutService serverLayoutService) {

        this.jarFileOpener = Objects.requireNonNull(jarFileOpener);
        this.protectionDomain = Objects.requireNonNull(protectionDomain);
        this.serverLayoutService = Objects.requireNonNull(serverLayoutService);
    }

    public boolean isDevVersion() {
        return "dev".equalsIgnoreCase(getVersion());
    }

    /**
     * If the resource is missing or fails to load, version stays null and the lookup is tried
     * again on the next call; isDevVersion then returns false because equalsIgnoreCase(null) is
     * false.
     */
    public synchronized String getVersion() {
        if (version == null) {
            final Properties versionProps = new Properties();
            final ClassLoader cl = Thread.currentThread().getContextClassLoader();
            final InputStream in = cl.getResourceAsStream("installed.version");

            if (in == null) {
                log.error("Could not locate installed.version file in the classpath!!!");
            }
            else {
                try {
                    versionProps.load(in);
                    // Still null if the resource has no installed.version key.
                    version = versionProps.getProperty("installed.version");
                }
                catch (IOException e) {
                    log.error(e, e);
                }
                finally {
                    if (in != null) {
                        try {
                            in.close();
                        }
                        catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }
        }
        return version;
    }

    public String getVersionMoniker() {
        return VERSION_MONIKER;
    }

    public String getAppdataVersion() {
        final Properties props = new Properties();
        // Read fresh on each call; a missing or unreadable file is logged and the method returns
        // null.
        final File versionFile = serverLayoutService.getAppdataInstalledVersionFile().toFile();

        try (FileInputStream in = new FileInputStream(versionFile)) {
            props.load(in);
        }
        catch (IOException e) {
            log.error("Could not access the appdata installed.version file", e);
        }

        return props.getProperty("installed.version");
    }

    public synchronized String getCopyrightYear() {
        if (copyrightYear == null) {
            // Only a file: code source is inspected. Another protocol, a null code source, a
            // failed path conversion, a location that cannot be opened as a jar, or a missing or
            // blank attribute all fall back to FALLBACK_COPYRIGHT_YEAR. The fallback is cached
            // like a real value.
            this.copyrightYear = Optional.ofNullable(this.protectionDomain.getCodeSource())
                .map(CodeSource::getLocation)
                .filter(url -> "file".equals(url.getProtocol()))
                .flatMap(this::convertURLToPath)
                .flatMap(this::extractCopyrightYearFromJarFileManifest)
                .orElse(FALLBACK_COPYRIGHT_YEAR);
        }

        return this.copyrightYear;
    }

    /**
     * Path.of rejects URIs it cannot map to the default file system with IllegalArgumentException,
     * which is logged at debug level and reported as empty.
     */
    private Optional<Path> convertURLToPath(URL url) {
        try {
            return Optional.of(Path.of(url.toURI()).toAbsolutePath().normalize());
        }
        catch (IllegalArgumentException | URISyntaxException e) {
            log.debug(String.format(
                "Unable to convert URL to path: url=[%s]",
                url), e);

            return Optional.empty();
        }
    }

    private Optional<String> extractCopyrightYearFromJarFileManifest(Path path) {
        try (JarFile jf = jarFileOpener.open(path)) {
            // A jar without a manifest returns null, hence ofNullable. The value is trimmed, so a
            // whitespace-only attribute counts as absent.
            return Optional.ofNullable(jf.getManifest())
                .map(Manifest::getMainAttributes)
                .map(attrs -> attrs.getValue("Copyright-Year"))
                .map(String::trim)
                .filter(Predicate.not(String::isEmpty));
        }
        catch (IOException e) {
            log.debug(String.format(
                "Unable to access jar file: path=[%s]",
                path), e);

            return Optional.empty();
        }
    }
}

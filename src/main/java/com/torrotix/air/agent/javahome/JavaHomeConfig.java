package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.upgrade.OSHelper;
import com.torrotix.commons.util.nio.FilesWrapper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The configuration file holds the configured Java home path on its first line.
 */
public class JavaHomeConfig {
    private static final Logger log = Logger.getLogger(JavaHomeConfig.class);

    private final Path javaHomeConfFile;
    private final OSHelper osHelper;
    private final JavaHomeFactory javaHomeFactory;
    private final JavaHomeFastTester javaHomeFastTester;
    private final JavaHomeExecTester javaHomeExecTester;
    private final FilesWrapper filesWrapper;
    private final Properties systemProperties;

    public JavaHomeConfig(Path javaHomeConfFile, OSHelper osHelper, JavaHomeFactory javaHomeFactory,
                          JavaHomeFastTester javaHomeFastTester, JavaHomeExecTester javaHomeExecTester,
                          FilesWrapper filesWrapper, Properties systemProperties) {
        this.javaHomeConfFile = javaHomeConfFile;
        javaHomeConfFile.getClass();
        this.osHelper = osHelper;
        osHelper.getClass();
        this.javaHomeFactory = javaHomeFactory;
        javaHomeFactory.getClass();
        this.javaHomeFastTester = javaHomeFastTester;
        javaHomeFastTester.getClass();
        this.javaHomeExecTester = javaHomeExecTester;
        javaHomeExecTester.getClass();
        this.filesWrapper = filesWrapper;
        filesWrapper.getClass();
        this.systemProperties = systemProperties;
        systemProperties.getClass();
    }

    /**
     * The instance itself is the lock. Reads and the replacing move synchronize on it, so within
     * this process a read never overlaps a move.
     */
    public Object getConfigLock() {
        return this;
    }

    public JavaHome getActive() {
        return javaHomeFactory.createActive();
    }

    public Optional<JavaHome> getConfigured() throws IOException {
        Path path = getConfiguredJavaHome();
        if (path != null) {
            return Optional.of(javaHomeFactory.createWithShallowSearch(path));
        }
        else {
            return Optional.empty();
        }
    }

    /**
     * Sets the specified Java home as the one found in the Java home configuration path.  This method is thread-safe.
     *
     * @param javaHome Java home (not {@code null})
     * @throws IOException on IO failures or if the specified Java home is determined to be invalid
     */
    public void setConfigured(JavaHome javaHome) throws IOException {
        // Validation happens before anything is written, so a rejected home leaves the file
        // untouched. The fast test runs first, and the process-launching test runs only if it
        // passes.
        checkJavaHome(javaHome);

        // Rather than update the Java home configuration file directly, we write to a temp file first in the same
        // parent directory as the Java home configuration file.  The temp file is then moved atomically over the Java
        // home configuration file, so that its content is always a complete value.  If the move fails, the temp file
        // is deleted and the previously-set value is left in place.
        final String tempFile = javaHomeConfFile.getFileName().toString() + "." + UUID.randomUUID();
        // The random UUID suffix keeps concurrent callers from sharing a temp file; file
        // "javahome" becomes "javahome.<uuid>".
        final Path javaHomeTempFile = javaHomeConfFile.resolveSibling(tempFile);
        // Ensure the parent directory hierarchy of the file exists; it cannot be relied on to exist.
        filesWrapper.createDirectories(javaHomeTempFile.getParent());
        // The write happens outside the lock; only the replacing move needs it.
        filesWrapper.write(javaHomeTempFile, Collections.singleton(javaHome.getHome().toString()),
                getJavahomeConfEncoding());
        try {
            synchronized (getConfigLock()) {
                // With ATOMIC_MOVE, Files.move throws AtomicMoveNotSupportedException instead of
                // falling back to a copy when the file system cannot move atomically.
                filesWrapper.move(javaHomeTempFile, javaHomeConfFile, StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (IOException e) {
            filesWrapper.deleteIfExists(javaHomeTempFile);
            throw e;
        }
    }

    private Path getConfiguredJavaHome() throws IOException {
        final List<String> lines;
        try {
            synchronized (getConfigLock()) {
                lines = filesWrapper.readAllLines(javaHomeConfFile, getJavahomeConfEncoding());
            }
            // An empty file is treated the same as a missing one: nothing configured.
            if (lines.isEmpty()) {
                return null;
            }
        } catch (NoSuchFileException e) {
            if (log.isDebugEnabled()) {
                log.debug("Java home config file not found: path=" + javaHomeConfFile, e);
            }
            return null;
        }
        // Lines after the first are ignored. A relative path is resolved against the current
        // working directory.
        return Paths.get(lines.get(0)).toAbsolutePath().normalize();
    }

    private Charset getJavahomeConfEncoding() {
        // Reads and writes both use this, so they agree as long as the property does not change in
        // between. An unknown encoding name makes Charset.forName throw an unchecked exception.
        if (osHelper.isWindows()) {
            return StandardCharsets.UTF_8;
        }
        String encoding = systemProperties.getProperty("system.default.encoding");
        if (encoding == null || (encoding = encoding.trim()).isEmpty()) {
            return Charset.defaultCharset();
        }
        return Charset.forName(encoding);
    }

    private void checkJavaHome(JavaHome javaHome) throws BadJavaHomeException {
        javaHomeFastTester.assertValid(javaHome.getHome());
        javaHomeExecTester.assertValid(javaHome.getHome());
    }
}

/*
 * Fingerprints a Java package archive in one streaming pass. fingerprint sniffs the format from
 * the first bytes, opens the matching archive stream and hands each regular file entry to inspect.
 * inspect picks the entry's kind by path suffix, runs the matching fingerprinter on the entry data
 * and records the result in a Findings object together with the path depth. After the pass,
 * Findings picks the version, and the result is unsupported unless both the executable and a
 * version were recognised.
 */
package com.torrotix.jpackfp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.log4j.Logger;

/**
 * Fingerprints a Java package archive (zip, tar, tar.gz, tar.bz2) without extracting it: the archive
 * format comes from the file's magic bytes, OS and CPU from the {@code bin/java} executable, and the
 * Java version from the {@code release} file, else {@code lib/modules}, else the classes of
 * {@code rt.jar}. Where an archive holds several Java homes (a JDK 8 with its jre), the top-most wins.
 */
public class JavaPackageFingerprinter {

    private static final Logger log = Logger.getLogger(JavaPackageFingerprinter.class);

    public static final JavaPackageFingerprinter INSTANCE = new JavaPackageFingerprinter();

    /**
     * 512 bytes is one tar header block and covers the "ustar" magic at offset 257, which needs at
     * least 262 bytes read.
     */
    private static final int MAGIC_BYTES = 512;
    private static final int TAR_MAGIC_OFFSET = 257;

    private final ExeFingerprinter exeFingerprinter;
    private final ModulesFingerprinter modulesFingerprinter;
    private final ClassFingerprinter classFingerprinter;

    public JavaPackageFingerprinter() {
        this(new ExeFingerprinter(), new ModulesFingerprinter(), new ClassFingerprinter());
    }

    /**
     * Package-private so that code in this package can supply its own fingerprinters.
     */
    JavaPackageFingerprinter(ExeFingerprinter exeFingerprinter, ModulesFingerprinter modulesFingerprinter,
            ClassFingerprinter classFingerprinter) {
        this.exeFingerprinter = exeFingerprinter;
        this.modulesFingerprinter = modulesFingerprinter;
        this.classFingerprinter = classFingerprinter;
    }

    /** What was found in the archive, each with the depth of the path it came from. */
    private static final class Findings {
        ExeFingerprint exe = ExeFingerprint.UNKNOWN;
        /**
         * Depths start at Integer.MAX_VALUE so the first matching entry at any depth can be
         * recorded; each later one must be strictly shallower.
         */
        int exeDepth = Integer.MAX_VALUE;
        String exePath;
        JavaVersion releaseVersion = JavaVersion.UNKNOWN;
        int releaseDepth = Integer.MAX_VALUE;
        JavaVersion modulesVersion = JavaVersion.UNKNOWN;
        int modulesDepth = Integer.MAX_VALUE;
        JavaVersion rtVersion = JavaVersion.UNKNOWN;
        int rtDepth = Integer.MAX_VALUE;

        /**
         * Sources are ranked and depth plays no part here: a release file at depth 5 still wins
         * over lib/modules at depth 1.
         */
        JavaVersion version() {
            if (releaseVersion != JavaVersion.UNKNOWN) {
                return releaseVersion;
            }
            if (modulesVersion != JavaVersion.UNKNOWN) {
                return modulesVersion;
            }
            return rtVersion;
        }
    }

    /**
     * @return the fingerprint; {@link JavaPackageFingerprint#isKnown()} is false if format, OS, CPU or
     *         version could not be told
     * @throws IOException if the file cannot be read
     */
    public JavaPackageFingerprint fingerprint(Path packageFile) throws IOException {
        PackageFormat format = detectFormat(packageFile);
        if (format == PackageFormat.UNKNOWN) {
            return JavaPackageFingerprint.unsupportedWithDetail("unknown archive format: " + packageFile.getFileName());
        }
        Findings findings = new Findings();
        try (InputStream raw = new BufferedInputStream(Files.newInputStream(packageFile));
             ArchiveInputStream archive = openArchive(format, raw)) {
            ArchiveEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                // Skips entries whose data the library cannot decode, such as zip entries with an
                // unsupported compression method.
                if (entry.isDirectory() || !archive.canReadEntryData(entry)) {
                    continue;
                }
                // Tar symlinks, hard links and device entries carry no data, so a bin/java that is
                // only a link is never fingerprinted.
                if (entry instanceof TarArchiveEntry && !((TarArchiveEntry) entry).isFile()) {
                    continue;
                }
                // inspect reads from the archive stream itself, which yields only the current
                // entry's data; the next getNextEntry skips whatever inspect left unread.
                inspect(normalize(entry.getName()), archive, findings);
            }
        }
        JavaVersion version = findings.version();
        // OS and CPU come only from the executable, so an unknown exe makes the result unsupported
        // even when the version is known.
        if (!findings.exe.isKnown() || version == JavaVersion.UNKNOWN) {
            String detail = String.format("format=%s exe=%s (%s) version=%s", format, findings.exe,
                    findings.exePath, version);
            if (log.isDebugEnabled()) {
                log.debug("Unsupported Java package " + packageFile + ": " + detail);
            }
            return JavaPackageFingerprint.unsupportedWithDetail(detail);
        }
        return new JavaPackageFingerprint(format, findings.exe.getOs(), findings.exe.getCpu(), version,
                findings.exePath);
    }

    private void inspect(String name, InputStream in, Findings findings) throws IOException {
        String lower = name.toLowerCase(Locale.US);
        // Depth is taken after normalize, so "./jdk/bin/java" and "jdk/bin/java" both give 2,
        // while "jdk/jre/bin/java" gives 3 and loses to them.
        int depth = depth(name);
        if ((lower.endsWith("/bin/java") || lower.endsWith("/bin/java.exe") || lower.equals("bin/java")
                || lower.equals("bin/java.exe")) && depth < findings.exeDepth) {
            ExeFingerprint exe = exeFingerprinter.fingerprint(in);
            // A known executable replaces a deeper one, but an unknown one is kept only if nothing
            // was recorded yet. For example, a known jdk/jre/bin/java at depth 3 followed by an
            // unrecognised jdk/bin/java at depth 2 keeps the jre one.
            if (exe.isKnown() || findings.exePath == null) {
                findings.exe = exe;
                findings.exeDepth = depth;
                findings.exePath = name;
            }
        }
        else if ((lower.endsWith("/release") || lower.equals("release")) && depth < findings.releaseDepth) {
            JavaVersion version = readReleaseVersion(in);
            // An unparseable file leaves its depth as it was, so a deeper file that does parse can
            // still be recorded.
            if (version != JavaVersion.UNKNOWN) {
                findings.releaseVersion = version;
                findings.releaseDepth = depth;
            }
        }
        else if ((lower.endsWith("/lib/modules") || lower.equals("lib/modules")) && depth < findings.modulesDepth) {
            JavaVersion version = modulesFingerprinter.fingerprint(in);
            if (version != JavaVersion.UNKNOWN) {
                findings.modulesVersion = version;
                findings.modulesDepth = depth;
            }
        }
        else if ((lower.endsWith("/lib/rt.jar") || lower.equals("lib/rt.jar")) && depth < findings.rtDepth) {
            JavaVersion version = readJarVersion(in);
            if (version != JavaVersion.UNKNOWN) {
                findings.rtVersion = version;
                findings.rtDepth = depth;
            }
        }
    }

    /** JAVA_VERSION="17.0.2" from a release file. */
    private JavaVersion readReleaseVersion(InputStream in) throws IOException {
        // The reader is left open: closing it would close the archive stream that later entries
        // are read from.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("JAVA_VERSION=")) {
                String value = line.substring("JAVA_VERSION=".length()).trim();
                // Quotes are stripped only when both ends have one. JAVA_VERSION="17.0.2" gives
                // 17.0.2, while a lone quote character (length 1) is passed on as it is.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value.isEmpty() ? JavaVersion.UNKNOWN : JavaVersion.parseVersion(value);
            }
        }
        return JavaVersion.UNKNOWN;
    }

    /** The version of the java/lang/Object class in a jar, else of its first class. */
    private JavaVersion readJarVersion(InputStream in) throws IOException {
        // Reads the nested jar straight from the entry data; like the reader above, it is not
        // closed, so the archive stream stays open.
        ZipInputStream jar = new ZipInputStream(in);
        JavaVersion first = JavaVersion.UNKNOWN;
        ZipEntry entry;
        while ((entry = jar.getNextEntry()) != null) {
            if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                continue;
            }
            boolean object = "java/lang/Object.class".equals(entry.getName());
            // Only java/lang/Object and classes seen while no version has been found are
            // fingerprinted. If the first class yields UNKNOWN, the next class is tried.
            if (object || first == JavaVersion.UNKNOWN) {
                JavaVersion version = classFingerprinter.fingerprint(jar);
                // An Object class with an unknown version does not end the search; the loop goes
                // on.
                if (object && version != JavaVersion.UNKNOWN) {
                    return version;
                }
                if (first == JavaVersion.UNKNOWN) {
                    first = version;
                }
            }
        }
        return first;
    }

    static PackageFormat detectFormat(Path file) throws IOException {
        byte[] head = new byte[MAGIC_BYTES];
        int n = 0;
        try (InputStream in = Files.newInputStream(file)) {
            int r;
            // read may return fewer bytes than asked, so the loop continues until 512 bytes or end
            // of file. n guards each check below against short files.
            while (n < head.length && (r = in.read(head, n, head.length - n)) != -1) {
                n += r;
            }
        }
        if (n >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
            return PackageFormat.ZIP;
        }
        // Gzip and bzip2 input is always treated as a compressed tar, whatever the stream holds
        // inside.
        if (n >= 2 && (head[0] & 0xFF) == 0x1F && (head[1] & 0xFF) == 0x8B) {
            return PackageFormat.TARGZ;
        }
        if (n >= 3 && head[0] == 'B' && head[1] == 'Z' && head[2] == 'h') {
            return PackageFormat.TARBZ2;
        }
        if (n >= TAR_MAGIC_OFFSET + 5 && head[TAR_MAGIC_OFFSET] == 'u' && head[TAR_MAGIC_OFFSET + 1] == 's'
                && head[TAR_MAGIC_OFFSET + 2] == 't' && head[TAR_MAGIC_OFFSET + 3] == 'a'
                && head[TAR_MAGIC_OFFSET + 4] == 'r') {
            return PackageFormat.TAR;
        }
        return PackageFormat.UNKNOWN;
    }

    private static ArchiveInputStream openArchive(PackageFormat format, InputStream in) throws IOException {
        switch (format) {
        case ZIP:
            return new ZipArchiveInputStream(in);
        case TAR:
            return new TarArchiveInputStream(in);
        case TARGZ:
            // The true argument makes the decompressor continue through concatenated compressed
            // streams instead of stopping after the first one.
            return new TarArchiveInputStream(new GzipCompressorInputStream(in, true));
        case TARBZ2:
            return new TarArchiveInputStream(new BZip2CompressorInputStream(in, true));
        default:
            throw new IOException("unsupported package format: " + format);
        }
    }

    /**
     * Turns backslashes into slashes, then removes leading "./" and "/" runs. For example,
     * ".\jdk\bin\java.exe" becomes "jdk/bin/java.exe", which matches the "/bin/java.exe" suffix.
     */
    private static String normalize(String name) {
        String result = name.replace('\\', '/');
        while (result.startsWith("./")) {
            result = result.substring(2);
        }
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        return result;
    }

    /**
     * Counts the slashes in the path: "bin/java" at the archive root has depth 1, and "release"
     * has depth 0.
     */
    private static int depth(String name) {
        int depth = 0;
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == '/') {
                depth++;
            }
        }
        return depth;
    }
}

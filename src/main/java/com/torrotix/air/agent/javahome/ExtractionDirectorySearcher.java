package com.torrotix.air.agent.javahome;

import com.torrotix.commons.util.nio.FilesWrapper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * Utility containing logic for searching a directory where an archive has been extracted to discover the real root
 * directory of the extracted archive.
 * <p>
 * If the extraction directory contains exactly one directory (ignoring MacOSX "._" entries), that directory is the
 * root.  Otherwise the extraction directory itself is the root.
 */
class ExtractionDirectorySearcher {
    private static final String MACOSX_CONTENTS = "Contents";
    /**
     * Entries with this prefix are skipped so that they never count as a second top-level entry.
     */
    private static final String MACOSX_EA_PREFIX = "._";
    private final FilesWrapper filesWrapper;

    /**
     * Creates a new instance.
     *
     * @param filesWrapper file utility delegate with which to use to inspect directory contents (not <code>null</code>)
     */
    ExtractionDirectorySearcher(FilesWrapper filesWrapper) {
        this.filesWrapper = filesWrapper;
        filesWrapper.getClass();
    }

    /**
     * Returns the actual root directory within the extraction directory.
     * <p>
     * This is the single directory directly under the extraction directory if there is exactly one and it is not a
     * MacOSX "Contents" directory; otherwise it is the extraction directory itself.
     *
     * @param tempDir extraction directory (not {@code null})
     * @return root directory (not {@code null})
     * @throws IOException on IO failures or if the package contains no usable files
     */
    public Path search(Path tempDir) throws IOException {
        // The stream is closed on every exit: each early return, the single-directory result and
        // the empty-package exception.
        try (DirectoryStream<Path> paths = filesWrapper.newDirectoryStream(tempDir)) {
            Path possibleSingleDirectory = null;
            for (final Path path : paths) {
                final String name = path.getFileName().toString();
                if (name.startsWith(MACOSX_EA_PREFIX)) {
                    continue;
                }
                // A second usable entry means there is no single root.
                if (possibleSingleDirectory != null) {
                    // Case: multiple top-level entries
                    return tempDir;
                }
                // NOFOLLOW_LINKS makes a symbolic link to a directory count as a non-directory, so
                // the extraction directory is returned.
                if (!filesWrapper.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    // Case: top-level non-directory file
                    return tempDir;
                } else if (name.equals(MACOSX_CONTENTS)) {
                    // Case: the "Contents" directory typical of MacOSX Java packages
                    return tempDir;
                }
                possibleSingleDirectory = path;
            }
            // An empty directory, or one holding only "._" entries, is rejected. Example: "jre"
            // plus "._jre" returns "jre".
            if (possibleSingleDirectory == null) {
                // Case: no usable entries
                throw new BadJavaPackageException("package contained no usable files");
            } else {
                // Case: single top-level directory
                return possibleSingleDirectory;
            }
        }
    }
}

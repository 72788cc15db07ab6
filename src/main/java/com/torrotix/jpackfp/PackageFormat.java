/*
 * Lists archive formats, each holding an unmodifiable list whose first entry is the primary
 * extension and whose rest are alternates; the getters read from that list, and UNKNOWN makes
 * every one of them throw.
 */
package com.torrotix.jpackfp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Archive formats and their file extensions.
 */
public enum PackageFormat {
    UNKNOWN("unknown"),
    ZIP("zip"),
    TAR("tar"),
    TARGZ("tar.gz", "tgz"),
    TARBZ2("tar.bz2", "tbz2");

    private final List<String> extensions;

    private PackageFormat(String extension, String... alternateExtensions) {
        extension.getClass(); // null-check

        // Sized for the primary plus alternates, so TARGZ stores ["tar.gz", "tgz"].
        final List<String> exts = new ArrayList<>(1 + alternateExtensions.length);
        exts.add(extension);
        Collections.addAll(exts, alternateExtensions);
        this.extensions = Collections.unmodifiableList(exts);
    }

    public String getExtension() {
        return getExtensions().get(0);
    }

    /**
     * Returns an unmodifiable list.
     */
    public List<String> getExtensions() {
        if (this == UNKNOWN) {
            // getExtension and getAlternateExtensions go through this method, so both throw for
            // UNKNOWN too.
            throw new UnsupportedOperationException(UNKNOWN.name() + " has no extension");
        }
        return this.extensions;
    }

    /**
     * Returns an unmodifiable list.
     */
    public List<String> getAlternateExtensions() {
        final List<String> exts = getExtensions();
        // Skipping index 0 drops the primary: ZIP yields an empty list, TARBZ2 yields ["tbz2"].
        return exts.subList(1, exts.size());
    }
}

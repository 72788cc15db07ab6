/*
 * Accepts the plain files whose name starts with a fixed prefix, for example "deployserver.out"
 * accepts "deployserver.out" and "deployserver.out.1".
 */
package com.torrotix.ds.util.file;

import java.io.File;
import java.io.FileFilter;
import java.util.Objects;

public class FileNamePrefixFilter implements FileFilter {
    private final String prefix;

    public FileNamePrefixFilter(String prefix) {
        this.prefix = Objects.requireNonNull(prefix);
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().startsWith(prefix);
    }
}

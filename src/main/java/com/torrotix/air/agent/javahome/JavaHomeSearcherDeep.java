package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.javahome.JavaHomeSearcherFactory.PathPattern;
import com.torrotix.commons.util.nio.FilesWrapper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

class JavaHomeSearcherDeep extends JavaHomeSearcher {
    JavaHomeSearcherDeep(
            FilesWrapper filesWrapper,
            BiPredicate<Path, Path> nameComparison,
            List<PathPattern> patterns,
            boolean considerExecutability) {
        super(filesWrapper, nameComparison, patterns, considerExecutability);
    }

    /**
     * The path itself is checked first. Only then are subdirectories searched, with no depth
     * limit.
     */
    @Override
    protected Path search0(Path path) throws IOException {
        // Try at first level

        Path java = searchOnce(path);
        if (java != null) {
            return java;
        }
        
        // Explore deeper level

        java = searchRecursive(path);

        return java;
    }

    protected Path searchOnce(Path path) throws IOException {
        return super.search0(path);
    }

    /**
     * Searches recursively for Java home in a directory.
     * @param path The directory to search in.
     * @return The Java home found, or {@code null} if none.
     * @throws IOException 
     */
    private Path searchRecursive(Path path) throws IOException {
        FilesWrapper files = getFilesWrapper();
        List<Path> dirs = new ArrayList<>();
        try (DirectoryStream<Path> ds
                = files.newDirectoryStream(path, this::isDirectory)) {
            for (Path d : ds) {
                // Try immediately each directory instead of in a second pass.

                Path java = searchOnce(d);
                if (java != null) {
                    return java;
                }
                dirs.add(d);
            }
        }
        // Recursion starts only after the stream is closed, so at most one directory stream is
        // open at a time. Each directory's children are all tried before any grandchild.
        for (Path d : dirs) {
            Path java = searchRecursive(d);
            if (java != null) {
                return java;
            }
        }
        return null;
    }
}

package com.torrotix.commons.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * {@link java.io.FileFilter} that matches on a set of include/exclude regex
 * patterns.
 */
public class FilePatternFileFilter implements FileFilter {
    /** Shared logger */
    private static final Logger log = 
                                Logger.getLogger(FilePatternFileFilter.class);
    
    /**
     * Base directory against which the patterns will be matched. 
     */
    final private File base;

    /**
     * List of compiled regular expressions to use for this instance.
     */
    final private List<Pattern> includePatterns = new ArrayList<Pattern>();
    
    /**
     * List of compiled regular expressions to use for this instance.
     */
    final private List<Pattern> excludePatterns = new ArrayList<Pattern>();


    /**
     * Constructor.
     * 
     * @param base Base directory against with file patterns will be matched.
     * @param includes Include patterns
     * @param excludes Exclude patterns
     */
    public FilePatternFileFilter(File base, Collection<String> includes, 
                                            Collection<String> excludes) {
        this.base = base;
        
        // A null collection throws NullPointerException here. An empty include collection accepts
        // every path.
        for (String p : includes) {
            // Empty includes already mean accept all, so once one include matches everything the
            // rest are ignored.
            if (FileFilterToRegex.isMatchAll(p)) {
                // 'Match all' means there's no filtering to be done.
                this.includePatterns.clear();
                break;
            }
            else {
                Pattern pattern = FileFilterToRegex.convert(p);
                this.includePatterns.add(pattern);
                if (log.isTraceEnabled()) {
                    log.trace(String.format("Translated include %s to %s", 
                                                p, pattern));
                }
            }
        }
        
        for (String p : excludes) {
            Pattern pattern = FileFilterToRegex.convert(p);
            this.excludePatterns.add(pattern);
            if (log.isTraceEnabled()) {
                log.trace(String.format("Translated exclude %s to %s", p, pattern));
            }
        }
    }

    /**
     * Base directory against which matching patterns will be considered.
     * 
     * @return File
     */
    public File getBase() {
        return this.base;
    }

    /**
     * Check if a {@link File} matches the patterns supplied to this instance.
     * 
     * @return {@code true} if supplied file matched patterns
     * 
     * @see FileFilter#accept(File)
     */
    @Override
    public boolean accept(File file) {
        boolean accepted = false;
        String path = relativize(file);
        if (log.isDebugEnabled()) {
            log.debug("Matching path " + path);
        }

        if (!this.includePatterns.isEmpty()) {
            accepted = false;
            for (Pattern pattern : this.includePatterns) {
                // matches() requires the whole relative path to match, not just a substring.
                if (pattern.matcher(path).matches()) {
                    accepted = true;
                    if (log.isDebugEnabled()) {
                        log.debug("Tentatively accepting " + path);
                    }
                    break;
                }
            }
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("Tentatively accepting " + path);
            }
            accepted = true;
        }
        
        if (accepted) {
            // Excludes are checked only after an include matched, so an exclude always overrides
            // an include.
            for (Pattern pattern : this.excludePatterns) {
                if (pattern.matcher(path).matches()) {
                    // If we find a match, we can fail this test.
                    accepted = false;
                    if (log.isDebugEnabled()) {
                        log.debug("Discarding path " + path);
                    }
                    break;
                }
            }
        }

        if (accepted && log.isDebugEnabled()) {
            log.debug("Accepted path " + path);
        }

        return accepted;
    }
    
    /**
     * Convert an absolute path to a matchable relative path.
     * 
     * @param file
     * @return new relative String path
     */
    private String relativize(File file) {
        int separatorLength = 1;
        // Cuts the base path and one separator, e.g. base "/opt/app" and file "/opt/app/lib/a.jar"
        // give "lib/a.jar". The file path must start with the base path.
        int basePathLength = this.base.getPath().length() + separatorLength;
        // Roots such as "/" or "C:\" already end with a separator, so nothing extra is cut for
        // them.
        if (this.base.getPath().equals("/") || 
            (this.base.getPath().endsWith(":\\")
             && this.base.getPath().length() == 3)) {
            // Handle file system roots.
            basePathLength -= separatorLength;
        }
        String path = file.getPath().substring(basePathLength);

        // Patterns are matched against '/'-separated paths on every platform.
        return path.replace('\\', '/');
    }
}

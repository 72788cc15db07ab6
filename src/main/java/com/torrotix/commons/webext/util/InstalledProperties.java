/*
 * Keeps the server's installed properties in memory as a Properties map backed by one file,
 * conf/server/installed.properties, found relative to the process working directory. The
 * constructor loads the file straight away, and every setProperty call rewrites the whole file, so
 * callers do not call storeDefault themselves for single changes.
 */
package com.torrotix.commons.webext.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class InstalledProperties extends Properties {

    private static final long serialVersionUID = 1L;
    /**
     * The path is relative, so which file is read and written depends on the directory the process
     * was started from.
     */
    public static final File PROPERTIES_FILE = new File("../conf/server", "installed.properties");

    public InstalledProperties()
            throws IOException {
        super();
        loadDefault();
    }

    /**
     * Loading is currently done from the hard-coded location in the file system.
     */
    private void loadDefault()
            throws IOException {

        // A missing file fails construction with an unchecked exception rather than the declared
        // IOException.
        if (!PROPERTIES_FILE.isFile()) {
            throw new RuntimeException("Unable to find installed.properties file at " + PROPERTIES_FILE.getAbsolutePath());
        }

        try (InputStream installedProps = new FileInputStream(PROPERTIES_FILE)) {
            this.load(installedProps);
        }

    }

    @Override
    public synchronized Object setProperty(String name, String value) {
        // Store changes resetting properties
        Object result = super.setProperty(name, value);
        // The rewrite runs after the in-memory update, and a write failure is thrown as an unchecked
        // exception, so the map can still hold a value the file on disk does not.
        try {
            storeDefault();
        }
        catch (IOException e) {
            throw new UncheckedIOException("Unable to store " + PROPERTIES_FILE.getAbsolutePath(), e);
        }
        return result;
    }

    /**
     * Storing is currently done from the hard-coded location in the file system.
     */
    public void storeDefault()
            throws IOException {

        // Overwrites the file with every current entry, headed by the given comment line.
        try (OutputStream installedProps = new FileOutputStream(PROPERTIES_FILE)) {
            this.store(installedProps, "installed properties");
        }

    }

}

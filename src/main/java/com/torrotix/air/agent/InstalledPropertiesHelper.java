/*
 * Reads and writes the agent's installed.properties at conf/agent/installed.properties under the
 * parent of the current directory reported by IOHelper. Reads and writes both fail with
 * IOException unless the file already exists. A write goes to a temp file in the same directory,
 * which is then moved over the original.
 */
package com.torrotix.air.agent;

import com.torrotix.air.devilfish.agentcomm.api.IOHelper;
import com.torrotix.commons.util.SortedProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InstalledPropertiesHelper {
    private final IOHelper ioHelper;

    public InstalledPropertiesHelper() {
        this(new IOHelper());
    }

    public InstalledPropertiesHelper(final IOHelper ioHelper) {
        this.ioHelper = ioHelper;
    }

    /**
     * Returns newly loaded properties and closes the stream even if loading fails. Any IOException
     * from opening or loading is reported as an IOException naming the absolute path.
     */
    public SortedProperties readProperties() throws IOException {
        SortedProperties props = null;
        final File confFile = getAgentConfFile();
        try {
            final InputStream in = ioHelper.createInputStream(confFile);
            try {
                props = new SortedProperties();
                props.load(in);
            } finally {
                in.close();
            }
        } catch (final IOException e) {
            throw new IOException("could not read properties file: file=" + confFile.getAbsolutePath());
        }
        return props;
    }

    public void storeProperties(final SortedProperties props) throws IOException {
        final File confFile = getAgentConfFile();

        // update the file by writing to a temp file and moving it over the original
        try {
            // The temp file sits beside the target. A failed store or move leaves the original
            // file untouched.
            final File tempFile = ioHelper.createFile(confFile.getParentFile(), "temp-install.properties");
            final OutputStream out = ioHelper.createOutputStream(tempFile);
            try {
                props.store(out);
            } finally {
                out.close();
            }
            ioHelper.move(tempFile, confFile);
        } catch (final IOException e) {
            throw new IOException("unable to write properties file: file=" + confFile.getAbsolutePath(), e);
        }
    }

    /**
     * A current directory of /opt/agent/bin gives /opt/agent, so the config path is
     * /opt/agent/conf/agent/installed.properties.
     */
    private String getApplicationHome() {
        return ioHelper.getCurrentDir().getParent();
    }

    private String getAgentConfPath() {
        return getApplicationHome() + "/conf/agent/installed.properties";
    }

    /**
     * The file must already exist, so storeProperties cannot create it from nothing.
     */
    private File getAgentConfFile() throws IOException {
        final String confPath = getAgentConfPath();
        final File confFile = ioHelper.createFile(confPath);
        if (confFile.isFile()) {
            return confFile;
        } else {
            throw new IOException("agent installed.properties file could not be found at " + confPath);
        }
    }
}

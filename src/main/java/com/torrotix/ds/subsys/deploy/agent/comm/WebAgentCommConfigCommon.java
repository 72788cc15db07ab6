/*
 * Holds the server keystore settings used by both WebAgentCommConfig and the alias upgrade, and
 * turns file path properties into absolute, normalized File objects. Blank values count as unset
 * throughout, so callers get null and apply their own defaults or failures.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.ds.util.server.ServerLayoutService;

import java.io.File;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

class WebAgentCommConfigCommon {
    
    private final ServerLayoutService layout;
    private final Properties props;
    private final Properties securedProps;

    WebAgentCommConfigCommon(ServerLayoutService layout, Properties props,
            Properties securedProps) {
        this.layout = Objects.requireNonNull(layout);
        this.props = Objects.requireNonNull(props);
        this.securedProps = Objects.requireNonNull(securedProps);
    }

    public File getServerCertFile() {
        File file = getFileProperty("server.keystore");
        if (file != null) {
            return file;
        }
        return layout.getDefaultServerCertFile().toFile();
    }

    public String getServerCertFilePasswordCrypt() {
        return securedProps.getProperty("server.keystore.password", "changeit").trim(); 
    }

    /**
     * The alias of the server certificate (i.e. the private key entry).
     * 
     * @return the alias, or {@code null} if unset
     */
    public String getServerKeyAlias() {
        String alias = props.getProperty("server.key.alias");
        // The assignment inside the condition keeps the trimmed text, so "  main " becomes "main"
        // and "   " becomes null.
        return (alias != null && !(alias = alias.trim()).isEmpty()) ? alias : null;
    }

    /**
     * Read from server.key.password in the secured properties.
     * <p>
     * If {@code server.key.password} is not set, this falls back to 
     * {@code server.keystore.password}, which defaults to "changeit" if that 
     * in turn isn't found.
     *  
     * @return the key-specific password
     */
    public String getServerKeyPasswordCrypt() {
        // Only a missing key triggers the fallback. A value that is present but empty is returned
        // unchanged.
        String pass = securedProps.getProperty("server.key.password");
        return (pass != null) 
                ? pass 
                : getServerCertFilePasswordCrypt();
    }
    
    public File getFileProperty(String key) {
        Path p = getPathProperty(key);
        return (p != null) ? p.toFile() : null;
    }

    private Path getPathProperty(String key) {
        String p = props.getProperty(key);
        if (p == null || (p = p.trim()).isEmpty()) {
            return null;
        }
        // Accept either slash as a separator on any platform
        p = p.replace('/', File.separatorChar).replace('\\', File.separatorChar);
        // Relative paths are resolved against the JVM working directory. With /opt/app as that
        // directory on Linux, conf\..\ssl/ks.jks becomes conf/../ssl/ks.jks, then
        // /opt/app/conf/../ssl/ks.jks, and after normalizing /opt/app/ssl/ks.jks.
        return sanitize(Path.of(p));
    }

    private static Path sanitize(Path f) {
        // normalize removes . and .. segments by text alone. It neither checks that the file
        // exists nor follows symbolic links.
        return f.toAbsolutePath().normalize();
    }

}

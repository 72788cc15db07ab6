/*
 * Resolves the active Java home, taking the JAVA_HOME environment value first and the running
 * JVM's java.home property second, and reports the running JVM's vendor and runtime version from
 * system properties.
 */
package com.torrotix.air.agent;

import com.torrotix.commons.util.environment.Environment;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.apache.log4j.Logger;

public class ActiveJavaInfoHelper {
    private static final Logger log = Logger.getLogger(ActiveJavaInfoHelper.class);
    private final Environment environment;


    public ActiveJavaInfoHelper(Environment environment) {
        this.environment = Objects.requireNonNull(environment);
    }


    // get the path to the active Java home or throw if that path is not set
    public Path getHome() {
        Path home = null;
        String homeString;

        homeString = environment.get("JAVA_HOME");
        // A blank or whitespace-only JAVA_HOME counts as unset; the trimmed value is the one that
        // gets parsed.
        if (homeString != null && !(homeString = homeString.trim()).isEmpty()) {
            try {
                home = Paths.get(homeString);
            }
            catch (InvalidPathException e) {
                String msg = String.format("JAVA_HOME set to a value that is not a path: value=[%s]", homeString);
                // An unparsable value is only logged, which leaves home null so the java.home
                // fallback below runs; the stack trace is added only at debug level.
                if (!log.isDebugEnabled()) {
                    log.warn(msg);
                }
                else {
                    log.warn(msg, e);
                }
            }
        }
        if (home == null && !(homeString = getProperty("java.home")).isEmpty()) {
            home = Paths.get(homeString);
        }
        if (home == null) {
            throw new RuntimeException("JAVA_HOME and java.home not defined");
        }
        // A relative value such as jdk/../jre resolves against the working directory and collapses
        // to <cwd>/jre.
        return home.toAbsolutePath().normalize();
    }
    
    
    // return agent's Java vendor
    public String getVendor() {
    	return getProperty("java.vendor");
    }
    
    
    // return agent's Java runtime version
    public String getVersion() {
    	return getProperty("java.runtime.version");
    }
    
    
    /**
     * An absent property gives an empty string, never null.
     */
    private String getProperty(String name) {
        return System.getProperty(name, "").trim();
    }
}

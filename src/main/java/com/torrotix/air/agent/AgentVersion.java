/*
 * Process-wide singleton that caches two version strings, each read lazily from a properties file
 * keyed installed.version. The configured version comes from an installed.version resource on the
 * context class loader. The binary version comes from conf/binary.version under AGENT_BIN_HOME or
 * AGENT_HOME, and falls back to the configured version on any read error. setVersion replaces the
 * cached configured version, and writeVersionToFile persists it to ../conf/installed.version, as
 * AgentUpgrader does after upgrading.
 */
package com.torrotix.air.agent;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AgentVersion {
    private static AgentVersion instance = new AgentVersion();
    private static final Logger log = Logger.getLogger(AgentVersion.class);
    
    private String version;
    private String binaryVersion;
    
    
    public static synchronized AgentVersion getInstance() {
        return instance;
    }
    
    
    private AgentVersion() {
        // use instance accessor
    }
    
    
    public String getVersion() {
        // A missing or unreadable resource logs an error and leaves version null, so null is
        // returned and the read is retried on the next call.
        if (version == null) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream in = cl.getResourceAsStream("installed.version");
            if (in == null) {
                log.error("Could not locate installed.version file in the classpath!!!");
            }
            else {
                try {
                    version = extractVersionFromStream(in);
                }
                catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
                finally {
                    IO.close(in); 
                }
            }
        }
        
        return version;
    }
    
    // In some cases, like at startup - we want to change the version 
    // of the agent to a binary version - which is contained in the
    // agent's binary.version file.
    public void setVersion(String version) {
        this.version = version;
    }
    
    
    public String getBinaryVersion() throws IOException {
        if (this.binaryVersion == null) {
            try {
                // Read the version from conf/binary.version under AGENT_BIN_HOME, falling back to AGENT_HOME
                String agentBinHome = System.getenv("AGENT_BIN_HOME");
                
                // Only a null AGENT_BIN_HOME falls back; a blank value is used as is, unlike in
                // AgentPathHelper.
                if (agentBinHome == null) {
                    agentBinHome = System.getenv("AGENT_HOME");
                }
                
                File binHome = new File(agentBinHome);
                File binConf = new File(binHome, "conf");
                File verFile = new File(binConf, "binary.version");

                InputStream binVerInputStream = new FileInputStream(verFile);
                try {
                    this.binaryVersion = extractVersionFromStream(binVerInputStream);
                }
                finally {
                    IO.close(binVerInputStream);
                }
            }
            catch (IOException e) {
                // Any IOException, whether from a missing file or a missing key, makes the binary
                // version equal the configured one, so the two compare equal.
                if (log.isDebugEnabled()) {
                    log.debug("Error retrieving binary version. Using config version", e);
                }
                else {
                    log.info("Error retrieving binary version. Using config version");
                }
                
                // If we couldn't load the binary version then assume it's the same as config
                this.binaryVersion = getVersion();
            }
        }
        
        return this.binaryVersion;
    }


    
    public void writeVersionToFile() throws IOException {
        writeVersionToFile(this.version);
    }
    
    
    private String extractVersionFromStream(InputStream is) throws IOException {
        Properties props = new Properties();
        props.load(is);
        
        String val = props.getProperty("installed.version");
        // A missing key is raised as an IOException so callers treat it like an unreadable file.
        if (val == null) {
            throw new IOException("installed.version not found!");
        }
        
        return val;
    }
    
    
    private void writeVersionToFile(String version) throws IOException {
        Properties props = new Properties();
        props.setProperty("installed.version", version);
        // Relative to the working directory, so it reaches AGENT_HOME/conf only when the process
        // runs from AGENT_HOME/bin, as CompactAgentLauncher requires; store rewrites the whole
        // file.
        try ( OutputStream os = new FileOutputStream(new File("../conf/installed.version")) ) {
            props.store(os, "");
        }
    }
}

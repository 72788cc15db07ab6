package com.torrotix.air.agent.upgrade;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * For an agent whose binaries live apart from its configuration (AGENT_BIN_HOME differs from
 * AGENT_HOME): copies the start scripts of the new binaries from the binary home's bin directory
 * into the configuration home's bin directory, where they are run from.
 */
public class ScriptUpgrade implements AgentUpgrade {
    private static final Logger log = Logger.getLogger(ScriptUpgrade.class);

    private final File agentBinHome;
    private final File agentHome;

    public ScriptUpgrade(File agentBinHome, File agentHome) {
        this.agentBinHome = Objects.requireNonNull(agentBinHome);
        this.agentHome = Objects.requireNonNull(agentHome);
    }

    /**
     * @return true when a script was added or changed
     */
    @Override
    public boolean upgrade(String agentSourceDirPath, Properties agentProperties) throws Exception {
        File sourceBin = new File(agentBinHome, "bin");
        File targetBin = new File(agentHome, "bin");
        File[] scripts = sourceBin.listFiles(File::isFile);
        if (scripts == null) {
            log.warn("No scripts to upgrade in " + sourceBin.getAbsolutePath());
            return false;
        }
        if (!targetBin.isDirectory() && !targetBin.mkdirs()) {
            throw new IOException("Could not create " + targetBin.getAbsolutePath());
        }
        boolean changed = false;
        for (File script : scripts) {
            File target = new File(targetBin, script.getName());
            if (target.isFile() && Arrays.equals(Files.readAllBytes(script.toPath()), Files.readAllBytes(target.toPath()))) {
                continue;
            }
            Files.copy(script.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
            if (script.canExecute() && !target.setExecutable(true)) {
                log.warn("Could not make script executable: " + target.getAbsolutePath());
            }
            log.info("Upgraded script: " + target.getAbsolutePath());
            changed = true;
        }
        return changed;
    }
}

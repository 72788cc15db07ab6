package com.torrotix.air.agent;

import com.torrotix.air.agent.upgrade.AgentUpgrade;
import com.torrotix.commons.util.IO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * Makes sure "-Dname=value" is among the JVM options in the worker args file. Lines are copied to
 * a new file, which replaces the file that was read only when a line was replaced or inserted;
 * otherwise the new file is deleted.
 */
public class WorkerArgsSystemPropertyUpgrade implements AgentUpgrade {
    private final AgentPathHelper agentPathHelper;
    private String name;
    private String value;
    private boolean createOnly;

    /**
     * Create an upgrade that will make sure a system property is set in the
     * worker args file.
     * 
     * @param name
     *            - The system property name. This should have the form of
     *            "prop-name"
     * @param value
     *            - The system property value. This should have the form of
     *            "prop-value"
     * @param createOnly
     *            - Only add the system property if it does not exist in the
     *            worker args file.
     */
    public WorkerArgsSystemPropertyUpgrade(String name, String value,
            boolean createOnly) {
        this(name, value, createOnly, AgentPathHelper.create());
    }

    public WorkerArgsSystemPropertyUpgrade(String name, String value,
            boolean createOnly, AgentPathHelper agentPathHelper) {
        this.name = name;
        this.value = value;
        this.createOnly = createOnly;
        this.agentPathHelper = agentPathHelper;
    }

    @Override
    public boolean upgrade(String curVersion, Properties props)
            throws Exception {
        boolean result = false;

        boolean found = false;

        boolean jarFound = false;

        // Get the worker args and its new counterpart
        File workerArgs = agentPathHelper.getLegacyWorkerArgsFile().toFile();
        // Falls back to the javaopts conf file; whichever file was read is the one overwritten.
        if (!workerArgs.exists()) {
            workerArgs = agentPathHelper.getJavaoptsConfFile().toFile();
        }
        File outFile = agentPathHelper.getLegacyNewWorkerArgsFile().toFile();
        
        try (PrintWriter writer = new PrintWriter(new FileWriter(outFile));
                BufferedReader reader = new BufferedReader(new FileReader(workerArgs))) {
            String line = null;
           
            while ((line = reader.readLine()) != null) {
                boolean writeLine = true;

                // Only lines before the "-jar" line are inspected; later lines go to the jar, not
                // the JVM, and are copied verbatim.
                if (!jarFound) {
                    if (line.startsWith("-D")) {
                        // A limit of 2 keeps any '=' in the value, e.g. "-Da=b=c" gives name "a"
                        // and value "b=c".
                        String[] pieces = line.substring(2).split("=", 2);

                        String curPropName = pieces[0];
                        String curPropValue = pieces.length > 1 ? pieces[1] : "";

                        if (curPropName.equals(name)) {
                            found = true;
                            
                            // With createOnly an existing property is kept whatever its value.
                            if (!createOnly) {
                                if (value.equals(curPropValue) == false) {
                                    writer.println("-D" + name + "=" + value);
    
                                    result = true;
    
                                    // The replacement line takes the place of the old one, so the
                                    // property is not listed twice.
                                    writeLine = false;
                                }
                            }
                        }
                    }
                    else if (line.trim().equals("-jar")) {
                        jarFound = true;

                        // A missing property is inserted just before "-jar" so it is still read as
                        // a JVM option.
                        if (!found) {
                            writer.println("-D" + name + "=" + value);

                            result = true;
                        }
                    }
                }

                if (writeLine) {
                    writer.println(line);
                }
            }
        }

        // If the upgrade found fixes then move the new file over the original
        // file
        if (result) {
            IO.move(outFile, workerArgs);
        }
        else {
            IO.delete(outFile);
        }

        return result;
    }

}

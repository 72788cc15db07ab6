package com.torrotix.air.agent;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class PrintEnvironment {
    /**
     * Writes the current process environment to STDOUT
     * as name=value entries separated by null bytes and encoded in UTF-8.
     * 
     * @param args Command line args.  Will be ignored.
     */
    public static void main(String [] args) {
        Map<String, String> env = System.getenv();
        
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        for (String envName : env.keySet()) {
            out.format("%s=%s%c", envName, env.get(envName), '\0');
        }
        out.close();
    }
}

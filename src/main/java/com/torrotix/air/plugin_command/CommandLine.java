/*
 * Holds a program path and its argument list, and turns them into the string array used to run the
 * program.
 */
package com.torrotix.air.plugin_command;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class CommandLine {
    private String program;
    private List<Arg> args;

    public CommandLine(String program, List<Arg> args) {
        // Separators become the current system's, so bin/run turns into bin\run on Windows; args
        // is stored as given, not copied.
        this.program = FilenameUtils.separatorsToSystem(program);
        this.args = args;
    }
    
    /**
     * Example: program run with args " -v ", "" and "null" yields [run, -v]. Each value is
     * trimmed, and empty values and the literal text null are dropped.
     */
    public String[] getExecuteCommand() {
        int index = 1;
        List<String> argList = new ArrayList<String>(args.size() + 1);
        argList.add(0, program);
        for (Arg arg : args) {
            String trimmed = arg.getValue().trim();
            if (!trimmed.equals("null") && !trimmed.equals("")) {
                argList.add(index, trimmed);
                index++;
            }
        }
        return argList.toArray(new String[0]);
    }
    
    public String getProgram() {
        return program;
    }
    
    public List<Arg> getArgs() {
        return args;
    }

    @Override
    public String toString() {
        return program + " " + StringUtils.join(args, " ");
    }

    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}

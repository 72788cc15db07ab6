package com.torrotix.shell;

/**
 * Splits a command string into its arguments the way Ant does: arguments are separated by
 * whitespace, and single or double quotes keep whitespace inside one argument.
 * {@link #getCommandline()} gives the executable followed by the arguments.
 */
public class ApacheCommandline extends org.apache.tools.ant.types.Commandline {

    /**
     * @param toProcess the command string to split.
     * @throws org.apache.tools.ant.BuildException when a quote is not closed.
     */
    public ApacheCommandline(String toProcess) {
        super(toProcess);
    }
}

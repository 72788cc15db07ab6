package com.torrotix.process;

import com.torrotix.process.jdk7.ProcessBuilder;
import com.torrotix.process.jdk7.ProcessBuilder.Redirect;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Platform part of {@link ProcessBuilder#start()}. An implementation is created for one start: it
 * takes a snapshot of the builder's settings (command, environment, directory and redirects) and
 * starts one process from them.
 */
public abstract class ProcessBuilderImpl {

    /** Command and arguments; never empty. */
    protected final List<String> command;

    /** Complete environment of the new process. */
    protected final Map<String, String> environment;

    /** Working directory, or null for the current directory of this process. */
    protected final File directory;

    protected final Redirect redirectInput;
    protected final Redirect redirectOutput;
    protected final Redirect redirectError;

    /** Whether stderr goes to the same target as stdout. */
    protected final boolean redirectErrorStream;

    protected ProcessBuilderImpl(ProcessBuilder builder) {
        super();

        List<String> cmd = new ArrayList<String>(builder.command());
        if (cmd.isEmpty()) {
            throw new IndexOutOfBoundsException("empty command");
        }
        for (String arg : cmd) {
            if (arg == null) {
                throw new NullPointerException("null command argument");
            }
        }

        this.command = Collections.unmodifiableList(cmd);
        this.environment = Collections.unmodifiableMap(
                new LinkedHashMap<String, String>(builder.environment()));
        this.directory = builder.directory();
        this.redirectInput = builder.redirectInput();
        this.redirectOutput = builder.redirectOutput();
        this.redirectError = builder.redirectError();
        this.redirectErrorStream = builder.redirectErrorStream();
    }

    /**
     * Starts the process.
     *
     * @return the started process.
     * @throws IOException if the process cannot be started.
     */
    public abstract NativeProcess start() throws IOException;
}

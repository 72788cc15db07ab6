/*
 * Starts one process from the settings ProcessBuilderImpl captured: start() copies command,
 * environment, directory and redirects onto a java.lang.ProcessBuilder, translating each redirect
 * through toJdk, and wraps the started process in a JavaProcess.
 */
package com.torrotix.process;

import com.torrotix.process.jdk7.ProcessBuilder.Redirect;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Starts processes with {@link java.lang.ProcessBuilder}, mapping each redirect onto the JDK's own,
 * and hands them out as {@link JavaProcess}.
 */
public class JavaProcessBuilderImpl extends ProcessBuilderImpl {

    private static final Logger log = Logger.getLogger(JavaProcessBuilderImpl.class);

    JavaProcessBuilderImpl(com.torrotix.process.jdk7.ProcessBuilder builder) {
        super(builder);
    }

    @Override
    public JavaProcess start() throws IOException {
        java.lang.ProcessBuilder pb = new java.lang.ProcessBuilder(command);
        // Cleared first so the child gets exactly the captured environment rather than this
        // process's inherited variables plus it.
        pb.environment().clear();
        pb.environment().putAll(environment);
        pb.directory(directory);
        pb.redirectInput(toJdk(redirectInput));
        pb.redirectOutput(toJdk(redirectOutput));
        pb.redirectErrorStream(redirectErrorStream);
        // With stderr merged into stdout, a separate error redirect would go unused, so it is set
        // only when the streams stay apart.
        if (!redirectErrorStream) {
            pb.redirectError(toJdk(redirectError));
        }

        if (log.isDebugEnabled()) {
            // The constructor rejects an empty command, so element 0 always exists.
            log.debug("Starting process " + command.get(0));
        }
        return new JavaProcess(pb.start());
    }

    private static java.lang.ProcessBuilder.Redirect toJdk(Redirect redirect) {
        switch (redirect.type()) {
        case PIPE:
            return java.lang.ProcessBuilder.Redirect.PIPE;
        case INHERIT:
            return java.lang.ProcessBuilder.Redirect.INHERIT;
        case READ:
            return java.lang.ProcessBuilder.Redirect.from(redirect.file());
        case WRITE:
            return java.lang.ProcessBuilder.Redirect.to(redirect.file());
        case APPEND:
            return java.lang.ProcessBuilder.Redirect.appendTo(redirect.file());
        // A redirect type with no JDK counterpart stops the start instead of starting with the
        // wrong stream setup.
        default:
            throw new AssertionError(redirect.type());
        }
    }
}

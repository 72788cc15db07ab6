package com.torrotix.process.jdk7;

import com.torrotix.process.NativeProcess;
import com.torrotix.process.ProcessBuilderImplFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The process builder of Java 7 (redirects to and from files included), starting processes as
 * {@link NativeProcess} through the platform's {@link ProcessBuilderImplFactory}. The settings
 * work as those of {@link java.lang.ProcessBuilder}: the environment starts as a copy of this
 * process's environment, and the three streams are pipes unless redirected.
 */
public final class ProcessBuilder {

    /**
     * Source of a subprocess's input or destination of its output.
     */
    public abstract static class Redirect {

        /**
         * Kind of a redirect.
         */
        public enum Type {
            /** Connected to this process by a pipe. */
            PIPE,
            /** Same source or destination as this process. */
            INHERIT,
            /** Read from a file. */
            READ,
            /** Written to a file, replacing its content. */
            WRITE,
            /** Appended to a file. */
            APPEND
        }

        /** The subprocess stream is connected to this process by a pipe. */
        public static final Redirect PIPE = new Redirect() {
            @Override
            public Type type() {
                return Type.PIPE;
            }

            @Override
            public String toString() {
                return type().toString();
            }
        };

        /** The subprocess stream is that of this process. */
        public static final Redirect INHERIT = new Redirect() {
            @Override
            public Type type() {
                return Type.INHERIT;
            }

            @Override
            public String toString() {
                return type().toString();
            }
        };

        /**
         * @return a redirect reading from the file.
         */
        public static Redirect from(final File file) {
            if (file == null) {
                throw new NullPointerException();
            }
            return new FileRedirect(Type.READ, file);
        }

        /**
         * @return a redirect writing to the file, which is created or truncated.
         */
        public static Redirect to(final File file) {
            if (file == null) {
                throw new NullPointerException();
            }
            return new FileRedirect(Type.WRITE, file);
        }

        /**
         * @return a redirect appending to the file, which is created if absent.
         */
        public static Redirect appendTo(final File file) {
            if (file == null) {
                throw new NullPointerException();
            }
            return new FileRedirect(Type.APPEND, file);
        }

        private Redirect() {
            super();
        }

        /**
         * @return the kind of this redirect.
         */
        public abstract Type type();

        /**
         * @return the file read or written, or null for PIPE and INHERIT.
         */
        public File file() {
            return null;
        }

        private static final class FileRedirect extends Redirect {
            private final Type type;
            private final File file;

            FileRedirect(Type type, File file) {
                this.type = type;
                this.file = file;
            }

            @Override
            public Type type() {
                return type;
            }

            @Override
            public File file() {
                return file;
            }

            @Override
            public boolean equals(Object obj) {
                if (obj == this) {
                    return true;
                }
                if (!(obj instanceof FileRedirect)) {
                    return false;
                }
                FileRedirect other = (FileRedirect) obj;
                return type == other.type && file.equals(other.file);
            }

            @Override
            public int hashCode() {
                return type.hashCode() * 31 + file.hashCode();
            }

            @Override
            public String toString() {
                switch (type) {
                case READ:
                    return "redirect to read from file \"" + file + "\"";
                case WRITE:
                    return "redirect to write to file \"" + file + "\"";
                default:
                    return "redirect to append to file \"" + file + "\"";
                }
            }
        }
    }

    private List<String> command;
    private File directory;
    private Map<String, String> environment;
    private boolean redirectErrorStream;
    private Redirect redirectInput = Redirect.PIPE;
    private Redirect redirectOutput = Redirect.PIPE;
    private Redirect redirectError = Redirect.PIPE;

    public ProcessBuilder(List<String> command) {
        if (command == null) {
            throw new NullPointerException();
        }
        this.command = command;
    }

    public ProcessBuilder(String... command) {
        this.command = new ArrayList<String>(Arrays.asList(command));
    }

    public ProcessBuilder command(List<String> command) {
        if (command == null) {
            throw new NullPointerException();
        }
        this.command = command;
        return this;
    }

    public ProcessBuilder command(String... command) {
        this.command = new ArrayList<String>(Arrays.asList(command));
        return this;
    }

    public List<String> command() {
        return command;
    }

    /**
     * @return the modifiable environment of the processes to start; a copy of this process's
     * environment until changed (names ignore case on Windows).
     */
    public Map<String, String> environment() {
        if (environment == null) {
            Map<String, String> env;
            if (File.separatorChar == '\\') {
                env = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            }
            else {
                env = new HashMap<String, String>();
            }
            env.putAll(System.getenv());
            environment = env;
        }
        return environment;
    }

    public File directory() {
        return directory;
    }

    public ProcessBuilder directory(File directory) {
        this.directory = directory;
        return this;
    }

    public ProcessBuilder redirectInput(Redirect source) {
        if (source.type() == Redirect.Type.WRITE || source.type() == Redirect.Type.APPEND) {
            throw new IllegalArgumentException("Redirect invalid for reading: " + source);
        }
        this.redirectInput = source;
        return this;
    }

    public ProcessBuilder redirectOutput(Redirect destination) {
        if (destination.type() == Redirect.Type.READ) {
            throw new IllegalArgumentException("Redirect invalid for writing: " + destination);
        }
        this.redirectOutput = destination;
        return this;
    }

    public ProcessBuilder redirectError(Redirect destination) {
        if (destination.type() == Redirect.Type.READ) {
            throw new IllegalArgumentException("Redirect invalid for writing: " + destination);
        }
        this.redirectError = destination;
        return this;
    }

    public ProcessBuilder redirectInput(File file) {
        return redirectInput(Redirect.from(file));
    }

    public ProcessBuilder redirectOutput(File file) {
        return redirectOutput(Redirect.to(file));
    }

    public ProcessBuilder redirectError(File file) {
        return redirectError(Redirect.to(file));
    }

    public Redirect redirectInput() {
        return redirectInput;
    }

    public Redirect redirectOutput() {
        return redirectOutput;
    }

    public Redirect redirectError() {
        return redirectError;
    }

    public ProcessBuilder inheritIO() {
        redirectInput = Redirect.INHERIT;
        redirectOutput = Redirect.INHERIT;
        redirectError = Redirect.INHERIT;
        return this;
    }

    public boolean redirectErrorStream() {
        return redirectErrorStream;
    }

    public ProcessBuilder redirectErrorStream(boolean redirectErrorStream) {
        this.redirectErrorStream = redirectErrorStream;
        return this;
    }

    /**
     * Starts a process with the current settings.
     *
     * @throws IOException if it cannot be started.
     */
    public NativeProcess start() throws IOException {
        // environment() fills in the inherited environment if it was never asked for
        environment();
        return ProcessBuilderImplFactory.getInstance().newImpl(this).start();
    }
}

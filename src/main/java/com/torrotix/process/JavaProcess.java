package com.torrotix.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * A {@link NativeProcess} over a process started by {@link java.lang.ProcessBuilder}. The tree of
 * processes is found through {@link ProcessHandle#descendants()}; the JDK releases its own
 * resources when the process ends, so releasing only closes the streams when asked to.
 */
public class JavaProcess extends NativeProcess {

    private final Process process;

    public JavaProcess(Process process) {
        super();
        if (process == null) {
            throw new NullPointerException("process");
        }
        this.process = process;
    }

    /**
     * @return the operating system process id.
     */
    public long pid() {
        return process.pid();
    }

    @Override
    public OutputStream getOutputStream() {
        return process.getOutputStream();
    }

    @Override
    public InputStream getInputStream() {
        return process.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return process.getErrorStream();
    }

    @Override
    public int waitFor() throws InterruptedException {
        return process.waitFor();
    }

    @Override
    public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
        return process.waitFor(timeout, unit);
    }

    @Override
    public int exitValue() {
        return process.exitValue();
    }

    @Override
    public boolean isAlive() {
        return process.isAlive();
    }

    @Override
    public void destroy() {
        process.destroy();
    }

    @Override
    public Process destroyForcibly() {
        process.destroyForcibly();
        return this;
    }

    @Override
    public ProcessHandle toHandle() {
        return process.toHandle();
    }

    @Override
    public void destroyTree() {
        // The descendants are listed before the parent is killed, since a child whose parent has
        // died is re-parented and no longer found.
        List<ProcessHandle> descendants = process.descendants().collect(Collectors.toList());
        process.destroyForcibly();
        for (ProcessHandle child : descendants) {
            child.destroyForcibly();
        }
    }

    @Override
    public void releaseResources() {
        releaseResources(false);
    }

    @Override
    public void releaseResources(boolean closeStreams) {
        if (closeStreams) {
            closeQuietly(process.getOutputStream());
            closeQuietly(process.getInputStream());
            closeQuietly(process.getErrorStream());
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        }
        catch (IOException e) {
            // ignored
        }
    }

    @Override
    public String toString() {
        return "JavaProcess[pid=" + process.pid() + "]";
    }
}

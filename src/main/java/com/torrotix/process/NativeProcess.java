package com.torrotix.process;

/**
 * A started process with two additions to {@link Process}: killing the process together with the
 * processes it started, and releasing the native resources held for it once the caller is done.
 * Processes started through {@link com.torrotix.process.jdk7.ProcessBuilder} are NativeProcesses.
 */
public abstract class NativeProcess
extends Process {

    protected NativeProcess() {
        super();
    }

    /**
     * Destroys the process and all of its descendants.
     */
    public abstract void destroyTree();

    /**
     * Releases the resources held for the process, leaving its streams open.
     */
    public abstract void releaseResources();

    /**
     * Releases the resources held for the process.
     *
     * @param closeStreams whether the process streams are closed too.
     */
    public abstract void releaseResources(boolean closeStreams);
}

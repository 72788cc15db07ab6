/*
 * Wraps an already started native Windows process (its handle, id and the parent-side ends of its
 * redirected streams) as a Process. All state checks go through isTerminated, which polls the
 * handle without blocking, and a closed handle always counts as terminated. Once releaseResources
 * has closed the handle, exitValue returns the cached exitCode, which stays 0 unless exitValue
 * read the real code first, so read it before releasing. destroy, destroyTree, exitValue,
 * isTerminated and releaseResources synchronize on the instance, so a handle close cannot
 * interleave with a query; waitFor does not and polls exitValue instead.
 */
package com.torrotix.process.windows;

import com.torrotix.process.NativeProcess;
import com.torrotix.winapi.Handle;
import com.torrotix.winapi.RefInt;
import com.torrotix.winapi.WinApi;
import com.torrotix.winapi.WindowsException;
import com.torrotix.winapi.WindowsRuntimeException;

import java.io.InputStream;
import java.io.OutputStream;

class WindowsProcess
extends NativeProcess {
    // ---------------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------------
    private final Handle processHandle;
    private OutputStream outputStream;
    private InputStream inputStream;
    private InputStream errorStream;
    /**
     * Only destroyTree uses this, killing the tree by id instead of through the handle.
     */
    private int processId;
    /**
     * Last code read by exitValue while the handle was open; 0 if the handle was closed first.
     */
    private int exitCode;
    
    // ---------------------------------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------------------------------
    /**
     * Creates an instance.
     */
    WindowsProcess(OutputStream outputStream, InputStream inputStream, InputStream errorStream, 
                Handle processHandle, int processId) {
        super();
        
        this.processHandle = processHandle;
        
        this.outputStream = outputStream;
        this.inputStream = inputStream;
        this.errorStream = errorStream;
        this.processId = processId;
    }

    // ---------------------------------------------------------------------------------------------
    // Methods from Process
    // ---------------------------------------------------------------------------------------------
    /**
     * Destroy the subprocess.
     */
    @Override
    public synchronized void destroy() {
        // After releaseResources the handle is closed and destroy does nothing.
        if (processHandle.isOpen()) {
            try {
                // The process is ended with exit code 1, so a later exitValue reports 1.
                WinApi.TerminateProcess(processHandle, 1);
            }
            catch (WindowsException e) {
                // If we successfully terminated it in another thread since we checked, no worries.
                if (!isTerminated()) {
                    // Only failures on a still running process are rethrown, unchecked, since
                    // destroy declares no checked exception.
                    throw new WindowsRuntimeException(e);
                }
            }
        }
    }

    /**
     * Return the exit value, if available. 
     * @return - the exit value.
     * @throws IllegalThreadStateException - if the process has not terminated.
     */
    @Override
    public synchronized int exitValue() {
        // If processHandle is already closed, the process counts as terminated
        // and the last known exitCode is returned.
        if (!isTerminated()) {
            throw new IllegalThreadStateException();
        }
        
        // A closed handle skips the native query and returns the cached value instead.
        if (processHandle.isOpen()) {
            try {                
                RefInt refExitCode = new RefInt();
                WinApi.GetExitCodeProcess(processHandle, refExitCode);
                // Cached so calls after releaseResources still return the real code.
                exitCode = refExitCode.value;
            }
            catch (WindowsException e) {
                throw new WindowsRuntimeException(e);
            }
        }

        return exitCode;
}
    
    @Override
    public int waitFor() throws InterruptedException {
        while (true) {
            try {
                // exitValue throws IllegalThreadStateException while the process runs, so the loop
                // retries.
                return exitValue();
            }
            catch (IllegalThreadStateException e) {
                // Sleeping outside the monitor lets destroy or releaseResources run between polls;
                // an interrupt during the sleep ends the wait with InterruptedException.
                Thread.sleep(250);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Methods from NativeProcess
    // ---------------------------------------------------------------------------------------------
    /**
     * Destroy the subprocess and all children recursively.
     */
    @Override
    public synchronized void destroyTree() {
        if (processHandle.isOpen()) {
            try {
                // The true flag includes children; the handle is only checked to see whether
                // resources were released.
                WinApi.KillProcessEx(processId, true);
            }
            catch (WindowsException e) {
                // If we successfully terminated it in another thread since we checked, no worries.
                if (!isTerminated()) {
                    throw new WindowsRuntimeException(e);
                }
            }
        }
    }
    
    @Override
    public void releaseResources() {
        // Closes only the native handle; the streams stay open for further reading or writing.
        releaseResources(false);
    }

    @Override
    public synchronized void releaseResources(boolean closeStreams) {
        try {
            // Each stream is closed independently; failures are ignored.
            if (closeStreams) {
                // The nested finally blocks make sure each stream close is attempted even if an
                // earlier one fails.
                try {                
                    if (outputStream != null) {
                        outputStream.close();
                    }
                                        
                }
                catch (Exception e) { /* ignored */ }
                finally {
    
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                    catch (Exception e) { /* ignored */ }
                    finally {
                        
                        try {
                            if (errorStream != null) {
                                errorStream.close();
                            }
                        }
                        catch (Exception e) { /* ignored */ }
                    }
                }
            }
        }
        finally {
            // this closes the native process handle.
            processHandle.closeNoError();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------
    private synchronized boolean isTerminated() {
        boolean result = true;
        // A closed handle is taken as terminated without asking the system.
        if (processHandle.isOpen()) {
            try {
                // A zero timeout makes this an immediate poll rather than a wait.
                int wait = WinApi.WaitForSingleObject(processHandle, 0);
                // Any other result, such as a timeout, means the process is still running.
                result = (wait == 0); // WAIT_OBJECT_0
            }
            catch (WindowsException e) {
                throw new WindowsRuntimeException(e);
            }
        }
        return result;
    }
    
    @Override
    public OutputStream getOutputStream() {
        // Null unless stdin was redirected to a pipe, since the builder only creates streams for
        // pipes.
        return outputStream;
    }
    
    @Override
    public InputStream getInputStream() {
        return inputStream;
    }
    
    @Override
    public InputStream getErrorStream() {
        // Null when stderr is merged into stdout or redirected to a file.
        return errorStream;
    }
}

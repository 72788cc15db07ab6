/*
 * Wraps a started NativeProcess so that its end triggers a UNIX post-execute action and removal of
 * the impersonation script. Stream access and releaseResources pass straight to the delegate.
 * destroy, destroyTree, exitValue and waitFor first call the delegate, then run the action at most
 * once per wrapper through a shared AtomicBoolean, and delete the script in a finally block so it
 * goes even if the action throws.
 */
package com.torrotix.shell.impersonation.unix;

import com.torrotix.commons.util.Check;
import com.torrotix.process.NativeProcess;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

final class NativeProcessPostExecuteAction extends NativeProcess {

    private final File impersonationScript;

    private final NativeProcess delegate;

    private final String postExecuteAction;

    /**
     * Flips to true on the first attempt, so repeated or concurrent end calls run the action only
     * once.
     */
    private final AtomicBoolean actionExecuted = new AtomicBoolean();

    private final String user;

    private final String workingDirectory;


    NativeProcessPostExecuteAction(NativeProcess delegate,
            File impersonationScript,
            String postExecuteAction,
            String user, String workingDirectory) {

        super();

        // postExecuteAction is not checked here; an empty or blank action makes
        // NativeProcessActions skip the run.
        Check.nonNull(delegate, "delegate");
        Check.nonNull(impersonationScript, "impersonationScript");
        Check.nonNull(user, "user");
        Check.nonNull(workingDirectory, "workingDirectory");

        this.delegate = delegate;
        this.impersonationScript = impersonationScript;
        this.postExecuteAction = postExecuteAction;
        this.user = user;
        this.workingDirectory = workingDirectory;
    }

    @Override
    public OutputStream getOutputStream() {
        return delegate.getOutputStream();
    }

    @Override
    public void destroy() {
        try {
            delegate.destroy();
            runPostExecuteAction();
        } finally {
            impersonationScript.delete();
        }
    }

    @Override
    public void destroyTree() {
        try {
            delegate.destroyTree();
            runPostExecuteAction();
        } finally {
            impersonationScript.delete();
        }
    }

    @Override
    public InputStream getInputStream() {
        return delegate.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return delegate.getErrorStream();
    }

    @Override
    public int exitValue() {
        // If the delegate throws here, neither the action nor the script deletion happens, since
        // both follow this call.
        int result = delegate.exitValue();
        try {
            runPostExecuteAction();
        } finally {
            impersonationScript.delete();
        }
        return result;
    }

    @Override
    public void releaseResources(){
        delegate.releaseResources();
    }

    @Override
    public void releaseResources(boolean releaseAll) {
        delegate.releaseResources(releaseAll);
    }

    @Override
    public int waitFor() throws InterruptedException {
        int result;
        try {
            // An interrupted wait skips the action but still deletes the script before the
            // exception propagates.
            result = delegate.waitFor();
            runPostExecuteAction();
        } finally {
            impersonationScript.delete();
        }
        return result;
    }

    private void runPostExecuteAction() {
        if (!actionExecuted.getAndSet(true)) {
            NativeProcessActions.runPostExecuteAction(impersonationScript,
                    postExecuteAction, user, workingDirectory);
        }
    }
}

package com.torrotix.shell.impersonation;

import com.torrotix.process.NativeProcess;

import java.io.IOException;

/**
 * The {@link ImpersonateCommand} creates processes that are owned by a
 * foreign user.
 * <p>
 * Objects obtained from this package must be manually finalized using
 * {@link NativeProcess#releaseResources() }. Failure to do so can result in
 * resource exhaustion.
 * </p>
 */
public interface ImpersonateCommand {

    /**
     * Runs this command and returns a NativeProcess.
     * <p>
     * Warning: Users of this method are responsible for properly releasing
     * resources. Failure to do so can result in resource exhaustion. Use the
     * NativeProcess.releaseResources() method to properly dispose of the process.
     * <p>
     * @return the new process as a NativeProcess
     * @throws IOException if the process could not be started
     */
    public NativeProcess execute() throws IOException;

}

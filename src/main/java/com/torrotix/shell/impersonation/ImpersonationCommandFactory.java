package com.torrotix.shell.impersonation;

import com.torrotix.process.jdk7.ProcessBuilder.Redirect;

import java.util.List;
import java.util.Map;

/**
 * The {@link ImpersonationCommandFactory} is used to create {@link ImpersonateCommand}
 * objects.
 */
public interface ImpersonationCommandFactory {

    /**
     * Returns a new {@link ImpersonateCommand} with the argument parameters.
     * <p>
     * The caller is responsible for setting the platform-specific elements of
     * the execution environment. For example, the {@code DISPLAY} environment
     * variable must be set on UNIX.
     * </p>
     * @param token the token indicating the user to impersonate (required)
     * @param commandLine the command line to run (required)
     * @param workingDirectory the working directory for the command (may be
     * {@code null} to inherit the configured working directory)
     * @param environment the environment variables for the command (required)
     * @param in the standard input redirect
     * @param out the standard output redirect
     * @param err the standard error redirect
     * @return the new {@link ImpersonateCommand}
     */
    public ImpersonateCommand newImpersonateCommand(ImpersonationToken token,
            List<String> commandLine, String workingDirectory,
            Map<String, String> environment,
            Redirect in, Redirect out, Redirect err);

    /**
     * Returns a new {@link GetEnvCommand} with the argument token.
     * <p>
     * The caller is responsible for setting the platform-specific elements of
     * the execution environment. For example, the {@code DISPLAY} environment
     * variable must be set on UNIX.
     * </p>
     * @param token the token indicating the user to impersonate (required)
     * @return the new {@link GetEnvCommand}
     */
    public GetEnvCommand newGetEnvCommand(ImpersonationToken token);
}

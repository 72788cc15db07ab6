package com.torrotix.shell.impersonation.unix;

import com.torrotix.process.jdk7.ProcessBuilder.Redirect;
import com.torrotix.shell.impersonation.GetEnvCommand;
import com.torrotix.shell.impersonation.ImpersonateCommand;
import com.torrotix.shell.impersonation.ImpersonationCommandFactory;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.util.List;
import java.util.Map;

/**
 * Creates the Unix commands, which run through su or sudo. Arguments pass straight through, so
 * the null and redirect checks of UnixImpersonateCommand's constructor are thrown from here.
 */
public class UnixImpersonationCommandFactory implements ImpersonationCommandFactory {

    @Override
    public GetEnvCommand newGetEnvCommand(ImpersonationToken token) {
        return new UnixGetEnvCommand(token);
    }

    @Override
    public ImpersonateCommand newImpersonateCommand(
            ImpersonationToken impersonationToken, List<String> commandLine, String workDir,
            Map<String, String> environment, Redirect redirectInput, Redirect redirectOutput,
            Redirect redirectError) {
        return new UnixImpersonateCommand(impersonationToken, commandLine, workDir,
                environment, redirectInput, redirectOutput, redirectError);
    }

}

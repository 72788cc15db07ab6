/*
 * Windows implementation of the impersonation command factory. It creates get-environment and
 * impersonate commands, both of which run through the helper executable.
 */
package com.torrotix.shell.impersonation.windows;

import com.torrotix.process.jdk7.ProcessBuilder.Redirect;
import com.torrotix.shell.impersonation.GetEnvCommand;
import com.torrotix.shell.impersonation.ImpersonateCommand;
import com.torrotix.shell.impersonation.ImpersonationCommandFactory;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.util.List;
import java.util.Map;

public class WindowsImpersonateCommandFactory implements ImpersonationCommandFactory {

    @Override
    public GetEnvCommand newGetEnvCommand(ImpersonationToken token) {
        // A null token is rejected by the WindowsGetEnvCommand constructor with
        // NullPointerException.
        return new WindowsGetEnvCommand(token);
    }

    @Override
    public ImpersonateCommand newImpersonateCommand(
            ImpersonationToken impersonationToken, List<String> commandLine, String workDir,
            Map<String, String> environment, Redirect redirectInput, Redirect redirectOutput,
            Redirect redirectError) {
        // All argument checks and copies happen in the WindowsImpersonateCommand constructor, so
        // invalid arguments throw here.
        return new WindowsImpersonateCommand(impersonationToken, commandLine, workDir,
                environment, redirectInput, redirectOutput, redirectError);
    }

}

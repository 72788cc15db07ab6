/*
 * Implements GetEnvCommand for UNIX: the constructor rejects a null token with a
 * NullPointerException naming it, and execute returns a new, empty HashMap on each call without
 * starting any process.
 */
package com.torrotix.shell.impersonation.unix;

import com.torrotix.shell.impersonation.GetEnvCommand;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class UnixGetEnvCommand implements GetEnvCommand {

    public UnixGetEnvCommand(ImpersonationToken impersonationToken) {
        super();

        if (impersonationToken == null) {
            throw new NullPointerException("impersonationToken");
        }
    }

    @Override
    public Map<String, String> execute() throws IOException {
        return new HashMap<String, String> ();
    }

}

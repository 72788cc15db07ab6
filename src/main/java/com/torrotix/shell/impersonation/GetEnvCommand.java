package com.torrotix.shell.impersonation;

import java.io.IOException;
import java.util.Map;

/**
 * The {@link GetEnvCommand} obtains the environment variables of a user.
 */
public interface GetEnvCommand {

    /**
     * Runs this command and returns the environment variables.
     * @return the environment variables
     * @throws IOException if there is an I/O error acquiring the environment
     * variables
     */
    public Map<String, String> execute() throws IOException;

}

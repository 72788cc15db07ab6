/*
 * Fetches a map of environment variables by running the helper with the getenv command for the
 * user in the token. execute() starts the helper, sends user, domain and password, and checks the
 * status. It then parses the rest of the helper's stdout, one escaped NAME=value line per variable
 * ending with an empty line, into a map whose keys compare without regard to case. The helper's
 * resources are released once reading ends, whether it succeeds or fails.
 */
package com.torrotix.shell.impersonation.windows;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.process.NativeProcess;
import com.torrotix.shell.impersonation.GetEnvCommand;
import com.torrotix.shell.impersonation.ImpersonationToken;
import com.torrotix.winapi.WindowsUserName;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

class WindowsGetEnvCommand implements GetEnvCommand {
    private static final Logger log = Logger.getLogger(WindowsGetEnvCommand.class);

    private final ImpersonationToken impersonationToken;

    //---------------------------------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------------------------------

    public WindowsGetEnvCommand(ImpersonationToken impersonationToken) {
        super();

        if (impersonationToken == null) {
            throw new NullPointerException("impersonationToken"); //$NON-NLS-1$
        }

        this.impersonationToken = impersonationToken;
    }

    //---------------------------------------------------------------------------------------------
    // Methods : GetEnvCommand
    //---------------------------------------------------------------------------------------------

    @Override
    public Map<String, String> execute() throws IOException {
        Impersonater impersonater = new Impersonater("getenv"); //$NON-NLS-1$

        impersonater.execute();
        configureImpersonater(impersonater);
        // Check the status before calling getProcess(). A non-OK status has already released the
        // process, so getProcess() would throw IllegalStateException instead of this
        // ImpersonaterException.
        ImpersonaterStatus status = impersonater.getStatus();
        if (!status.isOk()) {
            throw new ImpersonaterException(status);
        }

        return readVariables(impersonater.getProcess());
    }

    //---------------------------------------------------------------------------------------------
    // Implementation
    //---------------------------------------------------------------------------------------------

    private void configureImpersonater(Impersonater impersonater) throws IOException {
        // WindowsUserName splits the token's user string into user and domain parts, which are
        // sent as two separate options.
        WindowsUserName user = WindowsUserName.parse(impersonationToken.getUser());
        impersonater.setUser(user.getUser());
        impersonater.setDomain(user.getDomain());
        impersonater.setPassword(impersonationToken.getPassword());

        // No other options are written for getenv before the terminating empty line.
        impersonater.configurationComplete();
    }

    private Map<String, String> readVariables(NativeProcess process) throws IOException {
        // Keys are case-insensitive: names that differ only in case collapse into one entry, and
        // the later line wins.
        Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        try {
            InputStream in = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));

            if (log.isDebugEnabled()) {
                log.debug("Reading variables"); //$NON-NLS-1$
            }
            String line;
            // The loop stops at the first empty line, which ends the list; EOF before that line
            // falls through to the check below.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Read line: " + line); //$NON-NLS-1$
                }

                // Unescaping comes before the split, and the limit of 2 splits only at the first
                // "=", so "PATH=C:\a=b" gives key PATH and value C:\a=b.
                line = StringUtil.unescapeJava(line);
                String[] split = line.split("=", 2);
                result.put(split[0], split[1]);
            }

            if (line == null) {
                throw new EOFException("Premature EOF");
            }

            // Any character after the terminating empty line is treated as an error.
            int c = reader.read();
            if (c != -1) {
                throw new IOException("Spurious output following environment variables");
            }

            if (log.isDebugEnabled()) {
                log.debug("All variables read"); //$NON-NLS-1$
            }
        } finally {
            // Process resources are released whether parsing succeeds or throws.
            process.releaseResources();
        }

        return result;
    }

}

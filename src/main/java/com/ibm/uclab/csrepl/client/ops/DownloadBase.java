/*
 * Base of client operations that fetch an artifact set into a local directory. run makes up to
 * maxDownloadAttempts attempts, pausing a little longer after each failure; a missing set
 * (FileNotFoundException) or a refused caller fails at once. Messages go to the message stream
 * when one is set, otherwise to the logger.
 */
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.exceptions.AuthenticationException;
import com.ibm.uclab.csrepl.exceptions.AuthorizationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class DownloadBase {
    private static final Logger log = Logger.getLogger(DownloadBase.class);

    private static final long RETRY_PAUSE_MILLIS = 1000L;

    protected final CodestationClient client;
    protected final File target;
    protected final UUID artifactSetId;
    protected PrintStream messageStream;
    protected int maxDownloadAttempts = 1;

    protected DownloadBase(CodestationClient client, File target, UUID artifactSetId) {
        this.client = Objects.requireNonNull(client);
        this.target = Objects.requireNonNull(target).getAbsoluteFile();
        this.artifactSetId = Objects.requireNonNull(artifactSetId);
    }

    public void setMessageStream(PrintStream messageStream) {
        this.messageStream = messageStream;
    }

    /** At least one attempt is always made. */
    public void setMaxDownloadAttempts(int maxDownloadAttempts) {
        this.maxDownloadAttempts = Math.max(1, maxDownloadAttempts);
    }

    public int getMaxDownloadAttempts() {
        return maxDownloadAttempts;
    }

    public void run() throws IOException {
        for (int attempt = 1; ; attempt++) {
            try {
                download();
                return;
            }
            catch (FileNotFoundException | AuthenticationException | AuthorizationException e) {
                throw e;
            }
            catch (IOException e) {
                if (attempt >= maxDownloadAttempts) {
                    throw e;
                }
                print(String.format("Download attempt %d of %d failed: %s", attempt, maxDownloadAttempts, e.getMessage()));
                try {
                    Thread.sleep(RETRY_PAUSE_MILLIS * attempt);
                }
                catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted between download attempts", ie);
                }
            }
        }
    }

    /**
     * One attempt; it must leave the target as it found it or complete it.
     */
    protected abstract void download() throws IOException;

    protected void print(String msg) {
        if (messageStream == null) {
            log.info(msg);
        }
        else {
            messageStream.println(msg);
        }
    }
}

package com.torrotix.air.agent.javahome;

import com.torrotix.commons.util.nio.FilesWrapper;
import com.torrotix.jpackfp.OS;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

/**
 * Encapsulates a {@link java.nio.file.Files#move} operation which is intended to be atomic.
 * <p>
 * The caller should only interpret the absence of an exception as positive confirmation that the file move was atomic
 * and succeeded.
 */
class AtomicPathMover {
    private static final Logger log = Logger.getLogger(AtomicPathMover.class);
    /**
     * Attempts include the first, so 5 means up to four retries with 100 ms pauses, about 400 ms
     * of waiting at most.
     */
    static final int MAX_RETRIES = 5; // maximum number of move attempts
    static final long RETRY_INTERVAL = 100; // wait between attempts, in milliseconds

    private final FilesWrapper filesWrapper;

    /**
     * Only Windows gets the retrying variant; on other systems a failed move is reported after one
     * attempt.
     */
    static AtomicPathMover createForOs(OS os, FilesWrapper filesWrapper) {
        if (os == OS.WINDOWS) {
            return new WindowsAtomicPathMover(filesWrapper);
        } else {
            return new AtomicPathMover(filesWrapper);
        }
    }

    /**
     * A variant for Windows which retries the move if it fails with {@link AccessDeniedException}, treating the
     * failure as possibly transient.
     */
    static class WindowsAtomicPathMover extends AtomicPathMover {
        WindowsAtomicPathMover(FilesWrapper filesWrapper) {
            super(filesWrapper);
        }

        @Override
        public void move(Path source, Path target) throws IOException {
            int attempt = 1;
            while (true) {
                try {
                    move0(source, target);
                    break;
                }
                catch (AccessDeniedException e) {
                    // Only AccessDeniedException is retried; any other IOException from the move
                    // propagates at once.
                    if (attempt >= MAX_RETRIES) {
                        throw e;
                    }
                    sleep();
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Retrying move after possible transient failure: source=[%s] target=" +
                                        "[%s]",
                                source, target));
                    }
                    attempt++;
                }
            }
        }

        private void sleep() {
            try {
                Thread.sleep(RETRY_INTERVAL);
            }
            catch (InterruptedException e) {
                // With the interrupt flag set again, later sleeps return immediately, so the
                // remaining attempts run back to back.
                Thread.currentThread().interrupt();
            }
        }
    }

    AtomicPathMover(FilesWrapper filesWrapper) {
        this.filesWrapper = filesWrapper;
        // Fails fast with NullPointerException on a null wrapper.
        filesWrapper.getClass();
    }

    public void move(Path source, Path target) throws IOException {
        move0(source, target);
    }

    /**
     * Single move attempt; the Windows variant calls this in its loop, so retries stay out of the
     * base class.
     */
    protected void move0(Path source, Path target) throws IOException {
        filesWrapper.move(source, target, StandardCopyOption.ATOMIC_MOVE);
    }
}

/*
 * Filesystem error raised when a path turns out not to lie below the directory it was required to
 * stay within.
 */
package com.torrotix.air.agent.comm;

import java.nio.file.FileSystemException;

public class NotInDirectoryException extends FileSystemException {
    private static final long serialVersionUID = 1L;

    public NotInDirectoryException(String directory, String path, String reason) {
        super(path, directory, reason);
    }
}

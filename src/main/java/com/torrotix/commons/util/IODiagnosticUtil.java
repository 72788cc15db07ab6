package com.torrotix.commons.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Formatter;

/**
 * Helper class for creating diagnostic error messages for common file and
 * directory operations. The goal here is to report informative error messages
 * to help users diagnose and correct problems. The reported messages should not
 * be obvious to the caller, and should not imply a solution. This is especially
 * true in the case of security policy violations. Messages may be redundant and
 * may report errors in arbitrary order, but shall not result in false positive
 * diagnoses. For example, the message {@code "no write permission"} shall be
 * returned only if the current process has insufficient file system permission
 * to write the file. Messages listed by this class are not exhaustive.
 * <p>
 * Note that {@link java.nio.file.Files} methods are not used so these cases can
 * be handled in arbitrary JVMs. In particular, {@link Files#canExecute(Path)}
 * is not defined before Java 7.
 */
class IODiagnosticUtil {
    /** Used to report process failure. */
    private static final int FAIL = 0;

    /** Used to report process success, when the file already existed. */
    private static final int SUCCESS_EXISTED = 1;

    /** Used to report process success, the file was created. */
    private static final int SUCCESS_CREATED = 2;

    /** Characters which are not allowed in Windows file and directory names. */
    private static final String WINDOWS_INVALID_FILENAME_CHARS = "\\/:*?\"<>|";

    /** Reflected reference to {@link File#canExecute()}, not defined before Java 6. */
    private static final Method canExecuteMethod;

    /** Initialize {@code canExecuteMethod} during image load. */
    static {
        // Any failure in the lookup, including Errors, leaves the method null, and the canExecute
        // checks are then skipped.
        Method m;
        try {
            m = java.io.File.class.getMethod("canExecute", (Class<?>[]) null);
        }
        catch (Throwable t) {
            m = null;
        }
        canExecuteMethod = m;
    }


    /**
     * Replacement for {@link File#mkdirs()}, that returns more accurate error
     * status. The goal here is to report informative error messages. The
     * reported messages should not be obvious to the caller, and should not
     * imply a solution. Messages may be redundant and may report errors in
     * arbitrary order, but shall not result in false positive diagnoses.
     * 
     * @param dir Directory to create, including any necessary but nonexistent
     * parent directories.
     * @throws IOException if there is a failure to create the directory or if
     * it cannot be created because of a permission violation or invalid
     * directory name.
     * @return {@code true} if the directory was created, and {@code false} if
     * it already existed.
     * @exception IOException See {@link #newExceptionDir(File, String, Object...)}
     */
    static boolean mkdirs(File dir) throws IOException {
        // If the path contains mixed slashes, create a new object that
        // has standard slashes. Useful on Windows, where Java accepts
        // '/' and '\' as path separators, but actual paths may only
        // contain '\'.
        File canon = fixSlashes(dir);
        
        // Leverage File.getCanonicalFile() to obviate the need to
        // consult a hierarchy of parents.
        canon = canon.getCanonicalFile();
        
        // The original dir is kept only for error messages; the canonical form is what gets
        // created.
        return mkdirsMany(dir, canon);
    }

    /**
     * Invoke {@link File#canExecute()} if it is supported by the JVM; otherwise
     * throw an {@link IllegalStateException}.
     * 
     * @param f File to check
     */
    private static boolean canExecute(File f) {
        // Callers must check isCanExecuteDefined first; diagnoseMkdirsError does.
        if (canExecuteMethod == null) {
            throw new IllegalStateException("File.canExecute() is not available on this JVM");
        }
        try {
            return (Boolean) canExecuteMethod.invoke(f, (Object[]) null);
        }
        catch (Exception e) {
            // Not bloody likely, but maybe a security manager on some JVM might not allow it?
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks from the nearest ancestor upward and always throws. The specific causes are tested
     * before the generic ones.
     */
    private static void diagnoseMkdirsError(File dir, File canon) throws IOException {
        
        for (File parent = canon.getParentFile(); parent != null; parent = parent.getParentFile()) {
            if (parent.isFile()) {
                throw newExceptionDir(dir, "ancestor \"%s\" is a regular file", parent);
            }
            if (parent.isDirectory() && !parent.canWrite()) {
                throw newExceptionDir(dir, "cannot add child to ancestor \"%s\": write permission denied", parent);
            }
            if (parent.isDirectory() && isCanExecuteDefined() && !canExecute(parent)) {
                throw newExceptionDir(dir, "cannot add child to ancestor \"%s\": execute permission denied", parent);
            }
            // The first existing directory ends the walk even if no specific permission problem
            // was found.
            if (parent.isDirectory()) {
                throw newExceptionDir(dir, "cannot add child to ancestor \"%s\"; check permissions", parent);
            }
            // Something exists here but is neither a file nor a directory.
            if (parent.exists()) {
                throw newExceptionDir(dir, "ancestor \"%s\" is a special file", parent);
            }
            final char c;
            if ((c = findInvalidFilenameChar(parent)) != FAIL) {
                throw newExceptionDir(dir, "ancestor \"%s\" contains invalid character '%s' in its name", parent, c);
            }
        }

        // Reached only when no ancestor exists and no invalid character was found.
        throw newExceptionDir(dir, "unknown cause");
    }
    

    /**
     * Returns FAIL (char 0) to mean that no invalid character was found. Only the last name
     * segment is inspected.
     */
    private static char findInvalidFilenameChar(File canon) {
        
        // On systems with a '/' separator the check is skipped entirely.
        if (File.separatorChar == '/') {
            return FAIL;
        }
        
        final String name = canon.getName();
        char result = FAIL;
        for (int i = 0; i < WINDOWS_INVALID_FILENAME_CHARS.length(); i++) {
            char c = WINDOWS_INVALID_FILENAME_CHARS.charAt(i);
            if (name.indexOf(c) != -1) {
                result = c;
                break;
            }
        }

        return result;
    }
    

    private static File fixSlashes(File file) {
        
        final String path = file.getPath();
        // Both slashes map to the platform separator; on '/' systems this also turns a backslash
        // in a name into a separator.
        String fixed = path.replace('/', File.separatorChar);
        fixed = fixed.replace('\\', File.separatorChar);
        // The same instance is returned when nothing changed.
        if (!path.equals(fixed)) {
            file = new File(fixed);
        }
        return file;
    }
    

    /**
     * Test if {@link File#canExecute()} is defined for the current JVM.
     * 
     * @return {@code true} if {@link File#canExecute()} is defined.
     */
    private static boolean isCanExecuteDefined() {
        
        return canExecuteMethod != null;
    }
    

    /**
     * Invoke {@code mkdirsOnce()} up to four times, until it reports success.
     * This handles the case where mkdirs() might fail because of file system
     * race conditions. That is, if we call mkdirs() on {@code "a/b"}, another
     * process might create the directory {@code "a"} after our call to mkdirs()
     * begins to traverse the hierarchy and before the mkdirs system call to
     * actually make the directory.
     * 
     * @param dir (may or may not be the same as {@code canon})
     * @param canon
     * @exception IOException See
     *                {@link #newExceptionDir(File, String, Object...)}
     * @return {@code true} if the directory was created.
     * @see #mkdirs(File)
     */
    private static boolean mkdirsMany(File dir, File canon) throws IOException {
        
        // Four attempts, with pauses of 0, 10 and 100 ms between them. FAIL is the only status
        // that triggers a retry.
        int status;
        status = mkdirsOnce(dir, canon);
        if (status != FAIL) {
            // True only if this attempt created the directory. If another process created it
            // meanwhile, the result is false.
            return status == SUCCESS_CREATED;
        }
        // Retry immediately, which should handle most transient problems
        // involving multiple processes concurrently creating one of the
        // ancestor directories.
        status = mkdirsOnce(dir, canon);
        if (status != FAIL) {
            return status == SUCCESS_CREATED;
        }
        // Pause for 10 milliseconds and then retry.
        try {
            Thread.sleep(10);
        }
        catch (InterruptedException swallow) {
            // Restores the interrupt flag for the caller but keeps retrying rather than aborting.
            Thread.currentThread().interrupt();
        }
        status = mkdirsOnce(dir, canon);
        if (status != FAIL) {
            return status == SUCCESS_CREATED;
        }
        // Pause another 100 mS before we give up.
        try {
            Thread.sleep(100);
        }
        catch (InterruptedException swallow) {
            Thread.currentThread().interrupt();
        }
        status = mkdirsOnce(dir, canon);
        if (status != FAIL) {
            return status == SUCCESS_CREATED;
        }
        
        // Give up and throw an exception message.
        diagnoseMkdirsError(dir, canon);
        // diagnoseMkdirsError always throws; this line only satisfies the compiler.
        throw new RuntimeException("unreachable");
    }
    

    /**
     * Invoke {@link File#mkdirs()} and interpret the the outcome.
     * 
     * @param dir Path to report in an error message, if {@code mkdirs()} fails.
     * @param canon Directory to create, which may contain a canonicalized form
     * of directory {@code dir}.
     * @return {@link #FAIL} if directory creation status could not be
     * determined (which means retry), {@link #SUCCESS_EXISTED} if the
     * directory already existed, or {@link #SUCCESS_CREATED} if the directory
     * was created.
     * @throws IOException if there is a failure to create the directory or if
     * it cannot be created because of a permission violation or invalid
     * directory name.
     * @exception IOException See
     *                {@link #newExceptionDir(File, String, Object...)}
     */
    private static int mkdirsOnce(File dir, File canon) throws IOException {
        
        // The default covers the case where the directory already existed.
        int result = SUCCESS_EXISTED;

        if (canon.mkdirs()) {
            result = SUCCESS_CREATED;
        }
        else if (canon.isDirectory()) {
            // nothing to see here; directory already existed
        }
        else if (canon.isFile()) {
            // Regular and special files are not transient conditions, so they throw at once
            // instead of being retried.
            throw newExceptionDir(dir, "it is a regular file");
        }
        else if (canon.exists() && !canon.isDirectory()) {
            throw newExceptionDir(dir, "it is a special file");
        }
        else {
            final char c;
            if ((c = findInvalidFilenameChar(canon)) != FAIL) {
                throw newExceptionDir(dir, "name contains invalid character '%s'", c);
            }

            // File.mkdirs() may have failed while still creating some of the
            // necessary parent directories.
            result = FAIL;
        }
        
        return result;
    }
    

    /**
     * Create diagnostic error message to be used when attempting to create a directory.
     * 
     * @param dir Path to create
     * @param msg Optional error message; see {@link Formatter}
     * @param args Arguments format to follow on {@code msg}
     * @return IOException to be thrown defining the error
     */
    private static IOException newExceptionDir(File dir, String msg, Object ... args) {
        // Use try-with-resource here, to strongly assert that Formatter.close() is invoked.
        try (Formatter f = new Formatter()) {
            // Example result: Cannot create directory "/a/b": ancestor "/a" is a regular file.
            f.format("Cannot create directory \"%s\"", dir.getAbsolutePath());
            // With a null msg, args are ignored and only the first clause plus a period is
            // produced.
            if (msg != null) {
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof File) {
                        // Replaces File arguments in the caller's varargs array with their
                        // absolute paths.
                        args[i] = ((File) args[i]).getAbsolutePath();
                    }
                }
                f.format(": ");
                f.format(msg, args);
            }
            f.format(".");

            // The return value is computed before try-with-resources closes the Formatter, so
            // toString still works.
            return new IOException(f.toString());
        }
    }
}

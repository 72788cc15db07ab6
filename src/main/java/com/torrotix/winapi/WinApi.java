/*
 * STAND-IN. The real class is a JNI binding of the Windows API (kernel32), whose native library
 * is not part of this build. Every call that would enter Windows throws
 * UnsupportedOperationException("Windows API is not available on this platform"), and
 * isAvailable() says false, so ProcessBuilderImplFactory starts processes through
 * java.lang.ProcessBuilder instead. The signatures are those the callers in
 * com.torrotix.process.windows use; names and argument order follow the Win32 functions.
 */
package com.torrotix.winapi;

/**
 * Static bindings of the Win32 functions used to create and manage processes.
 */
public final class WinApi {

    private static final String NOT_AVAILABLE = "Windows API is not available on this platform";

    private WinApi() {
    }

    /**
     * @return whether the native binding is loaded; always false in this stand-in.
     */
    public static boolean isAvailable() {
        return false;
    }

    private static UnsupportedOperationException notAvailable() {
        return new UnsupportedOperationException(NOT_AVAILABLE);
    }

    /** GetStdHandle: -10 input, -11 output, -12 error. */
    public static Handle GetStdHandle(int stdHandle) throws WindowsException {
        throw notAvailable();
    }

    /** GetCurrentProcess: pseudo handle of this process. */
    public static Handle GetCurrentProcess() throws WindowsException {
        throw notAvailable();
    }

    /** CreateProcessW; fills processInformation. */
    public static void CreateProcess(String applicationName, String commandLine,
            SecurityAttributes processAttributes, SecurityAttributes threadAttributes,
            boolean inheritHandles, int creationFlags, String environment,
            String currentDirectory, StartupInfo startupInfo,
            ProcessInformation processInformation) throws WindowsException {
        throw notAvailable();
    }

    /** DuplicateHandle; sets targetHandle. */
    public static void DuplicateHandle(Handle sourceProcess, Handle sourceHandle,
            Handle targetProcess, Handle targetHandle, int desiredAccess,
            boolean inheritHandle, int options) throws WindowsException {
        throw notAvailable();
    }

    /**
     * CreateFileW.
     *
     * @param templateFile optional template file handle.
     * @param lastError optional; receives the thread's last error after the call (183,
     * ERROR_ALREADY_EXISTS, when OPEN_ALWAYS opened an existing file).
     */
    public static Handle CreateFile(String fileName, int desiredAccess, int shareMode,
            SecurityAttributes securityAttributes, int creationDisposition,
            int flagsAndAttributes, Handle templateFile, RefInt lastError) throws WindowsException {
        throw notAvailable();
    }

    /** SetEndOfFile at the current file pointer. */
    public static void SetEndOfFile(Handle file) throws WindowsException {
        throw notAvailable();
    }

    /** CreatePipe; sets the read and write handles. */
    public static void CreatePipe(Handle readPipe, Handle writePipe,
            SecurityAttributes pipeAttributes, int size) throws WindowsException {
        throw notAvailable();
    }

    /** SetHandleInformation (mask 1 = HANDLE_FLAG_INHERIT). */
    public static void SetHandleInformation(Handle handle, int mask, int flags) throws WindowsException {
        throw notAvailable();
    }

    /** GetHandleInformation; sets flags. */
    public static void GetHandleInformation(Handle handle, RefInt flags) throws WindowsException {
        throw notAvailable();
    }

    /** GetFileType: 1 disk, 2 character (console), 3 pipe. */
    public static int GetFileType(Handle handle) throws WindowsException {
        throw notAvailable();
    }

    /** TerminateProcess. */
    public static void TerminateProcess(Handle process, int exitCode) throws WindowsException {
        throw notAvailable();
    }

    /** GetExitCodeProcess; sets exitCode (259 = STILL_ACTIVE). */
    public static void GetExitCodeProcess(Handle process, RefInt exitCode) throws WindowsException {
        throw notAvailable();
    }

    /** Kills a process by id and, when tree is true, all of its descendants. */
    public static void KillProcessEx(int processId, boolean tree) throws WindowsException {
        throw notAvailable();
    }

    /** WaitForSingleObject: 0 = WAIT_OBJECT_0, 258 = WAIT_TIMEOUT. */
    public static int WaitForSingleObject(Handle handle, int milliseconds) throws WindowsException {
        throw notAvailable();
    }

    /** ReadFile; returns the count read, or -1 at end of file or broken pipe. */
    public static int ReadFile(Handle file, byte[] buffer, int offset, int length) throws WindowsException {
        throw notAvailable();
    }

    /** WriteFile; returns the count written. */
    public static int WriteFile(Handle file, byte[] buffer, int offset, int length) throws WindowsException {
        throw notAvailable();
    }

    /** CloseHandle. */
    public static void CloseHandle(Handle handle) throws WindowsException {
        throw notAvailable();
    }
}

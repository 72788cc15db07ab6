package com.torrotix.process.windows;

import com.torrotix.commons.util.IO;
import com.torrotix.process.ProcessBuilderImpl;
import com.torrotix.winapi.CreateProcessUtil;
import com.torrotix.winapi.Handle;
import com.torrotix.winapi.HandleInputStream;
import com.torrotix.winapi.HandleOutputStream;
import com.torrotix.winapi.PathUtil;
import com.torrotix.winapi.ProcessInformation;
import com.torrotix.winapi.RefInt;
import com.torrotix.winapi.SecurityAttributes;
import com.torrotix.winapi.StartupInfo;
import com.torrotix.winapi.WinApi;
import com.torrotix.winapi.WindowsException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Handle and stream names are from this side's view. inputHandle is the child's stdout target,
 * outputHandle is the child's stdin source, and errorHandle is the child's stderr target.
 */
public class WindowsProcessBuilderImpl
extends ProcessBuilderImpl {
    // ---------------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------------
    /** The log writer. */
    private static final Logger log = Logger.getLogger(WindowsProcessBuilderImpl.class);
    
    /** Lock for starting a process. */
    private static final Object startLock = new Object();


    private Handle inputHandle;
    private Handle outputHandle;
    private Handle errorHandle;
    private InputStream inputStream;
    private OutputStream outputStream;
    private InputStream errorStream;

    // ---------------------------------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------------------------------
    /**
     * Creates an instance.
     */
    WindowsProcessBuilderImpl(com.torrotix.process.jdk7.ProcessBuilder builder) {
        super(builder);
    }

    // ---------------------------------------------------------------------------------------------
    // Methods from ProcessBuilderImpl
    // ---------------------------------------------------------------------------------------------
    @Override
    public WindowsProcess start() throws IOException {
        WindowsProcess result = null;
        
        // The lock is static because inheritable handles are process-wide. A concurrent start
        // would let one child inherit another child's pipe ends and see the temporary std handle
        // flags.
        synchronized (startLock) {
            boolean successful = false;
            
            try {
                // prepareInput must run before prepareError, because redirectErrorStream
                // duplicates inputHandle.
                prepareInput();
                prepareError();
                prepareOutput();
                
                ProcessInformation procInfo = createProcess();
    
                // The parent's copies of the child-side ends are closed here. Otherwise the
                // stdout/stderr pipes never reach end-of-stream while this process still holds
                // their write ends.
                outputHandle.closeNoError();
                inputHandle.closeNoError();
                errorHandle.closeNoError();
                
                // Only the process handle is kept; the primary thread handle is not needed.
                procInfo.getThread().closeNoError();
                
                result = new WindowsProcess(outputStream, inputStream, errorStream, procInfo.getProcess(), procInfo.getProcessId());
                successful = true;
            }
            catch (WindowsException e) {
                // Code 2 is ERROR_FILE_NOT_FOUND, usually a missing executable.
                if (e.getCode() == 2) {
                    throw new IOException("File not found: " + command.get(0));
                }
                
                IOException ioe = new IOException();
                ioe.initCause(e);
                throw ioe;
            }
            finally {
                // only do this cleanup if there is an error
                if (!successful) {
                    // The parent-side streams and the child-side handles are closed here. Each
                    // nested finally still tries the next stream if one close throws.
                    cleanupFailure();
                }
            }
        }

        return result;
    }
    
    private void cleanupFailure() {
        try {
            IO.close(outputStream);
        }
        finally {
            try {
                IO.close(inputStream);
            }
            finally {
                try {
                    IO.close(errorStream);
                }
                finally {
                    closeHandle(outputHandle);
                    closeHandle(inputHandle);
                    closeHandle(errorHandle);
                }
            }
        }
    }
    
    private static void closeHandle(Handle handle) {
        if (handle != null) {
            handle.closeNoError();
        }
    }
    
    /**
     * Create a native process using the prepared stream handles.
     * @return information about the process that was created.
     * @throws WindowsException when the process cannot be created.
     */
    private ProcessInformation createProcess() throws WindowsException {
        // create structs
        StartupInfo startupInfo = new StartupInfo();
        startupInfo.setFlags(256); // STARTF_USESTDHANDLES
        // The child's stdin is outputHandle, the source this side prepared for writing into.
        startupInfo.setStdInput(outputHandle);
        startupInfo.setStdOutput(inputHandle);
        startupInfo.setStdError(errorHandle);
        
        // convert args to Windows strings
        String command = CreateProcessUtil.createCommandLine(this.command);
        String environment = CreateProcessUtil.createEnvironment(this.environment);
        // With a null directory, the child starts in this process's current directory.
        String directory = (this.directory != null) ? this.directory.getPath() : null;

        ProcessInformation procInfo = new ProcessInformation();
        
        if (log.isDebugEnabled()) {
            log.debug("Creating native process");
        }
        // Stdout / stdin etc. are by default inherited by the child process.  To make sure that
        // this is not done we set the handle flag "inherit" to false for these handles during 
        // createProcess().
        Handle stdOut = WinApi.GetStdHandle(-11); // STD_OUTPUT_HANDLE
        Handle stdIn = WinApi.GetStdHandle(-10); // STD_INPUT_HANDLE
        Handle stdError = WinApi.GetStdHandle(-12); // STD_ERROR_HANDLE
        int stdOutFlags = saveHandleInheritanceAndDisable(stdOut);
        int stdInFlags = saveHandleInheritanceAndDisable(stdIn);
        int stdErrorFlags = saveHandleInheritanceAndDisable(stdError);
        // bInheritHandles must be true for the child to receive the std handles set above. The
        // flags are 0x08000000 + 0x400 = 134218752. The finally block restores inheritance even
        // when CreateProcess fails.
        try {
            // CREATE_NO_WINDOW | CREATE_UNICODE_ENVIRONMENT
            WinApi.CreateProcess(null, command, null, null, true, 134218752, 
                environment, directory, startupInfo, procInfo);
        }
        finally {
            restoreHandleInheritance(stdError, stdErrorFlags);
            restoreHandleInheritance(stdIn, stdInFlags);
            restoreHandleInheritance(stdOut, stdOutFlags);
        }
        
        return procInfo;
    }

    private void prepareOutput() throws WindowsException {
        // prepareOutput handles redirectInput. For a pipe, the parent keeps the write end as
        // outputStream and the child gets the read end.
        if (redirectInput.type() == com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type.PIPE) {
            Handle[] handles = openInputPipe();
            outputStream = new HandleOutputStream(handles[1], true);
            outputHandle = handles[0];
        }
        else if (redirectInput.type() == com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type.READ) {
            File file = redirectInput.file();
            outputHandle = openInputFile(file.getPath());
        }
        else {
            // Any other redirect type, such as INHERIT, is unsupported here.
            throw new AssertionError();
        }
        if (log.isDebugEnabled()) {
            log.debug("Output handle initialized");
        }
    }
    
    private void prepareInput() throws WindowsException {
        if (redirectOutput.type() == com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type.PIPE) {
            Handle[] handles = openOutputPipe();
            inputStream = new HandleInputStream(handles[0], true);
            inputHandle = handles[1];
        }
        else if (redirectOutput.type() == com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type.WRITE) {
            File file = redirectOutput.file();
            inputHandle = openOutputFile(file.getPath(), false);
        }
        else if (redirectOutput.type() == com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type.APPEND) {
            File file = redirectOutput.file();
            inputHandle = openOutputFile(file.getPath(), true);
        }
        else {
            throw new AssertionError();
        }
        if (log.isDebugEnabled()) {
            log.debug("Input handle initialized");
        }
    }
    
    private void prepareError() throws WindowsException {
        if (redirectErrorStream) {
            // The duplicate is inheritable, so the child writes stderr to the same target as
            // stdout. errorStream stays null in this case.
            Handle handle = new Handle();
            // 2 = DUPLICATE_SAME_ACCESS
            WinApi.DuplicateHandle(WinApi.GetCurrentProcess(), inputHandle, 
                        WinApi.GetCurrentProcess(), handle, 0, true, 2);
            errorHandle = handle;
        }
        else if (redirectError.type() == com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type.PIPE) {
            Handle[] handles = openOutputPipe();
            errorStream = new HandleInputStream(handles[0], true);
            errorHandle = handles[1];
        }
        else if (redirectError.type() == com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type.WRITE) {
            File file = redirectError.file();
            errorHandle = openOutputFile(file.getPath(), false);
        }
        else if (redirectError.type() == com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type.APPEND) {
            File file = redirectError.file();
            errorHandle = openOutputFile(file.getPath(), true);
        }
        else {
            throw new AssertionError();
        }
        if (log.isDebugEnabled()) {
            log.debug("Error handle initialized");
        }
    }
    
    private Handle openInputFile(String path) throws WindowsException {
        SecurityAttributes sa = new SecurityAttributes();
        sa.setInheritHandle(true);
        if (log.isDebugEnabled()) {
            log.debug("Opening native file for " + path);
        }
        // Integer.MIN_VALUE is 0x80000000, the GENERIC_READ bit.
        path = PathUtil.createLongPath(path);
        // GENERIC_READ, FILE_SHARE_READ | FILE_SHARE_WRITE, OPEN_EXISTING, FILE_ATTRIBUTE_NORMAL
        return WinApi.CreateFile(path, Integer.MIN_VALUE, 3, sa, 3, 128, 
                    null, null);        
    }
    
    private Handle openOutputFile(String path, boolean append) 
    throws WindowsException {
        SecurityAttributes sa = new SecurityAttributes();
        sa.setInheritHandle(true);
        if (log.isDebugEnabled()) {
            log.debug("Opening native file for " + path);
        }
        // Our winapi PathUtil only supports converting regular files.
        // But files designated as 'special' are different, so we need to handle them differently.
        if (!PathUtil.isSpecialFile(path)) {
            path = PathUtil.createLongPath(path);
        }
        // 1179926 is 0x120116.
        int access = 1179926; // FILE_GENERIC_WRITE
        if (append) {
            // Clearing FILE_WRITE_DATA leaves FILE_APPEND_DATA, so every write lands at the end of
            // the file. Example: 1179926 & ~2 = 1179924.
            access &= ~2; // without FILE_WRITE_DATA
        }
        // FILE_SHARE_READ | FILE_SHARE_WRITE, OPEN_ALWAYS, FILE_ATTRIBUTE_NORMAL
        Handle handle = WinApi.CreateFile(path, access, 3, sa, 4, 128, 
                    null, null);
        // OPEN_ALWAYS keeps existing content, so a non-append open truncates it here at offset 0.
        if (!PathUtil.isSpecialFile(path) && !append) {
            WinApi.SetEndOfFile(handle);
        }
        return handle;
    }
    
    private Handle[] openOutputPipe() throws WindowsException {
        SecurityAttributes sa = new SecurityAttributes();
        sa.setInheritHandle(true);
        Handle r = new Handle();
        Handle w = new Handle();
        if (log.isDebugEnabled()) {
            log.debug("Opening native pipe for output");
        }
        WinApi.CreatePipe(r, w, sa, 512); // 512 = pipe buffer size
        if (log.isDebugEnabled()) {
            log.debug("Pipe opened");
        }
        // removing the inherit flag
        WinApi.SetHandleInformation(r, 1, 0);
        return new Handle[] { r, w };
    }
    
    private Handle[] openInputPipe() throws WindowsException {
        SecurityAttributes sa = new SecurityAttributes();
        sa.setInheritHandle(true);
        Handle r = new Handle();
        Handle w = new Handle();
        if (log.isDebugEnabled()) {
            log.debug("Opening native pipe for input");
        }
        WinApi.CreatePipe(r, w, sa, 512); // 512 = pipe buffer size
        // removing the inherit flag
        WinApi.SetHandleInformation(w, 1, 0);
        return new Handle[] { r, w };
    }
    
    /**
     * Save current inheritance setting and then disable inheritance for a
     * handle.
     * Do not disable for console handle since this will prevent output 
     * from being displayed to the console.
     * @param handle  the handle to save and disable.
     * @return the handle information from before the change.
     * @throws WindowsException if the handles can't be changed.
     */
    private int saveHandleInheritanceAndDisable(Handle handle) throws WindowsException {
        // A null handle is skipped, and 0 is returned as its flags.
        int result = 0;
        
        if (handle != null) {
            RefInt flags = new RefInt();
            WinApi.GetHandleInformation(handle, flags);
            int type = WinApi.GetFileType(handle);
            
            // Don't disable handle inheritance if this is a console handle (FILE_TYPE_CHAR).
            if (type != 2) {
                WinApi.SetHandleInformation(handle, 1, 0);
            }
            
            // The flags are read before the change, so the restore puts back the original inherit
            // bit.
            result = flags.intValue();
        }
        
        return result;
    }
    
    /**
     * Restore inheritance to the specified state on a handle.
     * Do not restore for console handle since this wasn't 
     * disabled in the first place.
     * @param handle  the handle to modify.
     * @param flags  the saved flag information from before disabling.
     * @throws WindowsException if the handles can't be changed.
     */
    private void restoreHandleInheritance(Handle handle, int flags) throws WindowsException {
        if (handle != null) {
            int type = WinApi.GetFileType(handle);
            
            // Don't restore handle inheritance if this is a console handle (FILE_TYPE_CHAR).
            if (type != 2) {
                // Mask 1 restores only the inherit bit from the saved flags.
                WinApi.SetHandleInformation(handle, 1, flags);
            }
        }
    }
}

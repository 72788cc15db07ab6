package com.torrotix.air.plugin_command.runtime;

import com.torrotix.air.plugin_command.Utils;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.concurrent.WaitFuture;
import com.torrotix.commons.util.processes.Processes;
import com.torrotix.commons.util.unix.Unix;
import com.torrotix.shell.Shell;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Helps with running commands through the OS shell.
 */
public class ShellHelper {
    private static final Logger logger = Logger.getLogger(ShellHelper.class);

    private static final int MAX_DEPTH = 10;

    /**
     * The default instance decodes nothing, so process output is passed through byte for byte.
     * Passing null to setInstance makes every later getInstance call throw until a real instance
     * is set again.
     */
    private static ShellHelper instance =
            new ShellHelper(null);

    public static synchronized void setInstance(ShellHelper sh) {
        instance = sh;
    }
    
    public static synchronized ShellHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("ShellHelper not initalized.");
        }
        return instance;
    }

    
    private final String os;
    private final String arch;
    
    // the charset to decode from; if null, it is not necessary to transcode the
    // output streams before sending them to Processes.redirectOutput() or
    // redirectError()
    private final Charset decode;

    /**
     * Maps each running step to its shell so abort() can find and kill it. Every access
     * synchronizes on the map itself.
     */
    private final Map<StepExecutionInfo, Shell> procMap = new HashMap<>();
    
    private volatile boolean suppressIllegalReflectiveAccessWarnings;

    /**
     * Container for any IOExceptions that are caught while changing plugin directory permissions and
     * safely ignored. Null unless {@link #saveIgnoredExceptions()} has been called.
     */
    private List<IOException> ignoredExceptions;
    
	/**
     * Creates a helper to use the OS shell.
     */
	public ShellHelper(Charset decode) {
		String theOs = "";
		String osName = System.getProperty("os.name").toLowerCase(Locale.US);
		
		if (osName.contains("windows")) {
			theOs = "windows";
		} 
		else if(osName.contains("vms")) {
			theOs = "vms";
		}
		else if(osName.contains("mac") && !osName.endsWith("x")) {
			theOs = "os9";
		}
		else {
			Unix unix = new Unix();
			if(unix.isUnix()) {
				theOs = "unix";
			}
			else {
				theOs = "unknown";
			}
		}
		os = theOs;
		
		arch = Utils.getArch();
		this.decode = decode;
	}

    /** 
     * When true, warnings about illegal reflective access are filtered out of
     * the standard output and standard error of executed commands.
     */
    public void setSuppressIllegalReflectiveAccessWarnings(boolean suppressIllegalReflectiveAccessWarnings) {
        this.suppressIllegalReflectiveAccessWarnings = suppressIllegalReflectiveAccessWarnings;
    }
	
	/**
	 * Returns the os that the agent is running on.
	 */
	public String getOs() {
		return os;
	}

    /**
     * Aborts a running process, as specified by the given {@link StepExecutionInfo}.
     */
	public void abort(StepExecutionInfo info) {
		// Removing the entry here makes the later remove in executeShellAndWait a no-op. A second
		// abort for the same info finds nothing to kill.
		synchronized (procMap) {
			Shell proc = procMap.remove(info);
			if (proc != null) {
				try {
					proc.killProcess();
				}
				catch (Exception e) {
					logger.error("Exception trying to kill process", e);
				}
			}
		}
	}

    /**
     * Executes a shell command and waits for it to complete.
     * 
     * @param outputStream Output stream to write standard out to
     * @param errorStream Output stream to write standard error to
     * @param environmentProperties Environmental variables for the command
     * @param command Command to execute
     * @param impersonationToken A token used to execute the command as another user, null if there is no impersonation
     *                           to be done
     * @param info The execution info under which the process is registered so it can be aborted
     * @param secureInput Values written to the process's stdin, may be null
     * @return External process instance, or null if the execution was already aborted
     * @throws Exception If anything goes wrong. 
     */
    public Process executeShellAndWait(OutputStream outputStream, OutputStream errorStream,
            Properties environmentProperties, List<String> command, File workingDirectory,
            ImpersonationToken impersonationToken, StepExecutionInfo info, Properties secureInput)
    throws Exception {
    	Process externalProc = null;

    	Shell shell = new Shell(command);
    	if (impersonationToken != null) {
    	    logger.debug("Using user : " + impersonationToken.getUser());
    	    logger.debug("Using group : " + impersonationToken.getGroup());
    	    logger.debug("Using sudo : " + impersonationToken.isUseSudo());
    		shell.setImpersonationToken(impersonationToken);
    	}
    	logger.debug("Setting working directory to: " + workingDirectory.getPath());
    	shell.setWorkingDirectory(workingDirectory);
    	for (Map.Entry<Object, Object> entry : environmentProperties.entrySet()) {
    		String key = (String) entry.getKey();
    		String value = (String) entry.getValue();
    		shell.addEnvironmentVariable(key, value);
    	}

    	if (logger.isDebugEnabled()) {
    	    logger.debug("verify.server.identity set to: " + System.getProperty("verify.server.identity"));
    	}
        String verifyServerIdentityString = System.getProperty("verify.server.identity");
        if (verifyServerIdentityString != null) {
            shell.addEnvironmentVariable("UC_TLS_VERIFY_CERTS", verifyServerIdentityString);
        }
    	
    	// The DLL path is resolved against the current working directory, from
    	// "../native/<arch>/WinAPI.dll". It is set as a JVM-wide property only once, and only if
    	// nobody set it before.
    	if (os.contains("windows") && System.getProperty("com.torrotix.winapi.WinAPI.dllPath") == null) {
    		final File libraryPath = new File(".." + File.separator + "native" + File.separator + arch + File.separator + "WinAPI.dll").getAbsoluteFile();
    		if (!libraryPath.isFile()) {
    			throw new IOException("Could not find native architecture libraries at '" + libraryPath + "'.");
    		}
    		System.setProperty("com.torrotix.winapi.WinAPI.dllPath", libraryPath.getAbsolutePath());
    	}
        
    	// The aborted check and the registration happen under the info lock. An info that is
    	// already aborted never starts a process, and the method then returns null.
    	synchronized (info) {
            
    	    if (!info.isAborted()) {
    	        logger.debug("Executing command: " + Arrays.toString(shell.getCommandLine().toStringArray()));
        		shell.execute();
        		externalProc = shell.getProcess();
        
        		synchronized (procMap) {
        			// The shell is registered only after execute(). An abort() that arrives before
        			// this point finds no entry and kills nothing.
        			procMap.put(info,  shell);
        		}
        	}
    	}
    	
    	if (externalProc != null) {
    	    
    	    // Wrapped before transcoding. Output flows process -> transcoder -> filter -> caller's
    	    // stream, so the filter sees UTF-8 bytes whenever decode is set.
    	    if (suppressIllegalReflectiveAccessWarnings) {
    	        errorStream = new IllegalReflectiveAccessWarningFilterOutputStream(errorStream);
    	        outputStream = new IllegalReflectiveAccessWarningFilterOutputStream(outputStream);
    	    }
    	    
    	    OutputStream output = outputStream;
    	    OutputStream error = errorStream;
    	    if (decode != null) {
    	        output = IO.transcode(decode, StandardCharsets.UTF_8, outputStream);
    	        error = IO.transcode(decode, StandardCharsets.UTF_8, errorStream);
    	    }
    	    
    		Processes procUtils = new Processes();
    		// Both readers start before stdin is written. This keeps the process from blocking on
    		// a full stdout or stderr pipe while it waits for input.
    		WaitFuture outputFuture = procUtils.redirectOutput(externalProc, output);
    		WaitFuture errorFuture = procUtils.redirectError(externalProc, error);

    		// Send secure input to the shell's stdin
    		OutputStream procStdIn = externalProc.getOutputStream();
    		try {
    			if (secureInput != null && secureInput.size() > 0) {
    				secureInput.store(procStdIn, "");
    			}
    			// Stdin is always closed, even when there is no input, so a process that reads stdin
    			// sees end-of-file instead of hanging.
    			procStdIn.close();
    			
    			// The output copiers are drained before waitFor, so all output has reached the
    			// caller's streams when this method returns.
    			outputFuture.get();
    			errorFuture.get();
    			externalProc.waitFor();
    		}
    		finally {
    			IO.close(procStdIn);
    			synchronized (procMap) {
    				procMap.remove(info);
    			}
    		}
    	}
    	
    	return externalProc;
    }
    
    /**
     * chmod all files and folders in the plugin upload directory to a+rx permissions
     */
    void chmodPluginDirectory(File dir) {
        // Uses statically-initialized OS string rather than a call to isUnix()
        if ("unix".equals(getOs())) {
            // Both branches only ever add a+rx; existing permission bits are never removed.
            if(Unix.isUseCommandLineTools()) {
                this.chmodPluginDirectory0cmd(dir);
            }
            else {
                this.chmodPluginDirectory0nio2(dir);
            }
        }
    }
    
    private void chmodPluginDirectory0cmd(File dir) {
        // Runs "chmod -R a+rx <absolute dir>". It uses a fresh, never-aborted StepExecutionInfo,
        // so the command always runs and cannot be aborted through abort().
        List<String> chmodCommand = new LinkedList<>();
        chmodCommand.add("chmod");
        chmodCommand.add("-R");
        chmodCommand.add("a+rx");
        chmodCommand.add(dir.getAbsolutePath());

        // The command's output is collected and then discarded; a failure is only logged.
        OutputStream outputLogStream = new ByteArrayOutputStream();
        OutputStream errorLogStream = new ByteArrayOutputStream();

        File workingDirectory = new File(".");

        try {
            executeShellAndWait(
                outputLogStream,
                errorLogStream,
                new Properties(),
                chmodCommand,
                workingDirectory,
                null,
                new StepExecutionInfo(UUID.randomUUID()),
                null);
        }
        catch (Exception e) {
            logger.error("Failed to chmod plugin directory!", e);
        }
        finally {
            IO.close(outputLogStream);
            IO.close(errorLogStream);
        }
    }
    
    private void chmodPluginDirectory0nio2(File file) {
        // assemble a recursive chmod in Java
        final Path root = file.toPath().toAbsolutePath();
        try {
            // The root is resolved first because the walk below does not follow links. A symlinked
            // plugin directory would otherwise be treated as a single link and skipped.
            final Path resolvedRoot = this.resolveSymlinks(root);
            final PosixFileAttributeView view = this.getPosixView(resolvedRoot);
            if (view == null) {
                return;
            }
            
            final PosixFileAttributes attrs = this.addAllReadExec(view);
            // Stops when the root could not be read. A root that is a plain file gets its own
            // permissions changed and nothing else.
            if (attrs == null || !attrs.isDirectory()) {
                return;
            }
            
            // No FOLLOW_LINKS option, so links inside the tree are never followed. Directories at
            // depth 10 are passed to visitFile: they get a+rx themselves, but their contents are
            // left unchanged.
            Files.walkFileTree(resolvedRoot, Set.of(), MAX_DEPTH, new FileVisitor<Path>() {
                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc)
                throws IOException {
                    // A failing entry is recorded and skipped; the walk goes on.
                    ShellHelper.this.handleIgnoredException(exc);
                    return FileVisitResult.CONTINUE;
                }
                
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    PosixFileAttributeView view = ShellHelper.this.getPosixView(file);
                    if (view != null) {
                        ShellHelper.this.addAllReadExec(view);
                    }
                    
                    return FileVisitResult.CONTINUE;
                }
                
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // Permissions are set before descending, so a directory missing r+x becomes
                    // listable before the walk reads its entries.
                    PosixFileAttributeView view = ShellHelper.this.getPosixView(dir);
                    if (view != null) {
                        ShellHelper.this.addAllReadExec(view);
                    }
                    
                    return FileVisitResult.CONTINUE;
                }
                
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    // exc is null when the directory was iterated without error;
                    // handleIgnoredException skips null.
                    ShellHelper.this.handleIgnoredException(exc);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (IOException e) {
            this.handleIgnoredException(e);
        }
    }
    
    private PosixFileAttributeView getPosixView(Path path) {
        // NOFOLLOW_LINKS gives a view of the link itself, not its target. The result is null when
        // the file system has no POSIX attributes, and callers then skip the path.
        return Files.getFileAttributeView(path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
    }
    
    /**
     * Follows symbolic links for at most MAX_DEPTH hops.
     */
    private Path resolveSymlinks(Path link) throws IOException {
        Path current = link;
        try {
            int depth = 0;
            while (Files.isSymbolicLink(current)) {
                // After 10 hops a FileSystemLoopException is thrown. It is an IOException, so the
                // caller records it and changes nothing.
                if (depth >= MAX_DEPTH) {
                    throw new FileSystemLoopException(current.toString());
                }
                
                // relative link targets are relative to the link's directory
                current = current.resolveSibling(Files.readSymbolicLink(current));
                depth++;
            }
            
            return current;
        }
        catch (UnsupportedOperationException e) {
            // Symlinks concept doesn't apply, nothing to resolve
            return link;
        }
    }
    
    private PosixFileAttributes addAllReadExec(PosixFileAttributeView view) {
        try {
            PosixFileAttributes attrs = view.readAttributes();
            // Links are left untouched; only the entries they point at inside the walk are
            // changed.
            if (!attrs.isSymbolicLink()) {
                // don't set the permissions if there's no point to doing so
                Set<PosixFilePermission> oldPerms = attrs.permissions();
                // Copied into a new set so the attrs snapshot is never modified. The snapshot is
                // still compared against, and returned, afterwards.
                Set<PosixFilePermission> newPerms = EnumSet.noneOf(PosixFilePermission.class);
                
                newPerms.addAll(oldPerms);
                
                newPerms.add(PosixFilePermission.OWNER_READ);
                newPerms.add(PosixFilePermission.OWNER_EXECUTE);
                newPerms.add(PosixFilePermission.GROUP_READ);
                newPerms.add(PosixFilePermission.GROUP_EXECUTE);
                newPerms.add(PosixFilePermission.OTHERS_READ);
                newPerms.add(PosixFilePermission.OTHERS_EXECUTE);
                
                // Example: 0700 becomes 0755 and is written. A file already at 0755 is not written
                // at all.
                if (!newPerms.equals(oldPerms)) {
                    view.setPermissions(newPerms);
                }
            }
            
            return attrs;
        }
        catch (IOException e) {
            // the exception is logged and recorded instead of being returned from
            // the filetree walker
            this.handleIgnoredException(e);
            
            // tells the caller to stop evaluating
            return null;
        }
    }
    
    private void handleIgnoredException(IOException e) {
        // Every ignored exception is logged at debug level. It is also stored only after
        // saveIgnoredExceptions has been called.
        if (e != null) {
            if (this.ignoredExceptions != null) {
                this.ignoredExceptions.add(e);
            }
            
            logger.debug("Ignored exception", e);
        }
    }
    
    /**
     * Set up the capture/report facility for ignored exceptions.
     */
    void saveIgnoredExceptions() {
        // Each call starts a new, empty list and discards anything recorded before. The list is
        // not synchronized.
        this.ignoredExceptions = new ArrayList<>();
    }
    
    List<IOException> getIgnoredExceptions() {
        return this.ignoredExceptions;
    }
}

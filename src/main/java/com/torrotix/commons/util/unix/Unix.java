/*
 * Performs Unix file operations (reading permissions, creating symlinks, and changing owner, group
 * and mode) by one of two strategies chosen on each call by a static flag shared by every
 * instance: NIO.2 POSIX attribute views, or external commands run through Command with this
 * instance's Processes and Environment. Each command's location comes from a system property or a
 * fixed default, with a scan of the environment's PATH as fallback. An accessor throws
 * UnixCommandUnavailableException when no location is found. Reading permissions by command parses
 * the single line of ls -l -d output with a precompiled pattern, and both strategies report a
 * missing file as FileNotFoundException.
 */
package com.torrotix.commons.util.unix;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.environment.Environment;
import com.torrotix.commons.util.processes.Processes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * The class <code>Unix</code> provides a set of Unix-related utility methods.
 * 
 *
 */
public class Unix {
    /*==================================================================================================
     * CLASS DATA
     *================================================================================================*/
    private static final Logger log = Logger.getLogger(Unix.class);
    
    /**
     * Reads a boolean system property. A missing, empty or whitespace-only value yields def;
     * anything else goes through Boolean.parseBoolean, so " TRUE " is true while "yes" or "1" is
     * false.
     */
    private static boolean getBoolean(String key, boolean def) {
        String val = System.getProperty(key);
        if (val != null) {
            val = val.trim();
            if (!val.isEmpty()) {
                return Boolean.parseBoolean(val);
            }
        }

        return def;
    }
    
    /**
     * Static and volatile, so the strategy is shared by every instance and a change made in one
     * thread is seen by later calls in others. It is false unless the property says otherwise,
     * which selects NIO.2.
     */
    private static volatile boolean useCommandLineTools = 
        getBoolean("com.torrotix.commons.util.unix.Unix.useCommandLineTools", false);
    
    /**
     * System property keys that override the default absolute location of each external command;
     * the PathSupplier initializers below read them.
     */
    static final String LS_KEY = "com.torrotix.process.unix.ls";
    static final String LN_KEY = "com.torrotix.process.unix.ln";
    static final String RM_KEY = "com.torrotix.process.unix.rm";
    static final String TEST_KEY = "com.torrotix.process.unix.test";
    static final String SU_KEY = "com.torrotix.process.unix.su";
    static final String SUDO_KEY = "com.torrotix.process.unix.sudo";
    static final String SH_KEY = "com.torrotix.process.unix.sh";
    static final String CHOWN_KEY = "com.torrotix.process.unix.chown";
    static final String CHMOD_KEY = "com.torrotix.process.unix.chmod";
    static final String CHGRP_KEY = "com.torrotix.process.unix.chgrp";
    
    
    /*==================================================================================================
     * CLASS PROPERTIES
     *================================================================================================*/
    public static boolean isUseCommandLineTools() {
        return useCommandLineTools;
    }
    
    /**
     * Takes effect on the next operation of every instance; an operation that has already read the
     * flag finishes with the strategy it chose.
     */
    public static void setUseCommandLineTools(boolean useCommandLineTools) {
        Unix.useCommandLineTools = useCommandLineTools;
    }
    
    
    /*==================================================================================================
     * CLASS METHODS
     *================================================================================================*/
    public static String escapeSh(String string) {
        // Wraps the string in single quotes for /bin/sh and rewrites each embedded quote as
        // close-quote, escaped quote, reopen, so it's becomes 'it'\''s'. A null input returns
        // null.
        String result = null;
        if (string != null) {
            result = string.replace("'", "'\\''");
            result = "'" + result + "'";
        }
        return result;
    }
    
    
    /*==================================================================================================
     * INSTANCE DATA
     *================================================================================================*/
    private final boolean isUnix = Boolean.valueOf(System.getProperty("com.torrotix.process.unix.isUnix",
            Boolean.toString((File.pathSeparatorChar == ':') && (File.separatorChar == '/'))));
    /**
     * Launches every external command; the environment also supplies PATH to locateCommand.
     */
    private final Processes processes;
    private final Environment environment;
    
    /**
     * Each supplier's initialValue takes the command location from its system property or fixed
     * default and passes it through locateCommand. A null value means the command was found
     * neither there nor on PATH.
     */
    private final PathSupplier chmodPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("chmodPath is undefined; setting value");
            }

            // If the chmod key is unset, /bin/chmod is tried first, then a file named chmod in
            // each PATH directory.
            return locateCommand(System.getProperty(CHMOD_KEY, "/bin/chmod"));
        }
    };

    private final PathSupplier chownPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("chownPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(CHOWN_KEY, "/bin/chown"));
        }
    };

    private final PathSupplier chgrpPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("chgrpPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(CHGRP_KEY, "/bin/chgrp"));
        }
    };

    private final PathSupplier shPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("shPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(SH_KEY, "/bin/sh"));
        }
    };

    private final PathSupplier suPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("suPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(SU_KEY, "/bin/su"));
        }
    };

    private final PathSupplier sudoPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("sudoPath is undefined; setting value");
            }

            // If /bin/sudo is absent, locateCommand's PATH scan still finds sudo by its base name,
            // for example under /usr/bin.
            return locateCommand(System.getProperty(SUDO_KEY, "/bin/sudo"));
        }
    };

    private final PathSupplier testPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("testPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(TEST_KEY, "/usr/bin/test"));
        }
    };

    private final PathSupplier rmPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("rmPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(RM_KEY, "/bin/rm"));
        }
    };

    private final PathSupplier lnPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("lnPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(LN_KEY, "/bin/ln"));
        }
    };

    private final PathSupplier lsPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("lsPath is undefined; setting value");
            }

            return locateCommand(System.getProperty(LS_KEY, "/bin/ls"));
        }
    };
    
    
    /*==================================================================================================
     * CONSTRUCTORS
     *================================================================================================*/
    public Unix() {
        // Uses a new Processes and the global Environment; the package-private constructor below
        // takes both for injection and rejects null for either.
        this(new Processes(), Environment.getGlobalInstance());
    }
    
    Unix(Processes processes, Environment environment) {
        this.processes = Check.nonNull(processes, "processes");
        this.environment = Check.nonNull(environment, "environment");
    }
    
    
    /*==================================================================================================
     * INSTANCE PROPERTIES
     *================================================================================================*/
    public boolean isUnix() {
        // True when the path separator is ':' and the name separator is '/', unless the
        // com.torrotix.process.unix.isUnix property sets it; fixed per instance at construction.
        return this.isUnix;
    }

    
    /*==================================================================================================
     * INSTANCE METHODS
     *================================================================================================*/
    private String chmodPath() throws UnixCommandUnavailableException {
        // Accessors like this turn the supplier's null into UnixCommandUnavailableException, so a
        // missing command fails when a command line is built rather than when Unix is constructed.
        String result = this.chmodPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'chmod' is unavailable");
        }
        return result;
    }
    
    private String chownPath() throws UnixCommandUnavailableException {
        String result = this.chownPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'chown' is unavailable");
        }
        return result;
    }
    
    private String chgrpPath() throws UnixCommandUnavailableException {
        String result = this.chgrpPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'chgrp' is unavailable");
        }
        return result;
    }
    
    /**
     * Public, unlike the chmod, chown, chgrp, ln and ls accessors, which only this class's own
     * operations use.
     */
    public String shPath() throws UnixCommandUnavailableException {
        String result = this.shPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'sh' is unavailable");
        }
        return result;
    }
    
    public String suPath() throws UnixCommandUnavailableException {
        String result = this.suPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'su' is unavailable");
        }
        return result;
    }
    
    public String sudoPath() throws UnixCommandUnavailableException {
        String result = this.sudoPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'sudo' is unavailable");
        }
        return result;
    }
    
    public String testPath() throws UnixCommandUnavailableException {
        String result = this.testPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'test' is unavailable");
        }
        return result;
    }
    
    public String rmPath() throws UnixCommandUnavailableException {
        String result = this.rmPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'rm' is unavailable");
        }
        return result;
    }
    
    private String lnPath() throws UnixCommandUnavailableException {
        String result = this.lnPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'ln' is unavailable");
        }
        return result;
    }
    
    private String lsPath() throws UnixCommandUnavailableException {
        String result = this.lsPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException("'ls' is unavailable");
        }
        return result;
    }
    
    public UnixPermissions getPermissions(File path) throws IOException {
        Check.nonNull(path, "path");
        
        // The static flag is read once per call, so a concurrent toggle affects only later calls.
        if (useCommandLineTools) {
            log.debug("getPermissions: using tool");
            return getPermissions0cmd(path);
        }
        else {
            log.debug("getPermissions: using NIO.2");
            return getPermissions0nio2(path);
        }
    }
    
    /**
     * Runs ls -l -d on the file and builds UnixPermissions from the mode, owner and group columns
     * of its output; the name column is not used.
     */
    private UnixPermissions getPermissions0cmd(File path) throws IOException {
        return ls(path, new LsLineHandler<UnixPermissions>() {
            @Override
            public UnixPermissions handle(Matcher matcher) throws IOException {
                String mode = matcher.group(MODE);
                String owner = matcher.group(OWNER);
                String group = matcher.group(GROUP);

                return UnixPermissions.createFromText(mode, owner, group);
            }
        });
    }
    
    /**
     * Reads the POSIX attributes of the absolute, normalized path. A missing file surfaces from
     * readAttributes as NoSuchFileException and is rethrown as FileNotFoundException, matching
     * what the command strategy throws.
     */
    private UnixPermissions getPermissions0nio2(File file) throws IOException {
        try {
            Path path = toPath(file);
            PosixFileAttributeView view = getAttrView(path);
            
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "getPermissions0nio2: reading attributes: path=[%s]",
                        path));
            }

            PosixFileAttributes attrs = view.readAttributes();
            
            return UnixPermissions.createFromPosixFileAttributes(attrs);
        }
        catch (NoSuchFileException e) {
            throw createFileNotFoundException(e);
        }
    }
    
    /**
     * link is the symlink to create and target is the text it will hold. The target's existence is
     * not checked, and a relative target is resolved by the system against the link's directory.
     */
    public void mksymlink(final File link, final String target) throws IOException {
        Check.nonNull(target, "target");
        Check.nonNull(link, "link");
        
        if (useCommandLineTools) {
            log.debug("mksymlink: using tool");
            mksymlink0cmd(link, target);
        }
        else {
            log.debug("mksymlink: using NIO.2");
            mksymlink0nio2(link, target);
        }
    }
    
    /**
     * Runs ln -s with output discarded. The link is made absolute while target is passed
     * unchanged, so a relative target stays relative.
     */
    private void mksymlink0cmd(final File link, final String target) throws IOException {
        Command<Void> command = new Command<Void>(Command.OutputMode.DISCARD, processes, environment) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(lnPath());
                command.add("-s");
                command.add(target);
                command.add(link.getAbsolutePath());
            }
        };
        
        command.execute();
    }
    
    /**
     * Files.createSymbolicLink throws FileAlreadyExistsException when the link path exists.
     * UnsupportedOperationException, an unchecked exception from file systems without symlinks, is
     * turned into an IOException naming both paths.
     */
    private void mksymlink0nio2(final File link, final String target) throws IOException {
        Path path = toPath(link);
        try {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "mksymlink0nio2: creating symlink: path=[%s] target=[%s]",
                        path,
                        target));
            }
            // Path.of(target) is neither resolved nor normalized, so the link stores target
            // exactly as given.
            Files.createSymbolicLink(path, Path.of(target));
        }
        catch (UnsupportedOperationException e) {
            throw new IOException(String.format(
                    "symlinks not supported: path=[%s] target=[%s]",
                    path,
                    target));
        }
    }
    
    public void chown(File file, String user, String group) throws IOException {
        chown0(file, user, group);
    }
    
    public void chown(File file, String user) throws IOException {
        chown0(file, user, null);
    }
    
    /**
     * Both chown overloads arrive here; a null group changes only the owner. file and user must be
     * non-null.
     */
    private void chown0(File file, String user, String group) throws IOException {
        Check.nonNull(file, "file");
        Check.nonNull(user, "user");
        
        if (useCommandLineTools) {
            log.debug("chown: using tool");
            chown0cmd(file, user, group);
        }
        else {
            log.debug("chown: using NIO.2");
            chown0nio2(file, user, group);
        }
    }
    
    /**
     * Existence is checked before any process starts, so a missing file gives
     * FileNotFoundException here just as the NIO.2 strategy does.
     */
    private void chown0cmd(File file, final String user, final String group) throws IOException {
        final String path = file.getAbsolutePath();
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        
        Command<Void> command = new Command<Void>(Command.OutputMode.DISCARD, processes, environment) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(chownPath());
                // Joins as user:group when a group is given, so user u1 with group g1 becomes
                // "u1:g1" and u1 alone stays "u1".
                command.add(user + (group == null ? "" : ":" + group));
                command.add(path);
            }
        };
        
        command.execute();
    }

    /**
     * Both principals are looked up before anything changes, so a name the lookup service rejects
     * fails with an IOException and leaves the file untouched. The owner is then set before the
     * group, so a failure setting the group leaves the new owner in place. chgrp reuses this
     * method with a null owner.
     */
    private void chown0nio2(File file, final String owner, final String group) throws IOException {
        try {
            Path path = toPath(file);
            PosixFileAttributeView view = getAttrView(path);
            UserPrincipalLookupService service = getUserLookup(path);
            UserPrincipal ownerPrincipal = null;
            GroupPrincipal groupPrincipal = null;
            
            if (owner != null) {
                ownerPrincipal = service.lookupPrincipalByName(owner);
            }
            
            if (group != null) {
                groupPrincipal = service.lookupPrincipalByGroupName(group);
            }
            
            if (ownerPrincipal != null) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "chown0nio2: setting owner: path=[%s] owner=[%s]",
                            path,
                            owner));
                }
                view.setOwner(ownerPrincipal);
            }

            if (groupPrincipal != null) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "chown0nio2: setting group: path=[%s] group=[%s]",
                            path,
                            group));
                }
                view.setGroup(groupPrincipal);
            }
        }
        catch (NoSuchFileException e) {
            throw createFileNotFoundException(e);
        }
    }

    public void chmod(File file, int mode) throws IOException {
        Check.nonNull(file, "file");
        // Accepts 0 through 07777 (4095): the nine permission bits plus setuid, setgid and sticky.
        // 010000, for example, is rejected.
        if (mode < 0 || mode > 07777) {
            throw new IllegalArgumentException("invalid mode");
        }
        
        if (useCommandLineTools) {
            log.debug("chmod: using tool");
            chmod0cmd(file, mode);
        }
        else {
            log.debug("chmod: using NIO.2");
            chmod0nio2(file, mode);
        }
    }
    
    private void chmod0cmd(File file, final int mode) throws IOException {
        final String path = file.getAbsolutePath();
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        
        Command<Void> command = new Command<Void>(Command.OutputMode.DISCARD, processes, environment) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(chmodPath());
                command.add(UnixPermissions.toOctal(mode));
                command.add(path);
            }
        };
        
        command.execute();
    }
    
    private void chmod0nio2(File file, int mode) throws IOException {
        try {
            Path path = toPath(file);
            // PosixFilePermission covers only the nine rwx bits. For 04755, hiBits is 04000 and is
            // dropped with a debug message, while loBits 0755 is applied.
            int hiBits = mode & ~0777;
            int loBits = mode & 0777;
            if (hiBits != 0 && log.isDebugEnabled()) {
                log.debug(String.format(
                        "chown0nio2: ignoring unsupported high-order bits: path=[%s] mode=%03o high=%o",
                        path,
                        loBits,
                        hiBits));
            }
            
            PosixFileAttributeView view = getAttrView(path);
            EnumSet<PosixFilePermission> perms = UnixPermissions.toJavaEnumSet(loBits);

            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "chown0nio2: setting permissions: path=[%s] mode=%03o",
                        path,
                        loBits));
            }
            // On a missing file this throws NoSuchFileException, which the catch below converts.
            view.setPermissions(perms);
        }
        catch (NoSuchFileException e) {
            throw createFileNotFoundException(e);
        }
    }

    /**
     * Uses the missing file's name as the message and keeps the NIO exception as cause, so callers
     * see one exception type from both strategies.
     */
    private FileNotFoundException createFileNotFoundException(NoSuchFileException e) {
        return (FileNotFoundException) new FileNotFoundException(e.getFile()).initCause(e);
    }

    /**
     * Absolute and normalized so messages and log lines show a full path; "a/../b" with working
     * directory /w becomes /w/b.
     */
    private Path toPath(File file) {
        return file.toPath().toAbsolutePath().normalize();
    }
    
    private PosixFileAttributeView getAttrView(Path path) throws IOException {
        // Files.getFileAttributeView returns null when the file system has no POSIX view, and that
        // case is reported here as an IOException. No LinkOption is passed, so a symlink's target
        // is read and changed, not the link itself.
        PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
        if (view == null) {
            throw new IOException(String.format(
                    "posix attribute view not supported: path=[%s]",
                    path));
        }

        return view;
    }

    private UserPrincipalLookupService getUserLookup(Path path) throws IOException {
        try {
            // getUserPrincipalLookupService throws UnsupportedOperationException when the file
            // system has no principal lookup; it is wrapped with its cause so callers handle one
            // checked type.
            return path.getFileSystem().getUserPrincipalLookupService();
        }
        catch (UnsupportedOperationException e) {
            throw new IOException(String.format(
                    "user lookup not supported: path=[%s]",
                    path),
                    e);
        }
    }

    /**
     * On the NIO.2 path, passing a null owner to chown0nio2 means only setGroup runs.
     */
    public void chgrp(File file, String group) throws IOException {
        Check.nonNull(file, "file");
        Check.nonNull(group, "group");
        
        if (useCommandLineTools) {
            log.debug("chgrp: using tool");
            chgrp0cmd(file, group);
        } else {
            log.debug("chgrp: using NIO.2");
            chown0nio2(file, null, group);
        }
    }
    
    private void chgrp0cmd(File file, final String group) throws IOException {
        final String path = file.getAbsolutePath();
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        
        Command<Void> command = new Command<Void>(Command.OutputMode.DISCARD, processes, environment) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(chgrpPath());
                command.add(group);
                command.add(path);
            }
        };
        
        command.execute();
    }
    
    private static final Pattern LS_LINE_PATTERN;
    
    static {
        // Expects one ls -l line: mode, link count, owner, group, size, three date and time
        // tokens, then the rest as the name. Only mode, owner, group and name are captured, as
        // groups 1 to 4.
        String WS = "\\s+";
        String MODE = "^(\\S+)";
        String LINKS = "\\d+";
        String OWNER = "(\\S+)";
        String GROUP = "(\\S+)";
        String SIZE = "\\d+";
        String DATE = "\\S+\\s+\\S+\\s+\\S+";
        String PATH = "(.+)";
        
        // DOTALL lets the last group run over the trailing newline, so matches() can cover the
        // whole output. For "-rw-r--r-- 1 u1 g1 120 <three date tokens> /tmp/x\n" the groups are
        // -rw-r--r--, u1, g1 and "/tmp/x\n".
        LS_LINE_PATTERN = Pattern.compile(
                MODE + WS +
                LINKS + WS +
                OWNER + WS +
                GROUP + WS +
                SIZE + WS +
                DATE + WS +
                PATH,
                Pattern.DOTALL);
    }
    
    /**
     * Receives the matcher after a successful whole-output match; its return value becomes the
     * result of ls.
     */
    interface LsLineHandler<T> {
        T handle(Matcher matcher) throws IOException;
    }
    
    /**
     * Runs ls -l -d and captures its output as a string. -d makes a directory report its own entry
     * instead of listing its contents, so one line is parsed. Output that does not match raises
     * IOException carrying the output escaped.
     */
    private <T> T ls(File file, final LsLineHandler<T> handler) throws IOException {
        Check.nonNull(file, "file");
        Check.nonNull(handler, "handler");
        
        final String path = file.getAbsolutePath();
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        
        Command<T> command = new Command<T>(Command.OutputMode.STRING, processes, environment) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(lsPath());
                command.add("-l");
                command.add("-d");
                command.add(path);
            }
            
            @Override
            protected T processOutput(String output) throws IOException {
                T result = null;
                
                Matcher matcher = LS_LINE_PATTERN.matcher(output);
                // groupCount comes from the compiled pattern, so a pattern edited to capture a
                // different number of groups fails here instead of misreading columns.
                if (matcher.matches() && matcher.groupCount() == LS_GROUP_COUNT) {
                    result = handler.handle(matcher);
                } else {
                    throw new IOException("Unable to parse ls output for " + path + ": " + 
                            StringUtil.escapeJava(output));
                }
                
                return result;
            }
        };
        
        return command.execute();
    }
    
    /**
     * Capture group numbers in LS_LINE_PATTERN; they must follow the capture order in the static
     * block.
     */
    private static final int MODE = 1;
    private static final int OWNER = 2;
    private static final int GROUP = 3;
    private static final int NAME = 4;
    private static final int LS_GROUP_COUNT = 4;

    /**
     * Returns the given path when it names an existing regular file. Otherwise it scans the
     * environment's PATH for a file with the same base name, taking the first match, and returns
     * null if there is none. For example, with /bin/sudo absent and PATH
     * "/usr/local/bin:/usr/bin", it tries /usr/local/bin/sudo, then /usr/bin/sudo.
     */
    private String locateCommand(String command) {
        Check.nonNull(command, "command");
        String result = null;
        
        File commandFile = new File(command);
        String commandName = commandFile.getName();
        
        if (commandFile.isFile()) {
            if (log.isDebugEnabled()) {
                log.debug("Command '" + commandName + "' located at default path " + commandFile); 
            }
            result = command;
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("Scanning PATH for '" + commandName + "'");
            }
            String pathValue = this.environment.get("PATH");
            if (pathValue != null) {
                // Pattern.quote makes split treat the separator literally. Empty entries, as from
                // "::" or a trailing separator, are skipped below instead of meaning the current
                // directory.
                String[] paths = pathValue.split(Pattern.quote(File.pathSeparator));
                for (String element : paths) {
                    if (element != null && element.length() > 0) {
                        String path = element + File.separator + commandName;
                        if (new File(path).isFile()) {
                            if (log.isDebugEnabled()) {
                                log.debug("Command '" + commandName + "' located at path " + path);
                            }
                            result = path;
                            break;
                        }
                    }
                }
            }
        }
        
        if (log.isDebugEnabled() && result == null) {
            log.debug("Command '" + commandName + "' not found");
        }
        
        return result;
    }

}

/*
 * Drives a helper executable through its standard streams. It starts the process with one command
 * argument, writes one ASCII option per line, ends the block with an empty line, and reads back
 * one status line. Calls must come in order: execute() first, because it creates the writer and
 * the reader; then the set methods, which write options in the order they are called; then
 * configurationComplete(), which flushes, parses the status and releases the process if the status
 * is not OK. After a failed status, getProcess() throws IllegalStateException because the process
 * field has been cleared.
 */
package com.torrotix.shell.impersonation.windows;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.environment.Environment;
import com.torrotix.process.NativeProcess;
import com.torrotix.process.jdk7.ProcessBuilder;
import com.torrotix.winapi.CreateProcessUtil;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

class Impersonater {
    private static final Logger log = Logger.getLogger(Impersonater.class);

    /**
     * Path of the helper executable. A system property named after this class overrides the
     * default, which is a bare file name.
     */
    private static final String EXECUTABLE =
            System.getProperty("com.torrotix.shell.impersonation.windows.Impersonater", "Impersonater.exe"); //$NON-NLS-1$
    /**
     * The status must match as a whole line: a run of decimal digits, one space, then at least one
     * more character. For example, "12 some text" gives code 12 and message "some text".
     */
    private static final Pattern STATUS_PATTERN = Pattern.compile("(\\d+) (.+)"); //$NON-NLS-1$

    static final Charset US_ASCII = StandardCharsets.US_ASCII;

    //---------------------------------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------------------------------

    private final String command;

    /**
     * Set by execute() and cleared again when the status reports failure; getProcess() throws
     * while this is null.
     */
    private NativeProcess process;
    /**
     * Null until configurationComplete() parses a status line, so getStatus() throws before then.
     */
    private ImpersonaterStatus status;

    /**
     * The helper's raw stdout, read one byte at a time by readStatusLine().
     */
    private InputStream in;
    /**
     * ASCII writer on the helper's stdin; what is written stays buffered until
     * writeConfigurationEnd() flushes it.
     */
    private Writer out;

    //---------------------------------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------------------------------

    /**
     * Constructor. <code>command</code> must be an option command, such as "getenv" or "impersonate".
     * @param command the command, such as "getenv" or "impersonate".
     */
    public Impersonater(String command) {
        super();

        if (command == null) {
            throw new NullPointerException("command"); //$NON-NLS-1$
        }

        this.command = command;
    }

    //---------------------------------------------------------------------------------------------
    // Methods
    //---------------------------------------------------------------------------------------------

    public NativeProcess getProcess() {
        if (process == null) {
            throw new IllegalStateException();
        }

        return process;
    }

    public void execute() throws IOException {
        // The helper gets exactly two argv entries, its path and the command, e.g.
        // [Impersonater.exe, getenv].
        ProcessBuilder pb = new ProcessBuilder(new String[]{EXECUTABLE, command});
        // Copies the program-wide environment into the child's environment before start.
        Environment.getGlobalInstance().copyTo(pb.environment());
        process = pb.start();

        // Every option line goes through this writer, which is why execute() must run before any
        // set method.
        out = new OutputStreamWriter(process.getOutputStream(), US_ASCII);
        in = process.getInputStream();

        if (log.isDebugEnabled()) {
            log.debug("Process started"); //$NON-NLS-1$
        }
    }

    public void configurationComplete() throws IOException {
        // The empty line and the flush must come before the status read; otherwise the buffered
        // options might never reach the helper, and the blocking read could wait indefinitely.
        writeConfigurationEnd();

        readAndSetStatus();

        // Must follow readAndSetStatus(), since it reads status.isOk().
        cleanupIfImpersonaterFailed();
    }

    public ImpersonaterStatus getStatus() {
        if (status == null) {
            throw new IllegalStateException();
        }

        return status;
    }

    public void setUser(String user) throws IOException {
        // Writes a line such as User "name"; a null user is sent as the bare word null.
        writeStringOption("User", user); //$NON-NLS-1$

        if (log.isDebugEnabled()) {
            log.debug("User=" + user); //$NON-NLS-1$
        }
    }

    public void setDomain(String domain) throws IOException {
        writeStringOption("Domain", domain); //$NON-NLS-1$

        if (log.isDebugEnabled()) {
            log.debug("Domain=" + domain); //$NON-NLS-1$
        }
    }

    public void setPassword(String password) throws IOException {
        writeStringOption("Password", password); //$NON-NLS-1$

        if (log.isDebugEnabled()) {
            // Only a run of asterisks as long as the password is logged, so the log shows its
            // length but never its text.
            if (password != null) {
                char[] obscure = new char[password.length()];
                Arrays.fill(obscure, '*');
                log.debug("Password=" + new String(obscure)); //$NON-NLS-1$
            } else {
                log.debug("Password=null"); //$NON-NLS-1$
            }
        }
    }

    public void setWindowStation(String windowStation) throws IOException {
        // Unlike user, domain and directory, a null value here is rejected instead of being sent
        // as null.
        if (windowStation == null) {
            throw new NullPointerException("windowStation"); //$NON-NLS-1$
        }

        writeStringOption("WindowStation", windowStation); //$NON-NLS-1$

        if (log.isDebugEnabled()) {
            log.debug("WindowStation=" + windowStation); //$NON-NLS-1$
        }
    }

    public void setDesktop(String desktop) throws IOException {
        if (desktop == null) {
            throw new NullPointerException("desktop"); //$NON-NLS-1$
        }

        writeStringOption("Desktop", desktop); //$NON-NLS-1$

        if (log.isDebugEnabled()) {
            log.debug("Desktop=" + desktop); //$NON-NLS-1$
        }
    }

    public void setDirectory(String directory) throws IOException {
        writeStringOption("Directory", directory); //$NON-NLS-1$

        if (log.isDebugEnabled()) {
            log.debug("Directory=" + directory); //$NON-NLS-1$
        }
    }

    public void setCommand(String command) throws IOException {
        // File.toString() gives the path in its normalized form, e.g. on Windows
        // "C:/tools//run.exe" becomes "C:\tools\run.exe"; a null command skips this and is sent as
        // null.
        if (command != null) {
            // Normalize the path
            command = new File(command).toString();
        }

        writeStringOption("Command", command); //$NON-NLS-1$

        if (log.isDebugEnabled()) {
            log.debug("Command=" + command); //$NON-NLS-1$
        }
    }

    public void setCommandLine(List<String> commandLine) throws IOException {
        if (commandLine == null) {
            throw new NullPointerException("commandLine"); //$NON-NLS-1$
        }

        // CreateProcessUtil turns the list into one command-line string, which is then quoted as a
        // single option; the log line shows the list form instead.
        writeStringOption("CommandLine", CreateProcessUtil.createCommandLine(commandLine)); //$NON-NLS-1$

        if (log.isDebugEnabled()) {
            log.debug("CommandLine=" + commandLine); //$NON-NLS-1$
        }
    }

    public void setEnvironment(Map<String, String> environment) throws IOException {
        // There are three encodings: null sends the bare token "Env null", an empty map sends "Env
        // empty", and otherwise one quoted Env "KEY=value" line is written per entry. The bare
        // tokens keep the two special cases apart from any quoted string.
        if (environment == null) {
            writeOption("Env", "null");

            if (log.isDebugEnabled()) {
                log.debug("Env=null"); //$NON-NLS-1$
            }
        } else if (environment.isEmpty()) {
            writeOption("Env", "empty");

            if (log.isDebugEnabled()) {
                log.debug("Env=empty"); //$NON-NLS-1$
            }
        } else {
            for (Map.Entry<String, String> entry : environment.entrySet()) {
                writeStringOption("Env", entry.getKey() + "=" + entry.getValue()); //$NON-NLS-1$
            }

            if (log.isDebugEnabled()) {
                // Only key names are logged; values never reach the log.
                log.debug("Env=" + environment.keySet()); //$NON-NLS-1$
            }
        }
    }

    public void setInput(ProcessBuilder.Redirect redirect) throws IOException {
        if (redirect == null) {
            throw new NullPointerException();
        }

        ProcessBuilder.Redirect.Type type = redirect.type();
        // Input accepts only PIPE or READ; any other type throws before anything is written.
        if (type != ProcessBuilder.Redirect.Type.PIPE &&
                type != ProcessBuilder.Redirect.Type.READ) {
            throw new IllegalArgumentException();
        }

        writeRedirectOption("Input", redirect); //$NON-NLS-1$

        if (log.isDebugEnabled()) {
            log.debug("Input=" + redirect); //$NON-NLS-1$
        }
    }

    public void setOutput(ProcessBuilder.Redirect redirect) throws IOException {
        if (redirect == null) {
            throw new NullPointerException();
        }

        ProcessBuilder.Redirect.Type type = redirect.type();
        // Output accepts only PIPE, WRITE or APPEND.
        if (type != ProcessBuilder.Redirect.Type.PIPE &&
                type != ProcessBuilder.Redirect.Type.WRITE &&
                type != ProcessBuilder.Redirect.Type.APPEND) {
            throw new IllegalArgumentException();
        }

        writeRedirectOption("Output", redirect); //$NON-NLS-1$

        if (log.isDebugEnabled()) {
            log.debug("Output=" + redirect); //$NON-NLS-1$
        }
    }

    public void setError(ProcessBuilder.Redirect redirect) throws IOException {
        // Error is the only redirect that may be null; writeRedirectOption sends null as merge.
        if (redirect != null) {
            ProcessBuilder.Redirect.Type type = redirect.type();
            if (type != ProcessBuilder.Redirect.Type.PIPE &&
                    type != ProcessBuilder.Redirect.Type.WRITE &&
                    type != ProcessBuilder.Redirect.Type.APPEND) {
                throw new IllegalArgumentException();
            }
        }

        writeRedirectOption("Error", redirect); //$NON-NLS-1$

        if (log.isDebugEnabled()) {
            log.debug("Error=" + redirect); //$NON-NLS-1$
        }
    }

    /**
     * Line format is option, space, argument, newline. The argument is quoted and escaped by
     * writeString, and a null argument becomes the unquoted word null.
     */
    private void writeStringOption(String option, String argument) throws IOException {
        if (option == null) {
            throw new NullPointerException();
        }

        out.write(option);
        out.write(' ');
        writeString(argument);
        out.write('\n');
    }

    /**
     * Unlike writeStringOption, the argument is written bare and must not be null. That suits
     * keyword arguments such as null and empty.
     */
    private void writeOption(String option, String argument) throws IOException {
        if (option == null) {
            throw new NullPointerException();
        }

        if (argument == null) {
            throw new NullPointerException();
        }

        out.write(option);
        out.write(' ');
        out.write(argument);
        out.write('\n');
    }

    private void writeRedirectOption(String option, ProcessBuilder.Redirect redirect) throws IOException {
        out.write(option);
        out.write(' ');

        if (redirect == null) {
            out.write("merge"); //$NON-NLS-1$
        } else {
            // PIPE and INHERIT both become pipe. READ and WRITE both become file followed by the
            // quoted path, so only the option name tells input from output. APPEND becomes append
            // followed by the quoted path.
            switch (redirect.type()) {
                case PIPE:
                case INHERIT:
                    out.write("pipe"); //$NON-NLS-1$
                    break;

                case READ:
                case WRITE:
                    out.write("file "); //$NON-NLS-1$
                    writeString(redirect.file().toString());
                    break;

                case APPEND:
                    out.write("append "); //$NON-NLS-1$
                    writeString(redirect.file().toString());
                    break;

                // Reached only by a redirect type not listed above.
                default:
                    throw new AssertionError();
            }
        }

        out.write('\n');
    }

    /**
     * Non-null strings are wrapped in double quotes around StringUtil.escapeJava output, so the
     * string "null" is sent quoted and cannot be confused with the bare null.
     */
    private void writeString(String string) throws IOException {
        if (string == null) {
            out.write("null"); //$NON-NLS-1$
        } else {
            out.write("\"");
            out.write(StringUtil.escapeJava(string));
            out.write("\"");
        }
    }

    private String readStatusLine() throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Reading status"); //$NON-NLS-1$
        }
        StringBuilder sb = new StringBuilder();

        int c;
        boolean sawCr = false;
        // Single bytes are read straight from the process stream, so no byte after the LF is
        // consumed and later readers start right after the status line. A CR is dropped and may
        // only be followed by LF or another CR: "12 ok\r\n" yields "12 ok", while "a\rb" throws
        // InvalidLineEndingException carrying 'b'.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c == '\r') {
                sawCr = true;
                continue;
            }

            if (sawCr) {
                throw new InvalidLineEndingException("CR not followed by LF", (char) c);
            }

            sb.append((char) c);
        }

        // A stream that ends before any LF fails even if some text was read, so a partial status
        // line is never parsed.
        if (c == -1) {
            throw new EOFException("Premature EOF");
        }

        return sb.toString();
    }

    private void readAndSetStatus() throws IOException {
        String statusLine = readStatusLine();

        if (log.isDebugEnabled()) {
            log.debug("Status line: \"" + statusLine + '"'); //$NON-NLS-1$
        }

        Matcher matcher = STATUS_PATTERN.matcher(statusLine);
        // For example, "7" alone or "x 7" fails the match and throws InvalidStatusLineException.
        if (!matcher.matches()) {
            throw new InvalidStatusLineException();
        }

        // Group 1 holds only digits, but a run too large for an int still makes parseInt throw
        // NumberFormatException.
        status = new ImpersonaterStatus(Integer.parseInt(matcher.group(1)), matcher.group(2));
    }

    private void writeConfigurationEnd() throws IOException {
        // The empty line marks the end of the option block, and flushing pushes the buffered ASCII
        // bytes to the helper.
        out.write('\n');
        out.flush();

        if (log.isDebugEnabled()) {
            log.debug("Command configuration sent"); //$NON-NLS-1$
        }
    }

    private void cleanupIfImpersonaterFailed() {
        // On any non-OK status the process is released and all three fields are cleared, so
        // getProcess() then throws IllegalStateException.
        if (!status.isOk()) {
            if (log.isDebugEnabled()) {
                log.debug("Status indicates failure; cleaning-up process"); //$NON-NLS-1$
            }

            NativeProcess process = this.process;
            // Because the field is cleared first, a repeat call finds null and does nothing more.
            if (process != null) {
                this.process = null;
                this.in = null;
                this.out = null;

                process.releaseResources();
            }
        }
    }

}

package com.torrotix.shell.impersonation.unix;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.unix.Unix;
import com.torrotix.commons.util.unix.UnixCommandUnavailableException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Generates a Bourne shell script to execute a command with the supplied
 * environment and working directory.
 */
class SuScriptGenerator {
    private static final Logger log =
        Logger.getLogger(SuScriptGenerator.class);

    /**
     * The resource path of the su script template.
     */
    private static final String SU_SCRIPT =
        System.getProperty(
            "com.torrotix.shell.suScript",
            "com/torrotix/shell/impersonation/unix/su-script");

    /**
     * Placeholders for the paths of the necessary Unix commands.
     */
    private static final String SH = "@SH@";
    private static final String RM = "@RM@";

    /**
     * Environment variable assignment block.
     */
    private static final String VARIABLES = "@VARIABLES@";

    /**
     * Escaped command to run, with arguments.
     */
    private static final String COMMAND = "@COMMAND@";

    /**
     * Working directory.
     */
    private static final String WORKDIR = "@WORKDIR@";

    private final List<String> commandLine;

    private final Map<String, String> environment;

    private final File workDir;

    private final Unix unix;

    private final Charset charset;

    /**
     * Each argument is quoted on its own, so spaces and shell metacharacters stay inside that one
     * argument.
     */
    private static List<String> mapEscapeSh(Collection<String> coll) {
        List<String> result = new ArrayList<String>();
        for (String arg : coll) {
            result.add(Unix.escapeSh(arg));
        }
        return result;
    }

    /**
     * Gives KEY=<escaped value>. Only the value is escaped; the key goes into the script as is.
     */
    private static String newAssignmentStatement(Map.Entry<String, String> entry) {
        return entry.getKey()
            + "="
            + Unix.escapeSh(entry.getValue());
    }

    /**
     * Exports by name only. The value comes from the assignment line written just before it.
     */
    private static String newExportStatement(Map.Entry<String, String> entry) {
        return "export "
            + entry.getKey();
    }

    /**
     * A null separator simply concatenates. Otherwise the separator goes only between elements,
     * e.g. ["a","b","c"] with " " gives "a b c". An empty collection gives "".
     */
    private static String join(
            Collection<? extends CharSequence> strings, CharSequence separator) {
        StringBuilder builder = new StringBuilder();
        if (separator == null) {
            for (CharSequence s : strings) {
                builder.append(s);
            }
        } else {
            Iterator<? extends CharSequence> i = strings.iterator();
            if (i.hasNext()) {
                builder.append(i.next());
            }

            while (i.hasNext()) {
                builder.append(separator);
                builder.append(i.next());
            }
        }
        return builder.toString();
    }

    private static String read(InputStream stream, Charset charset)
            throws IOException {
        InputStreamReader reader = new InputStreamReader(stream, charset);
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[512];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, count);
        }
        return builder.toString();
    }

    /**
     * An existing file is truncated. If building the writer fails, the raw stream is closed here.
     * Once the writer exists, closing it also closes the stream.
     */
    private static void write(File file, String str, Charset charset)
            throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        boolean ok = false;
        Writer writer;
        try {
            writer = new OutputStreamWriter(out, charset);
            ok = true;
        } finally {
            if (!ok) {
                // Failed to construct the writer.  Don't really care if this
                // fails.
                try {
                    out.close();
                } catch (IOException closeX) {
                }
            }
        }

        try {
            writer.write(str);
        } finally {
            writer.close();
        }
    }

    /**
     * Constructor.  The script is written as UTF-8.
     *
     * @param commandLine the command and its arguments to be executed; note
     * that the command itself is subject to path resolution
     * @param environment the environment variables to set before running the
     * command; must not be null
     * @param workDir the working directory for the script
     */
    public SuScriptGenerator(
            Unix unix,
            List<String> commandLine,
            Map<String, String> environment,
            File workDir) {
        this(unix, commandLine, environment, workDir, IO.utf8());
    }

    /**
     * Constructor.  The script is written in the given charset.
     *
     * @see #SuScriptGenerator(Unix, List, Map, File)
     */
    public SuScriptGenerator(
            Unix unix,
            List<String> commandLine,
            Map<String, String> environment,
            File workDir,
            Charset charset) {
        if (unix == null) {
            throw new NullPointerException("unix");
        }

        if (commandLine == null) {
            throw new NullPointerException("commandLine");
        }

        if (environment == null) {
            throw new NullPointerException("environment");
        }

        if (workDir == null) {
            throw new NullPointerException("workDir");
        }

        this.unix = unix;
        // Copies are taken so that later changes to the caller's list or map don't alter the
        // generated script.
        this.commandLine = new ArrayList<String>(commandLine);
        this.environment = new HashMap<String, String>(environment);
        this.workDir = workDir;
        this.charset = charset;
    }

    /**
     * @param file the output file.
     * @throws IOException on IO error.
     */
    public void writeTo(File file) throws IOException {
        String template = readTemplate();
        String script = populateTemplate(template);
        write(file, script, this.charset);

        if (log.isDebugEnabled()) {
            log.debug("Wrote su script to " + file);
        }

        if (log.isTraceEnabled()) {
            log.trace("Su script content:\n" + script
                + eol(script)
                + "End script.");
        }
    }

    private String readTemplate() throws IOException {
        InputStream in = openTemplate();
        String template;
        try {
            // The template is always read as UTF-8, whatever charset the script is written in.
            template = read(in, IO.utf8());
        } finally {
            in.close();
        }

        return template;
    }

    private String populateTemplate(String template)
            throws UnixCommandUnavailableException {
        String command = getCommandString();
        String variables = getVariablesString();
        String workDir = getWorkDirString();

        // String.replace substitutes every occurrence. Each later replace also scans the text
        // inserted by the earlier ones, so this order decides what gets substituted.
        template = template.replace(RM, unix.rmPath());
        template = template.replace(SH, unix.shPath());
        template = template.replace(COMMAND, command);
        template = template.replace(VARIABLES, variables);
        template = template.replace(WORKDIR, workDir);
        // Strips every carriage return, including any inside inserted values, so a template saved
        // with CRLF endings still runs under sh.
        template = fixLineEndings(template);

        return template;
    }

    /**
     * Uses the context class loader. The resource path can be overridden with the
     * com.torrotix.shell.suScript system property.
     */
    private InputStream openTemplate() throws SuScriptTemplateNotFound {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader.getResourceAsStream(SU_SCRIPT);
        if (in == null) {
            throw new SuScriptTemplateNotFound(SU_SCRIPT);
        }
        return in;
    }

    private String fixLineEndings(String template) {
        return template.replace("\r", "");
    }

    /**
     * @return the command string.
     */
    private String getCommandString() {
        return join(mapEscapeSh(this.commandLine), " ");
    }

    /**
     * @return the variables string, or an empty string when not applicable.
     */
    private String getVariablesString() {
        // Filter bash functions: they end with () in their name and 
        // start with () in their value
        String result = "";
        if (environment != null) {
            List<String> strings = new ArrayList<String>();
            for (Map.Entry<String, String> entry : environment.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                // Each kept entry yields two lines, assignment then export, so n variables give 2n
                // lines joined by newlines. An empty map gives "".
                if ((key != null && key.endsWith("()"))
                        || (val != null && val.startsWith("()"))) {
                    // This is a bash function. Ignore it.
                    continue;
                }

                strings.add(newAssignmentStatement(entry));
                strings.add(newExportStatement(entry));
            }
            result = join(strings, "\n");
        }
        return result;
    }

    /**
     * @return the working directory string.
     */
    private String getWorkDirString() {
        if (this.workDir == null) {
            return ".";
        }

        return Unix.escapeSh(this.workDir.getAbsolutePath());
    }

    /**
     * Adds a newline only when the script doesn't already end with one, so "End script." always
     * starts its own line.
     */
    private String eol(String prefix) {
        if (prefix != null && prefix.charAt(prefix.length() - 1) == '\n') {
            return "";
        }

        return "\n";
    }
}

/*
 * A class path read from a text file, as used by the agent and worker launchers
 * (conf/agent/classpath.conf). Format, one entry per line:
 *   - blank lines and lines starting with '#' are ignored; surrounding whitespace is trimmed;
 *   - an entry is a JAR file or a directory of classes;
 *   - an entry ending in "/*" (or "\*") stands for all *.jar files of that directory, in name order;
 *   - ${name} is replaced by the system property name, else the environment variable name
 *     (for example ${AGENT_HOME}/lib/*); an undefined name is an error;
 *   - relative paths are resolved against the directory holding the file.
 * Entries that do not exist are kept out of the class path.
 */
package com.torrotix.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClassPathConfig {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    private final File file;
    private final List<File> entries;

    /**
     * Reads the file.
     *
     * @throws IOException when it cannot be read, or names an undefined variable.
     */
    public ClassPathConfig(File file) throws IOException {
        if (file == null) {
            throw new NullPointerException("file");
        }
        this.file = file.getAbsoluteFile();
        this.entries = Collections.unmodifiableList(read(this.file));
    }

    /**
     * @return the configuration file.
     */
    public File getFile() {
        return file;
    }

    /**
     * @return the existing JAR files and directories, in the order listed.
     */
    public List<File> getEntries() {
        return entries;
    }

    /**
     * @return the entries as URLs for a URLClassLoader.
     */
    public URL[] getURLs() {
        URL[] urls = new URL[entries.size()];
        for (int i = 0; i < urls.length; i++) {
            try {
                urls[i] = entries.get(i).toURI().toURL();
            }
            catch (MalformedURLException e) {
                throw new IllegalStateException("Invalid class path entry: " + entries.get(i), e);
            }
        }
        return urls;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (File entry : entries) {
            if (sb.length() > 0) {
                sb.append(File.pathSeparatorChar);
            }
            sb.append(entry.getPath());
        }
        return sb.toString();
    }

    private static List<File> read(File file) throws IOException {
        File baseDir = file.getParentFile();
        List<File> result = new ArrayList<File>();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            int lineNumber = 0;
            while ((line = in.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String entry = expand(line, file, lineNumber);
                boolean allJars = entry.endsWith("/*") || entry.endsWith("\\*");
                if (allJars) {
                    entry = entry.substring(0, entry.length() - 2);
                }
                File f = new File(entry);
                if (!f.isAbsolute()) {
                    f = new File(baseDir, entry);
                }
                f = f.getCanonicalFile();
                if (allJars) {
                    File[] jars = f.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
                    if (jars != null) {
                        Arrays.sort(jars);
                        for (File jar : jars) {
                            if (jar.isFile()) {
                                result.add(jar);
                            }
                        }
                    }
                }
                else if (f.exists()) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    private static String expand(String line, File file, int lineNumber) throws IOException {
        Matcher m = VARIABLE.matcher(line);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = System.getProperty(name);
            if (value == null) {
                value = System.getenv(name);
            }
            if (value == null) {
                throw new IOException(file + ":" + lineNumber + ": undefined variable ${" + name + "}");
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}

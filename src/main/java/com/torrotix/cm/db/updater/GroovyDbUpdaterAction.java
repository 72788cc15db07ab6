/*
 * Runs a Groovy script as one change action. The script comes from an inline string, an input
 * stream, or a file resolved against the base directory, in that order of preference. Before
 * running, the script is bound to the connection as CONN and the Ant properties as ANT_PROPERTIES.
 * Any failure is wrapped in ApplyException. A stream source is closed after the first `apply`,
 * whether or not that call succeeds.
 */
package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.properties.PropertyResolver;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.Hashtable;

public class GroovyDbUpdaterAction
implements ChangeAction {
    private String scriptName;
    private InputStream groovyStream;
    private String content;

    /**
     * Uses the private constructor because the public String constructor already means a script
     * file name. The unused int only tells the two constructors apart.
     */
    public static GroovyDbUpdaterAction fromScriptString(String content) {
        return new GroovyDbUpdaterAction(0, content);
    }

    public GroovyDbUpdaterAction(String scriptName) {
        this.scriptName = scriptName;
    }

    public GroovyDbUpdaterAction(InputStream groovyStream) {
        this.groovyStream = groovyStream;
    }

    private GroovyDbUpdaterAction(int dummy, String content) {
        this.content = content;
    }

    @Override
    public void apply(ConnectionProvider connProvider, Hashtable<String, Object> properties, File baseDir, PropertyResolver resolver)
    throws ApplyException {
        try {
            Connection conn = connProvider.getConnection();
            Binding binding = new Binding();

            binding.setVariable("CONN", conn);
            binding.setVariable("ANT_PROPERTIES", properties);

            GroovyShell shell = new GroovyShell(binding);
            Script script = null;

            // Only one source is set per instance. The constructors assign exactly one of the
            // three fields.
            if (this.content != null) {
                script = shell.parse(content);
            }
            else if (this.groovyStream != null) {
                try (InputStreamReader reader = new InputStreamReader(groovyStream)) {
                    script = shell.parse(reader);
                }
            }
            else {
                // The script name is resolved relative to baseDir.
                File in = new File(baseDir, this.scriptName);

                script = shell.parse(in);
            }

            script.run();
        }
        catch (Exception e) {
            throw new ApplyException(e);
        }
        finally {
            // The stream is consumed and closed by the first `apply`, so an instance built from a
            // stream serves one run.
            if (this.groovyStream != null) {
                try {
                    this.groovyStream.close();
                }
                catch (IOException ignore) {
                    // do nothing
                }
            }
        }
    }
}

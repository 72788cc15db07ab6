/*
 * Runs a post-processing JavaScript against a log file inside a sandboxed runtime, exposing a
 * Scanner over that log, the given properties and a print stream over the output. After the
 * runtime exits, it collects the line numbers the scanner recorded, returns them, and also stores
 * them in the properties under "LOI" as a comma-joined string.
 */
package com.torrotix.air.plugin_command.postprocess;

import com.torrotix.commons.sandboxedjsruntime.SandboxedJSRuntime;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class PostProcessRuntime {

    public static List<Integer> evaluate(File log, Properties props, String script, OutputStream output) {
        List<Integer> list = null;
        SandboxedJSRuntime rt = new SandboxedJSRuntime();
        Scanner scanner = null;

        try {
            scanner = new Scanner(log, rt);

            // make sure a few known classes can be used by the script
            rt.addVisibleClass(String.class);
            rt.addVisibleClass(List.class);
            rt.addVisibleClass(ArrayList.class);

            rt.addContextObject("scanner", scanner);
            rt.addContextObject("properties", props);
            rt.addContextObject("commandOut", new PrintStream(output));

            // The script itself must register patterns and call scan; lines of interest only
            // accumulate through calls the script makes.
            rt.evaluateString(script, "post-process");
        }
        finally {
            // The runtime is released even when the script throws; that exception still
            // propagates, so the LOI step below is skipped.
            rt.exit();
        }

        list = scanner.getLinesOfInterest();

        // For example [3, 7] becomes "3,7", and an empty list becomes an empty string.
        String flattenedList = StringUtils.join(list, ',');
        props.put("LOI", flattenedList);

        return list;
    }

}

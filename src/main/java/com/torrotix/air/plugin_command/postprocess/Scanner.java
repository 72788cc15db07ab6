/*
 * Lets a script register regex and callback pairs, then scans a log file line by line with all
 * regexes combined into one alternation pattern, reading through a DateTimeRemovingInputStream.
 * For every matching line, the line number is recorded as a line of interest, and each callback
 * whose group took part in a match is called with the line number and text. Registration must
 * happen before scan. The recorded list keeps first-seen order without duplicates and is handed
 * out to callers as is.
 */
package com.torrotix.air.plugin_command.postprocess;

import com.torrotix.commons.sandboxedjsruntime.SandboxedJSRuntime;
import com.torrotix.commons.util.agent.log.DateTimeRemovingInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Function;

public class Scanner {

    /**
     * Pairs a regex with its callback; a pair's position in regexScriptList lines up with its
     * entry in groupIndex during scan.
     */
    private class RegexScriptPair {
        String regex;
        Function script;

        public RegexScriptPair(String regex, Function script) {
            this.regex = regex;
            this.script = script;
        }

        public Function getScript() {
            return script;
        }

        public String getRegex() {
            return regex;
        }
    }


    /**
     * The contains check means repeated calls for the same line, such as several matches on one
     * line, leave a single entry.
     */
    public void addLOI(Integer line){
        if (!linesOfInterest.contains(line)){
            linesOfInterest.add(line);
        }
    }

    /**
     * Returns the backing list itself, so later scans or addLOI calls change what callers already
     * hold.
     */
    public List<Integer> getLinesOfInterest() {
        return linesOfInterest;
    }


    private SandboxedJSRuntime rt;
    /**
     * The log file that scan reads.
     */
    private File output;
    private List<RegexScriptPair> regexScriptList = new ArrayList<RegexScriptPair>();
    private List<Integer> linesOfInterest = new ArrayList<Integer>();

    public Scanner(File output, SandboxedJSRuntime rt) {
        this.rt = rt;
        this.output = output;
    }

    /**
     * The regex is not checked here; an invalid one raises PatternSyntaxException when scan
     * compiles it.
     */
    public void register(String regex, Function script) {
        regexScriptList.add(new RegexScriptPair(regex, script));
    }

    public void scan() {
        // regex setup
        String matchString = "";
        boolean first = true;

        // Each regex becomes its own group, joined by "|", for example "a" and "b" give "(a)|(b)".
        // The outer group of each pair is recorded, counting any capturing groups inside earlier
        // regexes.
        List<Integer> groupIndex = new ArrayList<Integer>();
        int nextGroup = 1;
        for (RegexScriptPair pair : regexScriptList.toArray(new RegexScriptPair[0])) {
            groupIndex.add(nextGroup);
            // Worked example: regexes "a(b)" and "c" give outer groups 1 and 3, because "a(b)"
            // holds one inner group, so groupIndex is [1, 3] and the pattern is "(a(b))|(c)".
            nextGroup += 1 + Pattern.compile(pair.getRegex()).matcher("").groupCount();
            if (first) {
                matchString = matchString + "(" + pair.getRegex() + ")";
                first = false;
            }
            else {
                matchString = matchString + "|(" + pair.getRegex() + ")";
            }
        }

        Pattern pattern = Pattern.compile(matchString);

        try {
            try (
                FileInputStream fileIn = new FileInputStream(output);
                DateTimeRemovingInputStream dtrIn = new DateTimeRemovingInputStream(fileIn);
                InputStreamReader reader = new InputStreamReader(dtrIn);
                LineNumberReader input = new LineNumberReader(reader);
            ) {

                String line;
                // After readLine, LineNumberReader reports the 1-based number of the line just
                // read.
                while ((line = input.readLine()) != null) {
                    // check line against regexs
                    Matcher matcher = pattern.matcher(line);

                    boolean matched = false;
                    // A line can match more than once, so pattern "(x)" on "xx" finds twice and
                    // its callback runs twice for that line.
                    while (matcher.find()) {
                        if (!matched) {
                            addLOI(input.getLineNumber());
                        }

                        for (int i = 0; i < groupIndex.size(); i++) {
                            if (matcher.group(groupIndex.get(i)) != null) {
                                Function fn = regexScriptList.get(i).getScript();
                                // The callback gets the line number and line text with a null
                                // this, and runs synchronously inside the read loop.
                                rt.callFunction(fn, null, new Object[]{input.getLineNumber(), line});
                            }
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            // Any read failure reaches the caller, typically the script, as an unchecked
            // exception.
            throw new RuntimeException("IOException running post processing script!");
        }
    }

}

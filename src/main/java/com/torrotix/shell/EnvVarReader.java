/*
 * Parses environment text from the reader with EnvParser when run, usually on its own thread, and
 * keeps each name/value pair as an EnvVar that getEnvVarArray copies into a new array.
 */
package com.torrotix.shell;

import com.torrotix.process.unix.EnvParser;

import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class EnvVarReader implements Runnable {

    private List<EnvVar> envVarList = new ArrayList<EnvVar>();
    private LineNumberReader reader = null;
    
    public EnvVar[] getEnvVarArray() {
        EnvVar[] result = new EnvVar[envVarList.size()];
        envVarList.toArray(result);
        return result;
    }
    
    EnvVarReader(Reader reader) {
        this.reader = new LineNumberReader(reader);
    }

    public void run() {
        try {
            EnvParser parser = new EnvParser(reader);
            Map<String, String> environment = parser.getEnvironment();
            List<EnvVar>list = new ArrayList<EnvVar>();
            for (Map.Entry<String, String> entry : environment.entrySet()) {
                list.add(new EnvVar(entry.getKey(), entry.getValue()));
            }
            // The list is replaced only after every entry is built, so a failed parse keeps the
            // previous list, which starts empty.
            envVarList = list;
        }
        catch (Exception e) {
            // Does nothing
        }
    }
    
}

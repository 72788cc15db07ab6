package com.torrotix.air.mw.monitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility for reading in the options file which is also called the argument file at various times.
 * Each argument is on its own line:
 * 
 *   arg1
 *   arg2
 * 
 * The entire input stream is read as UTF-8. Then each line is turned
 * into an argument. All of these arguments are then accessible in order as a list.
 * 
 * Comments are signaled with # and the entire text from # to the end of the line is ignored. Also
 * whitespace is trimmed around each line. IO errors are propagated. Any line that is empty is dropped.
 */
public final class Arguments {
    
    /**
     * Does any comment removal and trims the leading/trailing whitespace.
     * 
     * @param str The string to effect. Can be null. 
     * 
     * @return The effected string or null. 
     */
    private static String trimToNull(String str) {
        if (str != null) {
            // Clear out the comment.
            int pound = str.indexOf('#');
            // Everything from the first '#' is cut, so an argument can never contain '#'. For
            // example, "-Dx=a#b" becomes "-Dx=a".
            if (pound != -1) {
                str = str.substring(0, pound);
            }
            
            // Trimming after the cut turns a line holding only a comment or blanks into null, and
            // read then drops it.
            str = str.trim();
            if (str.length() == 0) {
                str = null;
            }
        }
        
        return str;
    }
    
    /**
     * Reads the given options file and returns the options specified therein.
     * 
     * @param file The options file. 
     * 
     * @return The arguments from the options file.
     * 
     * @throws IOException if the file cannot be opened or there is an error reading it.
     * 
     * @see #read(InputStream)
     */
    public static List<String> read(File file) throws IOException {
        // read(InputStream) closes the stream. If the file cannot be opened, the constructor
        // throws before any stream exists.
        return read(new FileInputStream(file));
    }
    
    /**
     * Reads the given options stream and returns the options specified therein.
     * The stream is closed afterwards.
     * 
     * @param in The options stream. 
     * 
     * @return The arguments from the options stream.
     * 
     * @throws IOException if there is an error reading the stream.
     */
    public static List<String> read(InputStream in) throws IOException {
        // Closing the BufferedReader also closes the wrapped stream, even when readLine throws.
        // Input that is not valid UTF-8 is replaced rather than rejected, because the reader is
        // built from a Charset.
        List<String> arguments = new ArrayList<String>();
        
        // Take in the supplied option file.
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(r)) {
            String line = null;
            // An empty stream, or one holding only comments and blank lines, yields an empty list.
            while ((line = br.readLine()) != null) {
                line = trimToNull(line);
                if (line != null) {
                    arguments.add(line);
                }
            }
        }
        
        return arguments;
    }
    
    /**
     * Static utility; cannot be instantiated.
     */
    private Arguments() {
    }
}

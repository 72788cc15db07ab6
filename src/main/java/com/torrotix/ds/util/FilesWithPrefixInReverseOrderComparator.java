/*
 * Orders numbered files that share a prefix from the highest numeric suffix to the lowest, with
 * the unsuffixed file last.
 */
package com.torrotix.ds.util;

import java.io.File;
import java.util.Comparator;

public class FilesWithPrefixInReverseOrderComparator implements Comparator<File> {
    private final int prefixLength;
    private final String filePrefix;

    public FilesWithPrefixInReverseOrderComparator(String filePath, String filePrefix) {
        this.filePrefix = filePrefix;
        // Only the length is kept. For filePath "logs" and prefix "app.log" the string is
        // "logs/app.log." with length 13, so "logs/app.log.3" yields 3.
        String prefix = new StringBuilder().append(filePath).append("/").append(filePrefix).append(".").toString();
        prefixLength = prefix.length();
    }

    @Override
    public int compare(File file1, File file2) {
        int val1 = 0;
        int val2 = 0;
        
        // A path ending with the prefix counts as 0. Any other suffix must parse as an int, or
        // NumberFormatException is thrown.
        if (!file1.getPath().endsWith(filePrefix)) {
            val1 = Integer.parseInt(file1.getPath().substring(prefixLength));
        }
        if (!file2.getPath().endsWith(filePrefix)) {
            val2 = Integer.parseInt(file2.getPath().substring(prefixLength));
        }
        // The arguments are swapped to get descending order: suffixes 1 and 3 plus the base file
        // sort as 3, 1, base.
        return Integer.compare(val2, val1);
    }
}

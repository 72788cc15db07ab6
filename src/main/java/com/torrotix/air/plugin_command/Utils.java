package com.torrotix.air.plugin_command;

import com.torrotix.commons.detection.GetArch;
import com.torrotix.commons.util.archives.ArchiveLimits;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Utils {
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    public static final long MAX_XML_DOC_BYTES = 10L * 1024L * 1024L;

    public static String getArch() {
        return GetArch.getArch();
    }

    /**
     * A null input throws NullPointerException.
     */
    public static String removeDuplicateWhitespace(String inputStr) {
        // Replaces all collapsible whitespace with a single space
        return inputStr.replaceAll("\\s+", " ");
    }

    public static List<File> sortFilesByLastModifiedDescending(File[] files) {
        // Create comparator to sort file array by last modified descending
        Comparator<File> comparator = new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // cache the comparison values since file.lastModified() may
                // return different values
                Long modified1 = o1.lastModified();
                Long modified2 = o2.lastModified();
                return modified2.compareTo(modified1);
            }
        };
        // The list is fixed-size and backed by the array, so sorting also reorders the caller's
        // array.
        List<File> sortedFileList = Arrays.asList(files);
        Collections.sort(sortedFileList, comparator);
        return sortedFileList;
    }

    /**
     * Caps each entry at MAX_XML_DOC_BYTES. The builder is returned so callers can add limits
     * before building.
     */
    public static ArchiveLimits.Builder getPluginDocLimits() {
        return ArchiveLimits.builder().setMaxEntryBytes(MAX_XML_DOC_BYTES);
    }

}

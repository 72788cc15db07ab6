/*
 * Rewrites text files in place under a root directory, recursively, converting each from UTF-8 to
 * the encoding named by the system.default.encoding property. Only files whose extension appears
 * in a comma-separated system property, or in its default list, are visited.
 */
package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

class CharsetTranscoder {
    private static final Logger logger = Logger.getLogger(CharsetTranscoder.class);
    private File rootDir = null;

    CharsetTranscoder(File directory) {
        this.rootDir = directory;
    }

    public void transcode() throws IOException {
        Iterator<?> iterator = createIterator();
        String decode = "UTF-8";
        String encode = System.getProperty("system.default.encoding");
        while (iterator.hasNext()) {
            File file = (File) iterator.next();

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Transcoding %s from %s to %s", file, decode, encode));
            }

            IO.transcode(decode, encode, file);
        }
    }

    protected Iterator<?> createIterator() {
        // Entries are split on commas without trimming, so a space in the property becomes part of
        // the extension, and that extension then matches no file.
        final String[] extensions = System
                .getProperty(
                        CommandRuntimeConstants.PLUGIN_TRANSCODE_EXTENSIONS_PROP,
                        CommandRuntimeConstants.PLUGIN_TRANSCODE_EXTENSIONS_DEFAULT)
                .split(",");
        return FileUtils.iterateFiles(rootDir, extensions, true);
    }
}

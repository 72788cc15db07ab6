/*
 * Reads bzip2-compressed tar archives by reusing ScannerTar's entry loop and overriding only the
 * decompression hook, which wraps the buffered file stream in a BZip2CompressorInputStream.
 */
package com.torrotix.air.agent.javahome.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

class ScannerTarBz2 extends ScannerTar {

    ScannerTarBz2(Path source, FileMetadataFactory fileMetadataFactory) {
        super(source, fileMetadataFactory);
    }


    @Override
    protected InputStream getDecompressionStream(InputStream in) throws IOException {
        return new BZip2CompressorInputStream(in);
    }
}

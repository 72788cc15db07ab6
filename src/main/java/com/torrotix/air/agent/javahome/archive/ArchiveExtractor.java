package com.torrotix.air.agent.javahome.archive;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Pairs a writer for the destination with a scanner for the source. A new scanner is created on
 * every extract call.
 */
public class ArchiveExtractor {

    private final WriterFactory writerFactory;

    private final ScannerFactory scannerFactory;


    ArchiveExtractor(WriterFactory writerFactory, ScannerFactory scannerFactory) {
        this.writerFactory = Objects.requireNonNull(writerFactory);
        this.scannerFactory = Objects.requireNonNull(scannerFactory);
    }


    public void extract(Path source, Path destination) throws IOException {
        // if extraction fails in progress, don't try to clean up, just propagate the failure

        Writer writer = writerFactory.create(destination);

        // if creating or running the scanner fails, don't bother trying
        // to end() the writer, just let the problem propagate
        Scanner scanner = scannerFactory.create(source);
        scanner.scan(writer);

        // Reached only after the whole archive has been scanned without an exception.
        writer.end();
    }
}

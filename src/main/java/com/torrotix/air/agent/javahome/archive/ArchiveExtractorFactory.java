/*
 * Pairs a format-specific scanner with one shared WriterFactory to form an ArchiveExtractor. The
 * public constructor builds the WriterFactory and FileMetadataFactory from path, file and OS
 * helpers; the package-private one takes them directly.
 */
package com.torrotix.air.agent.javahome.archive;

import com.torrotix.air.agent.comm.PathUtils;
import com.torrotix.air.agent.upgrade.OSHelper;
import com.torrotix.commons.util.nio.FilesWrapper;
import com.torrotix.jpackfp.PackageFormat;

import java.util.Objects;

public class ArchiveExtractorFactory {

    private final WriterFactory writerFactory;

    private final FileMetadataFactory fileMetadataFactory;


    public ArchiveExtractorFactory(
        PathUtils pathUtils,
        FilesWrapper filesWrapper,
        OSHelper osHelper
    ) {
        this(
            new WriterFactory(pathUtils, filesWrapper, osHelper),
            new FileMetadataFactory(filesWrapper)
        );
    }

    ArchiveExtractorFactory(
        WriterFactory writerFactory,
        FileMetadataFactory fileMetadataFactory
    ) {
        this.writerFactory = Objects.requireNonNull(writerFactory);
        this.fileMetadataFactory = Objects.requireNonNull(fileMetadataFactory);
    }

    /**
     * Each ScannerFactory is a lambda, so a new scanner is built per extract call for its source
     * path, and all scanners share the one FileMetadataFactory. UNKNOWN and any unhandled format
     * throw an unchecked RuntimeException, so create declares no exception.
     */
    public ArchiveExtractor create(PackageFormat format) {
        final ScannerFactory scannerFactory;
        switch (format) {
        case TAR:
            scannerFactory = source -> new ScannerTar(source, fileMetadataFactory);
            break;
        case TARGZ:
            scannerFactory = source -> new ScannerTarGz(source, fileMetadataFactory);
            break;
        case TARBZ2:
            scannerFactory = source -> new ScannerTarBz2(source, fileMetadataFactory);
            break;
        case ZIP:
            scannerFactory = source -> new ScannerZip(source, fileMetadataFactory);
            break;
        case UNKNOWN:
            throw new RuntimeException("unknown package format");
        default:
            throw new RuntimeException("unimplemented package format");
        }

        return new ArchiveExtractor(writerFactory, scannerFactory);
    }
}

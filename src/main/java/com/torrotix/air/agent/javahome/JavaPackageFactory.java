/*
 * Builds a JavaPackage for a given package file, passing along dependencies shared by all
 * packages. Each package also gets its own new FileDigester and an AtomicPathMover chosen for the
 * current OS.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.javahome.archive.ArchiveExtractorFactory;
import com.torrotix.commons.util.nio.FilesWrapper;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.JavaPackageFingerprinter;
import com.torrotix.jpackfp.OS;

import java.nio.file.Path;
import java.util.Objects;

public class JavaPackageFactory {

    private final JavaPackageFingerprinter javaPackageFingerprinter;

    private final ArchiveExtractorFactory archiveExtractorFactory;

    private final FilesWrapper filesWrapper;

    private final JavaHomeExecTester javaHomeExecTester;

    private final JavaHomeFactory javaHomeFactory;

    private final OS currentOs;

    private final CPU currentCpu;


    /**
     * All arguments are required non-null; currentOs and currentCpu are what every created package
     * is checked against.
     */
    public JavaPackageFactory(
        JavaPackageFingerprinter javaPackageFingerprinter,
        ArchiveExtractorFactory archiveExtractorFactory,
        FilesWrapper filesWrapper,
        JavaHomeExecTester javaHomeExecTester,
        // this is needed only to inject this dependency down into product objects
        JavaHomeFactory javaHomeFactory,
        OS currentOs,
        CPU currentCpu
    ) {
        this.javaPackageFingerprinter = Objects.requireNonNull(javaPackageFingerprinter);
        this.archiveExtractorFactory = Objects.requireNonNull(archiveExtractorFactory);
        this.filesWrapper = Objects.requireNonNull(filesWrapper);
        this.javaHomeExecTester = Objects.requireNonNull(javaHomeExecTester);
        this.javaHomeFactory = Objects.requireNonNull(javaHomeFactory);
        this.currentOs = Objects.requireNonNull(currentOs);
        this.currentCpu = Objects.requireNonNull(currentCpu);
    }


    /**
     * No null check here, but the JavaPackage constructor rejects a null packageFile with
     * NullPointerException.
     */
    public JavaPackage create(Path packageFile) {
        return new JavaPackage(
            packageFile,
            javaPackageFingerprinter,
            archiveExtractorFactory,
            new FileDigester(),
            filesWrapper,
            javaHomeExecTester,
            javaHomeFactory,
            AtomicPathMover.createForOs(currentOs, filesWrapper),
            currentOs,
            currentCpu
        );
    }
}

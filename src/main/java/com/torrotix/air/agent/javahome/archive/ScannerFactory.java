/*
 * Builds a Scanner for a source path; ArchiveExtractorFactory supplies these as lambdas.
 */
package com.torrotix.air.agent.javahome.archive;

import java.nio.file.Path;

interface ScannerFactory {

    public Scanner create(Path source);
}

/*
 * Opens an aggregate reader over the current content of an artifact set.
 */
package com.ibm.uclab.csrepl.codestation;

import com.torrotix.codestation2.common.aggregate.AggregateReader;

import java.io.IOException;
import java.util.UUID;

@FunctionalInterface
public interface AggregateReaderFactory {
    AggregateReader open(UUID artifactSetId) throws IOException;
}

/*
 * Names one artifact's metadata that an assembler has taken in.
 */
package com.ibm.uclab.csrepl.codestation;

public interface MetadataHandle {
    FileMetadata getMetadata();
}

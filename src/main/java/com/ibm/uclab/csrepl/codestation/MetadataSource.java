/*
 * Metadata of one artifact offered to an assembler.
 */
package com.ibm.uclab.csrepl.codestation;

public interface MetadataSource {
    FileMetadata getMetadata();
}

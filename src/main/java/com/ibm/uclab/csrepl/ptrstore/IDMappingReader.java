/*
 * Streams id mappings one at a time; read returns null at the end.
 */
package com.ibm.uclab.csrepl.ptrstore;

import java.io.Closeable;
import java.io.IOException;

public interface IDMappingReader extends Closeable {
    IDMapping read() throws IOException;

    @Override
    void close() throws IOException;
}

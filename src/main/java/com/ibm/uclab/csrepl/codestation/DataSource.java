/*
 * Content offered to an assembler. The assembler reads it once, when it is added.
 */
package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    InputStream openStream() throws IOException;
}

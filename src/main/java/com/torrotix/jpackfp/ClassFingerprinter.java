/*
 * Identifies a class file's Java version from its first eight bytes: the big-endian magic number,
 * then the minor and major version words. Those are passed as signed shorts to
 * JavaVersion.getFromByteCodeVersion. Input that is too short or has the wrong magic gives
 * UNKNOWN, and the caller's stream is never closed.
 */
package com.torrotix.jpackfp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ClassFingerprinter {
    
    static final byte MAGIC0 = (byte) 0xCA;
    static final byte MAGIC1 = (byte) 0xFE;
    static final byte MAGIC2 = (byte) 0xBA;
    static final byte MAGIC3 = (byte) 0xBE;
    private static final int MAGIC = BinaryReader.constructInt32BE(MAGIC0, MAGIC1, MAGIC2, MAGIC3);
    
    
    public ClassFingerprinter() {
    }
    
    
    public JavaVersion fingerprint(InputStream in) throws IOException {
        return new Impl(in).fingerprint();
    }
    
    
    private class Impl {
        
        private final BinaryReader in;
        
        Impl(InputStream in) {
            this.in = BinaryReader.forInputStream(in);
        }
        
        JavaVersion fingerprint() throws IOException {
            try {
                int magic = in.readInt32BE();
                // Stops after four bytes when the magic differs.
                if (magic != MAGIC) {
                    return JavaVersion.UNKNOWN;
                }
                
                short minor = in.readInt16BE();
                short major = in.readInt16BE();
                
                return JavaVersion.getFromByteCodeVersion(major, minor);
                
            } catch (EOFException e) {
                return JavaVersion.UNKNOWN;
            }
        }
        
    }
}

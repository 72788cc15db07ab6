package com.torrotix.jpackfp;

/**
 * CPU architectures a Java package can be built for. The names are stored in the database, so they
 * must not change; {@link CPUUtils} maps "os.arch" values to them.
 */
public enum CPU {
    UNKNOWN,
    X86,
    X86_64,
    PPC,
    PPC64,
    PPC64LE,
    S390X,
    ARM,
    ARM64
}

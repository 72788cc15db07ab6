/*
 * Lists executable container formats ELF, PE and Mach-O, plus an UNKNOWN value.
 */
package com.torrotix.jpackfp;

public enum ExeFormat {
    UNKNOWN,
    ELF,
    PE,
    MACHO
}

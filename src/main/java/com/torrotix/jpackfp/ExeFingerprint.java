/*
 * Enumerates the supported combinations of executable format, operating system and CPU. Each
 * constant carries its three parts and exposes them through getters, and UNKNOWN has all three
 * parts set to unknown.
 */
package com.torrotix.jpackfp;

import java.util.Objects;

public enum ExeFingerprint {
    
    //     UNKNOWN F-OS-CPU
    UNKNOWN(ExeFormat.UNKNOWN, OS.UNKNOWN, CPU.UNKNOWN),
    PE_WINDOWS_X86(ExeFormat.PE, OS.WINDOWS, CPU.X86),
    PE_WINDOWS_X86_64(ExeFormat.PE, OS.WINDOWS, CPU.X86_64),
    PE_WINDOWS_ARM64(ExeFormat.PE, OS.WINDOWS, CPU.ARM64),
    ELF_LINUX_X86(ExeFormat.ELF, OS.LINUX, CPU.X86),
    ELF_LINUX_X86_64(ExeFormat.ELF, OS.LINUX, CPU.X86_64),
    ELF_LINUX_PPC(ExeFormat.ELF, OS.LINUX, CPU.PPC),
    ELF_LINUX_PPC64(ExeFormat.ELF, OS.LINUX, CPU.PPC64),
    ELF_LINUX_PPC64LE(ExeFormat.ELF, OS.LINUX, CPU.PPC64LE),
    ELF_LINUX_S390X(ExeFormat.ELF, OS.LINUX, CPU.S390X),
    ELF_LINUX_ARM(ExeFormat.ELF, OS.LINUX, CPU.ARM),
    ELF_LINUX_ARM64(ExeFormat.ELF, OS.LINUX, CPU.ARM64),
    MACHO_MACOS_X86_64(ExeFormat.MACHO, OS.MACOS, CPU.X86_64),
    MACHO_MACOS_ARM64(ExeFormat.MACHO, OS.MACOS, CPU.ARM64),
    ;
    
    private final ExeFormat format;
    private final OS os;
    private final CPU cpu;
    
    /**
     * Each part must be non-null; a null argument would throw NullPointerException when the enum
     * class initialises.
     */
    ExeFingerprint(
        ExeFormat format, 
        OS os,
        CPU cpu
    ) {
        this.format = format;
        Objects.requireNonNull(format);
        
        this.os = os;
        Objects.requireNonNull(os);
        
        this.cpu = cpu;
        Objects.requireNonNull(cpu);
    }
    
    
    /**
     * True only when all three parts are known; among the listed constants, only UNKNOWN returns
     * false.
     */
    public boolean isKnown() {
        return (
            format != ExeFormat.UNKNOWN && 
            os != OS.UNKNOWN &&
            cpu != CPU.UNKNOWN
        );
    }
    
    public ExeFormat getFormat() {
        return format;
    }
    
    public OS getOs() {
        return os;
    }
    
    public CPU getCpu() {
        return cpu;
    }
    
}

/*
 * Maps architecture strings to CPU constants in two ways. One is an exact enum-name lookup through
 * a prebuilt unmodifiable table. The other is substring matching on a lower-cased os.arch style
 * name, and getCurrent caches the result for the running JVM per instance.
 */
package com.torrotix.jpackfp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public class CPUUtils {
    
    private static final Logger log = Logger.getLogger(CPUUtils.class);
    
    /*-----------------------------------------------------------*/
    /*                     S T A T I C  S E C T I O N            */
    /*-----------------------------------------------------------*/
    
    private static final Map<String, CPU> name2enum;
    static {
        // Keys are the exact constant names, so lookups are case-sensitive.
        Map<String, CPU> map = new HashMap<>();
        for (CPU cpu : CPU.values()) {
            map.put(cpu.name(), cpu);
        }
        name2enum = Collections.unmodifiableMap(map);
    }
    
    
    /*-----------------------------------------------------------*/
    /*                   I N S T A N C E  S E C T I O N         */
    /*-----------------------------------------------------------*/
    
    private CPU current;
    
    public CPUUtils() {
    }
    
    /**
     * @return
     *      cached value of {@link #getFromSystemProperty(String) getFromSystemProperty(System.getProperty("os.arch"))}
     */
    public CPU getCurrent() {
        // Computed on the first call and kept; every branch of the mapping returns a constant, so
        // current is non-null afterwards.
        if (current == null) {
            current = getFromSystemProperty(System.getProperty("os.arch"));
        }
        return current;
    }
    
    /**
     * Null throws NullPointerException; a name not in the table, such as lower-case x86_64, gives
     * UNKNOWN instead of an exception.
     */
    public CPU getFromEnumValue(String value) {
        Objects.requireNonNull(value);
        CPU cpu = name2enum.get(value);
        if (cpu == null) {
            return CPU.UNKNOWN;
        } 
        return cpu;
    }
    
    public CPU getFromSystemProperty(String name) {
        // Lower-cased with Locale.US so matching does not depend on the default locale; a null
        // name throws NullPointerException here.
        name = name.toLowerCase(Locale.US);

        String normalizedName;
        final CPU cpu;
        
        // Order matters: x86_64 contains x86, so the 64-bit names are tested first. For example,
        // AMD64 becomes amd64 and maps to X86_64, while i686 falls through to X86.
        if (name.indexOf("amd64") > -1 || name.indexOf("x64") > -1 || name.indexOf("x86_64") > -1) {
            cpu = CPU.X86_64;
            normalizedName = "x86_64";
        }
        else if (name.indexOf("x86") > -1 || name.indexOf("386") > -1 || name.indexOf("486") > -1 || name.indexOf("586") > -1 || name.indexOf("686") > -1 || name.indexOf("pentium") > -1) {
            cpu = CPU.X86;
            normalizedName = "x86";
        }
        else if (name.indexOf("ppc64le") > -1) {
            cpu = CPU.PPC64LE;
            normalizedName = "ppc64le";
        }
        else if (name.indexOf("ppc64") > -1) {
            cpu = CPU.PPC64;
            normalizedName = "ppc64";
        }
        else if (name.indexOf("ppc") > -1 || name.indexOf("powerpc") > -1) {
            cpu = CPU.PPC;
            normalizedName = "ppc";
        }
        else if (name.indexOf("s390x") > -1) {
            cpu = CPU.S390X;
            normalizedName = "s390x";
        }
        else if (name.indexOf("arm64") > -1 || name.indexOf("aarch64") > -1) {
            cpu = CPU.ARM64;
            normalizedName = "arm64";
        }
        else if (name.indexOf("arm") > -1 || name.indexOf("arm32") > -1 || name.indexOf("aarch32") > -1) {
            cpu = CPU.ARM;
            normalizedName = "arm";
        }
        else {
            cpu = CPU.UNKNOWN;
            normalizedName = "unknown";
        }
        // normalizedName feeds only this log line.
        if (log.isDebugEnabled()) {
            log.debug(String.format("Detected CPU: input={%s} name=%s cpu=%s", name, normalizedName, cpu));
        }
        return cpu;
    }
    
}

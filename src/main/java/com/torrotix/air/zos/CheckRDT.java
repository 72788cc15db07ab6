/*
 * STAND-IN: the real check runs a native z/OS helper (CheckRDT.exe) to learn whether the agent
 * runs in an RD&T or zDT emulated mainframe environment. This build has no z/OS native code; on
 * any other system the answer is always "no", which is also what the native helper reports there.
 */
package com.torrotix.air.zos;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Tells whether the agent runs in an RD&T/zDT environment (z/OS only).
 */
public class CheckRDT {
    private static final Logger log = Logger.getLogger(CheckRDT.class);

    private final String helperPath;

    /**
     * @param helperPath path of the native helper executable
     */
    public CheckRDT(String helperPath) {
        this.helperPath = helperPath;
    }

    /**
     * False unless running on z/OS; on z/OS this stand-in cannot ask the native helper and also
     * answers false, saying so in the log.
     */
    public boolean isRdtEnvironment() {
        String os = System.getProperty("os.name", "");
        if (!os.equalsIgnoreCase("z/OS")) {
            return false;
        }
        log.warn("RD&T/zDT detection is not available in this build (z/OS native helper "
                + new File(helperPath).getName() + " not supported); assuming a real system");
        return false;
    }
}

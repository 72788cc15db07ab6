/*
 * Holds the STARTUPINFO values handed to WinApi.CreateProcess: a flags word and the three standard
 * handles for the new process. Plain getters and setters with no checks.
 */
package com.torrotix.winapi;

/**
 * STARTUPINFO: flags (256 = STARTF_USESTDHANDLES) and the standard handles of the new process.
 */
public class StartupInfo {

    /**
     * Starts at 0. The only value named here is 256, which tells CreateProcess to use the three
     * handles below.
     */
    private int flags;
    /**
     * Each handle stays null until its setter is called.
     */
    private Handle stdInput;
    private Handle stdOutput;
    private Handle stdError;

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public Handle getStdInput() {
        return stdInput;
    }

    public void setStdInput(Handle stdInput) {
        this.stdInput = stdInput;
    }

    public Handle getStdOutput() {
        return stdOutput;
    }

    public void setStdOutput(Handle stdOutput) {
        this.stdOutput = stdOutput;
    }

    public Handle getStdError() {
        return stdError;
    }

    public void setStdError(Handle stdError) {
        this.stdError = stdError;
    }
}

package com.torrotix.winapi;

/**
 * PROCESS_INFORMATION, filled in by WinApi.CreateProcess: the handles and ids of the new process
 * and of its primary thread.
 */
public class ProcessInformation {

    private final Handle process = new Handle();
    private final Handle thread = new Handle();
    private int processId;
    private int threadId;

    public Handle getProcess() {
        return process;
    }

    public Handle getThread() {
        return thread;
    }

    public int getProcessId() {
        return processId;
    }

    public void setProcessId(int processId) {
        this.processId = processId;
    }

    public int getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }
}

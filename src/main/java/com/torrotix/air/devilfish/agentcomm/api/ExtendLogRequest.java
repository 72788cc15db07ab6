package com.torrotix.air.devilfish.agentcomm.api;

/**
 * Appends part of a local log file to the log the server keeps for a command: the bytes from
 * offset (inclusive), length bytes long, are sent, and the server writes them at the same offset.
 */
public class ExtendLogRequest extends UploadLogRequest {
    private long offset;
    private long length;

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}

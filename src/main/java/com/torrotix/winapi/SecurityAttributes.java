package com.torrotix.winapi;

/**
 * SECURITY_ATTRIBUTES: here only whether the handle created with it is inherited by child
 * processes.
 */
public class SecurityAttributes {

    private boolean inheritHandle;

    public boolean isInheritHandle() {
        return inheritHandle;
    }

    public void setInheritHandle(boolean inheritHandle) {
        this.inheritHandle = inheritHandle;
    }
}

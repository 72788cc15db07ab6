/*
 * Lets secured objects report soft deletion, which SecuredHelper uses to block edits.
 */
package com.torrotix.ds.security;

public interface Ghostable {
    boolean isDeleted();
}

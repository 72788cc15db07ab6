/*
 * A server-side VFS object that has a client-side (transfer) form.
 */
package com.torrotix.vfs;

/**
 * Server object convertible to its client DTO.
 */
public interface ServerObject {

    /**
     * @return a new client-side (DTO) representation of this object
     */
    public Object toClientObject();
}

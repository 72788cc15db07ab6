/*
 * Wraps a HostName and maps it to and from a certificate file name, the host's encoded form plus
 * ".crt". tryCreate parses a path back into a key. It accepts the key only if re-encoding gives
 * exactly the same file name, so names that decode but are not in canonical form are rejected.
 * Equality and hashing delegate to the wrapped HostName.
 */
package com.torrotix.air.devilfish.agentcomm;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;

import java.nio.file.Path;

/**
 * A hostname encoded for use in certificate file names.
 */
class HostKey {
    private static final String FILE_EXTENSION = ".crt"; 

    private final HostName host;

    /**
     * Returns null instead of throwing when the extension is missing, when decoding raises
     * IllegalArgumentException, or when the round trip changes the name. Only the last path
     * element is compared; parent directories are ignored.
     */
    static HostKey tryCreate(Path file) {
        HostKey key;
        try {
            key = new HostKey(file);
        } catch (IllegalArgumentException e) {
            return null;
        }
        Path actualName = file.getFileName();
        Path expectedName = key.toFileName();
        if (!expectedName.equals(actualName)) {
            return null;
        }
        return key;
    }

    HostKey(HostName host) {
        this.host = requireNonNull(host);
    }

    HostKey(String host) {
        this.host = HostName.of(requireNonNull(host));
    }

    HostKey(Path file) {
        String name = file.getFileName().toString();
        if (!name.endsWith(FILE_EXTENSION)) {
            throw new IllegalArgumentException("no file extension");
        }
        // For example, "foo.crt" has length 7, minus 4 for the extension, leaving "foo" to decode.
        int hostLen = name.length() - FILE_EXTENSION.length();
        this.host = HostName.ofEncoded(name.substring(0, hostLen));
    }

    @Override
    public String toString() {
        return host.toEncoded();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof HostKey) {
            HostKey rhs = (HostKey) obj;
            return host.equals(rhs.host);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return host.hashCode();
    }

    public String toHostNameString() {
        return host.toString();
    }

    public HostName toHostName() {
        return host;
    }

    public Path toFileName() {
        return Path.of(host.toEncoded() + FILE_EXTENSION);
    }
}

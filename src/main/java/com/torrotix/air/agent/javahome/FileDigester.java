/*
 * Streams a file through SHA-256 in 64 KiB chunks, so memory use stays the same whatever the file
 * size, then renders the 32-byte hash as hex.
 */
package com.torrotix.air.agent.javahome;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of a file's content, as 64 lower-case hex digits.
 */
public class FileDigester {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public String digest(Path file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
        byte[] buf = new byte[65536];
        try (InputStream in = Files.newInputStream(file)) {
            for (int n; (n = in.read(buf)) != -1; ) {
                md.update(buf, 0, n);
            }
        }
        byte[] hash = md.digest();
        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // High nibble first. A byte 0xA7, which is -89 as a signed byte, gives HEX[10] then
            // HEX[7], i.e. "a7"; the mask drops the sign bits the shift carries in.
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }
}

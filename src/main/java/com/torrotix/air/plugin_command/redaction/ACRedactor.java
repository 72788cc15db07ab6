/*
 * Redacts a whole String in one call. The String is encoded as UTF-16 with two bytes per char,
 * passed through an ACRedactingOutputStream into a ByteArrayOutputStream, and the collected bytes
 * are decoded back to a String. Secrets and the replacement token are encoded the same way, so the
 * trie's byte keywords line up with the bytes being scanned.
 */
package com.torrotix.air.plugin_command.redaction;

import com.torrotix.air.plugin_command.redaction.trie.Trie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A "one-shot" redaction of a String.  ACRedactingOutputStream is generally preferable.
 */
public class ACRedactor {
    private final Trie trie;
    private final byte[] redactToken;
    
    
    public static Builder builder() {
        return new Builder();
    }
    
    public static class Builder extends AbstractACRedactorBuilder<Builder> {
        Builder() {
        }
        
        public ACRedactor build() {
            return new ACRedactor(buildTrie(), redactToken);
        }

        @Override
        protected void addSecret(Trie.TrieBuilder builder, String secret) {
            // NOTE: we can add a lower-cased version of the secret here to
            //       achieve case-insensitive matching.
            builder.addKeyword(new ByteString(-1, toBytes(secret)));
        }
    }

    // Convert a java UTF-16 String to a byte array, two bytes per char.
    static byte[] toBytes(final String s) {
        // ByteBuffer defaults to big-endian, so "ab" becomes four bytes, with the high byte of
        // each char first.
        final ByteBuffer bb = ByteBuffer.allocate(s.length() * 2);
        bb.asCharBuffer().put(s);
        return bb.array();
    }
    
    // Inverse of toBytes().
    static String toString(final byte[] bs) {
        // Clearing the lowest bit changes only odd lengths, so a 5-byte array fails (5 & ~1 is 4),
        // while a 4-byte array passes.
        if ((bs.length & ~1) != bs.length) {
            throw new IllegalArgumentException("byte array length not even");
        }
        final char[] cs = new char[bs.length/2];
        final ByteBuffer bb = ByteBuffer.wrap(bs);
        bb.asCharBuffer().get(cs);
        return new String(cs);
    }
    
    ACRedactor(final Trie trie, final String redactToken) {
        this.trie = trie;
        this.redactToken = toBytes(redactToken);
    }
    
    public String redact(final String s) {
        try {
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // A new stream is built on each call, so its redact buffer and parser state never
            // carry over between calls.
            final ACRedactingOutputStream rout = new ACRedactingOutputStream(trie, bout, redactToken);
            rout.write(toBytes(s));
            // close() flushes the bytes still held in the redact buffer and writes any pending
            // token; without it the output would lose its trailing bytes.
            rout.close();
            
            return toString(bout.toByteArray());
        } catch (IOException ex) {
            throw new RuntimeException("unexpected IOException", ex);
        }
    }
}

/*
 * The text encodings a Hash value may be written in.
 */
package com.torrotix.vfs.common;

/**
 * Encoding of the text of a {@link Hash} value.
 */
public enum Encoding {
    /** Hexadecimal digits, two per byte. */
    Hex,
    /** Base64 (RFC 4648). */
    Base64
}

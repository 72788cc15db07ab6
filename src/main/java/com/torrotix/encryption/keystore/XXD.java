package com.torrotix.encryption.keystore;

import java.util.Formatter;

/**
 * Writes bytes as a hex dump in the layout of the xxd tool: per line of 16 bytes the offset, the
 * bytes in groups of two, and their printable ASCII characters ('.' for others).
 *
 * <pre>
 * 00000000: 4a43 454b 5300 0000 0200 0000 0100 0000  JCEKS...........
 * </pre>
 */
public class XXD {

    static final int BYTES_PER_LINE = 16;

    /**
     * @param fmt receives the dump, one line per 16 bytes, each ending with %n
     * @param data the bytes; null writes nothing
     * @return fmt
     */
    public Formatter format(Formatter fmt, byte[] data) {
        if (data == null) {
            return fmt;
        }
        for (int offset = 0; offset < data.length; offset += BYTES_PER_LINE) {
            int end = Math.min(offset + BYTES_PER_LINE, data.length);
            StringBuilder hex = new StringBuilder(40);
            StringBuilder ascii = new StringBuilder(BYTES_PER_LINE);
            for (int i = offset; i < offset + BYTES_PER_LINE; i++) {
                if (i < end) {
                    int b = data[i] & 0xFF;
                    hex.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xF, 16));
                    ascii.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
                }
                else {
                    hex.append("  ");
                }
                if ((i - offset) % 2 == 1 && i < offset + BYTES_PER_LINE - 1) {
                    hex.append(' ');
                }
            }
            fmt.format("%08x: %s  %s%n", offset, hex, ascii);
        }
        return fmt;
    }

    /**
     * @return the dump as text
     */
    public String format(byte[] data) {
        try (Formatter fmt = new Formatter()) {
            return format(fmt, data).toString();
        }
    }
}

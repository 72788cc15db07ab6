package com.torrotix.jpackfp;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Fingerprints a JAR/ear file to detect the Java version its classes were most commonly compiled
 * for.
 *
 * This class provides a low-level streaming API for analyzing a JAR/ear file.
 */
public class ModulesFingerprinter {
    /**
     * The number of probable class records to scan before deciding on a version.
     */
    private static final int MIN_MATCHES = 16;

    /**
     * The minimum number of matches the most common version needs, otherwise the result is
     * {@link JavaVersion#UNKNOWN}.
     */
    private static final int MIN_CONSISTENT_MATCHES = 12;

    /**
     * The maximum number of bytes the class decompressor is allowed to pass to the
     * Inflater.setInput() API, in bytes.
     */
    private static final int MAX_DECOMPESSION_BUFFER = 1024 * 1024;

    /**
     * The four magic bytes of a Java class record.
     */
    private static final byte C_MAGIC0 = (byte) 0xCA;
    private static final byte C_MAGIC1 = (byte) 0xFE;
    private static final byte C_MAGIC2 = (byte) 0xBA;
    private static final byte C_MAGIC3 = (byte) 0xBE;

    /**
     * The first and second magic bytes of a java class record or big-endian compressed record.
     */
    private static final byte C_OR_ZBE_MAGIC0 = (byte) 0xCA;
    private static final byte C_OR_ZBE_MAGIC1 = (byte) 0xFE;

    /**
     * The third and fourth magic bytes of a big-endian compressed record, after the first two
     * which are shared with a Java class record.
     */
    private static final byte ZBE_MAGIC2 = (byte) 0xFA;
    private static final byte ZBE_MAGIC3 = (byte) 0xFA;

    /**
     * The four magic bytes of a little-endian compressed record.
     * <p>
     * Ends with the reverse of C_OR_ZBE_MAGIC1/C_OR_ZBE_MAGIC0
     */
    private static final byte ZLE_MAGIC0 = (byte) 0xFA;
    private static final byte ZLE_MAGIC1 = (byte) 0xFA;
    private static final byte ZLE_MAGIC2 = (byte) 0xFE;
    private static final byte ZLE_MAGIC3 = (byte) 0xCA;

    /**
     * Fingerprints a JAR/ear file to detect the Java version its classes were most commonly
     * compiled for.
     *
     * @param in
     * @return {@link JavaVersion#UNKNOWN} if the version cannot be determined
     * @throws IOException
     */
    public JavaVersion fingerprint(InputStream in) throws IOException {
        // A fresh Impl per call keeps no state between calls. The stream is not closed here.
        return new Impl(in).fingerprint();
    }

    /**
     * A helper for holding all of the parser state.
     */
    class Impl {
        /** Wrapped BinaryReader. */
        private final BinaryReader reader;

        /** The number of matches found for each version of Java. */
        private final int[] matchCounts;

        /**
         * Our current guess as to what the Java version is. Replaced whenever another version
         * obtains more hits.
         *
         * @see #recordVersion
         */
        private JavaVersion maxMatchesVersion;

        /**
         * The number of matches obtained of maxMatchesVersion.
         *
         * @see #recordVersion
         */
        private int maxMatches;

        /** Most recently read byte. */
        private byte currentByte;

        /**
         * True if the lookahead byte was consumed. Used by the {@link #currentByte()} lookahead
         * API.
         */
        private boolean byteConsumed;

        /**
         * A lazily allocated {@link Inflater} for decompressing classes, reused between records.
         */
        private Inflater inflater;

        /** Total number of probably matches found, whether or not consistent or compressed. */
        private int probableMatches;

        /**
         * Constructs a new instance.
         */
        Impl(InputStream in) {
            this.reader = BinaryReader.forInputStream(in);
            this.matchCounts = new int[JavaVersion.ENUM_COUNT];
            this.maxMatchesVersion = JavaVersion.UNKNOWN;
            // Starting as consumed makes the first currentByte() call read from the stream.
            this.byteConsumed = true;
        }

        /**
         * Fingerprints a JAR/ear file to detect the Java version its classes were most commonly
         * compiled for.
         *
         * @return {@link JavaVersion#UNKNOWN} if the version cannot be determined
         * @throws IOException
         */
        JavaVersion fingerprint() throws IOException {
            try {
                // The loop ends only after 16 probable records, including ones with unrecognized
                // versions. If the stream ends first, the EOFException handler returns UNKNOWN,
                // even when every record found agreed.
                while (probableMatches < MIN_MATCHES) {
                    if (matchByte(C_OR_ZBE_MAGIC0)) {
                        if (matchByte(C_OR_ZBE_MAGIC1)) {
                            // A failed match leaves the byte unconsumed, so after CA FE the same
                            // byte is tested first as BA (class record) and then as FA (compressed
                            // record). If neither matches, the next loop pass tests it again as
                            // CA, so no byte is skipped.
                            if (matchByte(C_MAGIC2)) {
                                if (matchByte(C_MAGIC3)) {
                                    // Reading from the reader directly is only valid while the
                                    // lookahead byte is consumed. Here the last matchByte has just
                                    // consumed BE, so the version bytes come next in the stream.
                                    recordVersion(this.reader);
                                }
                            } else if (matchByte(ZBE_MAGIC2) && matchByte(ZBE_MAGIC3)) {
                                // read a big-endian compressed record; only the uncompressed
                                // size is used, the remaining header fields are skipped
                                final long uncompressedSize = this.reader.readInt64BE();
                                // After the 8-byte size, 17 header bytes are skipped (8 + 4 + 4 +
                                // 1), so the payload starts 25 bytes after the magic.
                                this.reader.readInt64BE();
                                this.reader.readInt32BE();
                                this.reader.readInt32BE();
                                this.reader.readInt8();
                                decodeCompressedRecord(uncompressedSize);
                            }
                        }
                    } else if (matchByte(ZLE_MAGIC0)) {
                        // Bytes consumed by a partial match are not scanned again. In FA FA FA FE
                        // CA, the third FA restarts matching but the following FE fails against
                        // FA, so that record is not found.
                        if (matchByte(ZLE_MAGIC1) && matchByte(ZLE_MAGIC2) && matchByte(ZLE_MAGIC3)) {
                            // read a little-endian compressed record
                            final long uncompressedSize = this.reader.readInt64LE();
                            this.reader.readInt64LE();
                            this.reader.readInt32LE();
                            this.reader.readInt32LE();
                            this.reader.readInt8();
                            decodeCompressedRecord(uncompressedSize);
                        }
                    } else {
                        discardByte();
                    }
                }

                // At least 12 of the 16 probable records must share the leading version. For
                // example, 12 of one version and 4 of another returns the first, while 11 and 5
                // returns UNKNOWN.
                if (maxMatches < MIN_CONSISTENT_MATCHES) {
                    return JavaVersion.UNKNOWN;
                }
                return maxMatchesVersion;
            } catch (EOFException e) {
                return JavaVersion.UNKNOWN;
            } finally {
                // The inflater holds native memory, so it is ended on every exit, including
                // IOExceptions other than EOF.
                destroyInflater();
            }
        }

        /**
         * @see #inflater
         */
        private void initInflater() {
            if (this.inflater == null) {
                this.inflater = new Inflater();
            } else {
                this.inflater.reset();
            }
        }

        /**
         * @see #inflater
         */
        private void destroyInflater() {
            if (this.inflater != null) {
                this.inflater.end();
                this.inflater = null;
            }
        }

        /**
         * Tries to match the given byte. Consumes the lookahead byte if there is a match.
         */
        private boolean matchByte(byte expected) throws IOException {
            if (currentByte() == expected) {
                discardByte();
                return true;
            }

            return false;
        }

        /**
         * Returns the latest I/O read. The purpose of this method is to allow a limited form of
         * "lookahead" when matching the binary format that we're handling. Use
         * {@link #discardByte()} to "consume" the byte, or just call this method again to reread.
         */
        private byte currentByte() throws IOException {
            if (this.byteConsumed) {
                this.currentByte = this.reader.readInt8();
                this.byteConsumed = false;
            }

            return this.currentByte;
        }

        /**
         * Consumes the current lookahead byte. The next call to {@link #currentByte()} reads a
         * new byte.
         */
        private void discardByte() {
            this.byteConsumed = true;
        }

        /**
         * Attempts to decode the compressed record data using Java's Inflater.
         *
         * @param uncompressedSize the size field read from the record header
         */
        private void decodeCompressedRecord(long uncompressedSize) throws IOException {
            // The bounds 1..1 MiB also keep the int cast below exact. A rejected record's payload
            // is not consumed, so scanning resumes on its payload bytes as ordinary input.
            if (uncompressedSize <= 0 || uncompressedSize > MAX_DECOMPESSION_BUFFER) {
                // Too big or invalid
                return;
            }

            final byte[] buffer = decompressContent((int) uncompressedSize);
            if (buffer != null) {
                decodeClassHeader(buffer);
            }
        }

        /**
         * Decompresses the next input record from our stream.
         *
         * @param uncompressedSize the number of bytes to read from the stream
         * @return null if it can't be decompressed correctly.
         */
        private byte[] decompressContent(int uncompressedSize) throws IOException {
            // >> input
            final byte[] compressed = new byte[uncompressedSize];
            // The whole payload of uncompressedSize bytes is consumed from the stream, even though
            // only the first 8 output bytes are used.
            this.reader.readNInt8Fully(compressed);

            // >> output
            // The class magic and version fit in the first 8 bytes
            final byte[] decompressed = new byte[8];

            initInflater();
            try {
                this.inflater.setInput(compressed);

                final Inflater inflater = this.inflater;
                int offset = 0;
                while (!inflater.finished() && offset < decompressed.length) {
                    final int read;
                    try {
                        read = inflater.inflate(decompressed, offset, decompressed.length - offset);
                    } catch (DataFormatException e) {
                        return null;
                    }
                    // inflate returns 0 when it needs more input or a dictionary. All input is
                    // already set, so without this check the loop would never end.
                    if (read == 0) {
                        // Stalled without producing more output
                        return null;
                    }
                    offset += read;
                }

                if (offset < decompressed.length) {
                    // The decompressed data was too small.
                    return null;
                }

                return decompressed;
            } finally {
                // Resetting in finally leaves the shared inflater ready for the next record
                // whatever the exit path.
                this.inflater.reset();
            }
        }

        /**
         * Pulls the version out of a decompressed class header, ignoring everything else. Headers
         * that don't start with the class magic are discarded.
         *
         * @param decompressed A byte array that presumably contains a java class header.
         */
        private void decodeClassHeader(byte[] decompressed) throws IOException {
            // The buffer is exactly 8 bytes: 4 magic bytes, then the 4 version bytes read by
            // recordVersion.
            try (ByteArrayInputStream bais = new ByteArrayInputStream(decompressed)) {
                try (BinaryReader classReader = BinaryReader.forInputStream(bais)) {
                    // Class magic (B0-3)
                    if (classReader.readInt8() != C_MAGIC0) {
                        return;
                    }

                    if (classReader.readInt8() != C_MAGIC1) {
                        return;
                    }

                    if (classReader.readInt8() != C_MAGIC2) {
                        return;
                    }

                    if (classReader.readInt8() != C_MAGIC3) {
                        return;
                    }

                    recordVersion(classReader);
                }
            }
        }

        /**
         * Reads the version from the given {@link BinaryReader}. Populates
         * {@link #maxMatchesVersion} if sensible.
         */
        private void recordVersion(BinaryReader reader) throws IOException {
            // B4-5 (minor version) and B6-7 (major version) fields
            short minor = reader.readInt16BE();
            short major = reader.readInt16BE();

            // Versions that map to UNKNOWN are not counted per version, but they still count
            // toward the 16 probable records.
            final JavaVersion version = JavaVersion.getFromByteCodeVersion(major, minor);
            if (version != JavaVersion.UNKNOWN) {
                final int count = ++this.matchCounts[version.ordinal()];
                // The strict comparison keeps the earlier leader on a tie. If two versions each
                // reach 8, the one that reached 8 first stays as the result.
                if (count > maxMatches) {
                    maxMatches = count;
                    maxMatchesVersion = version;
                }
            }

            // we found a probable match (potentially partial record)
            probableMatches += 1;
        }
    }
}

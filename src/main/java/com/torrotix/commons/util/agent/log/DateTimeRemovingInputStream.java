package com.torrotix.commons.util.agent.log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/**
 * A special reader class used to parse out date meta data when reading in agent log files.
 */
public class DateTimeRemovingInputStream extends InputStream {

    /*
     * The stream logged into the log file has the following format:
     * timestamp_in_unix_time|number_of_bytes_in_raw_line|raw_line\n
     * where the trailing newline is not counted in the number of bytes.
     *
     * This wrapper decodes this format. The last timestamp and the remaining chunk
     * length are exposed through getters.
     */

    private static final byte PIPE = "|".getBytes(StandardCharsets.UTF_8)[0];
    private static final byte NL = "\n".getBytes(StandardCharsets.UTF_8)[0];

    // Number of bytes examined when detecting the format: two numbers of up to 20 digits and two pipes
    private static final int MAX_HEADER_LENGTH = 42;
    /** The underlying raw stream */
    private InputStream in;

    /** The number of pipes that have been read (indicating where we are in the format) */
    private int pipes = 0;

    /** The number of bytes left to read in the current chunk (where we are in the format) */
    private long length = -1;

    /**
     * Stays -1 until the first header's timestamp is parsed.
     */
    private long lastTimestamp = -1;

    /**
     * Counts every byte taken from the stream, including header bytes and newlines. Bytes peeked
     * during format detection are not counted.
     */
    private long bytesRead = 0;

    /**
     * Bytes of the current header. Reset to 0 only after the chunk's trailing newline.
     */
    private int headerBytesRead = 0;

    /** The underlying stream format is an old one that doesn't include time data */
    private boolean isOldFormat;
    /**
     * The format is detected once, on the first read or isOldFormat call.
     */
    private boolean hasCheckedStreamForFormat;
    /**
     * Once false, every later read returns -1 without touching the stream.
     */
    private boolean validStream;

    public DateTimeRemovingInputStream(InputStream in) {
        this.in = Objects.requireNonNull(in);
        hasCheckedStreamForFormat = false;
        validStream = true;
        // Wrap in a BufferedInputStream so we can mark and reset the underlying input stream to
        // check the format of the log file
        this.in = new BufferedInputStream(in);
    }

    @Override
    public int read() throws IOException {
        if (!isOldFormat()) {
            // Bad stream, so return EOF
            if (!validStream) {
                return -1;
            } else {
                return throwAwayExtrasInRead();
            }
        } else {
            int value = in.read();
            if (value != -1) {
                bytesRead++;
            }
            return value;
        }
    }

    /**
     * The peek reads at most MAX_HEADER_LENGTH bytes, the same as the mark limit, so reset always
     * succeeds. Nothing is consumed.
     */
    public boolean isOldFormat() throws IOException {
        if (!hasCheckedStreamForFormat) {
            in.mark(MAX_HEADER_LENGTH);
            isOldFormat = determineFormat();
            in.reset();
            hasCheckedStreamForFormat = true;
        }
        return isOldFormat;
    }

    /**
     * Example: "1629744559810|11|foo" is the new format. "foo bar", or "123" followed by end of
     * stream, is the old one. An empty stream counts as old.
     */
    private boolean determineFormat() throws IOException {
        byte[] arr = in.readNBytes(MAX_HEADER_LENGTH);
        int bytesRead = arr.length;

        int curLoc = 0;

        // Keep looping while we haven't hit the end of this number and haven't exceeded the index
        // of the last byte we actually read.
        while (curLoc < Math.min(bytesRead, MAX_HEADER_LENGTH / 2) && arr[curLoc] != PIPE
                && isNumber(arr[curLoc])) {
            curLoc++;
        }

        // Didn't read enough bytes, assume the old format
        if (curLoc > bytesRead - 1) {
            return true;
        }

        // Looks like the start of a timestamped header
        if (arr[curLoc] == PIPE) {
            // The second number gets its own 21-byte budget, counted from the first pipe.
            int end = curLoc + MAX_HEADER_LENGTH / 2;
            curLoc++;
            while (curLoc < Math.min(bytesRead, end) && arr[curLoc] != PIPE
                    && isNumber(arr[curLoc])) {
                curLoc++;
            }
            // Something weird happened, definitely assume this is old
            if (curLoc == bytesRead || arr[curLoc] != PIPE) {
                return true;
            }
            return false;
        }
        // The first number is not followed by a pipe, so the data is treated as plain text.
        return true;
    }

    private boolean isNumber(byte curByte) {
        return curByte >= '0' && curByte <= '9';
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * -1 before the first header. Inside a chunk, this is the number of payload bytes not yet
     * returned.
     */
    public long getChunkLengthRemaining() {
        return length;
    }

    /**
     * pipes == 2 covers both the payload and its trailing newline.
     */
    public boolean isReadingChunk() throws IOException {
        // If this is an old format then we can assume that we are reading a chunk.
        return isOldFormat() || pipes == 2;
    }

    public long getTotalBytesRead() {
        return bytesRead;
    }

    public int getHeaderBytesRead() {
        return headerBytesRead;
    }

    /**
     * This is where the special logic is that handles all the work for removing extra pieces.  It
     * operates as follows:
     *
     * It read ahead byte by byte until it has either determined that the stream is weird (everything
     * else is total garbage so it can just return -1 as the value), or gets to the first actual piece
     * of raw data to return.  The first value that is returned is whenever it finds a byte whose value
     * is not a "|". This is what indicates that we have hit our first real character (or its a
     * garbage stream).  From there until it gets though the next length worth of data it just
     * returns immediately.  When it has run through to the end of the next stream of logged data, it
     * will skip the next character (assumed to be a newline) and go back into throwing away all extra
     * characters as described above.
     *
     * @return raw data or -1 if the stream is weird.
     * @throws IOException
     *             Some other underlying IO stuff throws an error.
     */
    private int throwAwayExtrasInRead() throws IOException {
        // 20 bytes hold any non-negative long, which has at most 19 digits. A longer number ends
        // the stream as invalid.
        byte timeBytes[] = new byte[20];
        byte lengthBytes[] = new byte[20];

        int index = 0;

        // Skips header bytes and newlines, so each call returns exactly one payload byte or -1.
        while (true) {

            int value = in.read();
            byte curByte = (byte) value;

            // If we hit the end of the stream
            if (value == -1) {
                return -1;
            }
            bytesRead++;

            // pipes carries the parse state across calls: 0 means timestamp, 1 means length, 2
            // means payload.
            if (pipes == 0) {
                headerBytesRead++;
                if (curByte == PIPE) {
                    Long timestamp;
                    String tsString = "";
                    try {
                        tsString = new String(timeBytes, StandardCharsets.UTF_8);
                        // trim() also drops the unused zero bytes at the end of the array, since
                        // it strips every char up to the space character.
                        timestamp = Long.parseLong(tsString.trim());
                    } catch (NumberFormatException nfe) {
                        validStream = false;
                        return -1;
                    }
                    if (timestamp < 0) {
                        validStream = false;
                        return -1;
                    }
                    pipes++;
                    index = 0;
                    lastTimestamp = timestamp;
                    // Cleared so a shorter timestamp in the next header isn't mixed with old
                    // digits.
                    Arrays.fill(timeBytes, (byte) 0);
                } else {
                    try {
                        timeBytes[index] = curByte;
                        index++;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // we're not going to process a gibberish stream any further
                        validStream = false;
                        return -1;
                    }
                }
            } else if (pipes == 1) {
                headerBytesRead++;
                if (curByte == PIPE) {
                    try {
                        length =
                                Long.parseLong(new String(lengthBytes, StandardCharsets.UTF_8).trim());
                    } catch (NumberFormatException nfe) {
                        validStream = false;
                        return -1;
                    }
                    if (length < 0) {
                        validStream = false;
                        return -1;
                    }
                    Arrays.fill(lengthBytes, (byte) 0);
                    // Reset so the next header's timestamp starts at byte 0.
                    index = 0;
                    pipes++;
                } else {
                    try {
                        lengthBytes[index] = curByte;
                        index++;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        validStream = false;
                        return -1;
                    }
                }
            } else if (pipes == 2) {
                // The payload is done. The next byte must be the newline that the length excludes.
                if (length == 0) {
                    if (curByte == NL) {
                        pipes = 0;
                        headerBytesRead = 0;
                        // The next header is parsed in the same call, so consecutive payloads read
                        // as one continuous stream.
                        continue;
                    } else {
                        validStream = false;
                        return -1;
                    }
                } else {
                    // Example: header "1629744559810|3|" yields three payload bytes, then expects
                    // "\n".
                    length--;
                    // Return the unsigned byte value, as read() requires
                    return value;
                }
            }
        }

    }

}

/*
 * Reads raw bytes and 16-, 32- and 64-bit integers from either an InputStream or a
 * SeekableByteChannel through one abstract API. Subclasses supply only the byte-level reads,
 * positioning and close. The multi-byte readers in the base class pull exactly 2, 4 or 8 bytes
 * into per-instance scratch arrays through readNInt8Fully, then assemble them with the static
 * construct helpers. The order-neutral readInt16, readInt32 and readInt64 need setByteOrder to
 * have been called first. Running out of data partway through a value is reported with the shared
 * EOF exception.
 */
package com.torrotix.jpackfp;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.util.Objects;

abstract class BinaryReader implements Closeable {
    
    /**
     * Little-endian: b0 is the low byte, so it is passed second to toInt16; bytes 0x34, 0x12 give
     * 0x1234.
     */
    public static short constructInt16LE(byte b0, byte b1) {
        return toInt16(b1, b0);
    }
    
    public static short constructInt16BE(byte b0, byte b1) {
        return toInt16(b0, b1);
    }
    
    /**
     * Reads b[off] and b[off+1], so the array must hold at least off+2 bytes or an
     * ArrayIndexOutOfBoundsException follows.
     */
    public static short constructInt16LE(byte[] b, int off) {
        return toInt16(b[1 + off], b[0 + off]);
    }
    
    public static short constructInt16BE(byte[] b, int off) {
        return toInt16(b[0 + off], b[1 + off]);
    }
    
    /**
     * b0 becomes the high byte. Masking with 0xFF stops sign extension: without it, byte 0x80
     * would widen to 0xFFFFFF80 and swamp the other byte. The cast keeps the low 16 bits, so 0xFF,
     * 0xFF yields -1.
     */
    private static short toInt16(byte b0, byte b1) {
        return (short) (
            ((b0 & 0xFF) << 8) | 
            ((b1 & 0xFF) << 0)
        ); 
    }
    
    public static int constructInt32LE(byte b0, byte b1, byte b2, byte b3) {
        return toInt32(b3, b2, b1, b0);
    }
    
    public static int constructInt32BE(byte b0, byte b1, byte b2, byte b3) {
        return toInt32(b0, b1, b2, b3);
    }
    
    /**
     * b[off] is least significant, so bytes 0x78, 0x56, 0x34, 0x12 starting at off give
     * 0x12345678.
     */
    public static int constructInt32LE(byte[] b, int off) {
        return toInt32(b[3 + off], b[2 + off], b[1 + off], b[0 + off]);
    }
    
    public static int constructInt32BE(byte[] b, int off) {
        return toInt32(b[0 + off], b[1 + off], b[2 + off], b[3 + off]);
    }
    
    private static int toInt32(byte b0, byte b1, byte b2, byte b3) {
        return (
            ((b0 & 0xFF) << 24) | 
            ((b1 & 0xFF) << 16) | 
            ((b2 & 0xFF) << 8) | 
            ((b3 & 0xFF) << 0)
        ); 
    }
    
    public static long constructInt64LE(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7) {
        return toInt64(b7, b6, b5, b4, b3, b2, b1, b0);
    }

    public static long constructInt64BE(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7) {
        return toInt64(b0, b1, b2, b3, b4, b5, b6, b7);
    }
    
    public static long constructInt64LE(byte[] b, int off) {
        return toInt64(b[7 + off], b[6 + off], b[5 + off], b[4 + off], b[3 + off], b[2 + off], b[1 + off], b[0 + off]);
    }

    public static long constructInt64BE(byte[] b, int off) {
        return toInt64(b[0 + off], b[1 + off], b[2 + off], b[3 + off], b[4 + off], b[5 + off], b[6 + off], b[7 + off]);
    }
    
    /**
     * Masks with the long literal 0xFFL so each byte widens to long before shifting. An int shift
     * by 32 or more would have its count taken modulo 32 and would put the high bytes in the wrong
     * place.
     */
    private static long toInt64(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7) {
        return (
            ((b0 & 0xFFL) << 56) | 
            ((b1 & 0xFFL) << 48) | 
            ((b2 & 0xFFL) << 40) | 
            ((b3 & 0xFFL) << 32) | 
            ((b4 & 0xFFL) << 24) | 
            ((b5 & 0xFFL) << 16) | 
            ((b6 & 0xFFL) << 8) | 
            ((b7 & 0xFFL) << 0)
        ); 
    }
    

    /**
     * One shared instance is thrown whenever data ends before a requested count is met; callers
     * catch it as EOFException by type.
     */
    protected static final EOFException EOF = new EOFException();
    
    /**
     * Scratch buffers are reused by every read of the matching width, so each call overwrites the
     * bytes of the previous one.
     */
    protected final byte[] int16buf = new byte[2];
    protected final byte[] int32buf = new byte[4];
    protected final byte[] int64buf = new byte[8];
    
    /**
     * Null until setByteOrder is called; while it is null, readInt16, readInt32 and readInt64
     * throw IllegalStateException.
     */
    private ByteOrder byteOrder;
    
    static BinaryReader forInputStream(InputStream in) {
        return new BinaryReaderIS(in);
    }
    
    static BinaryReader forSeekableByteChannel(SeekableByteChannel ch) {
        return new BinaryReaderSBC(ch);
    }

    
    /**
     * Private, so only the nested subclasses can extend it, and callers get instances through the
     * two factories.
     */
    private BinaryReader() {
    }

    public ByteOrder getByteOrder() {
        return this.byteOrder;
    }
    
    public void setByteOrder(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }
    
    /**
     * Both implementations delegate to InputStream.read, so this may return fewer than length
     * bytes, and -1 at end of data.
     */
    public abstract int readNInt8(byte[] buf, int offset, int length) throws IOException;
    
    public int readNInt8(byte[] buf) throws IOException {
        return readNInt8(buf, 0, buf.length);
    }
    
    public abstract byte readInt8() throws IOException;
    
    /**
     * Loops because one read may deliver fewer bytes than asked; each pass advances off and
     * shrinks len by the count returned. For length 10 with reads of 6 then 4, len ends at 0. If
     * -1 comes after the 6, len stays 4 and EOF is thrown. A length of 0 returns without reading.
     */
    public final void readNInt8Fully(byte[] buf, int offset, int length) throws IOException {
        int len = length;
        int off = offset;
        int n;
        
        while (len > 0 && (n = readNInt8(buf, off, len)) != -1) {
            off += n;
            len -= n;
        }
        
        if (len > 0) {
            throw EOF;
        }
    }
    
    public void readNInt8Fully(byte[] buf) throws IOException {
        readNInt8Fully(buf, 0, buf.length);
    }
    
    /**
     * A fresh array of n bytes; n of 0 returns an empty array without reading, and a negative n
     * throws NegativeArraySizeException.
     */
    public byte[] readNInt8Fully(int n) throws IOException {
        byte[] buf = new byte[n];
        readNInt8Fully(buf);
        return buf;
    }

    public short readInt16LE() throws IOException {
        readInt16raw();
        return constructInt16LE(int16buf, 0);
    }
    
    public short readInt16BE() throws IOException {
        readInt16raw();
        return constructInt16BE(int16buf, 0);
    }
    
    public short readInt16() throws IOException {
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            return readInt16BE();
        } else if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
            return readInt16LE();
        } else {
            throw createByteOrderNotSetException();
        }
    }
    
    private IllegalStateException createByteOrderNotSetException() {
        return new IllegalStateException("byte order not set");
    }

    private void readInt16raw() throws IOException {
        readNInt8Fully(int16buf);
    }
    
    public int readInt32LE() throws IOException {
        readInt32raw();
        return constructInt32LE(int32buf, 0);
    }
    
    public int readInt32BE() throws IOException {
        readInt32raw();
        return constructInt32BE(int32buf, 0);
    }
    
    public int readInt32() throws IOException {
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            return readInt32BE();
        } else if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
            return readInt32LE();
        } else {
            throw createByteOrderNotSetException();
        }
    }
    
    private void readInt32raw() throws IOException {
        readNInt8Fully(int32buf);
    }
    
    public long readInt64LE() throws IOException {
        readInt64raw();
        return constructInt64LE(int64buf, 0);
    }
    
    public long readInt64BE() throws IOException {
        readInt64raw();
        return constructInt64BE(int64buf, 0);
    }
    
    public long readInt64() throws IOException {
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            return readInt64BE();
        } else if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
            return readInt64LE();
        } else {
            throw createByteOrderNotSetException();
        }
    }
    
    private void readInt64raw() throws IOException {
        readNInt8Fully(int64buf);
    }
   

    /**
     * In the stream reader, positions count bytes consumed through this reader; in the channel
     * reader, they are the channel's own position.
     */
    public abstract void setPosition(long newpos) throws IOException;
    public abstract long getPosition() throws IOException;
    /**
     * False means setPosition rejects any target below the current position.
     */
    public abstract boolean isReverseSeekSupported();
    
    
    /**
     * Keeps its own position counter because InputStream exposes none; every read path adds the
     * bytes it consumed.
     */
    private static class BinaryReaderIS extends BinaryReader {
        
        private final InputStream in;
        private long position;
        private byte[] seekbuf;

        
        BinaryReaderIS(InputStream in) {
            this.in = in;
            // Runs after the assignment but still rejects null before the constructor returns.
            Objects.requireNonNull(in);
        }
        
        @Override
        public int readNInt8(byte[] buf, int offset, int length) throws IOException {
            int n = in.read(buf, offset, length);
            // -1 is not added, so position stays at the end of data.
            if (n != -1) {
                position += n;
            }
            return n;
        }
        
        @Override
        public byte readInt8() throws IOException {
            int b = in.read();
            if (b == -1) {
                throw EOF;
            }
            position += 1;
            return (byte) b;
        }
        
        @Override
        public void setPosition(long newpos) throws IOException {
            if (newpos == position) {
                return;
            }
            
            // A stream cannot rewind, so any backward target fails here.
            if (newpos < position) {
                throw new IllegalStateException(
                    String.format(
                        "newpos < pos and random access not enabled: newpos=0x%06x pos=0x%06x", 
                        newpos,
                        position
                    )
                );
            }
            
            final long distance = newpos - position;
            
            if (seekbuf == null) {
                // Allocated at 4096 bytes on the first forward seek only, then reused.
                seekbuf = new byte[1 << 12];
            }
            
            long dist = distance;
            
            // a plain stream can only skip forward by reading and discarding
            int n;
            // Each pass reads at most one buffer or the remaining distance. From position 10 to
            // 5000, the distance of 4990 is covered by a read of up to 4096 bytes, then reads for
            // the rest, about 894.
            while (dist > 0 && (n = in.read(seekbuf, 0, (int) Math.min(seekbuf.length, dist))) != -1) {
                dist -= n;
                position += n;
            }
            
            // The stream ended before the target; position is left where the data ran out.
            if (dist > 0) {
                throw EOF;
            }
        }
        
        @Override
        public boolean isReverseSeekSupported() {
            return false;
        }
        
        @Override
        public long getPosition() {
            return position;
        }
        
        @Override
        public void close() throws IOException {
            in.close();
        }
    }
    
    /**
     * Reads go through an InputStream made by Channels.newInputStream over the channel, so they
     * start at and advance the channel's position. setPosition and getPosition act on that same
     * position, with no separate counter.
     */
    private static class BinaryReaderSBC extends BinaryReader {
        
        private final SeekableByteChannel ch;
        private final InputStream in;
        
        BinaryReaderSBC(SeekableByteChannel ch) {
            this.ch = ch;
            Objects.requireNonNull(ch);
            this.in = Channels.newInputStream(ch);
        }
        
        @Override
        public int readNInt8(byte[] buf, int offset, int length) throws IOException {
            return in.read(buf, offset, length);
        }
        
        @Override
        public byte readInt8() throws IOException {
            int b = in.read();
            if (b == -1) {
                throw EOF;
            }
            return (byte) b;
        }
        
        @Override
        public void setPosition(long newpos) throws IOException {
            // Accepts any target, forward or backward. Under the SeekableByteChannel contract, a
            // target past the end is allowed here, and later reads then reach end of data.
            ch.position(newpos);
        }
        
        @Override
        public boolean isReverseSeekSupported() {
            return true;
        }
        
        @Override
        public long getPosition() throws IOException {
            return ch.position();
        }
        
        @Override
        public void close() throws IOException {
            ch.close();
        }
    }
}

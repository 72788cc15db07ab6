/*
 * Writes and reads single frames of the stream format described below. encode() writes one frame
 * for a file, and decode() reads exactly one frame and copies its data out, optionally feeding a
 * digest. Frames sit back to back on one stream, so a reader calls decode() once per file in the
 * same order the writer called encode(). Every read path consumes the trailing CR LF, which leaves
 * the stream at the start of the next frame.
 */
package com.torrotix.vfs.common;

import com.torrotix.commons.util.IO;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Encodes/decodes multiple file transfers in a single stream.
 * The format is:
 *  [code] ':' [length] CR LF [data] CR LF
 *  
 * where:
 *  LF is byte 0A, CR is byte 0D
 *  
 *  code = 200:
 *   [length] as an ASCII decimal string
 *   [data] is the actual data
 *  
 *  code = 404:
 *   [length] as an ASCII decimal string
 *   [data] is an ASCII error message
 *   
 */
public class FileTransferCodec {

    private static final int ok = 200;
    private static final int notFound = 404;

    private static byte[] okBytes = String.valueOf(ok)
            .getBytes(StandardCharsets.UTF_8);
    
    private static byte[] notFoundBytes = String.valueOf(notFound)
            .getBytes(StandardCharsets.UTF_8);
    
    /**
     * Kept as an int so that OutputStream.write(int) sends the single byte for ':'.
     */
    private static int colon = (int) ':';
    
    private static byte[] notFoundMessage = "Not found".getBytes(StandardCharsets.UTF_8);
    
    private static byte[] eol = "\r\n".getBytes(StandardCharsets.UTF_8);
    
    public FileTransferCodec() {
        super();
    }
    
    /**
     * A null stream stands for a missing file and produces a 404 frame with a fixed message.
     * Example: a 5-byte file is written as "200:5\r\n", the 5 bytes, then "\r\n".
     */
    public void encode(OutputStream out, InputStream in,
            long length) throws IOException {
        if (in != null) {
            out.write(okBytes);
            out.write(colon);
            out.write(lengthToBytes(length));
            out.write(eol);
            // The header is already written at this point, so if the input runs short the frame is
            // left incomplete and an IOException is thrown; any input bytes beyond length are not
            // read.
            writeData(out, in, length);
            out.write(eol);
        }
        else {
            out.write(notFoundBytes);
            out.write(colon);
            out.write(lengthToBytes(notFoundMessage.length));
            out.write(eol);
            out.write(notFoundMessage);
            out.write(eol);
        }
    }
    
    public void decode(OutputStream out,
            InputStream rawIn, MessageDigest digest) throws IOException {
        // Reads the code up to ':', then the length up to CR LF, then exactly length bytes through
        // a limited view of the stream, then the trailing CR LF.
        int code = readCode(rawIn);
        long length = readLength(rawIn);
        InputStream in = IO.limited(rawIn, length);
        switch(code) {
        case ok:
            if (digest != null) {
                // The digest is updated only with the data bytes; the caller reads its result
                // afterwards.
                IO.copyAndDigest(in, out, new MessageDigest[] {digest});
            }
            else {
                IO.copy(in, out);
            }
            readCr(rawIn);
            readLf(rawIn);
            break;
        case notFound:
            // The message and the trailing CR LF are consumed before throwing, so the stream can
            // still be used for the next frame.
            String message = IO.readText(in, StandardCharsets.UTF_8);
            readCr(rawIn);
            readLf(rawIn);
            throw new FileNotFoundException("Blob not found: " + message);
        default:
            // The body of an unknown code is read and thrown away to keep the stream aligned
            // before failing.
            IO.discard(in);
            readCr(rawIn);
            readLf(rawIn);
            throw new IOException("Unexpected error code from server: " + code);
        }
    }

    private byte[] lengthToBytes(long length) {
        return String.valueOf(length).getBytes(StandardCharsets.UTF_8);
    }
    
    private void writeData(OutputStream out, InputStream in, long length) throws IOException {
        long rem = length;
        byte[] buf = new byte[64 * 1024];
        int read;
        // Stops when the declared length has been sent, because readUptoLength returns -1 once rem
        // is 0, or when the input reports end of stream.
        while((read = readUptoLength(in, buf, rem)) != -1) {
            out.write(buf, 0, read);
            rem -= read;
        }
        if (rem > 0) {
            throw new IOException("File ended prematurely: expected "
                    + rem + " more bytes");
        }
    }
    
    private int readUptoLength(InputStream in, byte[] buf, long maxLen) throws IOException {
        int result = -1;
        if (maxLen > 0) {
            // The cast is safe because the result is at most buf.length. Example: with rem 100000,
            // the first read asks for 65536 bytes and the next for 34464.
            int len = (int) Math.min(buf.length, maxLen);
            result = in.read(buf, 0, len);
        }
        return result;
    }
    
    private int readCode(InputStream in) throws IOException {
        final int max = 64;
        int b;
        ByteArrayOutputStream codeOut = new ByteArrayOutputStream();
        int i = 0;
        // Up to 64 bytes are accepted; the 65th byte read before a colon raises the error.
        while ((b = readByte(in)) != colon) {
            codeOut.write(b);
            i++;
            if (i > max) {
                throw new IOException("Invalid stream: code field too long");
            }
        }
        return parseInt(codeOut.toByteArray());
    }

    private int parseInt(byte[] bytes) throws IOException {
        String text = new String(bytes, StandardCharsets.UTF_8);
        try {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e) {
            // The NumberFormatException is not kept as the cause.
            throw new IOException("Invalid int string");
        }
    }

    private long readLength(InputStream in) throws IOException {
        final int max = 64;
        ByteArrayOutputStream lengthOut = new ByteArrayOutputStream();
        int b;
        int i = 0;
        // The length field ends at CR, and an LF must follow it directly.
        while ((b = readByte(in)) != '\r') {
            lengthOut.write(b);
            i++;
            if (i > max) {
                throw new IOException("Invalid stream: length field too long");
            }
        }
        readLf(in);
        return parseLong(lengthOut.toByteArray());
    }

    private long parseLong(byte[] bytes) throws IOException {
        String text = new String(bytes, StandardCharsets.UTF_8);
        try {
            return Long.parseLong(text);
        }
        catch (NumberFormatException e) {
            throw new IOException("Invalid long string");
        }
    }

    private void readLf(InputStream in) throws IOException {
        int b = readByte(in);
        if (b != '\n') {
            throw new IOException("Missing line-feed");
        }
    }

    private void readCr(InputStream in) throws IOException {
        int b = readByte(in);
        if (b != '\r') {
            throw new IOException("Missing carriage-return");
        }
    }

    private int readByte(InputStream in) throws IOException {
        int result = in.read();
        // Running out of input anywhere in a header or separator raises EOFException, which
        // callers receive as an IOException.
        if (result == -1) {
            throw new EOFException("Premature end of data");
        }
        return result;
    }
}

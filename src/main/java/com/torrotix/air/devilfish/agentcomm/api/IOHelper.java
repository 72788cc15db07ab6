/*
 * Routes local file access through one helper so that IOExceptions from opening, reading, writing,
 * closing or moving files come back as LocalIOException with the file's absolute path, which
 * isLocalException then recognises. Streams are wrapped in LocalFileInputStream and
 * LocalFileOutputStream, which convert errors on every call. File entities open a new wrapped
 * stream for each getContent call. The ranged entity moves a file channel to its offset and caps
 * it with LimitedInputStream. The createFile methods only build File objects and touch nothing on
 * disk.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Objects;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;

public class IOHelper {
    /**
     * Every entity built here reports the same octet-stream content type, whatever the file holds.
     */
    private static final Header DEFAULT_CONTENT_TYPE_HEADER =
            new BasicHeader("Content-Type", ContentType.APPLICATION_OCTET_STREAM.toString());
    
    /**
     * Resolving the empty path against the working directory gives that directory as an absolute
     * File.
     */
    public File getCurrentDir() {
        return new File("").getAbsoluteFile();
    }
    
    /**
     * Only wrap and move create this type, so true means the failure came through this helper's
     * file wrappers.
     */
    public boolean isLocalException(IOException e) {
        if (e instanceof LocalIOException) {
            return true;
        }
        return false;
    }
    
    /**
     * Only the File is stored; the file is opened on each getContent or writeTo, so a missing file
     * fails then, not here.
     */
    public HttpEntity createHttpEntity(File file) {
        return new LocalFileEntity(file);
    }
    
    /**
     * A negative offset or length makes the constructor throw IllegalArgumentException; neither is
     * compared with the file size.
     */
    public HttpEntity createHttpEntity(File file, long offset, long length) {
        return new LocalFileEntityRanged(file, offset, length);
    }
    
    /**
     * FileOutputStream creates or truncates the file; open failures are wrapped here, and later
     * write, flush and close failures are wrapped by LocalFileOutputStream.
     */
    public OutputStream createOutputStream(File file) throws IOException {
        try {
            return new LocalFileOutputStream(file, new FileOutputStream(file));
        }
        catch (IOException e) {
            throw wrap(file, e);
        }
    }
    
    /**
     * Open failures, such as a missing file, are wrapped here; read, available and close failures
     * are wrapped by LocalFileInputStream.
     */
    public InputStream createInputStream(File file) throws IOException {
        try {
            return new LocalFileInputStream(file, new FileInputStream(file));
        }
        catch (IOException e) {
            throw wrap(file, e);
        }
    }
    
    public File createFile(String path) {
        return new File(path);
    }
    
    public File createFile(File parent, String path) {
        return new File(parent, path);
    }
    
    public void writeTextFile(File file, String string)
            throws LocalIOException {
        try {
            IO.writeTextFile(file, string);
        }
        catch (IOException e) {
            throw wrap(file, e);
        }
    }

    /**
     * Builds its own message instead of calling wrap so that both the source and destination paths
     * appear.
     */
    public void move(File source, File destination) throws IOException {
        try {
            IO.move(source, destination);
        }
        catch (IOException e) {
            String msg = String.format(
                    "file IO error: src={%s} dst={%s}",
                    source.getAbsolutePath(), destination.getAbsolutePath());
            throw new LocalIOException(msg, e);
        }
    }
    
    /**
     * Non-static so getContent can call the enclosing createInputStream and get its error
     * wrapping.
     */
    private class LocalFileEntity
    extends AbstractHttpEntity
    implements Cloneable {
        protected final File file;
        
        LocalFileEntity(File file) {
            Objects.requireNonNull(file);
            this.file = file;
        }
        
        @Override
        public Object clone()
        throws CloneNotSupportedException {
            return super.clone();
        }
    
        @Override
        public boolean isRepeatable() {
            // Each getContent opens a new stream, so the body can be written more than once.
            return true;
        }
    
        @Override
        public long getContentLength() {
            // File.length gives 0 for a missing file, and it is read again on every call, so it
            // follows changes to the file.
            return file.length();
        }
    
        @Override
        public InputStream getContent()
        throws IOException, IllegalStateException {
            return createInputStream(file);
        }
    
        @Override
        public Header getContentType() {
            return IOHelper.DEFAULT_CONTENT_TYPE_HEADER;
        }
    
        @Override
        public boolean isStreaming() {
            return false;
        }
    
        @Override
        public void writeTo(OutputStream out)
        throws IOException {
            // Only the stream opened here is closed; out belongs to the caller and is flushed but
            // left open.
            InputStream in = getContent();
            try {
                IO.copy(in, out);
                out.flush();
            }
            finally {
                in.close();
            }
        }
    }
    
    /**
     * Serves a byte window: offset 100 and length 50 gives bytes 100 through 149.
     */
    private class LocalFileEntityRanged
    extends LocalFileEntity {
        private final long offset;
        private final long length;
        
        LocalFileEntityRanged(File file, long offset, long length) {
            super(file);
            if (offset < 0) {
                throw new IllegalArgumentException("offset < 0");
            }
            if (length < 0) {
                throw new IllegalArgumentException("length < 0");
            }
            this.offset = offset;
            this.length = length;
        }
        
        @Override
        public long getContentLength() {
            // Reports the requested length; if the file ends before offset + length, the stream
            // ends early with fewer bytes.
            return length;
        }
        
        @Override
        public InputStream getContent()
        throws IOException, IllegalStateException {
            try {
                // ok turns true only after the stream chain is built, so finally closes the file
                // only on failure; on success the returned stream owns it.
                boolean ok = false;
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                try {
                    FileChannel ch = raf.getChannel();
                    // A position past the end of the file is allowed; reads then report end of
                    // stream at once.
                    ch.position(offset);
                    // The layers from the inside out: the channel stream reads from offset,
                    // LimitedInputStream stops after length bytes, and LocalFileInputStream adds
                    // the file path to errors.
                    InputStream in = Channels.newInputStream(ch);
                    in = new LimitedInputStream(length, in);
                    in = new LocalFileInputStream(file, in);
                    ok = true;
                    return in;
                }
                finally {
                    if (!ok) {
                        raf.close();
                    }
                }
            }
            catch (IOException e) {
                throw wrap(file, e);
            }
        }
    }
    
    /**
     * Inherited skip reads through read(byte[], int, int), so skipped bytes count toward the limit
     * too.
     */
    private static class LimitedInputStream
    extends InputStream {
        private final long limit;
        private final InputStream delegate;
        /**
         * Bytes delivered so far; reads return -1 once this reaches limit.
         */
        private long position;
        private volatile boolean closed;
        
        private LimitedInputStream(long limit, InputStream delegate) {
            this.limit = limit;
            this.delegate = delegate;
        }
        
        @Override
        public void close()
        throws IOException {
            closed = true;
            delegate.close();
        }
        
        @Override
        public int read()
        throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }
            synchronized (this) {
                // With a limit of 0 the first read already returns -1.
                if (position >= limit) {
                    return -1;
                }
                int result = delegate.read();
                if (result != -1) {
                    // End of stream from the delegate does not advance the count, so a short file
                    // simply ends early.
                    ++position;
                }
                return result;
            }
        }
        
        @Override
        public int read(byte[] b, int off, int len)
        throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }
            synchronized (this) {
                if (position >= limit) {
                    return -1;
                }
                // Trims the request to what is left: limit 10, position 8, len 5 gives len 2. The
                // cast fits because the remainder is below len, an int.
                if (len > limit - position) {
                    len = (int)(limit - position);
                }
                int result = delegate.read(b, off, len);
                if (result != -1) {
                    // The delegate may return fewer bytes than requested, so position grows by the
                    // count actually read.
                    position += result;
                }
                return result;
            }
        }
    }
    
    /**
     * Passes each call to in and turns any IOException it throws into a LocalIOException that
     * names the file.
     */
    private static class LocalFileInputStream extends InputStream {
        private final File file;
        private final InputStream in;
        
        LocalFileInputStream(File file, InputStream in) {
            Objects.requireNonNull(file);
            Objects.requireNonNull(in);
            this.file = file;
            this.in = in;
        }
        
        @Override
        public int read()
        throws IOException {
            try {
                return in.read();
            }
            catch (IOException e) {
                throw wrap(file, e);
            }
        }
        
        @Override
        public int read(byte[] b, int off, int len)
        throws IOException {
            try {
                return in.read(b, off, len);
            }
            catch (IOException e) {
                throw wrap(file, e);
            }
        }
        
        @Override
        public void close()
        throws IOException {
            try {
                in.close();
            }
            catch (IOException e) {
                throw wrap(file, e);
            }
        }
        
        @Override
        public int available()
        throws IOException {
            try {
                return in.available();
            }
            catch (IOException e) {
                throw wrap(file, e);
            }
        }
    }
    
    /**
     * The array write is overridden so bulk writes go straight to the file instead of byte by byte
     * through write(int).
     */
    private static class LocalFileOutputStream extends OutputStream {
        private final File file;
        private final FileOutputStream out;
        
        LocalFileOutputStream(File file, FileOutputStream out) {
            Objects.requireNonNull(file);
            Objects.requireNonNull(out);
            this.file = file;
            this.out = out;
        }
        
        @Override
        public void write(byte[] b, int off, int len)
        throws IOException {
            try {
                out.write(b, off, len);
            }
            catch (IOException e) {
                throw wrap(file, e);
            }
        }
        
        @Override
        public void flush()
        throws IOException {
            try {
                out.flush();
            }
            catch (IOException e) {
                throw wrap(file, e);
            }
        }
        
        @Override
        public void close()
        throws IOException {
            try {
                out.close();
            }
            catch (IOException e) {
                throw wrap(file, e);
            }
        }
        
        @Override
        public void write(int b)
        throws IOException {
            try {
                out.write(b);
            }
            catch (IOException e) {
                throw wrap(file, e);
            }
            
        }
    }
    
    /**
     * Makes the file absolute first so that relative paths appear in full in the message; the
     * original exception is kept as the cause.
     */
    private static LocalIOException wrap(File file, IOException cause) {
        file = file.getAbsoluteFile();
        String msg = String.format("file IO error: file={%s}", file.getAbsolutePath());
        return new LocalIOException(msg, cause);
    }
    
    private static class LocalIOException
    extends IOException {
        private static final long serialVersionUID = 1L;
        
        LocalIOException(String message, IOException cause) {
            super(message, cause);
        }
        
        @Override
        public synchronized IOException getCause() {
            return (IOException) super.getCause();
        }
    }
}

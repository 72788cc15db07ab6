package com.torrotix.commons.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * Stream, reader and file helpers. Text without a named charset is UTF-8; {@link #nativeCharset()} is the
 * platform's own.
 */
public final class IO {

    private static final Logger log = Logger.getLogger(IO.class);

    private static final int BUFFER_SIZE = 8192;

    /** An output stream that discards everything written to it. */
    public static final OutputStream NULL = new OutputStream() {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b, int off, int len) {
        }
    };

    private IO() {
    }

    //------------------------------------------------------------------------------------------
    // charsets and digests
    //------------------------------------------------------------------------------------------

    public static Charset utf8() {
        return StandardCharsets.UTF_8;
    }

    /**
     * The charset of the platform: the {@code native.encoding} property (Java 17), else
     * {@code sun.jnu.encoding}, else the default charset.
     */
    public static Charset nativeCharset() {
        for (String key : new String[] {"native.encoding", "sun.jnu.encoding"}) {
            String name = System.getProperty(key);
            if (name != null && Charset.isSupported(name)) {
                return Charset.forName(name);
            }
        }
        return Charset.defaultCharset();
    }

    public static MessageDigest sha256Digester() {
        try {
            return MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /** Wraps the stream so that every byte written also updates the digest. */
    public static DigestOutputStream digest(OutputStream out, MessageDigest digest) {
        return new DigestOutputStream(out, digest);
    }

    /** Feeds the whole content of the file to the digest. */
    public static MessageDigest digest(File file, MessageDigest digest) throws IOException {
        try (InputStream in = new DigestInputStream(openInput(file), digest)) {
            discard(in);
        }
        return digest;
    }

    //------------------------------------------------------------------------------------------
    // closing
    //------------------------------------------------------------------------------------------

    /** Closes each non-null argument; a failure is logged and does not stop the others. */
    public static void close(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                }
                catch (IOException e) {
                    log.warn("Error closing " + closeable + ": " + e, e);
                }
            }
        }
    }

    /** Closes the argument if non-null and swallows any exception it throws. */
    public static void closeNoThrow(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (Exception e) {
                log.debug("Ignored error closing " + closeable, e);
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // wrappers
    //------------------------------------------------------------------------------------------

    public static BufferedInputStream buffer(InputStream in) {
        return in instanceof BufferedInputStream ? (BufferedInputStream) in : new BufferedInputStream(in);
    }

    public static BufferedOutputStream buffer(OutputStream out) {
        return out instanceof BufferedOutputStream ? (BufferedOutputStream) out : new BufferedOutputStream(out);
    }

    public static BufferedReader buffer(Reader reader) {
        return reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    public static BufferedWriter buffer(Writer writer) {
        return writer instanceof BufferedWriter ? (BufferedWriter) writer : new BufferedWriter(writer);
    }

    /** A view of the stream whose close() does not close the underlying stream. */
    public static InputStream noClose(InputStream in) {
        return new FilterInputStream(in) {
            @Override
            public void close() {
            }
        };
    }

    /** A view of the stream whose close() flushes but does not close the underlying stream. */
    public static OutputStream noClose(OutputStream out) {
        return new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                flush();
            }
        };
    }

    /** A view of the stream that ends after at most {@code limit} bytes. Closing it closes the source. */
    public static InputStream limited(InputStream in, final long limit) {
        return new FilterInputStream(in) {
            private long left = limit;
            private long mark = -1;

            @Override
            public int read() throws IOException {
                if (left <= 0) {
                    return -1;
                }
                int b = super.read();
                if (b >= 0) {
                    left--;
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (left <= 0) {
                    return -1;
                }
                int n = super.read(b, off, (int) Math.min(len, left));
                if (n > 0) {
                    left -= n;
                }
                return n;
            }

            @Override
            public long skip(long n) throws IOException {
                long skipped = super.skip(Math.min(n, left));
                left -= skipped;
                return skipped;
            }

            @Override
            public int available() throws IOException {
                return (int) Math.min(super.available(), left);
            }

            @Override
            public synchronized void mark(int readlimit) {
                super.mark(readlimit);
                mark = left;
            }

            @Override
            public synchronized void reset() throws IOException {
                if (mark < 0) {
                    throw new IOException("mark not set");
                }
                super.reset();
                left = mark;
            }
        };
    }

    //------------------------------------------------------------------------------------------
    // readers and writers
    //------------------------------------------------------------------------------------------

    public static InputStreamReader reader(InputStream in) {
        return reader(in, StandardCharsets.UTF_8);
    }

    public static InputStreamReader reader(InputStream in, Charset charset) {
        return new InputStreamReader(in, charset);
    }

    public static Reader reader(String text) {
        return new StringReader(text);
    }

    public static InputStreamReader reader(File file) throws FileNotFoundException {
        return reader(file, StandardCharsets.UTF_8);
    }

    public static InputStreamReader reader(File file, Charset charset) throws FileNotFoundException {
        return new InputStreamReader(new FileInputStream(file), charset);
    }

    public static OutputStreamWriter writer(OutputStream out) {
        return writer(out, StandardCharsets.UTF_8);
    }

    public static OutputStreamWriter writer(OutputStream out, Charset charset) {
        return new OutputStreamWriter(out, charset);
    }

    public static BufferedInputStream openInput(File file) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file));
    }

    public static BufferedReader openInputText(File file, Charset charset) throws FileNotFoundException {
        return new BufferedReader(reader(file, charset));
    }

    public static BufferedWriter openOutputText(File file, Charset charset) throws FileNotFoundException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charset));
    }

    //------------------------------------------------------------------------------------------
    // copying
    //------------------------------------------------------------------------------------------

    /** Copies the whole stream; neither stream is closed. Returns the output stream. */
    public static <O extends OutputStream> O copy(InputStream in, O out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
        return out;
    }

    /** Copies at most {@code limit} bytes; returns the number of bytes copied. Neither stream is closed. */
    public static long copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long copied = 0;
        while (copied < limit) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, limit - copied));
            if (n == -1) {
                break;
            }
            out.write(buffer, 0, n);
            copied += n;
        }
        out.flush();
        return copied;
    }

    /** Copies the stream into the file (replacing it); the input stream is not closed. */
    public static void copy(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
    }

    /** Copies the file into the stream; the output stream is not closed. */
    public static void copy(File file, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out);
        }
    }

    /** Copies a file to another file (replacing it). */
    public static void copy(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
    }

    /** Copies all characters; neither side is closed. Returns the target. */
    public static <A extends Appendable> A copy(Reader reader, A target) throws IOException {
        char[] buffer = new char[BUFFER_SIZE / 2];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            if (target instanceof Writer) {
                ((Writer) target).write(buffer, 0, n);
            }
            else {
                target.append(CharBuffer.wrap(buffer, 0, n));
            }
        }
        if (target instanceof Writer) {
            ((Writer) target).flush();
        }
        return target;
    }

    /** Writes all characters of the reader into the file in the given charset; the reader is closed. */
    public static void copy(Reader reader, File file, Charset charset) throws IOException {
        try (Reader in = reader; Writer out = new OutputStreamWriter(new FileOutputStream(file), charset)) {
            copy(in, out);
        }
    }

    /** Copies the whole stream into the file, feeding every byte to the digests. Returns the byte count. */
    public static long copyAndDigest(InputStream in, File file, MessageDigest[] digests) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            return copyAndDigest(in, out, digests);
        }
    }

    /**
     * Copies {@code length} bytes into the file, feeding them to the digests. Returns the number of bytes
     * still unread when the stream ended early (0 when all were copied).
     */
    public static long copyAndDigest(InputStream in, File file, long length, MessageDigest[] digests)
            throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            return copyAndDigest(in, out, length, digests);
        }
    }

    /** Copies the whole stream, feeding every byte to the digests. Returns the byte count. */
    public static long copyAndDigest(InputStream in, OutputStream out, MessageDigest[] digests)
            throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            update(digests, buffer, n);
            out.write(buffer, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    /**
     * Copies {@code length} bytes, feeding them to the digests. Returns the number of bytes still unread
     * when the stream ended early (0 when all were copied).
     */
    public static long copyAndDigest(InputStream in, OutputStream out, long length, MessageDigest[] digests)
            throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long remaining = length;
        while (remaining > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (n == -1) {
                break;
            }
            update(digests, buffer, n);
            out.write(buffer, 0, n);
            remaining -= n;
        }
        out.flush();
        return remaining;
    }

    private static void update(MessageDigest[] digests, byte[] buffer, int n) {
        if (digests != null) {
            for (MessageDigest digest : digests) {
                digest.update(buffer, 0, n);
            }
        }
    }

    /** Reads the stream to its end and drops the bytes; returns the number read. */
    public static long discard(InputStream in) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            total += n;
        }
        return total;
    }

    //------------------------------------------------------------------------------------------
    // reading and writing whole contents
    //------------------------------------------------------------------------------------------

    /** Reads all bytes of the stream; the stream is not closed. */
    public static byte[] read(InputStream in) throws IOException {
        return copy(in, new ByteArrayOutputStream()).toByteArray();
    }

    public static byte[] readFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /** Reads all text of the UTF-8 stream; the stream is not closed. */
    public static String readText(InputStream in) throws IOException {
        return readText(in, StandardCharsets.UTF_8);
    }

    public static String readText(InputStream in, Charset charset) throws IOException {
        return new String(read(in), charset);
    }

    /** Reads all characters of the reader; the reader is not closed. */
    public static String readText(Reader reader) throws IOException {
        return copy(reader, new StringBuilder()).toString();
    }

    public static String readTextFile(File file) throws IOException {
        return readTextFile(file, StandardCharsets.UTF_8);
    }

    public static String readTextFile(File file, Charset charset) throws IOException {
        return new String(readFile(file), charset);
    }

    /** Writes the text in UTF-8; the stream is flushed, not closed. */
    public static void writeText(OutputStream out, CharSequence text) throws IOException {
        writeText(out, text, StandardCharsets.UTF_8);
    }

    public static void writeText(OutputStream out, CharSequence text, Charset charset) throws IOException {
        out.write(text.toString().getBytes(charset));
        out.flush();
    }

    public static void writeTextFile(File file, CharSequence text) throws IOException {
        writeTextFile(file, text, StandardCharsets.UTF_8);
    }

    public static void writeTextFile(File file, CharSequence text, Charset charset) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            writeText(out, text, charset);
        }
    }

    //------------------------------------------------------------------------------------------
    // transcoding
    //------------------------------------------------------------------------------------------

    /** Rewrites the file in place from one charset to another. */
    public static void transcode(String decode, String encode, File file) throws IOException {
        transcode(Charset.forName(decode), Charset.forName(encode), file);
    }

    public static void transcode(Charset decode, Charset encode, File file) throws IOException {
        String text = readTextFile(file, decode);
        File temp = new File(file.getParentFile(), file.getName() + ".transcode.tmp");
        try {
            writeTextFile(temp, text, encode);
            move(temp, file);
        }
        finally {
            if (temp.exists() && !temp.delete()) {
                log.warn("Could not delete " + temp);
            }
        }
    }

    /**
     * A stream that takes bytes in the {@code decode} charset and writes them to {@code out} in the
     * {@code encode} charset. Malformed input is replaced. Closing it closes {@code out}.
     */
    public static OutputStream transcode(Charset decode, Charset encode, OutputStream out) {
        final CharsetDecoder decoder = decode.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        final Writer writer = new OutputStreamWriter(out, encode);
        return new OutputStream() {
            private final ByteBuffer in = ByteBuffer.allocate(BUFFER_SIZE);
            private final CharBuffer chars = CharBuffer.allocate(BUFFER_SIZE);
            private boolean closed;

            @Override
            public synchronized void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) throws IOException {
                while (len > 0) {
                    int n = Math.min(len, in.remaining());
                    in.put(b, off, n);
                    off += n;
                    len -= n;
                    decode(false);
                }
            }

            private void decode(boolean endOfInput) throws IOException {
                in.flip();
                while (true) {
                    CoderResult result = decoder.decode(in, chars, endOfInput);
                    drain();
                    if (result.isUnderflow()) {
                        break;
                    }
                }
                if (endOfInput) {
                    while (!decoder.flush(chars).isUnderflow()) {
                        drain();
                    }
                    drain();
                }
                in.compact();
            }

            private void drain() throws IOException {
                chars.flip();
                writer.write(chars.array(), chars.position(), chars.remaining());
                chars.clear();
            }

            @Override
            public synchronized void flush() throws IOException {
                writer.flush();
            }

            @Override
            public synchronized void close() throws IOException {
                if (!closed) {
                    closed = true;
                    decode(true);
                    writer.close();
                }
            }
        };
    }

    //------------------------------------------------------------------------------------------
    // files and directories
    //------------------------------------------------------------------------------------------

    /** Creates the directory and its parents; fails if it cannot be created. */
    public static File mkdirs(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Could not create directory " + dir);
        }
        return dir;
    }

    /** The entries of the directory; fails if it is not a readable directory. */
    public static File[] listFiles(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Could not list directory " + dir);
        }
        return files;
    }

    /**
     * Deletes the file, or the directory with all its content. Symbolic links are deleted, not followed.
     * A file that does not exist is no error.
     */
    public static void delete(File file) throws IOException {
        Path path = file.toPath();
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            Files.deleteIfExists(path);
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(f);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path f, IOException exc) throws IOException {
                if (exc instanceof NoSuchFileException) {
                    return FileVisitResult.CONTINUE;
                }
                throw exc;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (exc != null) {
                    throw exc;
                }
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Deletes a file or an empty directory; a file that does not exist is no error. */
    public static void deleteNonRecursive(File file) throws IOException {
        try {
            Files.deleteIfExists(file.toPath());
        }
        catch (DirectoryNotEmptyException e) {
            throw new IOException("Directory not empty: " + file, e);
        }
    }

    /**
     * Moves a file or directory, replacing an existing target file. Tries an atomic rename first and
     * falls back to copy and delete across file systems.
     */
    public static void move(File source, File target) throws IOException {
        Path from = source.toPath();
        Path to = target.toPath();
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
            return;
        }
        catch (AtomicMoveNotSupportedException e) {
            log.debug("Atomic move not supported from " + source + " to " + target);
        }
        catch (IOException e) {
            if (!Files.isDirectory(to)) {
                // retried below without ATOMIC_MOVE, which can replace an existing file
                log.debug("Atomic move failed from " + source + " to " + target + ": " + e);
            }
            else {
                throw e;
            }
        }
        try {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (DirectoryNotEmptyException e) {
            // a non-empty directory across file systems: copy the tree, then delete the source
            copyTree(from, to);
            delete(source);
        }
    }

    private static void copyTree(final Path from, final Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    //------------------------------------------------------------------------------------------
    // zip
    //------------------------------------------------------------------------------------------

    /** Extracts the zip file into the directory. Entries leaving the directory are refused. */
    public static File unzip(File zip, File destination) throws IOException {
        mkdirs(destination);
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    extract(entry, in, destination);
                }
            }
        }
        return destination;
    }

    /** Extracts the zip stream into the directory; the stream is read to its end, not closed. */
    public static File unzip(InputStream input, File destination) throws IOException {
        mkdirs(destination);
        try (ZipInputStream zin = new ZipInputStream(noClose(input))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                extract(entry, zin, destination);
                zin.closeEntry();
            }
        }
        return destination;
    }

    private static void extract(ZipEntry entry, InputStream in, File destination) throws IOException {
        File target = new File(destination, entry.getName());
        String base = destination.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(base)) {
            throw new IOException("Zip entry outside the target directory: " + entry.getName());
        }
        if (entry.isDirectory()) {
            mkdirs(target);
            return;
        }
        mkdirs(target.getParentFile());
        try (OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
        if (entry.getTime() >= 0 && !target.setLastModified(entry.getTime())) {
            log.debug("Could not set the modification time of " + target);
        }
    }
}

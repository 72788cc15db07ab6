/*
 * Gathers file, stream, archive, upload and temp-file creation plus simple read, write, copy and
 * unzip calls behind instance methods, most of them one-line delegations to the IO helper,
 * commons-io, commons-compress, commons-fileupload or JDK constructors. No state is kept, so calls
 * can be made in any order from any caller. The two openLogFiles methods are the exception: they
 * open a series of log files, the second overload only the trailing bytes of the series, and hand
 * every opened stream to the caller. The caller then owns those streams and must close them, for
 * example by joining them with createSequenceInputStream and closing that.
 */
package com.torrotix.ds.util.file;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.agent.log.DateTimeRemovingInputStream;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FileFactory {

    /**
     * Returns the stream passed in, not a new one, so the call can be chained.
     */
    public OutputStream copy(InputStream input, OutputStream output) throws IOException {
        IO.copy(input, output);
        return output;
    }

    public void copy(InputStream input, File file) throws IOException {
        IO.copy(input, file);
    }

    public void copy(File file, OutputStream output) throws IOException {
        IO.copy(file, output);
    }

    /**
     * IOUtils.copy from an InputStream to a Writer decodes the bytes with the platform default
     * charset; the same writer is returned for chaining.
     */
    public Writer copy(InputStream input, Writer writer) throws IOException {
        IOUtils.copy(input, writer);
        return writer;
    }

    /**
     * Wraps the single digest in a one-element array because IO.copyAndDigest takes several;
     * length and the returned count pass straight through.
     */
    public long copyAndDigest(DataInputStream dataIn, File file, long length, MessageDigest digest)
            throws IOException {
        return IO.copyAndDigest(dataIn, file, length, new MessageDigest[] {digest});
    }

    /**
     * Same array wrapping as above, for the IO overload without a length argument.
     */
    public void copyAndDigest(DataInputStream dataIn, File file, MessageDigest digest)
            throws IOException {
        IO.copyAndDigest(dataIn, file, new MessageDigest[] {digest});
    }

    public void copyStreamToFile(InputStream inputStream, File file) throws IOException {
        IO.copy(inputStream, file);
    }

    public BufferedOutputStream createBufferedOutputStream(OutputStream out) {
        return new BufferedOutputStream(out);
    }

    public BufferedOutputStream createBufferedOutputStream(OutputStream out, int size) {
        return new BufferedOutputStream(out, size);
    }

    public BufferedReader createBufferedReader(InputStreamReader inputStreamReader) {
        return new BufferedReader(inputStreamReader);
    }

    public InputStream createByteArrayInputStream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    public DataInputStream createDataInputStream(InputStream inputStream) {
        return new DataInputStream(inputStream);
    }

    public File createFile(File parent, String child) {
        return new File(parent, child);
    }

    public File createFile(String filePath) {
        return new File(filePath);
    }

    public File createFile(String path, String fileName) {
        return new File(path, fileName);
    }

    /**
     * Only a file named exactly stdOut.txt, in any directory and with case-sensitive matching, is
     * wrapped in DateTimeRemovingInputStream; every other file gets a plain FileInputStream and
     * its bytes are passed through unchanged.
     */
    public InputStream createDateTimeRemovingInputStream(File file) throws FileNotFoundException {
        if ("stdOut.txt".equals(file.getName())) {
            return new DateTimeRemovingInputStream(new FileInputStream(file));
        }
        else {
            return new FileInputStream(file);
        }
    }

    public FileInputStream createFileInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    /**
     * Behaves like createFileInputStream but declares the wider InputStream return type.
     */
    public InputStream createInputStreamFromFile(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    public FileListerBuilder createFileListerBuilder(File baseDir) {
        return new FileListerBuilder(baseDir);
    }

    public FileMetadata createFileMetadata(FileMetadata.Type type, String path, long length) {
        return new FileMetadata(type, path, length);
    }

    /**
     * Delegates with append set to false, so an existing file is truncated rather than extended.
     */
    public OutputStream createFileOutputStream(File file) throws FileNotFoundException {
        return createFileOutputStream(file, false);
    }

    public OutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException {
        return new FileOutputStream(file, append);
    }

    /**
     * The PrintWriter has no automatic flushing, so text stays buffered until the caller flushes
     * or closes it, and closing it also closes os.
     */
    public PrintWriter createPrintWriter(OutputStream os, Charset charSet) {
        return new PrintWriter(new OutputStreamWriter(os, charSet));
    }

    public RandomAccessFile createRandomAccessFile(File file, String mode) throws FileNotFoundException {
        return new RandomAccessFile(file, mode);
    }

    public ServletFileUpload createServletFileUpload() {
        return new ServletFileUpload();
    }

    public StringWriter createStringWriter() {
        return new StringWriter();
    }

    /**
     * File.createTempFile rejects a prefix shorter than three characters with
     * IllegalArgumentException, and a null suffix yields .tmp.
     */
    public File createTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix);
    }

    public Path createTempDirectory(String prefix) throws IOException {
        return Files.createTempDirectory(prefix);
    }

    public ZipArchiveEntry createZipArchiveEntry(String path) {
        return new ZipArchiveEntry(path);
    }

    public ZipArchiveInputStream createZipArchiveInputStream(InputStream is) {
        return new ZipArchiveInputStream(is);
    }

    public ZipArchiveOutputStream createZipArchiveOutputStream(OutputStream outputStream) {
        return new ZipArchiveOutputStream(outputStream);
    }

    /**
     * The charset governs how entry names and comments are encoded, not the entry contents.
     */
    public ZipOutputStream createZipOutputStream(OutputStream out, Charset charset) {
        return new ZipOutputStream(out, charset);
    }

    /**
     * Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException for a bad
     * name instead of returning null.
     */
    public Charset getCharsetForName(String name) {
        return Charset.forName(name);
    }

    public ZipArchiveOutputStream createZipArchiveOutputStream(File file) throws IOException {
        return new ZipArchiveOutputStream(file);
    }

    /**
     * Unlike the File overload, this wraps a plain FileOutputStream opened without append, so any
     * existing zip at that path is truncated.
     */
    public ZipArchiveOutputStream createZipArchiveOutputStreamFromZip(File zip) throws FileNotFoundException {
        return new ZipArchiveOutputStream(createFileOutputStream(zip));
    }

    public ZipFile createZipFile(File file) throws IOException {
        return new ZipFile(file);
    }

    public ZipInputStream createZipInputStream(InputStream inputStream) {
        return new ZipInputStream(inputStream);
    }

    public void delete(File file) throws IOException {
        IO.delete(file);
    }

    /**
     * Converts the Path to a File for commons-io, which removes the directory together with
     * everything inside it.
     */
    public void deleteDirectory(Path dirname) throws IOException {
        FileUtils.deleteDirectory(dirname.toFile());
    }

    /**
     * Builds its own ServletFileUpload rather than calling createServletFileUpload; the returned
     * iterator reads the parts from the request body one after another, in order.
     */
    public FileItemIterator getFileItemIteratorForRequest(HttpServletRequest request)
            throws IOException, FileUploadException {
        ServletFileUpload fileUpload = new ServletFileUpload();
        return fileUpload.getItemIterator(request);
    }

    public void makeDirectories(File filesDir) throws IOException {
        IO.mkdirs(filesDir);
    }

    public void move(File startLocation, File fromLocation) throws IOException {
        IO.move(startLocation, fromLocation);
    }

    public byte[] readFile(File file) throws IOException {
        return IO.readFile(file);
    }

    /**
     * Reads eight big-endian bytes and throws EOFException if the stream ends first.
     */
    public long readLong(DataInputStream dataIn) throws IOException {
        return dataIn.readLong();
    }

    public String readText(File file, Charset charset) throws IOException {
        return IO.readText(createFileInputStream(file), charset);
    }

    public String readText(InputStream in) throws IOException {
        return IO.readText(in);
    }

    public String readTextFile(File file, Charset charset) throws IOException {
        return IO.readTextFile(file, charset);
    }

    public String readTextFromStream(InputStream inputStream, Charset charset) throws IOException {
        return IO.readText(inputStream, charset);
    }

    /**
     * Reads a two-byte length followed by modified UTF-8, the format written by
     * DataOutputStream.writeUTF.
     */
    public String readUTF(DataInputStream dataIn) throws IOException {
        return dataIn.readUTF();
    }


    /**
     * Returns destination so callers can go on to work with the extracted directory.
     */
    public File unzip(File source, File destination) throws IOException {
        IO.unzip(source, destination);
        return destination;
    }

    public File unzip(InputStream input, File destination) throws IOException {
        IO.unzip(input, destination);
        return destination;
    }

    public TarArchiveInputStream createTarArchiveInputStream(InputStream is) {
        return new TarArchiveInputStream(is);
    }

    public TarArchiveOutputStream createTarArchiveOutputStream(OutputStream os) {
        return new TarArchiveOutputStream(os);
    }

    public void writeText(OutputStream out, CharSequence sequence, Charset charset) throws IOException {
        IO.writeText(out, sequence, charset);
    }

    public void writeTextFile(File file, String hash) throws IOException {
        IO.writeTextFile(file, hash);
    }

    public void writeTextFile(File file, String string, Charset charset) throws IOException {
        IO.writeTextFile(file, string, charset);
    }

    public InputStreamReader createInputStreamReader(InputStream in, Charset charset) {
        return new InputStreamReader(in, charset);
    }

    /**
     * The streams are read one after another in the collection's iteration order; closing the
     * result closes the current stream and all the remaining ones, which releases everything
     * openLogFiles returned.
     */
    public SequenceInputStream createSequenceInputStream(Collection<? extends InputStream> streams) {
        return new SequenceInputStream(Collections.enumeration(streams));
    }

    /**
     * File.listFiles returns null when path is not a readable directory, and that becomes an
     * empty, immutable list. Otherwise the array-backed list cannot grow or shrink but can be
     * sorted in place, as HaLoggingHelper does.
     */
    public List<File> listFilesWithPrefix(String path, String prefix) {
        FileNamePrefixFilter filter = new FileNamePrefixFilter(prefix);
        File dir = new File(path);
        File[] files = dir.listFiles(filter);
        if (files == null) {
            return Collections.emptyList();
        }
        else {
            return Arrays.asList(files);
        }
    }

    /**
     * Returns null for a missing or non-directory file, so callers must check for it.
     */
    public File[] listFiles(File file) {
        return file.listFiles();
    }

    /**
     * Both files must be absolute or both relative, or relativize throws IllegalArgumentException;
     * for parent /a and child /a/b/c the result is b/c.
     */
    public String relativePath(File parent, File child) {
        return parent.toPath().relativize(child.toPath()).toString();
    }

    /**
     * Open a list of log files to read and return input streams for them.
     * @param files The list of log files to open
     * @return The list of opened input streams
     * @throws FileNotFoundException If a log file cannot be opened
     */
    public List<InputStream> openLogFiles(List<File> files) throws FileNotFoundException {
        // Streams opened so far are collected here so they can be closed if a later file fails to
        // open.
        List<InputStream> streams = new ArrayList<>();
        try {
            for (File file : files) {
                streams.add(createFileInputStream(file));
            }
            return streams;
        }
        catch (FileNotFoundException e) {
            // Close failures are attached as suppressed exceptions, so the original
            // FileNotFoundException is the one rethrown.
            for (InputStream s : streams) {
                try {
                    s.close();
                }
                catch (IOException e2) {
                    e.addSuppressed(e2);
                }
            }

            throw e;
        }
    }

    /**
     * Open a list of log files from the end of the list, reading back at most the supplied number of bytes, and
     * return input streams for them.  A file that is only partly needed is opened at the first complete line within
     * the remaining byte count.  If the supplied value is less than or equal to zero no files are opened.  Input
     * streams are returned in the forward order of the supplied list.
     * @param files The list of log files to open
     * @param numTailBytes The number of bytes to read back from the end of the list
     * @return The list of opened input streams
     * @throws IOException If an I/O error occurs
     */
    public List<InputStream> openLogFiles(List<File> files, long numTailBytes) throws IOException {
        List<InputStream> streams = new ArrayList<>();
        try {
            long bytesToRead = numTailBytes;
            ListIterator<File> li = files.listIterator(files.size());
            // Walks backwards from the last file in the list and subtracts each file's full length
            // until the byte budget is spent.
            while (li.hasPrevious() && bytesToRead > 0) {
                File file = li.previous();
                // A failure to open here is an IOException, so the catch below closes the streams
                // already collected.
                RandomAccessFile rndFile = createRandomAccessFile(file, "r");
                try {
                    InputStream in;

                    long len = file.length();
                    // Only the file in which the budget runs out is opened partway; files met
                    // before it are read whole.
                    if (bytesToRead < len) {
                        // Starting one byte before the wanted region means that if that byte is
                        // the newline ending the previous line, readLine consumes only that byte
                        // and reading starts exactly at a line start. For example, len 100 and
                        // bytesToRead 30 give seek 69, and readLine then skips to the first line
                        // beginning at or after offset 70.
                        long seekBytes = Math.max(0, len - bytesToRead - 1);
                        rndFile.seek(seekBytes);
                        // Read off the first possibly partial line
                        rndFile.readLine();
                        // Create the input stream starting at the beginning of the complete line.  Null the random
                        // access file so it is not closed in the finally block.
                        in = Channels.newInputStream(rndFile.getChannel());
                        rndFile = null;
                    }
                    else {
                        in = createFileInputStream(file);
                    }

                    // The whole length is subtracted even for a partly opened file, which drives
                    // the budget to zero or below and ends the loop. With files of 100 and 50
                    // bytes and 80 requested, the 50-byte file is read whole leaving 30, then the
                    // 100-byte file is opened at offset 69 and the budget becomes -70.
                    bytesToRead -= len;
                    if (in != null) {
                        streams.add(in);
                    }
                }
                finally {
                    // In the whole-file branch the RandomAccessFile was never used for reading and
                    // is closed here; after a partial open it is null, so the file stays open
                    // under the channel stream.
                    IO.close(rndFile);
                }
            }

            // Reverse the list so that the items are in original order.
            Collections.reverse(streams);
            return streams;
        }
        catch (IOException e) {
            // Same cleanup as the other overload, and it also covers failures from seek and
            // readLine.
            for (InputStream s : streams) {
                try {
                    s.close();
                }
                catch (IOException e2) {
                    e.addSuppressed(e2);
                }
            }

            throw e;
        }
    }
}

/*
 * Reads and writes X.509 certificates as PEM text files, and lists host keys found in a directory.
 * readX509Certificates opens the file as US-ASCII and hands the reader to CertReader, which
 * collects base64 text between BEGIN and END marker lines and decodes each block through the
 * shared CertCodec. It drops blocks that fail to decode and certificates whose PinKey was already
 * seen. writeX509Certificates does the reverse: it removes repeated PinKeys, encodes through the
 * same codec and wraps each body at 64 characters. listKnownHostKeys scans one directory level
 * with PinDirFileVisitor and returns a HostKey for each non-empty regular file that
 * HostKey.tryCreate accepts.
 */
package com.torrotix.air.devilfish.agentcomm;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.file.Files.createDirectories;
import static java.nio.file.Files.walkFileTree;
import static java.util.EnumSet.noneOf;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.toList;

import com.torrotix.air.securedata.BadBase64DataException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

class CertFileIO {

    private static final Logger log = Logger.getLogger(CertFileIO.class);

    private static final String PEM_BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String PEM_END_CERT = "-----END CERTIFICATE-----";
    
    private static final int PEM_LINE_LENGTH = 64;
    
    /**
     * Shared instance built with CertCodec.INSTANCE.
     */
    final static CertFileIO INSTANCE = new CertFileIO();
    
    private final CertCodec codec;
    
    CertFileIO() {
        this(CertCodec.INSTANCE);
    }
    
    /**
     * The codec must be non-null; the same one encodes on write and decodes on read, so files
     * round-trip only between readers and writers using matching codecs.
     */
    CertFileIO(final CertCodec codec) {
        this.codec = requireNonNull(codec);
    }
    
    /**
     * Read X.509 certificates from the given file.
     * <p>
     * I/O errors while reading from the file are fatal.
     * <p>
     * Failure to deserialize a certificate from a PEM block is not fatal;
     * the PEM block that provoked the failure will be skipped and the
     * next complete PEM block shall be attempted.
     * 
     * @param certificateFile - file containing X.509 certificates encoded as PEM blocks.
     * 
     * @return - a List containing certificate data loaded from the file given,
     * or an empty list if the file does not exist
     */
    public List<X509Certificate> readX509Certificates(final Path certificateFile) throws IOException {
        // A relative path is resolved against the working directory, and "." or ".." segments are
        // removed, so the logged path is the one actually opened.
        final Path file = sanitize(certificateFile);
        
        try {
            logWithTracing(String.format("Loading pin certificates from disk: file=[%s]", file));
            
            // try-with-resources closes the reader even when CertReader throws an IOException
            // partway through the file.
            try (final BufferedReader in = Files.newBufferedReader(file, US_ASCII)) {
                return new CertReader(file, codec, in).read();
            }
            
        } catch(final NoSuchFileException e) {
            /* Report nothing */
        }
        
        // Only a missing file ends up here: NoSuchFileException from opening the reader becomes an
        // empty mutable list, while any other IOException propagates to the caller.
        return new ArrayList<>();
    }
    
    public void writeX509Certificates(
        final Path certificateFile,
        final List<X509Certificate> certificates) throws IOException {

        final Path file = sanitize(certificateFile);
        
        // An empty list removes the file rather than writing an empty one; a later read then
        // returns an empty list through the missing-file path, and deleteIfExists does not fail
        // when the file is already absent.
        if (certificates.isEmpty()) {
            logWithTracing(String.format("Removing pin certificates from disk: file=[%s]", file));
            
            Files.deleteIfExists(file);
            return;
        }
        
        final Set<PinKey> uniquePinKeys = new HashSet<>();
        
        // HashSet.add returns false for a repeated PinKey, so the first certificate with a given
        // key wins and order is kept; [A, B, A2], where A2 shares A's key, writes A then B.
        final List<String> encodedCerts =
            certificates
                .stream()
                .filter(c -> uniquePinKeys.add(PinKey.of(c)))
                .map(codec::encode)
                .collect(toList());
        
        logWithTracing(String.format("Saving pin certificates to disk: file=[%s]", file));
        
        // Creates every missing ancestor directory and does nothing if they already exist.
        createDirectories(file.getParent());
        
        // With no open options the writer creates the file or truncates an existing one, so the
        // list replaces the previous contents.
        try (final Writer out = Files.newBufferedWriter(file, US_ASCII)) {
            for (final String cert : encodedCerts) {
                out.write(PEM_BEGIN_CERT); out.write("\n");
                
                final char[] chars = cert.toCharArray();
                
                // Each body is cut into lines of at most 64 characters; a 150-character encoding
                // gives lines of 64, 64 and 22, and an empty encoding writes no body lines.
                for (int start = 0; start < chars.length;) {
                    int end = Math.min(start + PEM_LINE_LENGTH, chars.length);
                    int len = end - start;
                    
                    out.write(chars, start, len);

                    start = end;

                    out.write("\n");
                }

                out.write(PEM_END_CERT); out.write("\n");
            }
        }
    }
    
    /**
     * Retrieve the list of known host credentials.
     * 
     * @param directory - the directory path containing known hosts
     * @return A List of the known hosts in the given directory
     */
    public List<HostKey> listKnownHostKeys(final Path directory) throws IOException {
        logWithTracing(String.format("Listing known hosts: directory=[%s]", directory));

        final PinDirFileVisitor fv = new PinDirFileVisitor(directory);
        // The empty option set means symbolic links are not followed. A max depth of 1 passes the
        // directory's direct entries, subdirectories included, to visitFile, and a start path that
        // is not a directory is passed to visitFile itself.
        walkFileTree(directory, noneOf(FileVisitOption.class), 1, fv);
        
        return fv.keys;
    }
    
    /**
     * When TRACE is enabled, a throwaway exception is attached so the INFO line also shows the
     * calling stack.
     */
    private void logWithTracing(final String msg) {
        if (log.isTraceEnabled()) {
            log.info(msg, new Exception("CALLSTACK"));
        }
        else {
            log.info(msg);
        }
    }
    
    /**
     * Collects host keys for the walk and turns the two root-level failures into distinct
     * outcomes: a non-directory root throws, and a missing root yields an empty list.
     */
    private static final class PinDirFileVisitor extends SimpleFileVisitor<Path> {

        private final Path root;
        
        final List<HostKey> keys;
        
        PinDirFileVisitor(final Path root) {
            this.root = requireNonNull(root);
            this.keys = new ArrayList<>();
        }
        
        @Override
        public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
            requireNonNull(file);
            requireNonNull(attrs);
            
            /* The directory that we are trying to traverse is not a directory at all. Make this
             * failure clear to the caller. */
            if (root.equals(file)) {
                throw new NotDirectoryException(file.toString());
            }
            
            final HostKey key;
            
            // Zero-length files, directories, other non-regular entries and files for which
            // HostKey.tryCreate returns null are skipped without error.
            if (attrs.isRegularFile() && attrs.size() > 0 && (key = HostKey.tryCreate(file)) != null) {
                keys.add(key);
            }
            
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(final Path file, final IOException exc) throws IOException {
            requireNonNull(file);
            
            // Only a missing root ends the walk quietly; any other failure, such as an unreadable
            // entry, is rethrown and aborts the listing.
            if ((exc instanceof NoSuchFileException) && root.equals(file)) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Pin directory not found: dir=[%s]", root), exc);
                }
                
                return FileVisitResult.TERMINATE;
            }
            
            throw exc;
        }
    }
    
    /**
     * Single-use parser: read consumes the whole reader, and the buffer and the seen-key set are
     * shared across all blocks in that one pass.
     */
    static final class CertReader {

        private final Path file;
        
        private final CertCodec codec;
         
        private final BufferedReader in;
        
        private final StringBuilder buffer;
        
        private final Set<PinKey> uniquePinKeys;
        
        private final List<X509Certificate> certificates;
        
        CertReader(final Path file, final CertCodec codec, final BufferedReader in) {
            this.file = requireNonNull(file);
            this.codec = requireNonNull(codec);
            this.in = requireNonNull(in);
            this.buffer = new StringBuilder();
            this.uniquePinKeys = new HashSet<>();
            this.certificates = new ArrayList<>();
        }
        
        List<X509Certificate> read() throws IOException {
            // True while inside a BEGIN/END block; lines are added to the buffer only in this
            // state.
            boolean betweenBoundaries = false;
            String line;
            
            while ((line = in.readLine()) != null) {
                // Trimming keeps surrounding whitespace from breaking marker matches and out of
                // the base64 text.
                line = line.trim();
                
                if (betweenBoundaries) {
                    if (line.equals(PEM_END_CERT)) {
                        betweenBoundaries = false;
                        finishCertificate();
                    }
                    else if (line.equals(PEM_BEGIN_CERT)) {
                        // A second BEGIN before END drops the partial block but stays inside a
                        // block, so the new block is still read.
                        emptyBuffer();
                        log.info(String.format("Discarding corrupt certificate: file=[%s]", file));
                    }
                    else {
                        buffer.append(line);
                    }
                }
                else if (line.equals(PEM_BEGIN_CERT)) {
                    betweenBoundaries = true;
                }
                else {
                    // Text outside any block, such as headers or blank lines, is ignored.
                    log.debug("Discarding spurious line");
                }
            }
            
            // An unterminated block at end of file stays in the buffer and is never decoded.
            return certificates;
        }
        
        private void finishCertificate() {
            // The buffer is cleared before decoding, so the next block starts empty even when this
            // one fails.
            final String encoded = emptyBuffer();
            final X509Certificate cert = tryDecodeCert(encoded);
            
            if (cert == null) {
                log.info(String.format("Discarding corrupt certificate: file=[%s]", file));
                return;
            }
            
            // Of several certificates with the same PinKey, only the first in file order is kept.
            if (!uniquePinKeys.add(PinKey.of(cert))) {
                log.info(String.format("Discarding certificate with non-unique public key: file=[%s]", file));
                return;
            }
            
            certificates.add(cert);
        }
        
        private String emptyBuffer() {
            final String s = buffer.toString();
            buffer.setLength(0);
            return s;
        }
        
        private X509Certificate tryDecodeCert(final String encodedCert) {
            try {
                return codec.decode(encodedCert);
            }
            catch(BadBase64DataException | CertificateException e) {
                log.debug(String.format("Invalid certificate data cause: file=[%s]", file));
            }
            
            return null;
        }
    }
    
    private Path sanitize(final Path path) {
        return path.toAbsolutePath().normalize();
    }
}

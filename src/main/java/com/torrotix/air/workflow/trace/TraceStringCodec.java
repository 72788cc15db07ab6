/*
 * Offers two storage paths. Blobs are UTF-8 encoded, gzip-compressed and then encrypted as bytes;
 * clobs are encrypted as strings without compression. Each decode method undoes its encode in
 * reverse order, and the isEncrypted checks let callers tell encrypted stored data from other data
 * before decoding. The shared INSTANCE uses the default collaborators, and the package-private
 * constructor lets them be replaced.
 */
package com.torrotix.air.workflow.trace;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.crypto.CryptBinaryUtil;
import com.torrotix.ds.util.CryptStringUtilWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class encapsulates some in-memory compression algorithms together with data-tier encryption
 * in support of trace storage.
 * 
 * Large volumes of delimited data tend to compress very well so we will do that along with our usual at-rest
 * encryption. This is managed here to prevent integration concerns from coupling with the details of the algorithm.
 * 
 * Here we apply standard GZIP because of its ready availability and decent compression ratio on text.
 */
public class TraceStringCodec {

    public static final TraceStringCodec INSTANCE = new TraceStringCodec();

    private final Compressor cmp;
    private final CryptBinaryUtil cbu;
    private final CryptStringUtilWrapper csu;

    /**
     * Wraps the java.util.zip GZIP streams over in-memory buffers and rethrows IOException
     * unchecked.
     */
    static class Compressor {

        public byte[] compress(byte[] bytes) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // try-with-resources closes the gzip stream, which writes the GZIP trailer, before
            // toByteArray runs; reading the buffer any earlier would give incomplete data.
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(bytes);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            return out.toByteArray();
        }

        public byte[] decompress(byte[] bytes) {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPInputStream gzip = new GZIPInputStream(in)) {
                // Copies until the stream ends. Input without a valid GZIP header fails when the
                // stream is opened and is rethrown as a RuntimeException.
                IO.copy(gzip, out);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            return out.toByteArray();
        }
    }

    public TraceStringCodec() {
        this(new Compressor(), CryptBinaryUtil.INSTANCE, CryptStringUtilWrapper.INSTANCE);
    }

    TraceStringCodec(Compressor cmp, CryptBinaryUtil cbu, CryptStringUtilWrapper csu) {
        this.cmp = cmp;
        // Calling getClass on each argument throws NullPointerException for null, so a missing
        // collaborator is rejected at construction.
        cmp.getClass();
        this.cbu = cbu;
        cbu.getClass();
        this.csu = csu;
        csu.getClass();
    }

    /** @return encrypted gzip(string) */
    public byte[] encodeBlob(String string) {
        // The same getClass null check applies. Compression runs before encryption, so decodeBlob
        // must decrypt first and then decompress.
        string.getClass();
        return cbu.encrypt(cmp.compress(string.getBytes(StandardCharsets.UTF_8)));
    }

    /** @return ungzip(decrypt(bytes)) */
    public String decodeBlob(byte[] bytes) {
        bytes.getClass();
        return new String(cmp.decompress(cbu.decrypt(bytes)), StandardCharsets.UTF_8);
    }

    /** @return true if the given byte array is encrypted */
    public boolean isEncryptedBlob(byte[] bytes) {
        bytes.getClass();
        return cbu.isEncrypted(bytes);
    }

    /** @return encrypted string */
    public String encodeClob(String string) {
        string.getClass();
        // Clobs skip compression, and the string goes straight to the wrapper's encryption.
        return csu.encrypt(string);
    }

    /** @return decrypt(string) */
    public String decodeClob(String string) {
        string.getClass();
        return csu.decrypt(string);
    }

    /** @return true if the given string is encrypted */
    public boolean isEncryptedClob(String string) {
        string.getClass();
        return csu.isEncrypted(string);
    }
}

/*
 * Computes message digests of a file, byte array or stream with java.security.MessageDigest and
 * returns them as lower-case hex or Base64 text, and splits digest strings of the form ALG{hex}.
 * Every public static method wraps its input in an InputStream and passes it to a throwaway
 * private instance. The private calculate methods read the stream in 4096-byte blocks, close it,
 * and hand the raw digest bytes to an encoder. The multi-algorithm path feeds each block to every
 * digest, so the data is read only once. Streams passed in by callers are always closed by these
 * methods, whether digesting succeeds or fails.
 */
package com.torrotix.commons.fileutils.digest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * A digest generation utility class.
 */
public final class DigestUtil {

    /**
     * parseDigestAlgorithm extracts the digest algorithm from the given digest.
     *
     * @param digest the digest to extract the algorithm from
     * @return the digest algorithm
     */
    public static String parseDigestAlgorithm(String digest) {
        // Expects the form ALG{hex}. For "MD5{0a1b}", indexOf gives 3 and the result is "MD5".
        // Without a brace, indexOf returns -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        return digest.substring(0, digest.indexOf("{"));
    }

    /**
     * parseDigestHex extracts the digest hex value from the given digest.
     *
     * @param digest the digest to extract the hex value from
     * @return the digest hex value
     */
    public static String parseDigestHex(String digest) {
        // Takes the text after the first brace and drops the last character, whatever it is, on
        // the assumption that it is the closing brace. For "MD5{0a1b}" (length 9) this is
        // substring(4, 8), giving "0a1b".
        return digest.substring(digest.indexOf("{") + 1, digest.length() - 1);
    }

    /**
     * getHexDigest calculates a hex digest for the given file.
     *
     * @param file the file to calculate the digest for
     * @param digestAlgorithm the digest algorithm to be used
     * @return the hex digest
     * @throws NoSuchAlgorithmException if algorithm does not exist
     * @throws IOException if the file cannot be read
     */
    public static String getHexDigest(File file, String digestAlgorithm)
            throws NoSuchAlgorithmException, IOException {
        // The stream opened here is closed by calculateDigestBytes. A missing or unreadable file
        // throws FileNotFoundException, an IOException, before any digest is created.
        FileInputStream in = new FileInputStream(file);
        return new DigestUtil().calculateHexDigest(in, digestAlgorithm);
    }

    /**
     * getHexDigests calculates a list of hex digests for the given file.
     *
     * @param file the file to calculate the digest for
     * @param digestAlgorithms the list of digest algorithms to be used
     * @return a list of hex digests
     * @throws NoSuchAlgorithmException if algorithm does not exist
     * @throws IOException if the file cannot be read
     */
    public static List<String> getHexDigests(File file, String...digestAlgorithms)
    throws NoSuchAlgorithmException, IOException {
        // Opened here and closed by calculateMultipleDigestBytes after every requested digest has
        // read it.
        FileInputStream in = new FileInputStream(file);
        return new DigestUtil().calculateHexDigests(in, digestAlgorithms);
    }

    /**
     * getHexDigest calculates a hex digest for the given data.
     *
     * @param bytes the data to calculate the digest for
     * @param digestAlgorithm the digest algorithm to be used
     * @return the hex digest
     * @throws NoSuchAlgorithmException if algorithm does not exist
     * @throws IOException if the data cannot be read
     */
    public static String getHexDigest(byte[] bytes, String digestAlgorithm)
            throws NoSuchAlgorithmException, IOException {
        InputStream in = new ByteArrayInputStream(bytes);
        return new DigestUtil().calculateHexDigest(in, digestAlgorithm);
    }

    /**
     * getHexDigests calculates a list of hex digests for the given data.
     *
     * @param bytes the data to calculate the digest for
     * @param digestAlgorithms the list of digest algorithms to be used
     * @return a list of hex digests
     * @throws NoSuchAlgorithmException if algorithm does not exist
     * @throws IOException if the data cannot be read
     */
    public static List<String> getHexDigests(byte[] bytes, String... digestAlgorithms)
    throws NoSuchAlgorithmException, IOException {
        InputStream in = new ByteArrayInputStream(bytes);
        return new DigestUtil().calculateHexDigests(in, digestAlgorithms);
    }

    /**
     * getHexDigest calculates a hex digest for the given input stream of data.
     *
     * @param data the input stream to calculate the digest for
     * @param digestAlgorithm the digest algorithm to be used
     * @return the hex digest
     * @throws NoSuchAlgorithmException if algorithm does not exist
     * @throws IOException if the data cannot be read
     */
    public static String getHexDigest(InputStream data, String digestAlgorithm)
            throws NoSuchAlgorithmException, IOException {
        // The caller's stream is read to its end and then closed, so it cannot be reused
        // afterwards.
        return new DigestUtil().calculateHexDigest(data, digestAlgorithm);
    }

    /**
     * getHexDigests calculates a list of hex digests for the given input stream of data.
     *
     * @param data the input stream to calculate the digest for
     * @param digestAlgorithms the list of digest algorithms to be used
     * @return a list of hex digests
     * @throws NoSuchAlgorithmException if algorithm does not exist
     * @throws IOException if the data cannot be read
     */
    public static List<String> getHexDigests(InputStream data, String... digestAlgorithms)
    throws NoSuchAlgorithmException, IOException {
        // The returned hex strings follow the order of digestAlgorithms, so index i always belongs
        // to digestAlgorithms[i].
        return new DigestUtil().calculateHexDigests(data, digestAlgorithms);
    }

    /**
     * getBase64Digest calculates a base64 digest for the given input stream of
     * data.
     *
     * @param data the input stream to calculate the digest for
     * @param digestAlgorithm the digest algorithm to be used
     * @return the base64 digest
     * @throws NoSuchAlgorithmException if algorithm does not exist
     * @throws IOException if the data cannot be read
     */
    public static String getBase64Digest(InputStream data, String digestAlgorithm)
            throws NoSuchAlgorithmException, IOException {
        // This is the Base64 of the raw digest bytes, not of the hex form. A 32-byte SHA-256
        // digest gives 44 characters here, against 64 characters from getHexDigest.
        return new DigestUtil().calculateBase64Digest(data, digestAlgorithm);
    }

    /**
     * Private constructor.
     */
    private DigestUtil() {
    }

    /**
     * calculateHexDigest calculates a hex digest for the given input stream of
     * data.
     *
     * @param in the input stream to calculate the digest for
     * @param digestAlgorithm the digest algorithm to be used
     * @return the hex digest
     * @throws NoSuchAlgorithmException if algorithm does not exist
     * @throws IOException if the data cannot be read
     */
    private String calculateHexDigest(InputStream in, String digestAlgorithm)
            throws NoSuchAlgorithmException, IOException {
        // Hex doubles the length because each digest byte becomes two characters. MD5's 16 bytes
        // therefore give 32 characters.
        return encodeHex(calculateDigestBytes(in, digestAlgorithm));
    }

    /**
     * calculateHexDigests calculates a list of hex digests for the given input stream of data.
     *
     * @param in the input stream to calculate the digest for
     * @param digestAlgorithms the list of digest algorithms to be used
     * @return a list of hex digests
     * @throws NoSuchAlgorithmException if algorithm does not exist
     * @throws IOException if the data cannot be read
     */
    private List<String> calculateHexDigests(InputStream in, String... digestAlgorithms)
    throws NoSuchAlgorithmException, IOException {
        return encodeHex(calculateMultipleDigestBytes(in, digestAlgorithms));
    }

    /**
     * calculateBase64Digest calculates a base64 digest for the given input
     * stream of data.
     *
     * @param in the input stream to calculate the digest for
     * @param digestAlgorithm the digest algorithm to be used
     * @return the base64 digest
     * @throws NoSuchAlgorithmException if algorithm does not exist
     * @throws IOException if the data cannot be read
     */
    private String calculateBase64Digest(InputStream in, String digestAlgorithm)
            throws NoSuchAlgorithmException, IOException {
        return encodeBase64(calculateDigestBytes(in, digestAlgorithm));
    }

    /**
     * calculateDigestBytes calculates a digest into a byte array for the given
     * input stream of data.
     *
     * @param in the input stream to calculate the digest for
     * @param digestAlgorithm the digest algorithm to be used
     * @return the digest
     * @throws NoSuchAlgorithmException if algorithm does not exist
     * @throws IOException if the data cannot be read
     */
    private byte[] calculateDigestBytes(InputStream in, String digestAlgorithm)
            throws NoSuchAlgorithmException, IOException {
        // Starts as null only so it can be declared outside the try. If getInstance throws, the
        // exception leaves before the return, so digest.digest() is never reached with null.
        MessageDigest digest = null;
        try {
            // Looked up inside the try, so an unknown algorithm name still closes the stream
            // through the finally block.
            digest = MessageDigest.getInstance(digestAlgorithm);
            byte[] buf = new byte[4096];
            int len = 0;
            // read returns -1 at end of stream, which ends the loop. Only the first len bytes of
            // buf are filled on each pass, which is why update is bounded to len.
            while ((len = in.read(buf)) > 0) {
                digest.update(buf, 0, len);
            }
        }
        finally {
            if (in != null) {
                // Runs on success and on any exception, so the caller never owns the stream after
                // this call.
                in.close();
            }
        }
        // digest() finishes the hash and resets the MessageDigest. It can run after the stream is
        // closed because it needs only the digest's internal state.
        return digest.digest();
    }

    /**
     * calculateMultipleDigestBytes calculates a list of digests into byte arrays for the given
     * input stream of data.
     *
     * @param in the input stream to calculate the digest for
     * @param digestAlgorithms the digest algorithms to be used
     * @return a list of digest
     * @throws NoSuchAlgorithmException if algorithm does not exist
     * @throws IOException if the data cannot be read
     */
    private List<byte[]> calculateMultipleDigestBytes(InputStream in, String... digestAlgorithms)
    throws NoSuchAlgorithmException, IOException {
        // One MessageDigest per requested name, in the same order, so index i links the algorithm,
        // its digest and its result.
        MessageDigest[] digests = new MessageDigest[digestAlgorithms.length];
        try {
            for (int i = 0; i < digestAlgorithms.length; i++) {
                // All instances are created before any data is read, so an unknown name fails
                // without consuming the stream, which the finally block still closes. Duplicate
                // names get separate instances and produce equal results.
                digests[i] = MessageDigest.getInstance(digestAlgorithms[i]);
            }
            byte[] buf = new byte[4096];
            int len = 0;
            // Each block goes to every digest, so the data is read once however many algorithms
            // are requested. With none requested, the stream is still read to its end.
            while ((len = in.read(buf)) > 0) {
                for (int i = 0; i < digestAlgorithms.length; i++) {
                    digests[i].update(buf, 0, len);
                }
            }
        }
        finally {
            if (in != null) {
                in.close();
            }
        }

        // Result i belongs to digestAlgorithms[i]. An empty algorithm array gives an empty list.
        List<byte[]> digestBytes = new ArrayList<byte[]>();
        for (int i = 0; i < digestAlgorithms.length; i++) {
            digestBytes.add(digests[i].digest());
        }
        return digestBytes;
    }

    /**
     * encodeHex encodes the given byte array to a hex string.
     *
     * @param bytes the byte array to encode
     * @return the encoded string
     */
    private String encodeHex(byte[] bytes) {
        return String.valueOf(Hex.encodeHex(bytes));
    }

    /**
     * encodeHex encodes the given byte arrays to hex strings.
     *
     * @param bytesList the byte arrays to encode
     * @return the encoded strings
     */
    private List<String> encodeHex(List<byte[]> bytesList) {
        // Presized to the input count, and the input order is kept so the strings line up with the
        // algorithm list.
        List<String> encodings = new ArrayList<String>(bytesList.size());
        for (byte[] bytes : bytesList) {
            encodings.add(String.valueOf(Hex.encodeHex(bytes)));
        }
        return encodings;
    }

    /**
     * encodeBase64 encodes the given byte array to a base64 string.
     *
     * @param bytes the byte array to encode
     * @return the encoded string
     */
    private String encodeBase64(byte[] bytes) {
        byte [] base64bytes = Base64.encodeBase64(bytes);
        // Base64 output contains only ASCII characters, so US-ASCII decodes it exactly. For
        // example, a 20-byte SHA-1 digest becomes 28 characters ending in one '=' for padding.
        return new String(base64bytes, StandardCharsets.US_ASCII);
    }
}

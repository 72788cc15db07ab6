/*
 * Holds a digest value: the algorithm name, its encoded text, the encoding of that text, and the
 * decoded bytes. The factories compute hex digests through DigestUtil for files, streams or UTF-8
 * string content, or parse an existing digest string. The constructor and deserialization both
 * decode the text with EncodingUtil, so any instance holds text that could be decoded. Equality
 * looks only at the algorithm and the text.
 */
package com.torrotix.vfs.common;

import com.torrotix.commons.fileutils.digest.DigestUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class Hash implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final String algorithm;
    private final String value;
    private final Encoding encoding;
    /**
     * Not serialized; readObject rebuilds it from value and encoding.
     */
    private transient byte[] bytes;
    
    public static Hash hashForFile(File file, String algorithm)
            throws NoSuchAlgorithmException, IOException {
        String value = DigestUtil.getHexDigest(file, algorithm);
        
        return new Hash(algorithm, value, Encoding.Hex);
    }
    
    public static List<Hash> hashesForFile(File file, String... algorithms)
            throws NoSuchAlgorithmException, IOException {
        List<Hash> hashList = new ArrayList<Hash>();
        
        List<String> values = DigestUtil.getHexDigests(file, algorithms);
        
        // Assumes DigestUtil returns one value per algorithm, in the same order as the algorithms
        // given.
        for (int i = 0; i < algorithms.length; i++) {
            hashList.add(new Hash(algorithms[i], values.get(i), Encoding.Hex));
        }
        
        return hashList;
    }
    
    public static Hash hashForInputStream(InputStream input, String algorithm)
            throws NoSuchAlgorithmException, IOException {
        String value = DigestUtil.getHexDigest(input, algorithm);
        
        return new Hash(algorithm, value, Encoding.Hex);
    }
    
    public static List<Hash> hashesForInputStream(InputStream input, String... algorithms)
            throws NoSuchAlgorithmException, IOException {
        List<Hash> hashList = new ArrayList<Hash>();
        
        List<String> values = DigestUtil.getHexDigests(input, algorithms);
        
        for (int i = 0; i < algorithms.length; i++) {
            hashList.add(new Hash(algorithms[i], values.get(i), Encoding.Hex));
        }
        
        return hashList;
    }
    
    public static Hash hashForStringContent(String content, String algorithm)
            throws NoSuchAlgorithmException, IOException{
        String value = DigestUtil.getHexDigest(content.getBytes(StandardCharsets.UTF_8), algorithm);
        
        return new Hash(algorithm, value, Encoding.Hex);
    }
    
    public static List<Hash> hashesForStringContent(String content, String... algorithms)
            throws NoSuchAlgorithmException, IOException {
        List<Hash> hashList = new ArrayList<Hash>();
        
        List<String> values = DigestUtil.getHexDigests(content.getBytes(StandardCharsets.UTF_8), algorithms);
        
        for (int i = 0; i < algorithms.length; i++) {
            hashList.add(new Hash(algorithms[i], values.get(i), Encoding.Hex));
        }
        
        return hashList;
    }

    /**
     * The encoding is guessed: text that decodes as hex is marked Hex, and anything else as
     * Base64. A value valid in both forms, such as "abcd", is therefore treated as Hex.
     */
    public static Hash hashForString(String hashString) {
        String algorithm = DigestUtil.parseDigestAlgorithm(hashString);
        String hashValue = DigestUtil.parseDigestHex(hashString);
        Encoding encoding = Encoding.Hex;
        try {
            Hex.decodeHex(hashValue.toCharArray());
        }
        catch (Exception e) {
            // not valid hex
            // must be base64
            encoding = Encoding.Base64;
        }

        return new Hash(algorithm, hashValue, encoding);
    }
    
    public static Hash hashForMessageDigest(MessageDigest md) {
        // MessageDigest.digest() also resets the digest, so a second call on the same object gives
        // the hash of empty input.
        String hex = new String(Hex.encodeHex(md.digest()));
        return new Hash(md.getAlgorithm(), hex, Encoding.Hex);
    }
    
    public Hash(String algorithm, String value, Encoding encoding) {
        this.algorithm = algorithm;
        this.value = value;
        this.encoding = encoding;
        
        try {
            EncodingUtil util = new EncodingUtil();
            // Decoding here checks the value: malformed hex or an unrecognised encoding makes
            // construction fail with IllegalArgumentException.
            bytes = util.decode(this);
        }
        catch (DecoderException e) {
            throw new IllegalArgumentException("Invalid value", e);
        }
    }
    
    public String getAlgorithm() {
        return algorithm;
    }

    public String getValue() {
        return value;
    }
    
    public Encoding getEncoding() {
        return encoding;
    }

    /**
     * The stored array itself is returned, so changes a caller makes to it are seen by this Hash.
     */
    public byte[] getBytes() {
        return bytes;
    }
    
    @Override
    public String toString() {
        return getAlgorithm() + "{" + getValue() + "}";
    }
    
    @Override
    public int hashCode() {
        // Encoding is ignored and the text is compared exactly, so "ABCD" and "abcd", or the same
        // digest written in hex and in Base64, count as different hashes.
        return getAlgorithm().hashCode()
                + getValue().hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Hash) {
            Hash hash = (Hash) obj;
            return getAlgorithm().equals(hash.getAlgorithm())
                    && getValue().equals(hash.getValue());
        }
        
        return false;
    }
    
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // After the default fields are restored, the transient bytes are decoded again, and a
        // decode failure is reported as an IOException with the original cause.
        in.defaultReadObject();

        try {
            EncodingUtil util = new EncodingUtil();
            bytes = util.decode(this);
        }
        catch (DecoderException e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
    }
}

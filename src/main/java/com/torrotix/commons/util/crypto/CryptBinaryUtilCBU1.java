/*
 * Encrypts and decrypts byte arrays with AES-GCM in a layout that names its key by alias. encrypt
 * builds the header with a fresh IV, passes it to the cipher as additional data and appends the
 * length-prefixed cipher text and tag. decrypt, rotate and getKeyAlias first call parse, which
 * checks each header field and the exact total length. decrypt then looks the key up by alias and
 * authenticates the same header bytes.
 */
package com.torrotix.commons.util.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Binary format 1: AES-GCM with the key alias stored in the data.
 *
 * <pre>
 * magic "CBU1" (4 bytes)
 * alias length (1 byte, 1..255), alias (UTF-8)
 * IV length (1 byte, 12), IV
 * MAC length (1 byte, 16)
 * payload length (4 bytes, big-endian), payload (cipher text followed by the GCM tag)
 * </pre>
 *
 * Everything before the payload is authenticated as additional data, so a changed alias or header
 * fails the tag check.
 */
final class CryptBinaryUtilCBU1 extends CryptBinaryUtilCBU {

    static final byte[] MAGIC = {'C', 'B', 'U', '1'};
    static final int IV_LENGTH = 12;
    static final int MAC_LENGTH = 16;
    static final int MAX_ALIAS_LENGTH = 255;
    static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /** Header fields of an encrypted value, with the payload's position in the data. */
    private static final class Parsed {
        /**
         * A view of the alias bytes inside the input array, not a copy.
         */
        ByteBuffer alias;
        byte[] iv;
        /**
         * Counts from the start of the data through the MAC length byte; this span is the
         * additional authenticated data.
         */
        int headerLength;
        int payloadOffset;
        int payloadLength;
    }

    @Override
    byte[] encrypt(SecureRandom secureRandom, KeyInfo keyInfo, byte[] data) throws GeneralSecurityException {
        ByteBuffer alias = keyInfo.getAliasBuf();
        int aliasLength = alias.remaining();
        // The alias length must fit in one unsigned byte and be non-zero, because parse rejects a
        // length of zero.
        if (aliasLength < 1 || aliasLength > MAX_ALIAS_LENGTH) {
            throw new BadKeyAliasLengthException("key alias length out of range: " + aliasLength);
        }
        byte[] iv = new byte[IV_LENGTH];
        // A new 12-byte IV is drawn on each call, because GCM must not reuse an IV under the same
        // key.
        secureRandom.nextBytes(iv);

        // For example, a 5-byte alias gives 4 + 1 + 5 + 1 + 12 + 1 = 24 header bytes.
        int headerLength = MAGIC.length + 1 + aliasLength + 1 + IV_LENGTH + 1;
        ByteBuffer header = ByteBuffer.allocate(headerLength);
        header.put(MAGIC);
        header.put((byte) aliasLength);
        header.put(alias);
        header.put((byte) IV_LENGTH);
        header.put(iv);
        header.put((byte) MAC_LENGTH);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keyInfo.getKey(), new GCMParameterSpec(MAC_LENGTH * 8, iv), secureRandom);
        // The whole header is authenticated, so a changed alias, IV or length byte makes
        // decryption fail with BadMacException.
        cipher.updateAAD(header.array());
        byte[] payload = cipher.doFinal(data);

        // Continuing the example, 10 plain bytes give a 26-byte payload because doFinal appends
        // the tag. The result is 24 + 4 + 26 = 54 bytes.
        ByteBuffer out = ByteBuffer.allocate(headerLength + 4 + payload.length);
        out.put(header.array());
        out.putInt(payload.length);
        out.put(payload);
        return out.array();
    }

    @Override
    byte[] decrypt(KeyInfoDatabase keyInfos, byte[] data) throws GeneralSecurityException {
        Parsed parsed = parse(data);
        KeyInfo keyInfo = keyInfos.get(parsed.alias);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keyInfo.getKey(), new GCMParameterSpec(MAC_LENGTH * 8, parsed.iv));
        // Passes the stored header bytes unchanged so they match the additional data given in
        // encrypt.
        cipher.updateAAD(data, 0, parsed.headerLength);
        try {
            return cipher.doFinal(data, parsed.payloadOffset, parsed.payloadLength);
        }
        catch (AEADBadTagException e) {
            throw new BadMacException("MAC check failed for key " + keyInfo.getAlias());
        }
    }

    @Override
    boolean isEncrypted(byte[] data) {
        // Checks only the four magic bytes; parse may still reject the rest of the data.
        if (data == null || data.length < MAGIC.length) {
            return false;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (data[i] != MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    byte[] rotate(SecureRandom secureRandom, KeyInfoDatabase keyInfos, byte[] data) throws GeneralSecurityException {
        KeyInfo primary = keyInfos.getPrimaryKey();
        // Parsing comes first, so malformed data throws even when its alias is the primary one.
        Parsed parsed = parse(data);
        // ByteBuffer.equals compares the remaining bytes. Data already under the primary key is
        // therefore returned as the same array, without being decrypted.
        if (parsed.alias.equals(primary.getAliasBuf())) {
            return data;
        }
        return encrypt(secureRandom, primary, decrypt(keyInfos, data));
    }

    @Override
    String getKeyAlias(byte[] data) {
        Parsed parsed = parse(data);
        return java.nio.charset.StandardCharsets.UTF_8.decode(parsed.alias).toString();
    }

    private Parsed parse(byte[] data) {
        if (data == null) {
            throw new BadInputLengthException("no data");
        }
        if (!isEncrypted(data)) {
            throw new BadMagicException("data is not in encrypted format");
        }
        ByteBuffer in = ByteBuffer.wrap(data);
        in.position(MAGIC.length);
        Parsed parsed = new Parsed();

        // readLength yields 0..255 because the byte is read unsigned.
        int aliasLength = readLength(in);
        if (aliasLength < 1) {
            throw new BadKeyAliasLengthException("bad key alias length: " + aliasLength);
        }
        require(in, aliasLength);
        parsed.alias = ByteBuffer.wrap(data, in.position(), aliasLength).slice();
        in.position(in.position() + aliasLength);

        int ivLength = readLength(in);
        if (ivLength != IV_LENGTH) {
            throw new BadIVLengthException("bad IV length: " + ivLength);
        }
        require(in, ivLength);
        parsed.iv = new byte[ivLength];
        in.get(parsed.iv);

        int macLength = readLength(in);
        if (macLength != MAC_LENGTH) {
            throw new BadMacLengthException("bad MAC length: " + macLength);
        }
        // The offset is recorded before the payload length field, so those four bytes are not part
        // of the additional data, which matches encrypt.
        parsed.headerLength = in.position();

        require(in, 4);
        int payloadLength = in.getInt();
        // The int is signed and big-endian, so this also rejects negative lengths; a payload
        // shorter than the 16-byte tag cannot be valid.
        if (payloadLength < MAC_LENGTH) {
            throw new BadInputLengthException("bad payload length: " + payloadLength);
        }
        require(in, payloadLength);
        parsed.payloadOffset = in.position();
        parsed.payloadLength = payloadLength;
        in.position(in.position() + payloadLength);
        // Extra bytes after the payload are rejected, so a valid value has exactly one length.
        if (in.hasRemaining()) {
            throw new TailingBytesException(in.remaining() + " bytes after the encrypted payload");
        }
        return parsed;
    }

    private static int readLength(ByteBuffer in) {
        require(in, 1);
        return in.get() & 0xFF;
    }

    private static void require(ByteBuffer in, int count) {
        // Each read is checked first, so truncated input raises BadInputLengthException instead of
        // a BufferUnderflowException.
        if (in.remaining() < count) {
            throw new BadInputLengthException("data ends early: need " + count + " bytes, have " + in.remaining());
        }
    }
}

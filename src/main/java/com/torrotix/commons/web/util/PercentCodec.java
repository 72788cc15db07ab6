/*
 * Converts strings and byte arrays to and from percent-encoded form behind the commons-codec
 * encoder and decoder interfaces. String encoding splits the input into alternating runs of
 * unreserved and other characters. It copies unreserved runs as they are, turns other runs into
 * bytes with the charset encoder, and writes each byte as % followed by two uppercase hex digits.
 * String decoding gathers consecutive %XX bytes in a buffer and passes them through the charset
 * decoder when a literal character or the end of input is reached, so a multi-byte character is
 * decoded as one unit. The byte-array methods work one byte at a time and use no charset.
 */
package com.torrotix.commons.web.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.codec.BinaryDecoder;
import org.apache.commons.codec.BinaryEncoder;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.StringDecoder;
import org.apache.commons.codec.StringEncoder;
import org.apache.commons.lang3.Validate;

/**
 * Percent encoding (and decoding) according to RFC3986. This codec transforms every character
 * that is not unreserved into an escape sequence: each byte of that character's encoded form is
 * converted to a 2-digit hex value and prepended with a % escape character (0x25). Unreserved
 * characters (alphanumeric plus "-_.~") are represented literally.
 */
public class PercentCodec implements StringEncoder, StringDecoder, BinaryEncoder, BinaryDecoder {
    protected static final char ESCAPE_CHAR = '%';
    protected static final int HEX_RADIX = 16;
    /**
     * Hex digits indexed by nibble value, so HEX_ARRAY[0xE] is 'E' and the output is always
     * uppercase.
     */
    protected static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    protected static final char[] RESERVED_CHARS = "!*'();:@&=+$,/?#[]".toCharArray();
    static {
        // isReserved uses Arrays.binarySearch, which needs a sorted array, so the array is sorted
        // once when the class loads.
        Arrays.sort(RESERVED_CHARS);
    }
    
    /**
     * @param c the character to test
     * @return true if the character is a percent-encoding "unreserved" character, which is 
     * alphanumeric plus "-_.~"
     */
    protected static boolean isUnreserved(char c) {
        // Only ASCII ranges count as unreserved; non-ASCII letters are always encoded.
        if ((c >= 'A') && (c <= 'Z')) {
            return true;
        }
        if ((c >= 'a') && (c <= 'z')) {
            return true;
        }
        if ((c >= '0') && (c <= '9')) {
            return true;
        }
        if ((c == '-') || (c == '_') || (c == '.') || (c == '~')) {
            return true;
        }
        return false;
    }
    
    /**
     * @param c the character to test 
     * @return true if the character is a percent-encoding "reserved" character
     */
    protected static boolean isReserved(char c) {
        // binarySearch returns a non-negative index only when the character is in the array.
        return (Arrays.binarySearch(RESERVED_CHARS, c) >= 0);
    }
    
    final CharsetDecoder decoder;
    final CharsetEncoder encoder;
    
    /**
     * Use UTF8 character encoding.
     */
    public PercentCodec() {
        this(StandardCharsets.UTF_8);
    }
    
    /**
     * Use the given character encoding.
     * @param charsetName
     */
    public PercentCodec(String charsetName) {
        // Charset.forName throws for an unknown or illegal charset name.
        this(Charset.forName(charsetName));
    }
    
    /**
     * Use the given character encoding. Will be transformed to given charset's encoder and 
     * decoder.
     * @param charset
     */
    public PercentCodec(Charset charset) {
        // Validate.notNull returns its argument, so a null charset fails before newEncoder is
        // called.
        this(
                Validate.notNull(charset).newEncoder(), 
                charset.newDecoder());
    }
    
    /**
     * Use the given encoder and decoder.
     * @param encoder
     * @param decoder
     */
    public PercentCodec(CharsetEncoder encoder, CharsetDecoder decoder) {
        Validate.notNull(decoder);
        Validate.notNull(encoder);
        
        this.decoder = decoder;
        this.encoder = encoder;
    }

    /* (non-Javadoc)
     * @see org.apache.commons.codec.Encoder#encode(java.lang.Object)
     */
    @Override
    public Object encode(Object value) throws EncoderException {
        // A null value is returned as null instead of being rejected.
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return encode((String) value);
        }
        if (value instanceof byte[]) {
            return encode((byte[]) value);
        }
        throw new EncoderException("Objects of type " + value.getClass().getName() 
                + " cannot be encoded using PercentCodec");
    }

    /* (non-Javadoc)
     * @see org.apache.commons.codec.Decoder#decode(java.lang.Object)
     */
    @Override
    public Object decode(Object value) throws DecoderException {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return decode((String) value);
        }
        if (value instanceof byte[]) {
            return decode((byte[]) value);
        }
        throw new DecoderException("Objects of type " + value.getClass().getName() 
                + " cannot be decoded using PercentCodec");
    }

    /* (non-Javadoc)
     * @see org.apache.commons.codec.StringDecoder#decode(java.lang.String)
     */
    @Override
    public String decode(String input) throws DecoderException {
        StringBuilder sb = new StringBuilder();
        
        // Incremental to allow for multibyte character encoding
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        
        // Characters are read one at a time, and %XX bytes are held in bytes until a literal
        // character or the end of input flushes them.
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            
            // Escape sequence
            if (c == ESCAPE_CHAR) {
                // An escape needs two more characters, so an input ending in "%4" or "%" throws.
                if (i + 3 > input.length()) {
                    throw new DecoderException("Invalid " + ESCAPE_CHAR + " sequence found " 
                            + ESCAPE_CHAR + input.substring(i));
                }

                String hex = input.substring(i + 1, i + 3);
                if ((hex.charAt(0) == '+') || (hex.charAt(0) == '-')) {
                    throw new DecoderException("Invalid " + ESCAPE_CHAR + " sequence found " 
                            + ESCAPE_CHAR + hex);
                }
                int b;
                try {
                    // Parses both upper- and lowercase hex digits.
                    b = Integer.parseInt(hex, HEX_RADIX);
                }
                catch (NumberFormatException e) {
                    throw new DecoderException("Invalid " + ESCAPE_CHAR + " sequence found " 
                            + ESCAPE_CHAR + hex, e);
                }
                // Only the low 8 bits are written; i += 2, together with the loop's own increment,
                // skips both hex digits. "%C3%A9" collects the bytes C3 A9 and flushes them
                // together, which UTF-8 decodes as "é".
                bytes.write(b);
                i += 2;
            }
            // Literal character
            else {
                // Pending bytes are flushed before the literal is appended, so the output keeps
                // the input order.
                decodeToStringBuilder(bytes, sb);
                if (isUnreserved(c)) {
                    sb.append(c);
                }
                // This must be a literal value of a reserved character
                else if (isReserved(c)) {
                    sb.append(c);
                }
                else {
                    // Any character that is neither unreserved nor reserved, such as a space, is
                    // rejected.
                    throw new DecoderException("Invalid character found " + c + " (x" 
                            + Integer.toHexString(c) + ")");
                }
            }
        }
        
        // Flushes bytes from an escape sequence at the very end of the input.
        decodeToStringBuilder(bytes, sb);
        return sb.toString();
    }

    private void decodeToStringBuilder(ByteArrayOutputStream bytes, StringBuilder out) 
            throws DecoderException {
        // A decoder from Charset.newDecoder reports malformed input by default, so a lone C3 byte
        // under UTF-8 becomes a DecoderException.
        if (bytes.size() > 0) {
            ByteBuffer bb = ByteBuffer.wrap(bytes.toByteArray());
            CharBuffer cb;
            try {
                cb = decoder.decode(bb);
            }
            catch (CharacterCodingException e) {
                throw new DecoderException(e.toString(), e);
            }
            out.append(cb);
            // The buffer is cleared so the same bytes are not decoded twice.
            bytes.reset();
        }
    }


    /* (non-Javadoc)
     * @see org.apache.commons.codec.StringEncoder#encode(java.lang.String)
     */
    @Override
    public String encode(String input) throws EncoderException {
        StringBuilder sb = new StringBuilder();
        
        int rangeStart = 0;
        boolean rangeDoEncode = false;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            
            // The first range starts as "no encoding", so input that begins with a character to
            // encode first copies an empty range. "a b" becomes "a", then "%20", then "b".
            boolean charDoEncode = !isUnreserved(c);
            if (charDoEncode != rangeDoEncode) {
                copy(input, rangeStart, i, rangeDoEncode, sb);
                rangeStart = i;
                rangeDoEncode = charDoEncode;
            }
        }
        // Final range
        copy(input, rangeStart, input.length(), rangeDoEncode, sb);
        
        return sb.toString();
    }


    private void copy(String str, int start, int end, boolean encode, StringBuilder out) 
            throws EncoderException {
        String range = str.substring(start, end);
        if (!encode) {
            out.append(range);
        }
        else {
            final ByteBuffer buffer;
            try {
                // The whole run is encoded at once, so a surrogate pair becomes a single
                // character's bytes; an unpaired surrogate throws as an EncoderException.
                buffer = encoder.encode(CharBuffer.wrap(range));
            }
            catch (CharacterCodingException e) {
                throw new EncoderException(e.toString(), e);
            }
            while (buffer.hasRemaining()) {
                byte b = buffer.get();
                out.append(ESCAPE_CHAR);

                // The shift turns the byte into a sign-extended int; the mask keeps only the high
                // nibble. Byte 0xE9 (-23) gives 0xE and 0x9, written as "%E9".
                int hi = (b >>> 4) & 0x0F;
                out.append(HEX_ARRAY[hi]);

                out.append(HEX_ARRAY[b & 0x0F]);
            }
        }
    }

    /* (non-Javadoc)
     * @see org.apache.commons.codec.BinaryEncoder#encode(byte[])
     */
    @Override
    public byte[] encode(byte[] input) throws EncoderException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (byte b : input) {
            // Casting a negative byte to char sign-extends it to 0xFF80 or above, so bytes 0x80 to
            // 0xFF are never unreserved and are always escaped.
            if (isUnreserved((char) b)) {
                baos.write(b);
            }
            else {
                // write(int) stores the low byte, and these chars are ASCII, so each is written as
                // one byte.
                baos.write(ESCAPE_CHAR);
                baos.write(HEX_ARRAY[(b >>> 4) & 0x0F]);
                baos.write(HEX_ARRAY[b & 0x0F]);
            }
        }
        return baos.toByteArray();
    }

    /* (non-Javadoc)
     * @see org.apache.commons.codec.BinaryDecoder#decode(byte[])
     */
    @Override
    public byte[] decode(byte[] input) throws DecoderException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length);
        for (int i = 0; i < input.length; i++) {
            byte b = input[i];

            // Escape sequence
            if (b == ESCAPE_CHAR) {
                // An escape needs two hex bytes after the %, so a trailing "%" or "%4" throws.
                if (i + 3 > input.length) {
                    throw new DecoderException("Incomplete " + ESCAPE_CHAR + " sequence found");
                }
                
                i++;
                int hi = hexParse(input[i]);
                
                i++;
                int lo = hexParse(input[i]);
                
                // Puts the two nibbles back together: '4' and '1' give 0x41.
                b = (byte) (hi << 4 | lo);
            }
            // Literal byte
            else {
                // A literal byte must be an unreserved or reserved ASCII character; negative bytes
                // cast to chars at 0xFF80 or above and are rejected.
                char c = (char) b;
                if (!isUnreserved(c) && !isReserved(c)) {
                    throw new DecoderException("Invalid byte found " + c + " (x" 
                            + Integer.toHexString(c) + ")");
                }
            }
            // Writes either the decoded escape byte or the literal byte as it is.
            baos.write(b);
        }
        return baos.toByteArray();
    }
    
    /**
     * Accepts both upper- and lowercase hex digits; any other byte throws DecoderException.
     */
    private int hexParse(byte b) throws DecoderException {
        // Digit
        if ((b >= '0') && (b <= '9')) {
            return b - '0';
        }
        // Upper hex
        else if ((b >= 'A') && (b <= 'F')) {
            return 10 + (b - 'A');
        }
        // Lower hex
        else if ((b >= 'a') && (b <= 'f')) {
            return 10 + (b - 'a');
        }
        
        throw new DecoderException("Invalid byte found x" + Integer.toHexString(b));
    }
}

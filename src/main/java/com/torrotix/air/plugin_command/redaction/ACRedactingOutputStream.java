package com.torrotix.air.plugin_command.redaction;

import com.torrotix.air.plugin_command.redaction.trie.Emit;
import com.torrotix.air.plugin_command.redaction.trie.EmitHandler;
import com.torrotix.air.plugin_command.redaction.trie.Trie;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A FilterOutputStream that redacts characters from the stream based on the
 * {@link ByteString} keywords in the given Trie before passing the bytes
 * to the result stream.
 */
public class ACRedactingOutputStream extends FilterOutputStream {
    // redactBuf:
    // ========
    // We write characters to redactBuf as they are written.  Characters in
    // redactBuf are pushed to the underlying stream when they are no longer
    // thought to need redaction.  They may be redacted by overwriting previous
    // entries in redactBuf if a secret was found.  A buffer is used so redaction
    // operations can be performed on simple integers rather than byte arrays in
    // the outputstream.
    private static final int BLANK = -1;
    /**
     * Both markers are negative so they can never equal a real byte, which write() masks into
     * 0..255.
     */
    private static final int REDACT = -2;
    
    
    // Operates on the byte stream.  The parser will scan the input stream and
    // call redact() when a secret is found.
    private final Trie.Parser parser;
    
    // Replacement text.
    private final byte[] redactToken;
    
    // See comments above.
    private final int[] redactBuf;
    // Note that the length of redactBuf is a power of two, and we can bitwise-
    // AnD this mask to roll an index onto redactBuf, in order to avoid the
    // branch required to modulo.
    private final int redactBufRollMask;
    
    // Position in redactBuf in which to write the next character.
    private int redactBufWritePos;
    
    // True if we are currently in a redact block.
    private boolean redacting;
    
    
    
    public static Builder builder(final Charset charset) {
        return new Builder(charset);
    }
    
    public static Builder builder() {
        return builder(StandardCharsets.UTF_8);
    }
    
    public static class Builder extends AbstractACRedactorBuilder<Builder> {
        private final Charset charset;
        
        Builder(final Charset charset) {
            // getClass() fails fast with a NullPointerException on a null charset.
            charset.getClass();
            this.charset = charset;
        }
        
        public ACRedactingOutputStream build(final OutputStream out) {
            final Trie trie = buildTrie();
            // The replacement token is encoded with the same charset as the secrets.
            return new ACRedactingOutputStream(trie, out, redactToken.getBytes(charset));
        }

        @Override
        protected void addSecret(Trie.TrieBuilder builder, String secret) {
            // NOTE: we can add a lower-cased version of the secret here to
            //       achieve case-insensitive matching.
            builder.addKeyword(new ByteString(-1, secret.getBytes(charset)));
        }
    }
    
    ACRedactingOutputStream(final Trie trie, final OutputStream out, final byte[] redactToken) {
        super(out);
        // A null stream or token is rejected here with a NullPointerException rather than on the
        // first write.
        out.getClass();
        redactToken.getClass();
        this.redactToken = redactToken;
        
        parser = trie.createParser(getEmitHandler());
        
        // Normal Aho-Corasick state machine lookback would be the length of the
        // longest keyword.
        
        // Round up to next highest power of two.
        redactBuf = new int[nextHighestPowerOf2(trie.getMaxKeywordLength())];
        // This mask only works because the length is a power of two. With no keywords the length
        // is 0 and the mask is -1, but write() then bypasses the buffer entirely.
        redactBufRollMask = redactBuf.length-1;
        
        // Set initial buffer to all blank, which values will never be flushed to the
        // underlying stream.
        Arrays.fill(redactBuf, BLANK);
    }
    
    /**
     * Each byte is held back for redactBuf.length writes, which is at least the longest keyword. A
     * match ending at the current byte can therefore still reach all of its bytes before any of
     * them leave. Example: with a longest keyword of 5 there are 8 slots, and byte 0 reaches the
     * stream during byte 8's write.
     */
    @Override
    public void write(final int b) throws IOException {
        // We work with "unsigned" bytes.  0xff is really 255, not -1.
        final int ub = b & 0xff;
        
        if (redactBuf.length != 0) {
            // Write the oldest byte out of the redact buffer.
            final int previous = redactBuf[redactBufWritePos];
            // The slot about to be reused holds the oldest byte, so it is flushed first. It stays
            // BLANK for the first redactBuf.length writes.
            write0(previous);
            
            // Write the current char into the redact buffer.
            redactBuf[redactBufWritePos] = ub;
            // The byte must be stored before parser.parse below. redact() counts back from
            // redactBufWritePos - 1, so it treats the current byte as the last byte of the match.
            redactBufWritePos = advanceRedactBufIndex(redactBufWritePos);
        } else {
            // Zero buffer size.
            write0(ub);
        }
        
        // Submit byte to the Aho-Corasick parser.  Emitted matches will trigger
        // the emit handler, which will call redact().
        parser.parse(ub);
    }
    
    @Override
    public void close() throws IOException {
        try {
            // Flushing before super.close is what gets the buffered tail and any pending token
            // out. The finally still closes the stream if flushing throws.
            finishWrite();
        } finally {
            super.close();
        }
    }
    
    private EmitHandler getEmitHandler() {
        return new EmitHandler() {
            // Overwrite the redact buffer for each match.  It is the content
            // of redactBuf that's passed to the delegate OutputStream, so the
            // bytes for secrets are masked from the OutputStream.
            @Override
            public boolean emit(final Emit match) {
                redact(match);
                // Trie.storeEmits ignores the returned value.
                return false;
            }
        };
    }
    
    /**
     * Marks keyword-length slots ending at the newest byte, wrapping from slot 0 to the end.
     * Example: with 8 slots, write position 2 and a 4-byte keyword, slots 1, 0, 7 and 6 are
     * marked. Overlapping matches simply mark the same slots again.
     */
    private void redact(final Emit match) {
        // Mark the matched bytes, counting back from the last written position.
        int p = redactBufWritePos - 1;
        
        for (int i = 0; i < match.getKeyword().length(); ++i) {
            if (p < 0) {
                p = redactBuf.length - 1;
            }
            
            redactBuf[p] = REDACT;
            --p;
        }
    }
    
    /**
     * A run of REDACT slots produces a single token, whether it comes from one match or from
     * several adjacent or overlapping ones. The token is printed only when the next real byte or
     * the end of the stream arrives.
     */
    private void write0(final int ub) throws IOException {
        if (ub == BLANK) {
            return;
        } else if (ub == REDACT) {
            if (redacting) {
                // If already printed redact token, do nothing until the current
                // match ends.
                return;
            }
            
            redacting = true;
        } else {
            endRedact();
            try {
                out.write(ub);
            } catch (IOException ex) {
                // Unhandled exception.
                throw new RuntimeException(ex);
            }
        }
    }
    
    private void endRedact() throws IOException {
        if (redacting) {
            redacting = false;
            // Redact completed.  Print replacement text.
            out.write(redactToken.clone());
        }
    }
    
    /**
     * Starting at the write position visits the ring from oldest to newest. Slots that were never
     * filled are still BLANK and produce nothing.
     */
    private void finishWrite() throws IOException {
        // Be sure to flush the redact buffer so any pending bytes are written.
        int p = redactBufWritePos;
        for (int i = 0, n = redactBuf.length; i < n; ++i) {
            final int c = redactBuf[p];
            write0(c);
            
            p = advanceRedactBufIndex(p);
        }
        
        // End any remaining pending redacts.
        endRedact();
    }
    
    private int advanceRedactBufIndex(final int p) {
        // Equivalent to (p + 1) % redactBuf.length, since the length of
        // redactBuf is a power of two.
        return (p + 1) & redactBufRollMask;
    }
    
    /**
     * Smears the highest set bit of x-1 into all lower bits, then adds one. Example: 5 → 4 → 7 →
     * 8. An exact power stays the same (8 → 8), and 0 gives 0.
     */
    private int nextHighestPowerOf2(int x) {
        x--;
        x |= x >> 1; //handle 2 bit numbers
        x |= x >> 2; //handle 4 bit numbers
        x |= x >> 4; //handle 8 bit numbers
        x |= x >> 8; //handle 16 bit numbers
        x |= x >> 16; //handle 32 bit numbers
        x++;
        return x;
    }
}

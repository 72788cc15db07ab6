package com.torrotix.air.plugin_command.redaction.trie;

import com.torrotix.air.plugin_command.redaction.ByteString;

/**
 * Represents a match found in scanning text for keywords.
 */
public final class Emit {
    private final ByteString keyword;
    private final long start;
    private final long end;
    
    
    
    /**
     * start and end are inclusive byte positions in the parsed stream. Trie sets start = end -
     * keyword length + 1.
     */
    public Emit(long start, long end, ByteString keyword) {
        this.start = start;
        this.end = end;
        this.keyword = keyword;
    }
    
    public ByteString getKeyword() {
        return keyword;
    }
    
    public long getStart() {
        return start;
    }
    
    public long getEnd() {
        return end;
    }
    
    /**
     * Example: start 3 and end 6 give 4 bytes.
     */
    public long size() {
        // Plus 1 because start and end are both inclusive.
        return end - start + 1;
    }
    
    // Equality is based on position only; the keyword is not compared.
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof Emit) {
            final Emit rhs = (Emit)o;
            return (start == rhs.start && end == rhs.end);
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        int hash = 1;
        // Folds each long into an int the same way Long.hashCode does.
        hash = 31 * hash + (int) (start ^ (start >>> 32));
        hash = 31 * hash + (int) (end ^ (end >>> 32));
        // Keyword intentionally omitted, consistent with equals().
        return hash;
    }
    
    @Override
    public String toString() {
        return start + ":" + end + "=" + keyword;
    }
    
}

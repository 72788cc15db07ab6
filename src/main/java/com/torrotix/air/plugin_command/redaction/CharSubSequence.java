/*
 * A read-only window onto a range of another CharSequence that keeps offsets and does not copy
 * characters. Indices passed to its methods are relative to start0, and each access is checked
 * against the window's own length.
 */
package com.torrotix.air.plugin_command.redaction;

/**
 * A view of a range of a CharSequence.
 */
final class CharSubSequence implements CharSequence {
    private final CharSequence cs;
    
    private final int start0;
    private final int end0;
    
    
    
    CharSubSequence(CharSequence cs, int start0, int end0) {
        cs.getClass();
        // The checks require 0 <= start0 <= end0 <= cs.length(), so an empty window (start0 equal
        // to end0) is allowed.
        if (start0 < 0) {
            throw new StringIndexOutOfBoundsException(start0);
        } else if (end0 > cs.length()) {
            throw new StringIndexOutOfBoundsException(end0);
        } else if (start0 > end0) {
            throw new StringIndexOutOfBoundsException(end0 - start0);
        }
        
        this.cs = cs;
        this.start0 = start0;
        this.end0 = end0;
    }
    
    @Override
    public int length() {
        return end0 - start0;
    }

    @Override
    public char charAt(int index) {
        if (index < 0 || index >= length()) {
            throw new StringIndexOutOfBoundsException(index);
        } else {
            return cs.charAt(start0 + index);
        }
    }
    
    @Override
    public CharSequence subSequence(int start, int end) {
        if (start < 0) {
            throw new StringIndexOutOfBoundsException(start);
        } else if (end > length()) {
            throw new StringIndexOutOfBoundsException(end);
        } else if (start > end) {
            throw new StringIndexOutOfBoundsException(end - start);
        }
        
        // Converts relative indices to absolute ones: for a view with start0 of 2, subSequence(1,
        // 3) wraps underlying positions 3 to 5.
        start = start0 + start;
        end = start0 + end;
        return new CharSubSequence(cs, start, end);
    }
    
    @Override
    public String toString() {
        // The text is read from the wrapped sequence only when toString() is called.
        return cs.subSequence(start0, end0).toString();
    }
    
}

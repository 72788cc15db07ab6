/*
 * Wraps a compiled RE2/J pattern; matches succeeds only when the whole input matches, not just a
 * substring.
 */
package com.torrotix.ds.glob;

import com.google.re2j.Pattern;

import java.util.Objects;

public class Glob {
    
    private final Pattern pattern;
    
    Glob(Pattern pattern) {
        this.pattern = pattern;
        Objects.requireNonNull(pattern);
    }
    
    public boolean matches(String input) {
        return pattern.matcher(input).matches();
    }
    
}

/*
 * Wraps a route affinity token that is always one or more runs of lowercase ASCII letters and
 * digits joined by single hyphens; its string form is the token itself.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Represents a route affinity token.
 */
public final class AffinityToken {
    /**
     * Accepts "abc-123" but rejects "", "ABC", "-abc", "abc-" and "abc--1".
     */
    private static final Pattern tokenPattern = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)*");

    private final String token;

    public AffinityToken(String token) {
        // A null token fails here with NullPointerException before the pattern check.
        token.getClass();
        if(!tokenPattern.matcher(token).matches()) {
            throw new IllegalArgumentException(
                    String.format("invalid affinity token string: token={%s}", token));
        }
        this.token = token;
    }

    public AffinityToken(UUID uuid) {
        // Lowercasing yields 8-4-4-4-12 lowercase hex groups, which always fit tokenPattern, so no
        // check is needed.
        this.token = uuid.toString().toLowerCase(Locale.US);
    }

    public String getToken() {
        return this.token;
    }

    @Override
    public String toString() {
        return getToken();
    }
}

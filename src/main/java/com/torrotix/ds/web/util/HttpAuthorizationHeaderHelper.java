package com.torrotix.ds.web.util;

/**
 * Helper class for parsing a Http Authorization header value.
 */
public final class HttpAuthorizationHeaderHelper {
    /**
     * @param headerValue the value of the Authorization header.
     * @return the authorization scheme provided.
     */
    public static String getAuthScheme(String headerValue) {
        String[] parts = headerValue.split(" ", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Authorization header must be in form \"AuthScheme AuthParam\"");
        }
        return parts[0];
    }

    /**
     * @param headerValue the value of the Authorization header.
     * @return the authorization parameters provided.
     */
    public static String getAuthParam(String headerValue) {
        String[] parts = headerValue.split(" ", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Authorization header must be in form \"AuthScheme AuthParam\"");
        }
        return parts[1];
    }
}

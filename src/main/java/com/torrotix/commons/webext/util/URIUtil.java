/*
 * Appends each part to base as a path segment, normalizes away "." and ".." segments, and returns
 * the result percent-decoded as UTF-8.
 */
package com.torrotix.commons.webext.util;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.UriBuilder;

public class URIUtil {

    public String joinAsDecodedUriString(String base, String... parts) {
        var uriBuilder = UriBuilder.fromUri(base);
        for (String part : parts) {
            uriBuilder.path(part);
        }
        URI uri = uriBuilder.build();
        URI normalUri = uri.normalize();
        String codedUri = normalUri.toString();
        // URLDecoder also turns "+" into a space, so a literal plus in any part comes back as a
        // space.
        return URLDecoder.decode(
            codedUri,
            StandardCharsets.UTF_8);
    }
}

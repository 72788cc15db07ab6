/*
 * Builds a Content-Disposition header value (RFC 6266): "inline" or, for forced downloads,
 * "attachment", with the file name both as a plain ASCII filename parameter and as an RFC 5987
 * filename* parameter in UTF-8. Only the last segment of a path is used as the name.
 */
package com.torrotix.commons.web.util;

import java.nio.charset.StandardCharsets;

public class ContentDispositionBuilder {

    private static final String HEX = "0123456789ABCDEF";

    private String fileName;
    private boolean forceDownload;

    public ContentDispositionBuilder setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ContentDispositionBuilder setForceDownload(boolean forceDownload) {
        this.forceDownload = forceDownload;
        return this;
    }

    public String build() {
        StringBuilder result = new StringBuilder(forceDownload ? "attachment" : "inline");
        String name = baseName(fileName);
        if (name != null && !name.isEmpty()) {
            result.append("; filename=\"").append(asciiFallback(name)).append('"');
            result.append("; filename*=UTF-8''").append(encodeRfc5987(name));
        }
        return result.toString();
    }

    private static String baseName(String path) {
        if (path == null) {
            return null;
        }
        String name = path.replace('\\', '/');
        int slash = name.lastIndexOf('/');
        return slash >= 0 ? name.substring(slash + 1) : name;
    }

    /** Non-ASCII, control characters, quotes and backslashes become '_'. */
    private static String asciiFallback(String name) {
        StringBuilder result = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || c >= 0x7F || c == '"' || c == '\\' || c == ';') {
                result.append('_');
            }
            else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /** Percent-encodes all but the RFC 5987 attr-char set. */
    private static String encodeRfc5987(String name) {
        StringBuilder result = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "!#$&+-.^_`|~".indexOf(c) >= 0) {
                result.append((char) c);
            }
            else {
                result.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xF));
            }
        }
        return result.toString();
    }
}

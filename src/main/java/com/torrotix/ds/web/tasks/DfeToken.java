/*
 * Holds an authentication token that binds a user ID and a timestamp to a request's method and
 * path. A token built with create has no HMAC until DfeTokenHelper.initHmac sets it once; after
 * that, toHeader renders it as "user:timestamp:hmac". createFromRequest parses such a header back
 * and pairs it with the request's method and path, which are not in the header and only enter the
 * signed data. The private constructor checks every field, so every instance meets these format
 * rules.
 */
package com.torrotix.ds.web.tasks;

import com.torrotix.ds.ServerConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DfeToken {
    public static class BadDfeTokenException extends Exception {
        private static final long serialVersionUID = 1L;

        public BadDfeTokenException() { super(); }

        public BadDfeTokenException(String message, Throwable cause) {
            super(message, cause);
        }

        public BadDfeTokenException(String message) { super(message); }

        public BadDfeTokenException(Throwable cause) { super(cause); }
    }

    /**
     * Matches three non-empty, colon-free fields: "u1:5000:abc=" matches, while "u1:5000" and
     * "a:b:c:d" do not.
     */
    private static final Pattern HEADER_FORMAT =
            Pattern.compile("([^:]+):([^:]+):([^:]+)");
    private static final int USER_ID_FIELD = 1;
    private static final int TIMESTAMP_FIELD = 2;
    private static final int HMAC_FIELD = 3;

    private final String userId;
    private final String method;
    private final String path;
    private final long timestamp;
    /**
     * Not final because outgoing tokens are built without an HMAC and get it afterwards through
     * setHmac.
     */
    private String hmac;

    public static DfeToken create(String userId, String method, String path,
            long timestamp) {
        return new DfeToken(userId, method, path, timestamp, null);
    }

    public static DfeToken createFromRequest(String authHeaderValue,
            String method, String path) throws BadDfeTokenException {
        {
            // Calling getClass() on each argument throws NullPointerException for a null input
            // before any parsing starts.
            authHeaderValue.getClass();
            method.getClass();
            path.getClass();
        }

        Matcher matcher = HEADER_FORMAT.matcher(authHeaderValue);
        if (!matcher.matches()) {
            throw new BadDfeTokenException("unparseable header");
        }
        String userId = matcher.group(USER_ID_FIELD);
        String timestampStr = matcher.group(TIMESTAMP_FIELD);
        String hmac = matcher.group(HMAC_FIELD);

        long timestamp;
        try {
            // A timestamp such as "12x" becomes BadDfeTokenException here. A negative value like
            // "-5" parses, but the constructor's checkTimestamp then rejects it.
            timestamp = Long.parseLong(timestampStr);
        }
        catch (NumberFormatException e) {
            throw new BadDfeTokenException(e.getMessage(), e);
        }

        // Only the Base64 shape is checked here; DfeTokenHelper.isValidHmac decides whether the
        // HMAC is correct.
        if (!ServerConstants.BASE64_FORMAT.matcher(hmac).matches()) {
            throw new BadDfeTokenException("bad HMAC encoding");
        }

        try {
            return new DfeToken(userId, method, path, timestamp, hmac);
        }
        catch (IllegalArgumentException e) {
            throw new BadDfeTokenException(e.getMessage(), e);
        }
    }

    private DfeToken(String userId, String method, String path, long timestamp,
            String hmac) {
        this.userId = userId;
        userId.getClass();
        this.method = method;
        method.getClass();
        this.path = path;
        path.getClass();
        this.timestamp = timestamp;
        this.hmac = hmac;

        checkUserId();
        checkMethod();
        checkPath();
        checkTimestamp();
    }

    public String getUserId() {
        return userId;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getHmac() {
        return hmac;
    }

    public boolean isHmacInitialized() {
        return hmac != null;
    }

    /**
     * Package-private and one-shot: a second call throws IllegalStateException, so a signed token
     * cannot be re-signed.
     */
    void setHmac(String hmac) {
        if (isHmacInitialized()) {
            throw new IllegalStateException("HMAC already initialized");
        }
        this.hmac = hmac;
    }

    @Override public String toString() {
        // Leaves out the HMAC, so logging a token, as DfeTokenHelper does on bad input, does not
        // write the signature.
        return String.format("%s:%d", userId, timestamp);
    }

    public String toHeader() {
        if (!isHmacInitialized()) {
            throw new IllegalStateException("HMAC not initialized");
        }

        return String.format("%s:%d:%s", userId, timestamp, hmac);
    }

    private void checkUserId() {
        if (!ServerConstants.USER_ID_FORMAT.matcher(userId).matches()) {
            throw new IllegalArgumentException("invalid user ID");
        }
    }

    // The method must be safe to parse, trimmed and non-empty.
    private void checkMethod() {
        if (!testStringIsSafeToParse(method)) {
            throw new IllegalArgumentException("invalid method");
        }

        if (!method.equals(method.trim())) {
            throw new IllegalArgumentException("invalid method");
        }

        // The empty string passes the character loop, because that loop never runs, so this length
        // check is what rejects it.
        if (method.length() == 0) {
            throw new IllegalArgumentException("invalid method");
        }
    }

    // All we care about is that the path is safe to parse.
    private void checkPath() {
        // An empty path passes, since the character loop has nothing to reject.
        if (!testStringIsSafeToParse(path)) {
            throw new IllegalArgumentException("invalid path");
        }
    }

    private void checkTimestamp() {
        if (timestamp < 0) {
            throw new IllegalArgumentException("negative timestamp");
        }
    }

    /**
     * Accepts only printable ASCII from '!' to '~' except ':'. "GET" passes, while "GE T" and
     * "a:b" fail; colons are excluded because they separate fields in the header and in the signed
     * data.
     */
    private boolean testStringIsSafeToParse(String s) {
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);

            if (c < 0x21) {return false;} // Control characters or space.
            if (c > 0x7E) {return false;} // DEL or non-ASCII.
            if (c == ':') {return false;}
        }
        return true;
    }
}

/*
 * Parses one Authorization header value into a scheme, a user name and a password: parse() takes
 * the scheme word, Base64-decodes the next token as UTF-8 and splits it at the first colon, and
 * the getters work only after a successful parse.
 */
package com.torrotix.ds.web.util;

import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;

/**
 * Parser for a HTTP Basic Authorization header.
 *
 */
public class BasicAuthHeaderParser {
    private String token;
    /**
     * Set only when parse() succeeds, so a failed parse can be retried, while a second parse after
     * a success throws.
     */
    private boolean parsed = false;
    private boolean isBasic;
    private String username;
    private String password;

    public BasicAuthHeaderParser(String token) {
        this.token = token;
    }

    public boolean parse() {
        if (parsed) {
            throw new IllegalStateException("Token has already been parsed");
        }

        StringTokenizer tokenizer = new StringTokenizer(token);
        if (!tokenizer.hasMoreTokens()) {
            return false;
        }

        String authType = tokenizer.nextToken();
        // The scheme is recorded but not enforced, so a non-Basic header is still decoded and can
        // parse successfully.
        isBasic = "Basic".equals(authType);

        if (!tokenizer.hasMoreTokens()) {
            return false;
        }
        String credCode = tokenizer.nextToken();

        Base64 decoder = new Base64();
        String creds = new String(decoder.decode(credCode.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);

        // The limit of 2 keeps later colons in the password: "ann:a:b" gives user "ann" and
        // password "a:b", and a value with no colon fails.
        String[] credArray = creds.split(":", 2);
        if (credArray.length != 2) {
            return false;
        }
        username = credArray[0];
        password = credArray[1];
        parsed = true;
        return true;
    }

    public boolean isBasicAuth() {
        checkParsed();
        return isBasic;
    }

    public String getUsername() {
        checkParsed();
        return username;
    }

    public String getPassword() {
        checkParsed();
        return password;
    }

    private void checkParsed() {
        if (!parsed) {
            throw new IllegalStateException("Token has not been parsed");
        }
    }
}

/*
 * Signs and checks DfeToken values with HMAC-SHA256 under one secret key. initHmac signs an
 * outgoing token and stores the Base64 result in it. For incoming tokens, isValidHmac recomputes
 * the signature over the same fields and compares, while isValidTimestamp checks the token's time
 * against a clock within a tolerance. The constructor proves that the key works with HmacSHA256,
 * so key errors surface at creation rather than during signing.
 */
package com.torrotix.ds.web.tasks;

import com.torrotix.air.securedata.BadBase64DataException;
import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.commons.util.clock.Clock;
import com.torrotix.commons.util.clock.CurrentTimeMillisClock;
import com.torrotix.commons.util.crypto.SecureEquals;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

public class DfeTokenHelper {
    private static final Logger log = Logger.getLogger(DfeTokenHelper.class);

    private final Base64Codec base64;
    private final Clock clock;
    private final long timestampEpsilon;
    private final SecretKey key;

    /**
     * The default tolerance is 15 * 60 * 1000 = 900000 milliseconds, measured on either side of
     * the current clock time.
     */
    public DfeTokenHelper(SecretKey key) throws Exception {
        this(key, Base64Codec.INSTANCE,
                new CurrentTimeMillisClock(), 15 * 60 * 1000);
    }

    public void initHmac(DfeToken token) {
        // Delegates to setHmac, which throws IllegalStateException if the token is already signed.
        token.setHmac(base64.encodeToString(computeTokenHmac(token)));
    }

    DfeTokenHelper(SecretKey key, Base64Codec base64, Clock clock,
            long timestampEpsilon) throws Exception {
        this.key = key;
        key.getClass();

        checkMac();

        this.base64 = base64;
        base64.getClass();

        this.clock = clock;
        clock.getClass();

        this.timestampEpsilon = timestampEpsilon;

        checkTimestampEpsilon();
    }

    public long getTimestampEpsilon() {
        return timestampEpsilon;
    }

    public boolean isValidTimestamp(DfeToken token) {
        long nowMillis = clock.nowMillis();
        // The comparison is strict: with a tolerance of 900000 and a current time of 1000000,
        // timestamps from 100001 to 1899999 pass, and 100000 fails.
        return Math.abs(token.getTimestamp() - nowMillis) < timestampEpsilon;
    }

    public boolean isValidHmac(DfeToken token) {
        String hmacStr = token.getHmac();
        // A token with no HMAC is never valid.
        if (hmacStr == null) {return false;}

        byte[] receivedHmac;
        try {
            receivedHmac = base64.decodeFromString(hmacStr);
        }
        catch (BadBase64DataException e) {
            if (log.isDebugEnabled()) {
                log.debug(
                        String.format("Bad base64 input: token={%s}", token),
                        e);
            }
            return false;
        }

        byte[] computedHmac = computeTokenHmac(token);
        // The received bytes are checked through SecureEquals against an HMAC freshly computed
        // from the token's own fields.
        return SecureEquals.secureEquals(receivedHmac, computedHmac);
    }

    private byte[] computeTokenHmac(DfeToken token) {
        byte[] data = toHmacBytes(token);

        try {
            return computeHmac(data);
        }
        catch (InvalidKeyException | NoSuchAlgorithmException e) {
            // The constructor has already computed an HMAC with this key, so neither exception is
            // expected at this point.
            throw new RuntimeException(e); // Should never happen.
        }
    }

    private byte[] toHmacBytes(DfeToken token) {
        // Example: user u1, timestamp 5000, method GET and path /x give "DFE:u1:5000:GET:/x".
        // Colons are forbidden in every field, so the field boundaries cannot shift.
        String s = String.format("DFE:%s:%d:%s:%s",
                token.getUserId(), token.getTimestamp(),
                token.getMethod(), token.getPath());
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private void checkTimestampEpsilon() {
        if (timestampEpsilon < 0) {
            throw new IllegalArgumentException("negative epsilon");
        }
    }

    private void checkMac() throws Exception {
        // Hashes a throwaway 32-byte buffer only so that InvalidKeyException or
        // NoSuchAlgorithmException is raised during construction.
        computeHmac(new byte[32]);
    }

    private byte[] computeHmac(byte[] data) throws InvalidKeyException,
            NoSuchAlgorithmException {
        // A new Mac is created on every call, so concurrent callers share no Mac state.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        return mac.doFinal(data);
    }
}

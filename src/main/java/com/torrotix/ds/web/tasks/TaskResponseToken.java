/*
 * Builds and parses signed, encrypted approval tokens that bind a user ID, a task UUID and an
 * expiry time. Creating a token formats the plain text "APPROVAL:user:task:expiry" and encrypts it
 * with AES under a 16-byte IV through UrlTokenHelper. It then computes an HMAC over the IV and
 * cipher text, and getToken joins the three parts as base64 separated by dots. createFromToken
 * reverses this: it splits the string, checks the HMAC before decrypting, matches the plain text
 * and rebuilds the token through the same constructor. That constructor re-encrypts the content
 * with the received IV and keeps the received HMAC, and its expiry check means an expired token is
 * never built.
 */
package com.torrotix.ds.web.tasks;

import com.torrotix.commons.util.crypto.SecureRandomHelper;
import com.torrotix.ds.HelperLookup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

public class TaskResponseToken {

    /**
     * Splits a token into IV, cipher text and HMAC groups, each one or more characters other than
     * a dot; the group numbers are the TOKEN_*_FIELD constants below.
     */
    final static Pattern TOKEN_FORMAT =
        Pattern.compile("([^.]+).([^.]+).([^.]+)");

    /**
     * Matches plain text produced by the constructor's "APPROVAL:%s:%s:%s" format, in the order
     * user ID, task ID, expiry; no field may contain a colon, so such a value could not be parsed
     * back.
     */
    final static Pattern TOKEN_CONTENT_FORMAT =
            Pattern.compile("APPROVAL:([^:]+):([^:]+):([^:]+)");

    final static int TOKEN_IV_FIELD = 1;

    final static int TOKEN_CTEXT_FIELD = 2;

    final static int TOKEN_MAC_FIELD = 3;

    /*
     * TOKEN_CONTENT_FIELD
     * 1: Approver ID
     * 2: Task ID
     * 3: Expiration Time
     * 
     */
    final static int CONTENT_USER_ID_FIELD = 1;
    final static int CONTENT_TASK_ID_FIELD = 2;
    final static int CONTENT_EXPIRATION_FIELD = 3;

    private static final Logger log = Logger.getLogger(TaskResponseToken.class);

    private final HelperLookup helperLookup;

    private final UUID taskId;

    private final String userId;

    private final long expirationTime;

    /**
     * Never null after construction: either the caller's IV or 16 random bytes, one AES block.
     */
    private final byte[] iv;

    /**
     * Set by the constructor from encrypting the content; getCipherText throws while it is still
     * null.
     */
    private byte[] cipherText;

    /**
     * Written once through setHmac, holding either the HmacSHA256 of iv followed by cipherText or
     * the value read from a parsed token.
     */
    private byte[] hmac;

    
    public static class InvalidUrlTokenException extends Exception {
        private static final long serialVersionUID = 1L;
        
        public InvalidUrlTokenException() {
            super();
        }
        
        public InvalidUrlTokenException(String message) {
            super(message);
        }
    };


    /**
     * Thrown by assertExpirationTimestamp; as a subclass, it is also caught by handlers for
     * InvalidUrlTokenException.
     */
    public static class ExpiredUrlTokenException extends InvalidUrlTokenException {
        private static final long serialVersionUID = 1L;
    };


    /**
     * Creates a new TaskResponseToken instance.
     */
    public static TaskResponseToken create(UUID taskId, String userId)
            throws Exception {
        return new TaskResponseToken(taskId, userId);
    }


    /**
     * Decrypts a {@link String} representation of a {@link TaskResponseToken} into a
     * {@link TaskResponseToken} instance. Performs HMAC validation.
     * 
     * @param token The {@link String} representation of a {@link TaskResponseToken}.
     * @return The decrypted {@link TaskResponseToken}
     * @throws InvalidUrlTokenException if the {@link String} was not {@link TaskResponseToken} or the HMAC was
     *         invalid.
     */
    public static TaskResponseToken createFromToken(String token, HelperLookup helperLookup)
        throws Exception
    {
        Matcher tokenMatcher = TOKEN_FORMAT.matcher(token);
        if (false == tokenMatcher.matches()) {
            throw new InvalidUrlTokenException("Bad token pattern");
        }

        String tokenIv64Part = tokenMatcher.group( TOKEN_IV_FIELD );
        String tokenCipherText64Part = tokenMatcher.group( TOKEN_CTEXT_FIELD );
        String tokenMac64Part = tokenMatcher.group( TOKEN_MAC_FIELD );

        UrlTokenHelper helper = helperLookup.getUrlTokenHelper();
        // Each part is checked against the URL-safe base64 pattern before decoding, so malformed
        // text throws IllegalArgumentException rather than InvalidUrlTokenException.
        byte[] hmac = helper.decodeBase64( tokenMac64Part );
        byte[] iv = helper.decodeBase64( tokenIv64Part );
        byte[] cipherTextBytes = helper.decodeBase64( tokenCipherText64Part );
        
        // The HMAC is verified before decrypt, so altered IV or cipher text is rejected before it
        // reaches AES padding checks.
        if ( ! helper.isValidHmac( iv, cipherTextBytes, hmac ) ) {
            throw new InvalidUrlTokenException("Bad HMAC");
        }
        
        byte[] tokenContentBytes = helper.decrypt(cipherTextBytes, iv);
        String tokenContent = new String( tokenContentBytes, StandardCharsets.UTF_8 );
        
        Matcher matcher = TOKEN_CONTENT_FORMAT.matcher(tokenContent);
        if (false == matcher.matches()) {
            throw new InvalidUrlTokenException("Bad token pattern");
        }

        // The task ID goes through parseUserId, which requires ServerConstants.USER_ID_FORMAT and
        // converts the text to a UUID, throwing IllegalArgumentException on mismatch.
        UUID taskId = helper.parseUserId( matcher.group( CONTENT_TASK_ID_FIELD ) );
        String userId = matcher.group( CONTENT_USER_ID_FIELD );
        // A non-numeric expiry throws NumberFormatException; a past value is rejected later by the
        // constructor with ExpiredUrlTokenException.
        long timestamp = Long.parseLong(matcher.group( CONTENT_EXPIRATION_FIELD ));
        long expirationTime = timestamp;
        // The return value is discarded; the call only makes a user ID that fails USER_ID_FORMAT
        // throw IllegalArgumentException.
        helper.parseUserId(userId);

        // Passing the received IV and HMAC makes the constructor re-encrypt with that IV and store
        // the HMAC instead of computing a new one.
        return new TaskResponseToken( taskId, userId, expirationTime, iv, hmac, helperLookup );
    }


    /**
     * Deserialize a generated {@link TaskResponseToken}. The HMAC may be invalid.
     */
    TaskResponseToken(UUID taskId, String userId, long expirationTime, byte[] iv, byte[] hmac) throws Exception
    {
        this( taskId, userId, expirationTime, iv, hmac, new HelperLookup() );
    }

    TaskResponseToken(UUID taskId, String userId, long expirationTime, byte[] iv, byte[] hmac,
            HelperLookup helperLookup) throws Exception {
        // fail with bad args
        this.taskId = taskId;
        // Dereferencing through getClass throws NullPointerException for a null argument before
        // any encryption work starts.
        this.taskId.getClass();
        this.userId = userId;
        this.userId.getClass();
        this.helperLookup = helperLookup;
        helperLookup.getClass();

        this.expirationTime = expirationTime;
        
        // A null IV means a new token; 16 bytes matches the AES block size that the CBC
        // IvParameterSpec in UrlTokenHelper needs.
        if ( iv == null ) {
            log.debug("Attempted to set IV to null. Generating new IV instead.");
            iv = new byte[16];
            SecureRandomHelper.getSecureRandom().nextBytes(iv);
        }
        this.iv = iv;

        // Runs before encryption, so a negative or past expiry stops construction for both new and
        // parsed tokens.
        assertExpirationTimestamp(expirationTime);

        String content = String.format(
                "APPROVAL:%s:%s:%s",
                this.userId,
                this.taskId,
                this.expirationTime
            );
        
        // Must follow the IV assignment and precede initHmac, because the HMAC is computed from
        // getIv() and getCipherText(), and the latter throws while cipherText is null.
        cipherText = getTokenHelper().encrypt(content.getBytes(StandardCharsets.UTF_8), getIv());

        // A supplied HMAC is stored as given and not checked here; createFromToken verifies it
        // before calling this constructor.
        if ( hmac != null ) {
            setHmac( hmac );
        }
        else {
            initHmac();
        }
    }


    /**
     * Generate a new {@link TaskResponseToken} with an expiration time of five days.
     */
    public TaskResponseToken(UUID taskId, String userId) throws Exception {
        // Expiry is the current time moved forward five calendar days, in epoch milliseconds,
        // roughly now plus 432,000,000 ms.
        this(taskId, userId, DateUtils.addDays(new Date(), 5).getTime());
    }

    TaskResponseToken(UUID taskId, String userId, Long expirationTime) throws Exception
    {
        // Null IV and HMAC make the main constructor generate a random IV and compute a fresh
        // HMAC; a null expirationTime throws NullPointerException on unboxing.
        this(taskId, userId, expirationTime, null, null);
    }

    public UUID getTaskId() {
        return taskId;
    }


    public String getUserId() {
        return userId;
    }


    public byte[] getHmac() {
    	return hmac;
    }


    public long getExpirationTime() {
        return expirationTime;
    }

    
    byte[] getCipherText() {
        if ( null == cipherText )  {
            throw new IllegalStateException("Cipher text has not been set.");
        }
        return cipherText;
    }


    public byte[] getIv() {
        return iv;
    }


    /**
     * Gets the string representation of the {@link TaskResponseToken}. The string is the concatenation of the
     * base64 encoded IV, the base64 encoded encrypted token content, and the base64 encoded HMAC, separated by
     * dots. 
     */
    public String getToken() {
        // Produces "<iv>.<cipher>.<hmac>", each part in URL-safe base64 without line breaks, so
        // the result fits in a URL and TOKEN_FORMAT can split it again.
        return String.format("%s.%s.%s",
                getTokenHelper().encodeBase64String(getIv()),
                getTokenHelper().encodeBase64String(getCipherText()),
                getTokenHelper().encodeBase64String(hmac));
    }


    /**
     * Concatenates iv then cipherText, the same order in which computeHmac feeds them to the Mac.
     */
    byte[] toHmacBytes() throws IOException
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write( iv );
        outputStream.write( cipherText );

        return outputStream.toByteArray();
    }

    private UrlTokenHelper getTokenHelper() {
        return helperLookup.getUrlTokenHelper();
    }


    public boolean isHmacInitialized() {
        return hmac != null;
    }


    void setCipherText(byte[] cipherText)
    {
        this.cipherText = cipherText;
    }


    /**
     * Write-once: a second call throws IllegalStateException, so the constructor sets the HMAC in
     * exactly one way.
     */
    void setHmac(byte[] hmac) {
        if ( isHmacInitialized() ) {
            throw new IllegalStateException("HMAC already initialized");
        }
        this.hmac = hmac;
    }


    private void assertExpirationTimestamp(long dateTime) throws ExpiredUrlTokenException {
        long currentMillis = System.currentTimeMillis();
        // A negative value is rejected as bad input rather than as expired; a value equal to the
        // current millisecond still passes.
        if ( dateTime < 0 ) {
            throw new IllegalArgumentException("Negative timestamp");
        }
        else if ( dateTime < currentMillis ) {
            throw new ExpiredUrlTokenException();
        }
    }


    private void initHmac() {
        setHmac( getTokenHelper().computeHmac( getIv(), getCipherText() ));
    }


    @Override
    public boolean equals(Object obj)
    {
        // The instanceof test also returns false for null.
        if ( ! (obj instanceof TaskResponseToken ) ) {
            return false;
        }

        if ( obj == this ) {
            return true;
        }

        TaskResponseToken otherToken = (TaskResponseToken) obj;
        // Only expiry, task and user are compared; IV, cipher text and HMAC are ignored, so tokens
        // with the same values but different random IVs are equal.
        return 
                getExpirationTime() == otherToken.getExpirationTime()
                && getTaskId().equals( otherToken.getTaskId() )
                && getUserId().equals( otherToken.getUserId() );
    }


    @Override
    public int hashCode()
    {
        // Combines the same three fields as equals, so equal tokens always share a hash code.
        int hash = 7;
        hash = 31 * hash + (  Long.valueOf( getExpirationTime() ) ).hashCode();
        hash = 31 * hash + getTaskId().hashCode();
        hash = 31 * hash + getUserId().hashCode();
        return hash;
    }
}

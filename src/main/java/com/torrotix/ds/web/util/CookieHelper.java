package com.torrotix.ds.web.util;

import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.OpenIDCookie;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.openid.StateCookie;
import com.torrotix.security.authorization.AuthorizationException;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * CookieHelper is responsible for reading and writing cookies along with
 * encryption and decryption. There are 3 kinds of cookies that are managed:
 * - login-cookie used for saving user login information
 * - state-cookie used for storing OpenId authentication states
 * - openid-cookie used for storing OpenId realm ids
 */
public class CookieHelper {
    private static CookieHelper instance = null;

    public static final String LOGIN_COOKIE_NAME = "login-cookie";
    public static final String STATE_COOKIE_NAME = "state-cookie";
    public static final String OPENID_COOKIE_NAME = "openid-cookie";

    protected static final String AES_ALGORIGTHM = "AES";
    protected static final int AES_KEY_SIZE = 128;

    protected static final Charset ENCODING = StandardCharsets.UTF_8;

    public static synchronized CookieHelper getInstance() {
        if (instance == null) {
            instance = new CookieHelper();
        }
        return instance;
    }

    public static synchronized void setInstance(CookieHelper instance) {
        CookieHelper.instance = instance;
    }

    /**
     * Converts and decodes a cookie cipher text to plain text.
     * @param token The cookie cipher text to decode. May not be {@code null}.
     * @param key The key used to decrypt the login cookie. May not be {@code null}.
     * @param wasEncrypted Indicate whether decryption is needed
     * @return The plain text.
     * @throws GeneralSecurityException If there is an error generating the cipher.
     */
    private static String decodeCookieToken(String token, Key key, boolean wasEncrypted) throws GeneralSecurityException {
        if (token == null) {
            throw new IllegalArgumentException("Token cannot be null");
        }
        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }

        byte[] base64CipherBytes = token.getBytes(StandardCharsets.UTF_8);

        String result;
        if (Base64.isBase64(base64CipherBytes)) {
            Cipher cipher = Cipher.getInstance(AES_ALGORIGTHM);
            cipher.init(Cipher.DECRYPT_MODE, key);

            // Decode base64 and decipher value
            byte[] bytes = Base64.decodeBase64(base64CipherBytes);
            if (wasEncrypted) {
                bytes = cipher.doFinal(bytes);
            }

            result = new String(bytes, ENCODING);
        }
        else {
            result = null;
        }

        return result;
    }

    /**
     * Encrypts a value into a form safe for use in cookies.
     * @param value The value to encrypt. May not be {@code null}.
     * @param key The key to use for encryption. May not be {@code null}.
     * @param encrypt If true, do the encryption based on key. Otherwise, skip the encryption.
     * @return A base-64 encrypted string.
     * @throws GeneralSecurityException If there is a security error generating the cipher.
     */
    protected String createCookieToken(String value, Key key, boolean encrypt) throws GeneralSecurityException {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }
        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }

        // Convert plain text into bytes
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (encrypt) {
            Cipher cipher = Cipher.getInstance(AES_ALGORIGTHM);
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // Encrypt bytes before Base64 encoding
            bytes = cipher.doFinal(bytes);
        }
        byte[] base64CipherBytes = Base64.encodeBase64(bytes);
        return new String(base64CipherBytes, ENCODING);
    }

    /**
     * Wraps around java.util.Calendar and the system clock so that the time
     * can be substituted.
     */
    static class CalendarLookup {
        public Calendar get() {
            return Calendar.getInstance();
        }

        public long now() {
            return System.currentTimeMillis();
        }
    }

    /** Calendar lookup. */
    private final CalendarLookup calendar;

    /** Encryption key. */
    private final Key key;

    /**
     * Constructor.
     */
    protected CookieHelper() {
        this(new CalendarLookup());
    }

    /**
     * Constructor
     * @param calendarLookup A calendarLookup instance.
     */
    protected CookieHelper(CalendarLookup calendarLookup) {
        calendar = Objects.requireNonNull(calendarLookup);

        TxManager txMan = UDTxManagerLookup.get();
        txMan.begin();
        try {
            key = getCookieKey();
            txMan.commit();
        }
        finally {
            txMan.end();
        }
    }

    public Cookie createOpenIDCookie(ServletRequest request, String realm, int authInProgress) throws GeneralSecurityException, JSONException {
        JSONObject obj = new OpenIDCookie(realm, authInProgress).toJSON();
        return createCookieFromJSON(obj, OPENID_COOKIE_NAME, request.isSecure(), "/", Integer.MAX_VALUE, false, false);
    }

    public void revokeOpenIDCookie(ServletRequest request, HttpServletResponse response) {
        Cookie cookie = new Cookie(OPENID_COOKIE_NAME, null);
        cookie.setSecure(request.isSecure());
        cookie.setPath("/");
        cookie.setMaxAge(0);
        cookie.setHttpOnly(false);
        response.addCookie(cookie);
    }

    public void revokeOpenIDStateCookie(ServletRequest request, HttpServletResponse response) {
        Cookie stateCookie = new Cookie(STATE_COOKIE_NAME, null);
        stateCookie.setSecure(request.isSecure());
        stateCookie.setPath("/");
        stateCookie.setMaxAge(0);
        stateCookie.setHttpOnly(false);
        response.addCookie(stateCookie);
    }

    public OpenIDCookie extractOpenIDCookie(Cookie cookie) throws Exception {
        return OpenIDCookie.fromJSON(extractCookieJSON(cookie, false));
    }

    public Cookie createStateCookie(State state, String redirect, String realmId, CodeVerifier codeVerifier) throws Exception {
        JSONObject obj = new StateCookie(state, redirect, realmId, codeVerifier).toJSON();
        return createCookieFromJSON(obj, STATE_COOKIE_NAME, true, "/", 3600, true, true);
    }

    public StateCookie extractStateCookie(Cookie cookie) throws Exception {
        return StateCookie.fromJSON(extractCookieJSON(cookie, true));
    }

    public Cookie createLoginCookie(HttpServletRequest request, SecurityUser user, int expiryHours) throws GeneralSecurityException, JSONException {
        return createLoginCookie0(request, user, expiryHours, true);
    }

    Cookie createLoginCookie0(HttpServletRequest request, SecurityUser user, int expiryHours, boolean addSecurityVersion) throws GeneralSecurityException, JSONException {
        Calendar cal = calendar.get();
        cal.add(Calendar.HOUR, expiryHours);
        JSONObject obj = new JSONObject();
        obj.put("userId", user.getId());
        obj.put("expiry", cal.getTimeInMillis());
        if (addSecurityVersion) {
            obj.put("securityVersion", user.getSecurityVersion());
        }

        return createCookieFromJSON(obj, LOGIN_COOKIE_NAME, request.isSecure(), "/", Integer.MAX_VALUE, true, true);
    }

    public void revokeLoginCookie(HttpServletRequest request, HttpServletResponse response) {
        Cookie cookie = new Cookie(LOGIN_COOKIE_NAME, null);
        cookie.setSecure(request.isSecure());
        cookie.setPath("/");
        cookie.setMaxAge(0);
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
    }

    public SecurityUser extractCredentials(Cookie cookie) throws GeneralSecurityException, JSONException {
        JSONObject obj = extractCookieJSON(cookie, true);

        long expiry = obj.getLong("expiry");
        if (calendar.now() > expiry) {
            throw new AuthorizationException("Login expired.");
        }

        String userId = obj.getString("userId");
        SecurityUser user = FactoryLookup.getUserFactory().getUserById(userId);
        if (user == null) {
            // User deleted
            return null;
        }
        if (!obj.has("securityVersion")) {
            // Cookie without a security version: the user needs to log back in.
            throw new AuthorizationException("Login expired.");
        }
        int securityVersion = obj.getInt("securityVersion");
        if (securityVersion != user.getSecurityVersion()) {
            // User updated: expire the cookie but allow the user to log back in.
            throw new AuthorizationException("Login expired.");
        }

        return user;
    }

    /**
     * Gets a cookie by name
     *
     * @param request
     *        the request to search
     * @param cookieName
     *        the name of the cookie we are looking for
     * @return the cookie by name, or null if not found
     */
    public Cookie getCookieByName(HttpServletRequest request, String cookieName) {
        Cookie result = null;
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            result = Arrays.stream(cookies)
                    .filter(c -> cookieName.equals(c.getName()))
                    .findFirst()
                    .orElse(null);
        }
        return result;
    }

    /**
     * Getter.
     * @return key value used in encryption
     */
    protected Key getKey() {
        return key;
    }

    /**
     * Obtain the symmetric key from the system configuration. If the system
     * configuration does not contain a valid cookie key, a new key is created and stored.
     *
     * @return The cookie key
     */
    private Key getCookieKey() {
        Key result = null;
        String keyString = SystemConfiguration.getInstance().getCookieKeyString();
        byte[] decodedBytes = Base64.decodeBase64(keyString.getBytes(StandardCharsets.US_ASCII));

        if (decodedBytes.length != 16) {
            result = createKey();
            keyString = new String(Base64.encodeBase64(result.getEncoded()), ENCODING);

            // System configuration is global, so update it as the system user.
            SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                SystemConfiguration.getInstance().setCookieKeyString(keyString);
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        else {
            result = new SecretKeySpec(decodedBytes, AES_ALGORIGTHM);
        }
        return result;
    }

    /**
     * Giving back the cookie extract JSON object
     */
    private JSONObject extractCookieJSON(Cookie cookie, boolean wasEncrypted) throws GeneralSecurityException, JSONException {
        String urlBase64CipherToken = cookie.getValue();
        String base64CipherToken = URLDecoder.decode(urlBase64CipherToken, ENCODING);
        String plainToken = decodeCookieToken(base64CipherToken, getKey(), wasEncrypted);

        if (plainToken == null) {
            throw new RuntimeException("Unable to validate cookie");
        }

        return new JSONObject(plainToken);
    }

    /**
     * Creates an AES key.
     * @return The AES key.
     */
    private Key createKey() {
        Key result = null;
        try {
            KeyGenerator generator = KeyGenerator.getInstance(AES_ALGORIGTHM);
            generator.init(AES_KEY_SIZE);
            result = generator.generateKey();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("AES is not supported");
        }
        return result;
    }

    /**
     * This helper creates cookie from JSONObject
     */
    private Cookie createCookieFromJSON(JSONObject obj, String cookiename, boolean secure, String path,
            int maxAge, boolean httpOnly, boolean encrypted) throws GeneralSecurityException {
        String plainToken = obj.toString();
        String cookieValue = createCookieToken(plainToken, getKey(), encrypted);
        cookieValue = URLEncoder.encode(cookieValue, ENCODING);

        Cookie cookie = new Cookie(cookiename, cookieValue);
        cookie.setSecure(secure);
        cookie.setPath(path);
        cookie.setMaxAge(maxAge);
        cookie.setHttpOnly(httpOnly);
        return cookie;
    }
}

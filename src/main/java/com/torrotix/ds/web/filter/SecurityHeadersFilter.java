/*
 * Adds security response headers to HTTP responses before the rest of the chain runs. These are a
 * per-request Content-Security-Policy with a fresh nonce, nosniff, same-origin framing, optional
 * HSTS, X-XSS-Protection set to 0 and a referrer policy. The nonce is also stored in the request
 * attribute "cspNonce", so code further down the chain can read the same value. The strict-CSP and
 * HSTS settings are read from system properties only in init. If init has not run, both stay false
 * and the HSTS max age stays 0.
 */
package com.torrotix.ds.web.filter;

import com.torrotix.ds.web.rest.CSPResource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Filter to set security-related headers
 */
public class SecurityHeadersFilter implements Filter {

    private static final Logger logger = Logger.getLogger(SecurityHeadersFilter.class);

    private static final String X_FRAME_OPTIONS_HEADER = "X-Frame-Options";
    private static final String OPTION_SAME_ORIGIN = "SAMEORIGIN";

    private static final String X_CONTENT_TYPE_OPTIONS = "X-Content-Type-Options";
    private static final String NO_SNIFF = "nosniff";

    protected static final String XSS_PROTECTION_HEADER = "X-XSS-Protection";
    protected static final String XSS_PROTECTION_MODE = "0";

    protected static final String CONTENT_SECURITY_POLICY_HEADER = "Content-Security-Policy";

    protected static final String CSP_NONCE = "cspNonce";

    protected static final String CSP_STRICT_ENABLED = "csp.strict.enabled";
    private static final String CSP_STRICT_DEFAULT = Boolean.TRUE.toString();

    private static final String HSTS_ENABLED = "hsts.enabled";
    private static final String HSTS_MAX_AGE = "hsts.maxAge";
    private static final String HSTS_HEADER = "Strict-Transport-Security";
    /**
     * 90 days is 7,776,000 seconds.
     */
    private static final long HSTS_MAX_AGE_DEFAULT = TimeUnit.DAYS.toSeconds(90); // 90 Days

    protected static final String REFERRER_POLICY_HEADER = "Referrer-Policy";
    protected static final String REFERRER_POLICY_VALUE = "strict-origin-when-cross-origin";

    private boolean cspStrictEnabled;
    private long hstsMaxAge;
    private boolean hstsEnabled;

    @Override
    public void init(FilterConfig config) {
        // Boolean.valueOf is true only for "true" in any letter case, so any other value,
        // including a typo, turns HSTS off.
        String hstsEnabledString = System.getProperty(HSTS_ENABLED, Boolean.TRUE.toString());
        hstsEnabled = Boolean.valueOf(hstsEnabledString.trim());

        if (hstsEnabled) {
            String hstsMaxAgeString = System.getProperty(HSTS_MAX_AGE,
                    String.valueOf(HSTS_MAX_AGE_DEFAULT)).trim();
            try {
                // A non-numeric value falls back to the default. A negative number is accepted as
                // it is. When HSTS is off, hstsMaxAge stays 0 and is never used.
                hstsMaxAge = Long.parseLong(hstsMaxAgeString);
            }
            catch (NumberFormatException e) {
                hstsMaxAge = HSTS_MAX_AGE_DEFAULT;
            }
        }


        String cspStrictEnabledString = System.getProperty(CSP_STRICT_ENABLED, CSP_STRICT_DEFAULT);
        // Defaults to true; any value other than "true" in any letter case turns strict mode off.
        cspStrictEnabled = Boolean.valueOf(cspStrictEnabledString.trim());


        logger.info("Filter initialized");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {

        // A non-HTTP response gets no headers and no nonce attribute, but it still passes down the
        // chain.
        if (response instanceof HttpServletResponse) {
            String nonce = generateNonce();
            request.setAttribute(CSP_NONCE, nonce);
            ContentSecurityPolicyBuilder cspBuilder = new ContentSecurityPolicyBuilder();
            cspBuilder.setNonce(nonce);
            cspBuilder.setEnableReport(CSPResource.isReportEnabled());
            cspBuilder.setEnableStrict(cspStrictEnabled);

            String cspPolicy = cspBuilder.build();

            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // setHeader replaces any CSP or nosniff value already present. The addHeader calls
            // below append, so a header set earlier in the chain could appear twice.
            httpResponse.setHeader(CONTENT_SECURITY_POLICY_HEADER, cspPolicy);
            httpResponse.setHeader(X_CONTENT_TYPE_OPTIONS, NO_SNIFF);
            httpResponse.addHeader(X_FRAME_OPTIONS_HEADER, OPTION_SAME_ORIGIN);

            if (hstsEnabled) {
                // With the default, this produces "max-age=7776000".
                httpResponse.addHeader(HSTS_HEADER, "max-age=" + hstsMaxAge);
            }

            httpResponse.addHeader(XSS_PROTECTION_HEADER, XSS_PROTECTION_MODE);
            httpResponse.addHeader(REFERRER_POLICY_HEADER, REFERRER_POLICY_VALUE);

        }

        // Headers are set before the chain because they cannot be changed once the response has
        // been committed downstream.
        chain.doFilter(request, response);
    }

    private String generateNonce() {

        // Packs the two 64-bit halves of a random UUID into 16 bytes. Six of these bits are fixed
        // version and variant bits. Base64 turns 16 bytes into 24 characters ending in "==".
        UUID uuid = UUID.randomUUID();
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());

        byte[] byteArray = bb.array();

        return Base64.encodeBase64String(byteArray);
    }

    @Override
    public void destroy() {
        logger.info("Filter destroyed");
    }
}

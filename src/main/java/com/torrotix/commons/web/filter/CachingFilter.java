/*
 * Marks every response that passes through as privately cacheable for about a month by setting the
 * Expires and Cache-Control headers, then passes the request on down the chain. It keeps no state
 * between requests.
 */
package com.torrotix.commons.web.filter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CachingFilter implements Filter {
    
    private static final Logger log = Logger.getLogger(CachingFilter.class);
    
    /**
     * Thirty days, which is 2,592,000 seconds, used for both max-age and min-fresh.
     */
    private static final long SECONDS_IN_MONTH = TimeUnit.DAYS.toSeconds(30);

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {

        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // set expires time a month from now
        DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        // HTTP dates use GMT with English day and month names, hence the fixed time zone and the
        // US locale.
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar cal = Calendar.getInstance();
        // A calendar month runs 28 to 31 days, so Expires can differ by a few days from the fixed
        // 30-day max-age.
        cal.add(Calendar.MONTH, 1);
        httpResponse.setHeader("Expires", df.format(cal.getTime()));

        // set cache-control max allowed age.
        // The "immutable" keyword prevents re-validation even when reloading.
        httpResponse.setHeader("Cache-Control", "private, max-age=" + SECONDS_IN_MONTH + ", min-fresh="
                + SECONDS_IN_MONTH + ", immutable");
        
        filterChain.doFilter(request, response);
    }


    public void init(FilterConfig filterConfig) {
        log.info("Filter initialized");
    }


    public void destroy() {
        log.info("Filter destroyed");
    }

}
